// Stand-in for the host's table column description (com.ixbenex.ps.ui.core.widget.ColumnInfo): name, kind
// (text or editable drop-down), drop-down values, read-only flag, width, and the hooks TableView calls.
package com.ixbenex.ps.ui.core.widget;

import org.eclipse.swt.events.SelectionAdapter;

public class ColumnInfo {

	public static final int COLUMN_TYPE_TEXT = 1;
	public static final int COLUMN_TYPE_CCOMBO = 2;

	final String name;
	final int type;
	String[] comboValues = new String[0];
	final boolean readOnly;
	/** Fixed width; -1 fits the content, 0 hides the column. */
	int width = -1;
	SelectionAdapter selectionAdapter;
	ComboValuesSelectionListener comboValuesSelectionListener;

	public ColumnInfo(String name, int type, boolean numeric) {
		this(name, type, numeric, false, -1);
	}

	public ColumnInfo(String name, int type, boolean numeric, boolean readOnly, int width) {
		this.name = name;
		this.type = type;
		this.readOnly = readOnly;
		this.width = width;
	}

	public ColumnInfo(String name, int type, String[] comboValues) {
		this(name, type, comboValues, false);
	}

	/** For a drop-down, readOnly means a value can only be picked from the list, not typed. */
	public ColumnInfo(String name, int type, String[] comboValues, boolean readOnly) {
		this.name = name;
		this.type = type;
		this.readOnly = readOnly;
		setComboValues(comboValues);
	}

	public void setComboValues(String[] comboValues) {
		this.comboValues = comboValues == null ? new String[0] : comboValues;
	}

	/** Called when a cell of this column is clicked, with widget = the TableView, x = column, y = row. */
	public void setSelectionAdapter(SelectionAdapter selectionAdapter) {
		this.selectionAdapter = selectionAdapter;
	}

	/** Gives the drop-down values of a cell when its editor opens, in place of the fixed ones. */
	public void setComboValuesSelectionListener(ComboValuesSelectionListener listener) {
		this.comboValuesSelectionListener = listener;
	}
}
