// Stand-in for the host's editable grid (com.ixbenex.ps.ui.core.widget.TableView): an SWT Table whose
// column 0 holds the row numbers and whose data columns (1-based) follow the ColumnInfo array. Clicking a
// cell calls the column's selection adapter, or opens a Text or CCombo editor (a child of the table) that
// writes the cell and fires the modify listeners; clicking below the last row adds a row.
package com.ixbenex.ps.ui.core.widget;

import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.ui.core.PropsUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class TableView extends Composite {

	public Table table;

	private final ColumnInfo[] columns;
	private final List<ModifyListener> modifyListeners = new ArrayList<>();
	private final TableEditor editor;
	private TableItem activeTableItem;

	public TableView(VariableSpace space, Composite parent, int style, ColumnInfo[] columnInfo, int nrRows,
		ModifyListener lsMod, PropsUI props) {
		super(parent, 0);
		columns = columnInfo;
		setLayout(new FillLayout());
		table = new Table(this, style);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.RIGHT).setWidth(40);
		for (ColumnInfo column : columns) {
			TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
			tableColumn.setText(column.name);
			tableColumn.setWidth(column.width >= 0 ? column.width : 120);
		}
		for (int i = 0; i < nrRows; i++) {
			new TableItem(table, SWT.NONE);
		}
		setRowNums();
		if (lsMod != null) {
			modifyListeners.add(lsMod);
		}
		editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, this::cellClicked);
	}

	private void cellClicked(Event e) {
		int count = table.getItemCount();
		boolean below = count == 0 || e.y >= table.getItem(count - 1).getBounds().y + table.getItemHeight();
		TableItem item = below ? new TableItem(table, SWT.NONE) : table.getItem(new org.eclipse.swt.graphics.Point(e.x, e.y));
		if (below) {
			setRowNums();
		}
		if (item == null) {
			return;
		}
		for (int colNr = 1; colNr <= columns.length; colNr++) {
			Rectangle bounds = item.getBounds(colNr);
			if (e.x >= bounds.x && e.x < bounds.x + bounds.width) {
				edit(item, colNr);
				return;
			}
		}
	}

	private void edit(TableItem item, int colNr) {
		closeEditor();
		activeTableItem = item;
		int rowNr = table.indexOf(item);
		ColumnInfo column = columns[colNr - 1];
		if (column.selectionAdapter != null) {
			Event event = new Event();
			event.widget = this;
			event.x = colNr;
			event.y = rowNr;
			column.selectionAdapter.widgetSelected(new SelectionEvent(event));
			return;
		}
		Control control;
		if (column.type == ColumnInfo.COLUMN_TYPE_CCOMBO) {
			CCombo combo = new CCombo(table, column.readOnly ? SWT.READ_ONLY : SWT.NONE);
			combo.setItems(column.comboValuesSelectionListener != null
				? column.comboValuesSelectionListener.getComboValues(item, rowNr, colNr) : column.comboValues);
			combo.setText(item.getText(colNr));
			combo.addModifyListener(e -> cellModified(item, colNr, combo.getText(), e));
			control = combo;
		} else if (!column.readOnly) {
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(colNr));
			text.addModifyListener(e -> cellModified(item, colNr, text.getText(), e));
			control = text;
		} else {
			return;
		}
		control.addListener(SWT.DefaultSelection, e -> closeEditor());
		control.addListener(SWT.FocusOut, e -> getDisplay().asyncExec(() -> {
			if (!control.isDisposed() && !control.isFocusControl()) {
				control.dispose();
			}
		}));
		editor.setEditor(control, item, colNr);
		control.setFocus();
	}

	private void closeEditor() {
		Control control = editor.getEditor();
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

	/** Writes the edited cell, keeps an empty row at the end to type into, and tells the listeners. */
	private void cellModified(TableItem item, int colNr, String value, ModifyEvent event) {
		item.setText(colNr, value);
		if (!value.isEmpty() && table.indexOf(item) == table.getItemCount() - 1) {
			new TableItem(table, SWT.NONE);
			setRowNums();
		}
		for (ModifyListener listener : modifyListeners) {
			listener.modifyText(event);
		}
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	public TableItem getActiveTableItem() {
		return activeTableItem;
	}

	public void setText(String text, int colnr, int rownr) {
		table.getItem(rownr).setText(colnr, text);
	}

	private boolean isEmpty(TableItem item) {
		for (int colNr = 1; colNr <= columns.length; colNr++) {
			if (!item.getText(colNr).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int nrNonEmpty() {
		int nr = 0;
		for (TableItem item : table.getItems()) {
			nr += isEmpty(item) ? 0 : 1;
		}
		return nr;
	}

	/** The index counts the non-empty rows only. */
	public TableItem getNonEmpty(int index) {
		for (TableItem item : table.getItems()) {
			if (!isEmpty(item) && index-- == 0) {
				return item;
			}
		}
		return null;
	}

	/** Drops the empty rows; an empty table keeps one row to type into. */
	public void removeEmptyRows() {
		closeEditor();
		for (TableItem item : table.getItems()) {
			if (isEmpty(item)) {
				item.dispose();
			}
		}
		if (table.getItemCount() == 0) {
			new TableItem(table, SWT.NONE);
		}
	}

	public void removeAll() {
		closeEditor();
		table.removeAll();
		new TableItem(table, SWT.NONE);
	}

	public void setRowNums() {
		for (int i = 0; i < table.getItemCount(); i++) {
			table.getItem(i).setText(0, Integer.toString(i + 1));
		}
	}

	/** Fits the columns to their content; a column given width 0 stays hidden. */
	public void optWidth(boolean header) {
		table.getColumn(0).pack();
		for (int colNr = 1; colNr <= columns.length; colNr++) {
			TableColumn tableColumn = table.getColumn(colNr);
			if (columns[colNr - 1].width >= 0) {
				tableColumn.setWidth(columns[colNr - 1].width);
			} else {
				tableColumn.pack();
				tableColumn.setWidth(Math.max(tableColumn.getWidth(), 80));
			}
		}
	}
}
