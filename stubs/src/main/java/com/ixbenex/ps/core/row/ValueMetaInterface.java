// Stand-in for the workflow host's ValueMetaInterface (the host is not in this repo): name and handling of one field.
package com.ixbenex.ps.core.row;

import com.ixbenex.ps.core.exception.ProcessStudioValueException;

public interface ValueMetaInterface {
	String getName();

	void setName(String name);

	void setOrigin(String origin);

	String getString(Object value) throws ProcessStudioValueException;

	Object cloneValueData(Object value) throws ProcessStudioValueException;

	ValueMetaInterface clone();
}
