// Stand-in for the workflow host's RowMeta (the host is not in this repo).
package com.ixbenex.ps.core.row;

import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {
	private final List<ValueMetaInterface> valueMetas = new ArrayList<>();

	@Override
	public int size() {
		return valueMetas.size();
	}

	@Override
	public ValueMetaInterface getValueMeta(int index) {
		return valueMetas.get(index);
	}

	@Override
	public String[] getFieldNames() {
		return valueMetas.stream().map(ValueMetaInterface::getName).toArray(String[]::new);
	}

	@Override
	public void addValueMeta(ValueMetaInterface meta) {
		valueMetas.add(meta);
	}

	@Override
	public void addValueMeta(int index, ValueMetaInterface meta) {
		valueMetas.add(index, meta);
	}

	@Override
	public int indexOfValue(String name) {
		for (int i = 0; i < valueMetas.size(); i++) {
			if (valueMetas.get(i).getName() != null && valueMetas.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public RowMetaInterface clone() {
		RowMeta copy = new RowMeta();
		valueMetas.forEach(v -> copy.addValueMeta(v.clone()));
		return copy;
	}
}
