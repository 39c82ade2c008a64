// Stand-in for the workflow host's RowMetaInterface (the host is not in this repo): the ordered fields of a row.
package com.ixbenex.ps.core.row;

public interface RowMetaInterface {
	int size();

	ValueMetaInterface getValueMeta(int index);

	String[] getFieldNames();

	void addValueMeta(ValueMetaInterface meta);

	void addValueMeta(int index, ValueMetaInterface meta);

	int indexOfValue(String name);

	RowMetaInterface clone();
}
