/*
 * Edits the rows of a text-read step in an SWT dialog. Each row holds a window path, a match
 * criteria and its value, an element index, a read type and an output field, plus a hidden
 * serialized element. open() builds the widgets, copies the rows from TextReadActionMeta into the
 * table, fetches previous-step field names on a background thread, and runs the event loop until
 * the shell is disposed. Selecting exactly one row enables the inspect button, which hands that
 * row to the shared WindowsSpyController. updateDialog then writes a picked element back into the
 * row tracked by selectedElementIndex. ok() checks every non-empty row and reports all problems in
 * one message box before it rebuilds the rows and the timeout on the meta, while cancel() makes
 * open() return null.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.textreadaction;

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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextReadEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.textreadaction.TextReadActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textreadaction.TextReadRowAction;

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

/**
 * Dialog for the text-read step. Table cell indices are one higher than columnInfo indices, so
 * columnInfo[0] is cell 1 and the hidden element string is cell 7, matching the 1..7 indices used
 * when reading and writing TableItem text.
 */
public class TextReadActionDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * Class whose package resolves the message keys passed to BaseMessages.
   */
  private static Class<?> PKG = TextReadActionMeta.class;
  /**
   * Key under which this dialog is registered with the spy controller. The same value is passed to
   * updateStepDataInSpy and to every disposeStepSpy call.
   */
  private final String stepDialogName = "Get Value";

  /**
   * Table index of the single selected row, set on mouse-up. updateDialog and
   * getAdditionInfoForSpy both read this row, so it is only meaningful after exactly one row has
   * been selected.
   */
  private int selectedElementIndex;
  private TextReadActionMeta input;
  private CTabFolder wTabFolder;
  private CTabItem wTextTab;
  private ColumnInfo[] columnInfo;
  private TableView wFileFields;
  private Button wInspect;
  private WindowsSpyController controller;
  private UICommonControls commonControls;
  /**
   * Rows loaded from the meta when the dialog opens. They are cloned into currentEdit the first
   * time the inspect button is used.
   */
  private List<TextReadRowAction> getFields;
  /**
   * Row picked for inspection. It is null when zero or several rows are selected; otherwise it
   * carries only the parsed element data, which may itself be null.
   */
  private TextReadRowAction selectedRowData;
  /**
   * Working copy of rows for the spy session. Before the first inspection it is filled with clones
   * of getFields; after that, each updateDialog call either replaces the entry at
   * selectedElementIndex or appends one.
   */
  private List<TextReadRowAction> currentEdit;
  private ComboVar wTimeout;
  /**
   * Guards getFields so that previous-step names are loaded into the timeout combo at most once,
   * even if loading failed.
   */
  private boolean gotPreviousFields = false;

  public TextReadActionDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
    super(parent, (BaseStepMeta) in, workflowMeta, stepname);
    input = (TextReadActionMeta) in;
    // Shared singleton controller that the inspect button and the dispose calls talk to.
    controller = WindowsSpyController.getInstance();
  }

  public String open() {
    this.commonControls = new UICommonControls();

    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);

    Display display = commonControls.prepareDialog(getParent(),
        shell, props, BaseMessages.getString(PKG, "Windows.TextAction.Read.DialogTitle"));

    setShellImage(shell, input);

    // Remember the change flag so that cancel, and the end of widget setup, can restore it after
    // listeners have marked the meta changed.
    changed = input.hasChanged();
    int middle = props.getMiddlePct();
    int margin = 4;

    ModifyListener lsMod = e -> input.setChanged();
    // Pressing Enter in the step-name field fires default selection, which acts like OK.
    lsDef = new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {
        ok();
      }
    };
    lsOK = e -> ok();
    lsCancel = e -> cancel();

    // On first focus of the timeout combo, this listener loads previous-step field names while
    // showing a wait cursor. The cursor is disposed afterwards because SWT cursors hold native
    // resources.
    FocusListener lsFcs = new FocusListener() {
      public void focusLost(FocusEvent e) {
      }

      public void focusGained(FocusEvent e) {
        Cursor busy = new Cursor(TextReadActionDialog.this.shell.getDisplay(), SWT.CURSOR_WAIT);
        TextReadActionDialog.this.shell.setCursor(busy);
        getFields();
        TextReadActionDialog.this.shell.setCursor(null);
        busy.dispose();
      }
    };

    currentEdit = new ArrayList<>();
/** STEP NAME **/
    wlStepname = commonControls.createLabel(SWT.RIGHT, shell,
        BaseMessages.getString(PKG, "System.Label.StepName"), props);
    commonControls.setLayout(wlStepname, 0, 0, middle, -margin, 0, margin);

    wStepname = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props, wlStepname);
    wStepname.addModifyListener(lsMod);
    wStepname.addSelectionListener(lsDef);
    commonControls.setLayout(wStepname, middle, 0, 100, 0, 0, margin);
/** TAB FOLDER **/
    wTabFolder = commonControls.createTabFolder(wTabFolder, shell, SWT.BORDER, props, 5);
    wTextTab = commonControls.createTabItem(wTextTab, wTabFolder, 0,
        BaseMessages.getString(PKG, "Windows.TextAction.Read.TextLabel"));
    FormLayout paramLayout = new FormLayout();
    paramLayout.marginWidth = 4;
    paramLayout.marginHeight = 4;
    Composite wParamComp = new Composite(wTabFolder, SWT.NONE);
/** COLUMN INFO FOR TABLE VIEW COMPONENT **/
    columnInfo = new ColumnInfo[7];
    columnInfo[0] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Read.WindowPath"),
        ColumnInfo.COLUMN_TYPE_CCOMBO,
        new String[]{""}, false);
    columnInfo[1] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Read.Criteria"),
        ColumnInfo.COLUMN_TYPE_CCOMBO,
        Criteria.getEnumsStringArrayForDisplay(), false);
    // Rebuild the criteria list each time the dropdown is opened.
    columnInfo[1].setComboValuesSelectionListener((tableItem, rowNr, colNr) -> Criteria.getEnumsStringArrayForDisplay());
    columnInfo[2] = new ColumnInfo(
        BaseMessages.getString(PKG, "Windows.TextAction.Read.CriteriaValue"),
        ColumnInfo.COLUMN_TYPE_CCOMBO,
        new String[]{""}, false);
    columnInfo[3] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Read.Index"),
        ColumnInfo.COLUMN_TYPE_CCOMBO,
        new String[]{""}, false);
    columnInfo[4] = new ColumnInfo(
        BaseMessages.getString(PKG, "Windows.TextAction.Read.valueORtext"),
        ColumnInfo.COLUMN_TYPE_CCOMBO,
        new String[]{TextReadEvents.GET_VALUE.getDisplayName(), TextReadEvents.GET_TEXT.getDisplayName()}, true);
    // The dropdown also offers GET_NAME, which the initial value list does not include.
    columnInfo[4].setComboValuesSelectionListener((tableItem, rowNr, colNr) ->
        new String[]{TextReadEvents.GET_VALUE.getDisplayName(),
            TextReadEvents.GET_TEXT.getDisplayName(), TextReadEvents.GET_NAME.getDisplayName()});
    columnInfo[5] = new ColumnInfo(BaseMessages.getString(PKG, "Windows.TextAction.Read.Output"),
        ColumnInfo.COLUMN_TYPE_TEXT,
        new String[]{""}, false);
    // hidden value
    columnInfo[6] = new ColumnInfo("", ColumnInfo.COLUMN_TYPE_TEXT, false, true, 0);

    wFileFields = new TableView(workflowMeta, wParamComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, columnInfo, 1,
        lsMod, props);

    // When a criteria combo changes, this refills the active row's criteria value (cell 3) and
    // index (cell 4) from its stored element data. The combo's grandparent is taken to be the
    // TableView.
    wFileFields.addModifyListener(event -> {
      input.setChanged(true);
      if (event.getSource() instanceof CCombo) {
        CCombo combo = (CCombo) event.getSource();
        // React only to combos whose text is a criteria display name, which in practice means the
        // criteria column.
        if (Criteria.getEnumsForDisplay().contains(combo.getText())) {
          TableView tableView = (TableView) combo.getParent().getParent();
          String criteria = tableView.getActiveTableItem().getText(2);
          final String elementDataInString = tableView.getActiveTableItem().getText(7);
          // If there is no element data, or the criteria is ALL, there is nothing to derive, so
          // both cells are cleared.
          if (StringUtils.isEmpty(elementDataInString) || criteria.equals(Criteria.ALL.getDisplayName())) {
            tableView.getActiveTableItem().setText(3, "");
            tableView.getActiveTableItem().setText(4, "");
          } else {
            final ElementData elementData = ElementData.getObject(elementDataInString);
            tableView.getActiveTableItem().setText(3, Utils.getCriteriaValue(elementData, criteria, false));
            tableView.getActiveTableItem().setText(4, Utils.getCriteriaValue(elementData, criteria, true));
          }
        }
      }
    });
    // Copy each stored row into its own table item. A null property leaves its cell blank, and an
    // action whose display name is blank is not written.
    getFields = this.input.getTextRow();
    if(!getFields.isEmpty()) {
      for (TextReadRowAction field : getFields) {
        TableItem item = new TableItem(wFileFields.table, SWT.NONE);
        if (null != field.getWindowPath()) {
          item.setText(1, field.getWindowPath());
        }
        if (null != field.getCriteria()) {
          item.setText(2, field.getCriteria().getDisplayName());
        }
        if (null != field.getCriteriaValue()) {
          item.setText(3, field.getCriteriaValue());
        }
        if (null != field.getElementIndex()) {
          item.setText(4, field.getElementIndex());
        }
        if ((null != field.getActionType()) && (StringUtils.isNotBlank(field.getActionType().getDisplayName()))) {
          item.setText(5, field.getActionType().getDisplayName());
        }
        if (null != field.getOutputField()) {
          item.setText(6, field.getOutputField());
        }
        if (null != field.getElementString()) {
          item.setText(7, field.getElementString());
        }

      }
    }

    // Drop rows with no content so that only the loaded rows remain, then renumber the rows and
    // size the columns.
    wFileFields.removeEmptyRows();
    wFileFields.setRowNums();
    wFileFields.optWidth(true);
    props.setLook(wFileFields);

    // Inspect is allowed only when exactly one row is selected. The tooltip explains why it is
    // disabled when zero or several rows are selected.
    wFileFields.table.addListener(SWT.MouseUp, event -> {
      final int selectedRows = wFileFields.table.getSelectionCount();
      if (selectedRows == 0) {
        wInspect.setEnabled(false);
        wInspect.setToolTipText(BaseMessages.getString(PKG,
            "Windows.TextAction.Read.TooltipForRowSelection"));
        selectedRowData = null;
      } else if (selectedRows > 1) {
        wInspect.setEnabled(false);
        wInspect.setToolTipText(BaseMessages.getString(PKG,
            "Windows.TextAction.Read.TooltipForOneRowSelection"));
        selectedRowData = null;
      } else {
        wInspect.setEnabled(true);
        selectedElementIndex = wFileFields.table.getSelectionIndex();
        // Hidden cell 7 holds the serialized element. When it is empty the row can still be
        // inspected, but it carries null element data.
        final String selectedElementString = wFileFields.table.getItem(selectedElementIndex).getText(7);
        if (StringUtils.isNotEmpty(selectedElementString)) {
          selectedRowData = new TextReadRowAction();
          selectedRowData.setElementData(ElementData.getObject(selectedElementString));
        } else {
          selectedRowData = new TextReadRowAction();
          selectedRowData.setElementData(null);
        }
      }
    });
    // Field names of the previous step are fetched off the UI thread and offered in the window
    // path, criteria value, index and output columns.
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
        // The error dialog has to be opened on the UI thread, and only if the dialog has not been
        // closed in the meantime.
        display.asyncExec(() -> {
          if (!shell.isDisposed()) {
            new ErrorDialog(shell,
                BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetFields"),
                BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetFields"), e);
          }
        });
      }
    };
    new Thread(runnable).start();

    commonControls.setLayout(wFileFields, 0, 0, 100, 0, 0, margin, 100, 0);
    // The tab folder stops 50 pixels above the bottom, leaving room for the timeout row and the
    // buttons.
    commonControls.setLayout(wTabFolder, 0, 0, 100, 0, wStepname, margin, 100, -50);

    wParamComp.layout();

    wTextTab.setControl(wParamComp);
    props.setLook(wParamComp);
    wParamComp.setLayout(paramLayout);
    wTabFolder.setSelection(wTextTab);

    Label wlTimeout = commonControls.createLabel(SWT.RIGHT, shell,
        BaseMessages.getString(PKG, "Windows.TextAction.Read.Timeout"), props);

    FormData formDataInputLabelTimeout = new FormData();
    formDataInputLabelTimeout.left = new FormAttachment(0, 0);
    formDataInputLabelTimeout.right = new FormAttachment(middle, 0);
    formDataInputLabelTimeout.top = new FormAttachment(wTabFolder, margin);
    wlTimeout.setLayoutData(formDataInputLabelTimeout);

    wTimeout = this.commonControls.createComboVar(shell, workflowMeta,
        StringUtils.isNotBlank(input.getTimeout()) ? input.getTimeout() : "",
        BaseMessages.getString(PKG, "Windows.TextAction.Read.Timeout"),
        props, wlTimeout);
    FormData formDataInputTimeout = new FormData();
    formDataInputTimeout.left = new FormAttachment(middle, margin);
    formDataInputTimeout.right = new FormAttachment(100, -margin);
    formDataInputTimeout.top = new FormAttachment(wTabFolder, margin);
    wTimeout.setLayoutData(formDataInputTimeout);
    // Field names for the timeout combo are loaded lazily on focus instead of during open.
    wTimeout.addFocusListener(lsFcs);
    wTimeout.addModifyListener(lsMod);

    wOK = this.commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
    wOK.addListener(SWT.Selection, lsOK);
    wCancel = this.commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
    wCancel.addListener(SWT.Selection, lsCancel);
    wInspect = this.commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "Windows.TextAction.Read.EditButton"));
    wInspect.setEnabled(false);
    wInspect.setToolTipText(BaseMessages.getString(PKG, "Windows.TextAction.Read.TooltipForRowSelection"));
    // On mouse-down, this handler first pushes the step name, this dialog and the selected row's
    // cell values to the spy. The dialog is minimized only when inspectElement returns true.
    wInspect.addListener(SWT.MouseDown, event -> {
      controller.updateStepDataInSpy(stepDialogName, wStepname.getText(), this, getAdditionInfoForSpy());
      if (selectedRowData != null) {
        // Take a snapshot of the loaded rows once per dialog, before the first inspection changes
        // any of them.
        if (currentEdit.isEmpty()) {
          for (TextReadRowAction getField : getFields) {
            currentEdit.add(getField.clone());
          }
        }
        if (controller.inspectElement(selectedRowData.getElementData(), shell, true)) {
          shell.setMinimized(true);
        }
      }
    });
    setButtonPositions(new Button[]{wOK, wCancel, wInspect}, 2, wTimeout);

    // Closing the window from its frame is treated the same as Cancel.
    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        cancel();
      }
    });

    setSize();
    // Restore the original change flag, undoing any change marks set while the widgets were being
    // filled.
    input.setChanged(changed);

    shell.open();

    // Standard SWT event loop. It ends when ok or cancel disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // The spy entry is removed on every exit path. stepname is null here after a cancel.
    controller.disposeStepSpy(stepDialogName);
    return stepname;
  }

  private void cancel() {
    // A null step name tells the caller that the dialog was cancelled.
    stepname = null;
    input.setChanged(changed);
    controller.disposeStepSpy(stepDialogName);
    dispose();
  }

  /**
   * Checks everything first and saves nothing if any check fails, leaving the dialog open so the
   * user can correct the table and press OK again.
   */
  private void ok() {
    StringBuilder errorMsg = new StringBuilder();
    // Puts a blank line between consecutive messages.
    String newLine = System.lineSeparator() + System.lineSeparator();
    if (StringUtils.isBlank(wStepname.getText())) {
      errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetStepName.ErrorDescription"));
      errorMsg.append(newLine);
    } else {
      stepname = wStepname.getText();
    }
    List<TextReadRowAction> getFieldList = new ArrayList<>();
    int nonEmptyFields = wFileFields.nrNonEmpty();
    // Having no non-empty rows is an error, and in that case the loop below does nothing.
    if (nonEmptyFields == 0) {
      errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.EmptyError"));
    }
    ArrayList<String> outputFieldNames = new ArrayList<>();
    // Cells 1, 2, 4, 5 and 6 are required, while the criteria value in cell 3 is not. For example,
    // if two rows both use the output "total", the second row adds one duplicate message.
    for (int i = 0; i < nonEmptyFields; i++) {
      TableItem item = wFileFields.getNonEmpty(i);
      int rowNumber = i + 1;
      for (int j = 1; j <= 6; j++) {
        if ((j == 1) && StringUtils.isBlank(item.getText(j))) {
          errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetWindowPath.ErrorDescription", rowNumber));
          errorMsg.append(newLine);
        } else if ((j == 2) && StringUtils.isBlank(item.getText(j))) {
          errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetCriteria.ErrorDescription", rowNumber));
          errorMsg.append(newLine);
        } else if ((j == 4) && StringUtils.isBlank(item.getText(j))) {
          errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetElementIndex.ErrorDescription", rowNumber));
          errorMsg.append(newLine);
        } else if ((j == 5) && StringUtils.isBlank(item.getText(j))) {
          errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetReadType.ErrorDescription", rowNumber));
          errorMsg.append(newLine);
        } else if (j == 6) {
          if (StringUtils.isBlank(item.getText(j))) {
            errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetOutput.ErrorDescription", rowNumber));
            errorMsg.append(newLine);
          }
          // The check runs before the add, so a row is never compared with its own name.
          if (outputFieldNames.contains(item.getText(j))) {
            errorMsg.append(
                BaseMessages.getString(PKG, "Windows.TextAction.Read.DuplicateFieldOutput.ErrorDescription"));
            errorMsg.append(newLine);
          }
          outputFieldNames.add(item.getText(j));
        }
      }
      final String criteria = item.getText(2);
      final String elementDataInString = item.getText(7);
      // A row that uses the ALL criteria must carry element data in cell 7.
      if(StringUtils.isNotBlank(criteria) && criteria.equals(Criteria.ALL.getDisplayName())
          && StringUtils.isBlank(elementDataInString)){
        errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Read.ElementDataEmpty.ErrorDescription"));
        errorMsg.append(newLine);
      }
    }
    if (errorMsg.length() > 0) {
      commonControls.setMessageBox(shell, 296,
          BaseMessages.getString(PKG, "Windows.TextAction.Read.Error.Title"),
          errorMsg.toString());

      return;
    }

    // Build the rows in table order. colnr walks cells 1 to 6 in the same order as the setters, so
    // reordering these lines would shift every value. The element string and its parsed data are
    // set only when cell 7 is non-empty.
    for (int i = 0; i < nonEmptyFields; i++) {
      TableItem item = wFileFields.getNonEmpty(i);
      int colnr = 1;
      TextReadRowAction getTextFields = new TextReadRowAction();
      getTextFields.setWindowPath(item.getText(colnr++));
      getTextFields.setCriteria(Criteria.criteriaFromName(item.getText(colnr++)));
      getTextFields.setCriteriaValue(item.getText(colnr++));
      getTextFields.setElementIndex(item.getText(colnr++));
      getTextFields.setActionType(TextReadEvents.textReadEventFromName(item.getText(colnr++)));
      getTextFields.setOutputField(item.getText(colnr++));
      if (StringUtils.isNotEmpty(item.getText(colnr))) {
        getTextFields.setElementString(item.getText(colnr));
        getTextFields.setElementData(ElementData.getObject(item.getText(colnr)));
      }
      getFieldList.add(getTextFields);
    }
    // The meta's row list is replaced as a whole by the rows just built.
    input.setGetTextRow(getFieldList);
    input.setTimeout(wTimeout.getText());
    dispose();
  }

  /**
   * Collects the selected row's cells for the spy under fixed keys. The first four keys are added
   * only when their cell is non-blank, while getAction and outVariable are always put, even when
   * empty. If the row has no element data, null is returned and passed to the spy instead.
   */
  private HashMap<String, String> getAdditionInfoForSpy() {

    final ElementData windowElementData = this.selectedRowData.getElementData();
    if (windowElementData == null) {
      return null;
    }
    final HashMap<String, String> extras = new HashMap<>();
    if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(1))) {
      extras.put("windowPath", wFileFields.table.getItem(selectedElementIndex).getText(1));
    }
    if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(2))) {
      extras.put("criteria", wFileFields.table.getItem(selectedElementIndex).getText(2));
    }
    if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(3))) {
      extras.put("criteriaValue", wFileFields.table.getItem(selectedElementIndex).getText(3));
    }
    if (StringUtils.isNotBlank(wFileFields.table.getItem(selectedElementIndex).getText(4))) {
      extras.put("elementIndex", wFileFields.table.getItem(selectedElementIndex).getText(4));
    }
    extras.put("getAction", wFileFields.table.getItem(selectedElementIndex).getText(5));
    extras.put("outVariable", wFileFields.table.getItem(selectedElementIndex).getText(6));
    return extras;
  }

  /**
   * Writes an element chosen in the spy back into the row at selectedElementIndex and into
   * currentEdit, then restores the minimized dialog. Cells change only for keys present in
   * additionalData. The criteria and cell 7 are written whenever the map is non-empty; with an
   * empty map no cell changes, and only the element data goes into currentEdit.
   */
  public void updateDialog(String stepAliasName, ElementData updatedElement, String updatedCriteria, Map<String,
      String> additionalData) {
    wStepname.setText(stepAliasName);

    TableItem item = wFileFields.table.getItem(selectedElementIndex);

    TextReadRowAction updated_TextFields = new TextReadRowAction();
    updated_TextFields.setElementData(updatedElement);
    if (additionalData.size() > 0) {
      if (additionalData.containsKey("windowPath")) {
        updated_TextFields.setWindowPath(additionalData.get("windowPath"));
        item.setText(1, additionalData.get("windowPath"));
      }
      item.setText(2, updatedCriteria);
      if (additionalData.containsKey("criteriaValue")) {
        updated_TextFields.setCriteriaValue(additionalData.get("criteriaValue"));
        item.setText(3, additionalData.get("criteriaValue"));
      }
      if (additionalData.containsKey("elementIndex")) {
        updated_TextFields.setElementIndex(additionalData.get("elementIndex"));
        item.setText(4, additionalData.get("elementIndex"));
      }
      if (additionalData.containsKey("getAction")) {
        updated_TextFields.setActionType(TextReadEvents.textReadEventFromName(additionalData.get("getAction")));
        item.setText(5, additionalData.get("getAction"));
      }
      if (additionalData.containsKey("outVariable")) {
        updated_TextFields.setOutputField(additionalData.get("outVariable"));
        item.setText(6, additionalData.get("outVariable"));
      }
      item.setText(7, updatedElement.toString());
    }

    // Example: with five cloned rows and index 2, entry 2 is replaced. If currentEdit is empty, or
    // the index is 5 or higher, the row is appended instead.
    if (!currentEdit.isEmpty() && selectedElementIndex <= currentEdit.size() - 1) {
      currentEdit.set(selectedElementIndex, updated_TextFields);
    } else {
      currentEdit.add(updated_TextFields);
    }
    wFileFields.removeEmptyRows();
    wFileFields.setRowNums();
    wFileFields.optWidth(true);
    props.setLook(wFileFields);
    // Undo the minimizing done when inspection started, then redraw and bring the dialog to the
    // front.
    shell.setMinimized(false);
    shell.update();
    shell.redraw();
    shell.forceActive();
  }

  /**
   * Ends the spy session for this dialog and restores the window.
   */
  public void bringDialogInFront() {
    controller.disposeStepSpy(stepDialogName);
    shell.setMinimized(false);
  }

  /**
   * Loads previous-step field names into the timeout combo as choices. The typed text is read
   * first and put back after setItems, so the user's value survives the item change.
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
            BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetFields"),
            BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetFields"), e);
      }
      // Set even after an error, so a failed load is not retried on the next focus.
      gotPreviousFields = true;
    }
  }
}
