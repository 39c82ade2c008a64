/*
 * Edits the rows of a TextWriteActionMeta in an SWT dialog, where each table row holds a window
 * path, criteria, criteria value, element index, write type, text and a serialized ElementData
 * string in column 7. open builds the widgets, copies the meta's rows into the table, fills column
 * combos from the previous step's fields on a background thread, and runs the event loop until the
 * shell is disposed. A mouse-up on exactly one row records selectedElementIndex and
 * selectedRowData, which the inspect button hands to the WindowsSpyController before minimizing
 * the dialog; updateDialog later writes element data back into that same row. ok validates every
 * non-empty row, then replaces the meta's rows and timeout, while cancel restores the changed flag
 * and nulls the step name.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.textwriteaction;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextWriteEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction.TextWriteActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction.TextWriteFieldsAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class TextWriteActionDialog extends BaseStepDialog implements StepDialogInterface {
	/**
	 * Class whose package is used as the message bundle key for every BaseMessages lookup in this
	 * dialog.
	 */
	private static Class<?> PKG = TextWriteActionMeta.class; // for i18n purposes, needed
	/**
	 * Fixed key handed to the spy controller, both when pushing step data and when disposing the
	 * spy session, so both calls address the same session.
	 */
	private final String stepDialogName = "Set Value";
	private TextWriteActionMeta input;
	private TableView wFileFields;
	private ColumnInfo[] columnInfo;
	private CTabFolder wTabFolder;
	private CTabItem wTextTab;
	private Button wInspect;
	/**
	 * Table index of the single row selected at the last mouse-up; getAdditionInfoForSpy and
	 * updateDialog both read and write the row at this index.
	 */
	private int selectedElementIndex;
	/**
	 * Null whenever zero or several rows are selected, and the inspect handler only starts an
	 * inspection when this is non-null.
	 */
	TextWriteFieldsAction selectedRowData;
	private WindowsSpyController controller;
	private UICommonControls commonControls;
	/**
	 * Rows loaded from the meta when the dialog opens; they are cloned into currentEdit on the
	 * first inspection.
	 */
	List<TextWriteFieldsAction> setFields;
	/**
	 * Per-row snapshot kept during inspection; updateDialog overwrites the entry at
	 * selectedElementIndex or appends when that index lies past the end.
	 */
	List<TextWriteFieldsAction> currentEdit;
	private ComboVar wTimeout;

	/**
	 * Makes getFields load the previous step's field names only on the first focus of the timeout
	 * box, including after a failure.
	 */
	private boolean gotPreviousFields = false;

	public TextWriteActionDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		// Called only for its side effect; the returned instance is not kept.
		Utils.getInstance();
		input = (TextWriteActionMeta) in;
		controller = WindowsSpyController.getInstance();
	}

	@Override
	public String open() {
		commonControls = new UICommonControls();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		Display display = commonControls.prepareDialog(getParent(), shell, props,
				BaseMessages.getString(PKG, "Windows.TextAction.Write.DialogTitle"));
		setShellImage(shell, input);

		// Captured before any widget exists so that the modify events fired while filling widgets
		// can be undone, at the end of open and again in cancel.
		changed = input.hasChanged();

		int middle = props.getMiddlePct();
		int margin = 4;

		ModifyListener lsMod = event -> input.setChanged();

		lsDef = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		lsOK = e -> ok();

		lsCancel = e -> cancel();

		// Only focus gain matters: it shows a wait cursor while getFields runs, then disposes it,
		// since an SWT Cursor holds an OS resource until disposed.
		FocusListener lsFcs = new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		};

		wTabFolder = commonControls.createTabFolder(wTabFolder, shell, SWT.BORDER, props, 5);
		currentEdit = new ArrayList<>();

		wlStepname = commonControls.createLabel(SWT.RIGHT, shell,
				BaseMessages.getString(PKG, "System.Label.StepName"), props);
		commonControls.setLayout(wlStepname, 0, 0, middle, -margin, 0, margin);
		wStepname = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props, wlStepname);
		wStepname.addModifyListener(lsMod);
		wStepname.addSelectionListener(lsDef);
		commonControls.setLayout(wStepname, middle, 0, 100, 0, 0, margin);

		wTextTab = commonControls.createTabItem(wTextTab, wTabFolder, SWT.NONE,
				BaseMessages.getString(PKG, "Windows.TextAction.Write.TextLabel"));

		FormLayout paramLayout = new FormLayout();
		paramLayout.marginWidth = 4;
		paramLayout.marginHeight = 4;

		Composite wParamComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wParamComp);

		wParamComp.setLayout(paramLayout);

		// TableView adds a row-number column at index 0, so columnInfo[k] appears as table column
		// k+1; that is why row items are read at indices 1 to 7.
		columnInfo = new ColumnInfo[7];

		columnInfo[0] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.WindowPath"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);

		columnInfo[1] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.Criteria"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, Criteria.getEnumsStringArrayForDisplay(), false);

		// Returns the same criteria display list each time the dropdown opens, so the choices stay
		// fixed regardless of row.
		columnInfo[1].setComboValuesSelectionListener((tableItem, rowNr, colNr) -> {
			return Criteria.getEnumsStringArrayForDisplay();
		});

		columnInfo[2] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.CriteriaValue"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);

		columnInfo[3] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.Index"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);

		// Write type offers only the new-value and append-value display names of TextWriteEvents.
		columnInfo[4] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.setORtype"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { TextWriteEvents.NEW_VALUE.getDisplayName(),
						TextWriteEvents.APPEND_VALUE.getDisplayName() },
				true);

		columnInfo[4].setComboValuesSelectionListener((tableItem, rowNr, colNr) -> {
			return new String[] { TextWriteEvents.NEW_VALUE.getDisplayName(),
					TextWriteEvents.APPEND_VALUE.getDisplayName() };
		});

		columnInfo[5] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Write.Text"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, false, false, 200);

		// Column 7 carries the serialized ElementData string; its zero width keeps it out of view
		// while ok, the mouse-up handler and updateDialog still read it.
		columnInfo[6] = new ColumnInfo("", ColumnInfo.COLUMN_TYPE_TEXT, false, true, 0);

		wFileFields = new TableView(workflowMeta, wParamComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, columnInfo, 1,
				lsMod, props);

		// Besides marking the meta changed, reacts when a combo's text becomes a criteria name by
		// re-deriving the criteria value (column 3) and element index (column 4) of the active
		// row.
		wFileFields.addModifyListener(event -> {
			input.setChanged(true);
			if (event.getSource() instanceof CCombo) {
				CCombo combo = (CCombo) event.getSource();
				if (Criteria.getEnumsForDisplay().contains(combo.getText())) {
					// The combo editor sits two levels below the TableView, so its grandparent is
					// cast to reach the active row.
					TableView tableView = (TableView) combo.getParent().getParent();
					String criteria = tableView.getActiveTableItem().getText(2);
					String elementDataInString = tableView.getActiveTableItem().getText(7);
					// Element data present and criteria other than ALL fills both columns through
					// Utils.getCriteriaValue, the two calls differing only in the boolean flag;
					// choosing ALL or lacking element data clears both columns.
					if (!StringUtils.isEmpty(elementDataInString) && !criteria.equals(Criteria.ALL.getDisplayName())) {
						ElementData elementData = ElementData.getObject(elementDataInString);
						tableView.getActiveTableItem().setText(3, Utils.getCriteriaValue(elementData, criteria, false));
						tableView.getActiveTableItem().setText(4, Utils.getCriteriaValue(elementData, criteria, true));
					} else {
						tableView.getActiveTableItem().setText(3, "");
						tableView.getActiveTableItem().setText(4, "");
					}
				}
			}
		});

		setFields = input.getSetTextFields();

		// Each stored field becomes one table row; null values are skipped so that cell keeps its
		// empty text.
		if (!setFields.isEmpty()) {
			for (TextWriteFieldsAction field : setFields) {

				TableItem item = new TableItem(wFileFields.table, SWT.NONE);
				if (null != field.getWindowPath())
					item.setText(1, field.getWindowPath());
				if (null != field.getCriteria())
					item.setText(2, field.getCriteria().getDisplayName());
				if (null != field.getCriteriaValue())
					item.setText(3, field.getCriteriaValue());
				if (null != field.getElementIndex())
					item.setText(4, field.getElementIndex());
				if (null != field.getActionType() && StringUtils.isNotBlank(field.getActionType().getDisplayName()))
					item.setText(5, field.getActionType().getDisplayName());
				if (null != field.getText())
					item.setText(6, field.getText());
				if (null != field.getElementString())
					item.setText(7, field.getElementString());
			}
		}

		// Drops blank rows, such as the one row the table was created with when stored rows exist,
		// then renumbers and resizes columns.
		wFileFields.removeEmptyRows();
		wFileFields.setRowNums();
		wFileFields.optWidth(true);
		props.setLook(wFileFields);

		// The inspect button is enabled only when exactly one row is selected; with zero or
		// several rows the tooltip explains why and selectedRowData is cleared.
		wFileFields.table.addListener(SWT.MouseUp, event -> {
			int selectedRows = wFileFields.table.getSelectionCount();
			if (selectedRows == 0) {
				wInspect.setEnabled(false);
				wInspect.setToolTipText(BaseMessages.getString(PKG, "Windows.TextAction.Write.TooltipforRowSelection"));
				selectedRowData = null;
			}
            else if (selectedRows > 1) {
				wInspect.setEnabled(false);
				wInspect.setToolTipText(
						BaseMessages.getString(PKG, "Windows.TextAction.Write.TooltipforOneRowSelection"));
				selectedRowData = null;
			} else {
				wInspect.setEnabled(true);
				selectedElementIndex = wFileFields.table.getSelectionIndex();
				String selectedElementString = wFileFields.table.getItem(selectedElementIndex).getText(7);
				// A row with text in column 7 gets its ElementData parsed from it; otherwise the
				// element data is null, which getAdditionInfoForSpy later answers with null.
				if (StringUtils.isNotEmpty(selectedElementString)) {
					selectedRowData = new TextWriteFieldsAction();
					selectedRowData.setElementData(ElementData.getObject(selectedElementString));
				} else {
					selectedRowData = new TextWriteFieldsAction();
					selectedRowData.setElementData(null);
				}
			}
		});

		// Previous-step field names are fetched off the UI thread and offered in the window path,
		// criteria value, index and text columns; errors are shown through asyncExec so the dialog
		// is built on the UI thread, and only if the shell still exists.
		Runnable runnable = () -> {
			try {
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (null != r) {
					columnInfo[0].setComboValues(r.getFieldNames());
					columnInfo[2].setComboValues(r.getFieldNames());
					columnInfo[3].setComboValues(r.getFieldNames());
					columnInfo[5].setComboValues(r.getFieldNames());
				}
			} catch (ProcessStudioStepException e) {
				display.asyncExec(() -> {
					if (!shell.isDisposed()) {
						new ErrorDialog(shell,
								BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetFields"),
								BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetFields"), e);
					}
				});
			}
		};

		new Thread(runnable).start();

		commonControls.setLayout(wFileFields, 0, 0, 100, 0, 0, margin, 100, 0);

		// The tab folder spans from just below the step name to 50 pixels above the bottom,
		// leaving room for the timeout row and buttons.
		commonControls.setLayout(wTabFolder, 0, 0, 100, 0, wStepname, margin, 100, -50);

		wParamComp.layout();
		wTextTab.setControl(wParamComp);

		
		props.setLook(wParamComp);
		wParamComp.setLayout(paramLayout);
		
		Label wlTimeout = commonControls.createLabel(SWT.RIGHT, shell,
				BaseMessages.getString(PKG, "Windows.TextAction.Write.Timeout"), props);
		FormData formDataInputLabelTimeout = new FormData();
		formDataInputLabelTimeout.left = new FormAttachment(0, 0);
		formDataInputLabelTimeout.right = new FormAttachment(middle, 0);
		formDataInputLabelTimeout.top = new FormAttachment(wTabFolder, margin);
		wlTimeout.setLayoutData(formDataInputLabelTimeout);
		
		// Prefilled with the meta's timeout, or empty text when that is blank.
		wTimeout = commonControls.createComboVar(shell, workflowMeta,
				StringUtils.isNotBlank(input.getTimeout()) ? input.getTimeout() : "",
				BaseMessages.getString(PKG, "Windows.TextAction.Write.Timeout"), props, wlTimeout);

		FormData formDataInputTimeout = new FormData();
		formDataInputTimeout.left = new FormAttachment(middle, margin);
		formDataInputTimeout.right = new FormAttachment(100, -margin);
		formDataInputTimeout.top = new FormAttachment(wTabFolder, margin);
		wTimeout.setLayoutData(formDataInputTimeout);
		// First focus runs getFields through lsFcs, offering field names as timeout choices.
		wTimeout.addFocusListener(lsFcs);
		wTimeout.addModifyListener(lsMod);


		wOK = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
		wOK.addListener(SWT.Selection, lsOK);

		wCancel = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
		wCancel.addListener(SWT.Selection, lsCancel);

		wInspect = commonControls.createButton(shell, SWT.PUSH,
				BaseMessages.getString(PKG, "Windows.TextAction.Write.EditButton"));
		wInspect.setEnabled(false);
		wInspect.setToolTipText(BaseMessages.getString(PKG, "Windows.TextAction.Write.TooltipforRowSelection"));
		// Mouse-down pushes the step name and row details to the spy; with a selected row,
		// setFields is cloned into currentEdit once, while it is still empty, and the dialog
		// minimizes only if inspectElement returns true.
		wInspect.addListener(SWT.MouseDown, event -> {
			controller.updateStepDataInSpy(stepDialogName, wStepname.getText(), this, getAdditionInfoForSpy());
			if (selectedRowData != null) {
				if (currentEdit.isEmpty()) {
					for (TextWriteFieldsAction setField : setFields) {
						currentEdit.add(setField.clone());
					}
				}
				if (controller.inspectElement(selectedRowData.getElementData(), shell, true)) {
					shell.setMinimized(true);
				}
			}
		});
		// Places OK, Cancel and Inspect centered below the timeout box.
		setButtonPositions(new Button[] { wOK, wCancel, wInspect }, 2, wTimeout);

		// Closing through the window frame follows the same path as Cancel.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		setSize();

		// Undoes any changed flag set by modify listeners during widget setup.
		input.setChanged(changed);

		shell.open();
		// Blocks until ok or cancel disposes the shell; the returned name is null after cancel.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		controller.disposeStepSpy(stepDialogName);
		return stepname;
	}

	/**
	 * Nulls the step name so open reports cancellation, restores the flag captured at open, and
	 * closes the spy session before disposing.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		controller.disposeStepSpy(stepDialogName);
		dispose();

	}

	/**
	 * Gathers every problem into one message so the user sees them together; on any problem the
	 * message box is shown and the dialog stays open without touching the meta.
	 */
	private void ok() {

		StringBuilder errorMsg = new StringBuilder();
		String newLine = System.lineSeparator() + System.lineSeparator();

		if (StringUtils.isBlank(wStepname.getText())) {
			errorMsg.append(
					BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetStepName.ErrorDescription"));
			errorMsg.append(newLine);
		}

		List<TextWriteFieldsAction> getFieldList = new ArrayList<>();

		// Counts only rows with content, and getNonEmpty(i) walks those same rows, so the reported
		// row numbers skip blank rows.
		int nonEmptyFields = wFileFields.nrNonEmpty();

		if (nonEmptyFields == 0)
			errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Write.EmptyError"));

		for (int i = 0; i < nonEmptyFields; i++) {
			TableItem item = wFileFields.getNonEmpty(i);

			int rowNumber = i + 1;

			// Columns 1, 2, 4, 5 and 6 must be filled; a blank column 3 adds no message. Example:
			// a row with every column but criteria value filled passes this loop.
			for (int j = 1; j <= 6; j++) {

				if (StringUtils.isBlank(item.getText(j))) {
					if (j == 1) {
						errorMsg.append(BaseMessages.getString(PKG,
								"Windows.TextAction.Write.FailedToGetWindowPath.ErrorDescription", rowNumber));
						errorMsg.append(newLine);
					} else if (j == 2) {
						errorMsg.append(BaseMessages.getString(PKG,
								"Windows.TextAction.Write.FailedToGetCriteria.ErrorDescription", rowNumber));
						errorMsg.append(newLine);
					} else if (j == 4) {
						errorMsg.append(BaseMessages.getString(PKG,
								"Windows.TextAction.Write.FailedToGetElementIndex.ErrorDescription", rowNumber));
						errorMsg.append(newLine);
					} else if (j == 5) {
						errorMsg.append(BaseMessages.getString(PKG,
								"Windows.TextAction.Write.FailedToGetWriteType.ErrorDescription", rowNumber));
						errorMsg.append(newLine);
					} else if (j == 6) {
						errorMsg.append(BaseMessages.getString(PKG,
								"Windows.TextAction.Write.FailedToGetInput.ErrorDescription", rowNumber));
						errorMsg.append(newLine);
					}
				}
			}

			String criteria = item.getText(2);
			String elementDataInString = item.getText(7);

			// Criteria ALL additionally requires the hidden element string in column 7, which is
			// where inspection stores it.
			if (StringUtils.isNotBlank(criteria) && criteria.equals(Criteria.ALL.getDisplayName())
					&& StringUtils.isBlank(elementDataInString)) {
				errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Write.ElementDataEmpty.ErrorDescription"));
				errorMsg.append(newLine);
			}
		}

		if (errorMsg.length() > 0) {
			commonControls.setMessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL,
					BaseMessages.getString(PKG, "Windows.TextAction.Write.Error.Title"), errorMsg.toString());
			return;
		}

		stepname = wStepname.getText();

		// colnr advances once per read over columns 1 to 6 and ends at 7, which is read twice
		// without advancing: once for the raw string and once parsed.
		for (int i = 0; i < nonEmptyFields; i++) {
			TableItem item = wFileFields.getNonEmpty(i);
			int colnr = 1;
			TextWriteFieldsAction setTextField = new TextWriteFieldsAction();
			setTextField.setWindowPath(item.getText(colnr++));
			setTextField.setCriteria(Criteria.criteriaFromName(item.getText(colnr++)));
			setTextField.setCriteriaValue(item.getText(colnr++));
			setTextField.setElementIndex(item.getText(colnr++));
			setTextField.setActionType(TextWriteEvents.writeEventFromName(item.getText(colnr++)));
			setTextField.setText(item.getText(colnr++));
			if (StringUtils.isNotEmpty(item.getText(colnr))) {
				setTextField.setElementString(item.getText(colnr));
				setTextField.setElementData(ElementData.getObject(item.getText(colnr)));
			}
			getFieldList.add(setTextField);
		}

		// The meta's rows are replaced wholesale by the freshly built list, so deleted table rows
		// disappear from the meta.
		input.setSetTextFields(getFieldList);
		input.setTimeout(wTimeout.getText());
		
		dispose();
	}

	/**
	 * Returns null when the selected row has no element data; otherwise maps columns 1 to 4 only
	 * when non-blank and always maps columns 5 and 6, under the same keys that updateDialog reads.
	 */
	private HashMap<String, String> getAdditionInfoForSpy() {
		if(selectedRowData.getElementData()==null)
			return null;
		HashMap<String, String> extras = new HashMap<>();
		if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(1)))
			extras.put("windowPath", wFileFields.table.getItem(selectedElementIndex).getText(1));
		if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(2)))
			extras.put("criteria", wFileFields.table.getItem(selectedElementIndex).getText(2));
		if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(3)))
			extras.put("criteriaValue", wFileFields.table.getItem(selectedElementIndex).getText(3));
		if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(4)))
			extras.put("elementIndex", wFileFields.table.getItem(selectedElementIndex).getText(4));
		extras.put("setAction", wFileFields.table.getItem(selectedElementIndex).getText(5));
		extras.put("Value", wFileFields.table.getItem(selectedElementIndex).getText(6));
		return extras;
	}

	/**
	 * Writes an inspection result into the row at selectedElementIndex; columns 1 and 3 to 6
	 * change only for keys present, while criteria and the element string in column 7 change only
	 * when additionalData is non-empty.
	 */
	public void updateDialog(String stepAliasName, ElementData updatedElement, String updatedCriteria,
							 Map<String, String> additionalData) {
		wStepname.setText(stepAliasName);
		TableItem item = wFileFields.table.getItem(selectedElementIndex);
		TextWriteFieldsAction updated_TextFields=new TextWriteFieldsAction();
		updated_TextFields.setElementData(updatedElement);
		if (additionalData.size() > 0) {
			if (additionalData.containsKey("windowPath")){
				updated_TextFields.setWindowPath(additionalData.get("windowPath"));
				item.setText(1, additionalData.get("windowPath"));
			}
			item.setText(2, updatedCriteria);
			if (additionalData.containsKey("criteriaValue")){
				updated_TextFields.setCriteriaValue(additionalData.get("criteriaValue"));
				item.setText(3, additionalData.get("criteriaValue"));
			}
			if (additionalData.containsKey("elementIndex")) {
				updated_TextFields.setElementIndex(additionalData.get("elementIndex"));
				item.setText(4, additionalData.get("elementIndex"));
			}
			if (additionalData.containsKey("setAction")) {
				updated_TextFields.setActionType(TextWriteEvents.writeEventFromName(additionalData.get("setAction")));
				item.setText(5, additionalData.get("setAction"));
			}
			if (additionalData.containsKey("Value")) {
				updated_TextFields.setText(additionalData.get("Value"));
				item.setText(6, additionalData.get("Value"));
			}
			item.setText(7, updatedElement.toString());
		}

		// Example: with three snapshots, index 4 appends a fourth entry and index 1 replaces the
		// second.
		if (currentEdit.isEmpty()||selectedElementIndex>(currentEdit.size()-1)) {
			currentEdit.add(updated_TextFields);
		} else {
			currentEdit.set(selectedElementIndex,updated_TextFields);
		}
		wFileFields.removeEmptyRows();
		wFileFields.setRowNums();
		wFileFields.optWidth(true);
		props.setLook(wFileFields);

		// Un-minimizes and raises the dialog that the inspect button minimized.
		shell.setMinimized(false);
		shell.update();
		shell.redraw();
		shell.forceActive();
	}

	/**
	 * Ends the spy session for this dialog and restores the minimized shell.
	 */
	public void bringDialogInFront(){
		controller.disposeStepSpy(stepDialogName);
		shell.setMinimized(false);
	}
	/**
	 * Reads the timeout text before setItems and writes it back afterwards, so the typed value
	 * stays while the field names become the choices.
	 */
	private void getFields() {
		if (!gotPreviousFields) {
			try {
				String timeout = wTimeout.getText();
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wTimeout.setItems(r.getFieldNames());
				}
				if (timeout != null) {
					wTimeout.setText(timeout);
				}
			} catch (ProcessStudioException e) {
				new ErrorDialog(shell,
						BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetFields"),
						BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetFields"), e);
			}
			// Set even after an error, so a failed lookup is not retried on later focus events.
			gotPreviousFields = true;
		}
	}
}
