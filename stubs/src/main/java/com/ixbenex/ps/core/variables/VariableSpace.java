// Stand-in for the workflow host's VariableSpace (the host is not in this repo): named variables and ${NAME} substitution.
package com.ixbenex.ps.core.variables;

public interface VariableSpace {
	String getVariable(String name);

	void setVariable(String name, String value);

	String environmentSubstitute(String text);
}
