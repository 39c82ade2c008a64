// Stand-in for the host's per-cell drop-down source (com.ixbenex.ps.ui.core.widget): the values a
// ColumnInfo's cell editor offers for the row being edited.
package com.ixbenex.ps.ui.core.widget;

import org.eclipse.swt.widgets.TableItem;

public interface ComboValuesSelectionListener {

	String[] getComboValues(TableItem tableItem, int rowNr, int colNr);
}
