// Stand-in for the workflow host's ValueMetaString (the host is not in this repo): a String field.
package com.ixbenex.ps.core.row.value;

import com.ixbenex.ps.core.row.ValueMetaInterface;

public class ValueMetaString implements ValueMetaInterface, Cloneable {
	private String name;
	private String origin;

	public ValueMetaString() {
	}

	public ValueMetaString(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String getString(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Object cloneValueData(Object value) {
		return value;
	}

	@Override
	public ValueMetaInterface clone() {
		ValueMetaString copy = new ValueMetaString(name);
		copy.origin = origin;
		return copy;
	}
}
