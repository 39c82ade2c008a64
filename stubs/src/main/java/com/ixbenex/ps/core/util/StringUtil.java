// Stand-in for the workflow host's StringUtil (the host is not in this repo).
package com.ixbenex.ps.core.util;

public class StringUtil {
	/** True when the text holds a ${NAME} variable reference. */
	public static boolean isVariable(String text) {
		if (text == null) {
			return false;
		}
		int start = text.indexOf("${");
		return start >= 0 && text.indexOf('}', start) > start;
	}

	/** "${NAME}" gives "NAME". */
	public static String getVariableName(String variable) {
		String name = variable.trim();
		if (name.startsWith("${") && name.endsWith("}")) {
			name = name.substring(2, name.length() - 1);
		}
		return name;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
