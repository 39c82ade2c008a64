/*
 * Presents an SWT dialog that edits the settings of a ServiceNow insert step, held in an
 * SNOWInsertMeta. open() builds the shell with a step name field, a connection panel and two tabs,
 * fills every widget from the meta, then blocks in the event loop until the shell is disposed. The
 * Input tab holds the form name, a JSON mode checkbox, a JSON field combo and a mapping table; the
 * Output tab holds names for the record number, sys id and result outputs. ok() validates
 * everything, writes the widgets back into the meta only when no errors were found, and disposes;
 * cancel() returns null instead of the step name. A background thread and a focus listener both
 * load field names of the previous step, kept in inputFields and guarded by gotPreviousFields.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.insert;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.servicenow.common.ServiceNowConnection;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.insert.SNOWInsertMeta;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNOWInsertDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * PKG resolves message keys specific to the insert step, while PKG_BASE resolves the keys shared
   * by the ServiceNow dialogs, such as tab titles, labels and validation messages.
   */
  private static Class<?> PKG = SNOWInsertMeta.class;
  private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
  /**
   * Connection panel holding the URL, user name and password; its current values are read by both
   * lookup listeners and copied into the meta by ok().
   */
  private ServiceNowConnection serviceNowConnection;

  /**
   * Step metadata being edited: read when widgets are built, marked changed by listeners, and
   * written with the dialog's values only in ok().
   */
  private SNOWInsertMeta input;

  /**
   * Maps each previous-step field name to its position in the row, filled by the background
   * runnable in open(); it is created empty in the constructor so that runnable can put into it at
   * once.
   */
  private Map<String, Integer> inputFields;

  /**
   * Guard for getFields(): set after the first attempt, whether or not it succeeded, so later
   * focus events neither reload nor show the error again.
   */
  private boolean gotPreviousFields;

  /**
   * Form name sent to the ServiceNow lookups; it is read-only, so it only changes through the Get
   * button or the saved meta value.
   */
  private Text wServiceNowForm;

  // Whether the fields are taken from a JSON field instead of the table
  private Button wAcceptFieldsAsJSONButton;

  /** The list of JSON field names. */
  private ComboVar wJSONField;

  /** The table field/field mappings. */
  private ColumnInfo[] colinfInput;
  /**
   * Mapping table with a variable field name, a static field name and a value per row; ok() turns
   * each non-empty row into a ServiceNowFields.
   */
  private TableView wTableFields;

  /**
   * Names for the step's output values; a blank name is replaced by a default message text in
   * ok().
   */
  private Text wOutputRecord;
  private Text wSysId;
  private Text wResult;

  private static final Logger LOGGER = LoggerFactory.getLogger(SNOWInsertDialog.class);

  /**
   * The in argument is cast to SNOWInsertMeta, so the caller must pass that type or a
   * ClassCastException is thrown.
   */
  public SNOWInsertDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
    super(parent, (BaseStepMeta) in, workflowMeta, stepname);
    input = (SNOWInsertMeta) in;
    inputFields = new HashMap<String, Integer>();
  }

  /**
   * Returns the step name when OK was pressed and null after cancel; the call does not return
   * until the shell is disposed by ok() or cancel().
   */
  @Override
  public String open() {
    Shell parent = getParent();
    Display display = parent.getDisplay();
    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE);

    props.setLook(shell);
    setShellImage(shell, input);

    // Shared modify listener that marks the meta changed on any edit; it is attached to the step
    // name, form name, JSON combo, table and output fields.
    ModifyListener lsMod = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        input.setChanged();
      }
    };
    // The changed state is captured before the widgets are filled, because setText on widgets that
    // already have lsMod fires it and would mark the meta changed; the value is put back before
    // the shell opens and again on cancel.
    changed = input.hasChanged();

    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 10;
    formLayout.marginHeight = 10;

    shell.setLayout(formLayout);
    shell.setText(BaseMessages.getString(PKG, "ServiceNow.Insert.DialogTitle"));

    // Labels sit left of the middle percentage and their inputs right of it, with margin pixels
    // between rows.
    int middle = props.getMiddlePct();
    int margin = 4;

    // Stepname line
    wlStepname = new Label(shell, SWT.RIGHT);
    wlStepname.setText(BaseMessages.getString(PKG, "System.Label.StepName"));
    props.setLook(wlStepname);
    fdlStepname = new FormData();
    fdlStepname.left = new FormAttachment(0, 0);
    fdlStepname.right = new FormAttachment(middle, -margin);
    fdlStepname.top = new FormAttachment(0, margin);
    wlStepname.setLayoutData(fdlStepname);

    wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    wStepname.setText(stepname);
    props.setLook(wStepname);
    wStepname.addModifyListener(lsMod);
    fdStepname = new FormData();
    fdStepname.left = new FormAttachment(middle, 0);
    fdStepname.top = new FormAttachment(0, margin);
    fdStepname.right = new FormAttachment(100, 0);
    wStepname.setLayoutData(fdStepname);

    // ServiceNow Connection Line
    serviceNowConnection = new ServiceNowConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname, shell);
    FormData fdlcc = new FormData();
    fdlcc.left = new FormAttachment(0, 0);
    fdlcc.right = new FormAttachment(0, margin);
    fdlcc.top = new FormAttachment(wStepname, margin);
    serviceNowConnection.setLayoutData(fdlcc);

    Control bottomControl = serviceNowConnection.getBottomUIControl();

    // ////////////////////////
    // START OF TAB FOLDER ///
    // ////////////////////////

    CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
    props.setLook(wTabFolder, 5);

    // ////////////////////////
    // START OF Input TAB ///
    // ////////////////////////
    CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
    wInputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input"));

    Composite wInputComp = new Composite(wTabFolder, SWT.NONE);
    props.setLook(wInputComp);

    FormLayout paramLayout = new FormLayout();
    paramLayout.marginWidth = 10;
    paramLayout.marginHeight = 10;
    wInputComp.setLayout(paramLayout);


    // The input group holds all Input tab widgets; it is attached below the connection controls
    // and stretched to the bottom of the tab.
    Group wInputGroup = new Group(wInputComp, SWT.SHADOW_NONE);
    props.setLook(wInputGroup);
    wInputGroup.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Input.Multiple"));

    FormLayout dFieldsGroupLayout = new FormLayout();
    dFieldsGroupLayout.marginWidth = 10;
    dFieldsGroupLayout.marginHeight = 10;
    wInputGroup.setLayout(dFieldsGroupLayout);

    // serviceNowFormName
    Label wlServiceNowForm = new Label(wInputGroup, SWT.RIGHT);
    wlServiceNowForm.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.FormName"));
    props.setLook(wlServiceNowForm);
    FormData fdLServiceNowFormname = new FormData();
    fdLServiceNowFormname.left = new FormAttachment(0, 0);
    fdLServiceNowFormname.right = new FormAttachment(middle, -margin);
    fdLServiceNowFormname.top = new FormAttachment(0, margin);
    wlServiceNowForm.setLayoutData(fdLServiceNowFormname);

    wServiceNowForm = new Text(wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wServiceNowForm);
    wServiceNowForm.addModifyListener(lsMod);
    // The form name can only be picked through the Get button, not typed.
    wServiceNowForm.setEditable(false);
    FormData fdServiceNowFormname = new FormData();
    fdServiceNowFormname.left = new FormAttachment(middle, 0);
    fdServiceNowFormname.top = new FormAttachment(0, margin);
    fdServiceNowFormname.right = new FormAttachment(92, 0);
    wServiceNowForm.setLayoutData(fdServiceNowFormname);
    wServiceNowForm.setEditable(false);

    // A saved form name is shown only when it is not blank, so the field stays empty for a new
    // step.
    if (StringUtils.isNotBlank(input.getSnFormName())) {
      wServiceNowForm.setText(input.getSnFormName());
    }

    // Get Forms button
    Button wGetForms = new Button(wInputGroup, SWT.PUSH);
    wGetForms.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
    props.setLook(wGetForms);
    FormData fdGetFormsButton = new FormData();
    fdGetFormsButton.left = new FormAttachment(93, 0);
    fdGetFormsButton.top = new FormAttachment(0, margin);
    fdGetFormsButton.right = new FormAttachment(100, 0);
    wGetForms.setLayoutData(fdGetFormsButton);

    // Asks CommonMethods for a form name using the connection values as they are at click time; a
    // blank result leaves both the form name and the table untouched.
    Listener getForms = new Listener() {
      @Override
      public void handleEvent(Event e) {
        String formName =
            CommonMethods.getServiceNowFormName(serviceNowConnection.getServiceNowURL(), serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), workflowMeta, shell,
                stepname);
        
        // A different form invalidates the existing field mappings
        if(StringUtils.isNotBlank(wServiceNowForm.getText()) && StringUtils.isNotBlank(formName) && !wServiceNowForm.getText().equalsIgnoreCase(formName)){
          // The match ignores case, so moving from incident to INCIDENT keeps the rows, and the
          // very first pick into an empty field never clears the table.
          wTableFields.removeAll();
        }
        if (StringUtils.isNotBlank(formName)) {
          wServiceNowForm.setText(formName);
        }
      }
    };
    wGetForms.addListener(SWT.Selection, getForms);

    // //////////////////////////////////////////////////////////
    // Accept fields row
    // //////////////////////////////////////////////////////////

    // Accept field as JSON
    Label wlAcceptFieldsAsJSONButton = new Label(wInputGroup, SWT.RIGHT);
    wlAcceptFieldsAsJSONButton.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.AcceptUpdateFieldsAsJSON"));
    props.setLook(wlAcceptFieldsAsJSONButton);
    FormData fdlAcceptFieldsAsJSONButton = new FormData();
    fdlAcceptFieldsAsJSONButton.left = new FormAttachment(0, 0);
    fdlAcceptFieldsAsJSONButton.right = new FormAttachment(middle, -margin);
    fdlAcceptFieldsAsJSONButton.top = new FormAttachment(wGetForms, margin);
    wlAcceptFieldsAsJSONButton.setLayoutData(fdlAcceptFieldsAsJSONButton);
    // Switches between taking the values from one JSON field and taking them from the mapping
    // table; every toggle re-runs the enabling logic and marks the meta changed.
    wAcceptFieldsAsJSONButton = new Button(wInputGroup, SWT.CHECK);
    props.setLook(wAcceptFieldsAsJSONButton);
    FormData fdAcceptFieldsAsJSONButton = new FormData();
    fdAcceptFieldsAsJSONButton.left = new FormAttachment(middle, 0);
    fdAcceptFieldsAsJSONButton.top = new FormAttachment(wGetForms, margin);
    fdAcceptFieldsAsJSONButton.right = new FormAttachment(middle + 2, 0);
    wAcceptFieldsAsJSONButton.setLayoutData(fdAcceptFieldsAsJSONButton);

    wAcceptFieldsAsJSONButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        enableDisableUpdateFieldsJSON();
        input.setChanged();
      }
    });
    // The checkbox starts unchecked, so it only needs setting when the saved value is true.
    if (input.isAcceptFieldsAsJSON()) {
      wAcceptFieldsAsJSONButton.setSelection(input.isAcceptFieldsAsJSON());
    }

    // JSON field
    Label wlJSONField = new Label(wInputGroup, SWT.RIGHT);
    wlJSONField.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.JSON"));
    props.setLook(wlJSONField);
    FormData fdlJSONField = new FormData();
    fdlJSONField.left = new FormAttachment(0, 0);
    fdlJSONField.right = new FormAttachment(middle, -margin);
    fdlJSONField.top = new FormAttachment(wAcceptFieldsAsJSONButton, margin);
    wlJSONField.setLayoutData(fdlJSONField);
    // ComboVar takes workflowMeta so the JSON field name may also be given as a variable.
    wJSONField = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wJSONField);
    wJSONField.addModifyListener(lsMod);
    FormData fdJSONField = new FormData();
    fdJSONField.left = new FormAttachment(middle, 0);
    fdJSONField.top = new FormAttachment(wAcceptFieldsAsJSONButton, margin);
    fdJSONField.right = new FormAttachment(100, 0);
    wJSONField.setLayoutData(fdJSONField);
    // On the first focus the combo is filled with the previous step's field names; the wait cursor
    // covers the synchronous lookup and is disposed afterwards to free the system resource.
    wJSONField.addFocusListener(new FocusListener() {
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
    });
    // Saved JSON field name is restored after the listeners are attached; getFields() later keeps
    // this text when it replaces the items.
    if (StringUtils.isNotBlank(input.getJSONField())) {
      wJSONField.setText(input.getJSONField());
    }

    // /////////////////////////////////
    // START OF Update fields GROUP //
    // /////////////////////////////////
    Label wlTableFields = new Label(wInputGroup, SWT.RIGHT);
    wlTableFields.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields"));
    props.setLook(wlTableFields);
    FormData fdlTableFields = new FormData();
    fdlTableFields.left = new FormAttachment(0, 0);
    fdlTableFields.right = new FormAttachment(middle, -margin);
    fdlTableFields.top = new FormAttachment(wJSONField, margin);
    wlTableFields.setLayoutData(fdlTableFields);

    // The table's item columns are addressed from 1 to 3 below and in ok(), one after the row
    // number column that setRowNums fills.
    int tableCols = 3;

    colinfInput = new ColumnInfo[tableCols];

    // The variable field name column and the field value column get the previous-step field names
    // as combo values later, from the background runnable.
    colinfInput[0] =
        new ColumnInfo(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.VariableFieldName"),
            2, false);

    colinfInput[1] =
        new ColumnInfo(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.StaticFieldName"),
            1, false);

    // Starts with a single empty combo entry until the runnable supplies the real field names.
    colinfInput[2] =
        new ColumnInfo(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.FieldValue"),
            2, new String[] {""} , false);

    // The table is created with one starting row and reports edits through lsMod.
    wTableFields =
        new TableView(workflowMeta, wInputGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, colinfInput, 1, lsMod,
            props);
    // Clicking a cell in the static field name column asks CommonMethods for a field of the chosen
    // form and writes the answer into that cell, where e.x is the column and e.y the row; it reads
    // wServiceNowForm, so a form should be picked first.
    colinfInput[1].setSelectionAdapter(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        String fieldName =
            CommonMethods.getServiceNowFormFieldName(serviceNowConnection.getServiceNowURL(),
                serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), workflowMeta,
                shell, stepname,wServiceNowForm.getText());
        if (StringUtils.isNotBlank(fieldName)) {
          TableView tv = (TableView) e.widget;
          tv.setText(fieldName, e.x, e.y);
          input.setChanged();
        }

      }
    });

    // One table item per saved mapping; blank parts are skipped so their cells stay empty rather
    // than holding whitespace.
    if (!input.getInputFields().isEmpty()) {
      for (ServiceNowFields field : input.getInputFields()) {
        TableItem item = new TableItem(wTableFields.table, SWT.NONE);
        if (StringUtils.isNotBlank(field.getVariableFieldName())) {
          item.setText(1, field.getVariableFieldName());
        }
        if (StringUtils.isNotBlank(field.getStaticFieldName())) {
          item.setText(2, field.getStaticFieldName());
        }
        if (StringUtils.isNotBlank(field.getFieldValue())) {
          item.setText(3, field.getFieldValue());
        }
      }
    }
    // Removes rows without text, such as the starting row when saved rows were added, then
    // renumbers the rows and sizes the columns.
    wTableFields.removeEmptyRows();
    wTableFields.setRowNums();
    wTableFields.optWidth(true);

    props.setLook(wTableFields);

    FormData fdTableFields = new FormData();
    fdTableFields.left = new FormAttachment(middle, 0);
    fdTableFields.top = new FormAttachment(wJSONField, margin);
    fdTableFields.right = new FormAttachment(100, 0);
    fdTableFields.bottom = new FormAttachment(100, 0);
    wTableFields.setLayoutData(fdTableFields);
    // ///////////////////////////////////////////////////////////
    // / END OF Fields GROUP
    // ///////////////////////////////////////////////////////////

    FormData fFieldsGroup = new FormData();
    fFieldsGroup.left = new FormAttachment(0, margin);
    fFieldsGroup.top = new FormAttachment(bottomControl, margin);
    fFieldsGroup.right = new FormAttachment(100, -margin);
    fFieldsGroup.bottom = new FormAttachment(100, 0);
    wInputGroup.setLayoutData(fFieldsGroup);

    FormData fdInputTab = new FormData();
    fdInputTab.left = new FormAttachment(0, 0);
    fdInputTab.top = new FormAttachment(0, 0);
    fdInputTab.right = new FormAttachment(100, 0);
    fdInputTab.bottom = new FormAttachment(500, -margin);
    wInputComp.setLayoutData(fdInputTab);

    wInputComp.layout();
    wInputTab.setControl(wInputComp);
    props.setLook(wInputComp);

    // ////////////////////////
    // START OF OUTPUT TAB ///
    // ////////////////////////
    CTabItem wOutputTab = new CTabItem(wTabFolder, SWT.NONE);
    wOutputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Output"));

    Composite wOutputComp = new Composite(wTabFolder, SWT.NONE);
    props.setLook(wOutputComp);

    FormLayout outputlayout = new FormLayout();
    outputlayout.marginWidth = 10;
    outputlayout.marginHeight = 10;
    wOutputComp.setLayout(outputlayout);

    // Output group with the three output field names, each a label on the left and a text field on
    // the right of the middle line.
    Group wOutputGroup = new Group(wOutputComp, SWT.SHADOW_NONE);
    props.setLook(wOutputGroup);
    wOutputGroup.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Output.Multiple"));

    dFieldsGroupLayout = new FormLayout();
    dFieldsGroupLayout.marginWidth = 10;
    dFieldsGroupLayout.marginHeight = 10;
    wOutputGroup.setLayout(dFieldsGroupLayout);

    // recordNumber
    Label wlOutputRecord = new Label(wOutputGroup, SWT.RIGHT);
    wlOutputRecord.setText(BaseMessages.getString(PKG, "ServiceNow.Insert.Label.RecordNumber"));
    props.setLook(wlOutputRecord);
    FormData fdLServiceNowRecordNumber = new FormData();
    fdLServiceNowRecordNumber.left = new FormAttachment(0, 0);
    fdLServiceNowRecordNumber.right = new FormAttachment(middle, -margin);
    fdLServiceNowRecordNumber.top = new FormAttachment(wTableFields, margin);
    wlOutputRecord.setLayoutData(fdLServiceNowRecordNumber);

    wOutputRecord = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wOutputRecord);
    wOutputRecord.addModifyListener(lsMod);
    wOutputRecord.setEditable(false);
    FormData fdServiceNowRecordNumber = new FormData();
    fdServiceNowRecordNumber.left = new FormAttachment(middle, 0);
    fdServiceNowRecordNumber.top = new FormAttachment(wTableFields, margin);
    fdServiceNowRecordNumber.right = new FormAttachment(100, 0);
    wOutputRecord.setLayoutData(fdServiceNowRecordNumber);
    wOutputRecord.setEditable(true);

    // Saved output names are shown only when not blank; blank ones get their defaults when ok()
    // runs.
    if (StringUtils.isNotBlank(input.getRecordNumber())) {
      wOutputRecord.setText(input.getRecordNumber());
    }

    // sysID
    Label wlSysId = new Label(wOutputGroup, SWT.RIGHT);
    wlSysId.setText(BaseMessages.getString(PKG, "ServiceNow.Insert.Label.SysID"));
    props.setLook(wlSysId);
    FormData fdLserviceNowSysid = new FormData();
    fdLserviceNowSysid.left = new FormAttachment(0, 0);
    fdLserviceNowSysid.right = new FormAttachment(middle, -margin);
    fdLserviceNowSysid.top = new FormAttachment(wOutputRecord, margin);
    wlSysId.setLayoutData(fdLserviceNowSysid);

    wSysId = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wSysId);
    wSysId.addModifyListener(lsMod);
    wSysId.setEditable(false);
    FormData fdServiceNowSysid = new FormData();
    fdServiceNowSysid.left = new FormAttachment(middle, 0);
    fdServiceNowSysid.top = new FormAttachment(wOutputRecord, margin);
    fdServiceNowSysid.right = new FormAttachment(100, 0);
    wSysId.setLayoutData(fdServiceNowSysid);
    wSysId.setEditable(true);

    if (StringUtils.isNotBlank(input.getSysId())) {
      wSysId.setText(input.getSysId());
    }

    // Result
    Label wlResult = new Label(wOutputGroup, SWT.RIGHT);
    wlResult.setText(BaseMessages.getString(PKG, "ServiceNow.Insert.Label.Result"));
    props.setLook(wlResult);
    FormData fdLserviceNowResult = new FormData();
    fdLserviceNowResult.left = new FormAttachment(0, 0);
    fdLserviceNowResult.right = new FormAttachment(middle, -margin);
    fdLserviceNowResult.top = new FormAttachment(wSysId, margin);
    wlResult.setLayoutData(fdLserviceNowResult);

    wResult = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wResult);
    wResult.addModifyListener(lsMod);
    wResult.setEditable(false);
    FormData fdServiceNowResult = new FormData();
    fdServiceNowResult.left = new FormAttachment(middle, 0);
    fdServiceNowResult.top = new FormAttachment(wSysId, margin);
    fdServiceNowResult.right = new FormAttachment(100, 0);
    wResult.setLayoutData(fdServiceNowResult);
    wResult.setEditable(true);

    if (StringUtils.isNotBlank(input.getResult())) {
      wResult.setText(input.getResult());
    }

    // Start
    // Populating values in the table type combo box dynamically

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        StepMeta stepMeta = workflowMeta.findStep(stepname);
        if (stepMeta != null) {
          try {
            // Remember these fields...
            RowMetaInterface row = workflowMeta.getPrevStepFields(stepMeta);
            // Each field name is stored with its row position; for previous fields id and name
            // this gives id=0 and name=1, and a repeated name keeps the later position.
            for (int i = 0; i < row.size(); i++) {
              inputFields.put(row.getValueMeta(i).getName(), Integer.valueOf(i));
            }
            // The same name array feeds both the variable field name column and the field value
            // column.
            String[] fieldNames = CommonMethods.getFieldNamesForTableFieldsCombo(inputFields);
            colinfInput[0].setComboValues(fieldNames);
            colinfInput[2].setComboValues(fieldNames);
          } catch (ProcessStudioException e) {
            LOGGER.error(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
          }
        }
      }
    };
    new Thread(runnable).start();

    // End
    // Populating values in the table type combo box dynamically

    FormData fdFieldsOutput = new FormData();
    fdFieldsOutput.left = new FormAttachment(0, margin);
    fdFieldsOutput.top = new FormAttachment(wInputGroup, margin);
    fdFieldsOutput.right = new FormAttachment(100, -margin);
    wOutputGroup.setLayoutData(fdFieldsOutput);

    FormData fdOutputTab = new FormData();
    fdOutputTab.left = new FormAttachment(0, 0);
    fdOutputTab.top = new FormAttachment(0, 0);
    fdOutputTab.right = new FormAttachment(100, 0);
    fdOutputTab.bottom = new FormAttachment(500, -margin);
    wOutputComp.setLayoutData(fdOutputTab);

    wOutputComp.layout();
    wOutputTab.setControl(wOutputComp);
    props.setLook(wOutputComp);

    // ///////////////////////////////////////////////////////////
    // / END OF OUTPUT TAB
    // ///////////////////////////////////////////////////////////

    FormData fdTabFolder = new FormData();
    // The tab folder fills the width from below the connection controls down to 50 pixels above
    // the bottom, the space left for the OK and Cancel buttons.
    fdTabFolder.left = new FormAttachment(0, 0);
    fdTabFolder.top = new FormAttachment(bottomControl, margin);
    fdTabFolder.right = new FormAttachment(100, 0);
    fdTabFolder.bottom = new FormAttachment(100, -50);
    wTabFolder.setLayoutData(fdTabFolder);

    // The Input tab is shown first, since it holds the settings ok() insists on.
    wTabFolder.setSelection(wInputTab);

    // ///////////////////////////////////////////////////////////
    // / END OF TAB FOLDER
    // ///////////////////////////////////////////////////////////

    // OK and cancel buttons
    wOK = new Button(shell, SWT.PUSH);
    wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));

    wCancel = new Button(shell, SWT.PUSH);
    wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

    // Buttons are placed under the tab folder, separated by the margin.
    setButtonPositions(new Button[] {wOK, wCancel}, margin, wTabFolder);

    // Add listeners
    lsCancel = new Listener() {
      public void handleEvent(Event e) {
        cancel();
      }
    };
    lsOK = new Listener() {
      public void handleEvent(Event e) {
        ok();
      }
    };

    wCancel.addListener(SWT.Selection, lsCancel);
    wOK.addListener(SWT.Selection, lsOK);

    // Pressing Enter in the step name field runs ok() the same way the OK button does.
    lsDef = new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {
        ok();
      }
    };

    wStepname.addSelectionListener(lsDef);

    // Detect X or ALT-F4 or something that kills this window...
    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        cancel();
      }
    });

    setSize();
    // Called once the checkbox is loaded so the saved JSON mode is reflected before the user sees
    // the dialog.
    enableDisableUpdateFieldsJSON();

    // Undoes the changed marks caused by filling the widgets, so merely opening the dialog leaves
    // the meta as it was.
    input.setChanged(changed);

    shell.open();
    // Standard SWT loop that dispatches events until ok() or cancel() disposes the shell.
    while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
            display.sleep();
        }
      }

    return stepname;
  }

  /**
   * A null step name tells the caller nothing was accepted; the meta's changed flag goes back to
   * its value from when the dialog opened.
   */
  private void cancel() {
    stepname = null;
    input.setChanged(changed);
    dispose();
  }
  /**
   * Gathers every problem into one builder, each followed by a <NEW_LINE> marker, and shows them
   * together; when any exist the dialog stays open and the meta is untouched, otherwise all values
   * are copied into the meta and the shell is disposed.
   */
  private void ok() {
    StringBuilder missingValueErrorMessages = new StringBuilder("");

    // Blank checks for the step name, URL, user name, password and form name append their messages
    // to the shared builder.
    CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(),
        serviceNowConnection.getServiceNowURL(), serviceNowConnection.getServiceNowUsername(),
        serviceNowConnection.getServiceNowPassword(), wServiceNowForm.getText(), missingValueErrorMessages);

    
    // The JSON field is validated only when JSON mode is on. A ProcessStudioStepException from
    // that check is logged and added to the messages, so the step is not saved.
    if (wAcceptFieldsAsJSONButton.getSelection()) {
      try {
        CheckValidations.doJSONFieldValidationOnOKButton(workflowMeta, stepname, wJSONField.getText(), missingValueErrorMessages,
            BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.JSON"), BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Static.TableFields.JSON"));
      } catch (ProcessStudioStepException e) {
        LOGGER.error(e.getLocalizedMessage());
        missingValueErrorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
      }
    }

    // Builds the new mapping list from non-empty rows only; rowNumber is one-based so messages
    // match the row numbers shown in the table.
    List<ServiceNowFields> snFormFieldList = new ArrayList<ServiceNowFields>();
    int nonEmptyFields = wTableFields.nrNonEmpty();
    for (int i = 0; i < nonEmptyFields; i++) {
      TableItem item = wTableFields.getNonEmpty(i);
      int colnr = 1;
      int rowNumber = i+1;
      ServiceNowFields snFormField = new ServiceNowFields();
      String variableFieldName = item.getText(colnr++);
      snFormField.setVariableFieldName(variableFieldName);
      String staticFieldName = item.getText(colnr++);
      snFormField.setStaticFieldName(staticFieldName);
      String fieldValue = item.getText(colnr++);
      snFormField.setFieldValue(fieldValue);
      
      // The static name wins when both are given; with variable caller and static caller_id a
      // missing value is reported for caller_id, and it is used only in that message.
      String finalFieldName = null;
      if(StringUtils.isNotBlank(staticFieldName)){
        finalFieldName = staticFieldName;
      } else {
        finalFieldName= variableFieldName;
      }
      snFormFieldList.add(snFormField);
      // Row checks run only in table mode; in JSON mode the rows are still saved but never
      // validated.
      if(!wAcceptFieldsAsJSONButton.getSelection()){
        if(StringUtils.isBlank(staticFieldName) && StringUtils.isBlank(variableFieldName)){
          missingValueErrorMessages = missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.VariableFieldNameOrStaticFieldName", rowNumber)).append("<NEW_LINE>");
        }
        CheckValidations.checkBlankValue(fieldValue, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldValue", finalFieldName, rowNumber), missingValueErrorMessages);
        

      }
      

    }
    // Table mode needs at least one non-empty row; an empty table adds a single message instead of
    // per-row ones.
    if(!wAcceptFieldsAsJSONButton.getSelection() && snFormFieldList.isEmpty()){
      missingValueErrorMessages = missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldNameAndFieldValue")).append("<NEW_LINE>");
    }

    // Any message stops the save here; the builder text is formatted by CommonMethods before it is
    // shown.
    if (missingValueErrorMessages.length() > 0) {
      new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
          CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
      return;
    }
    // A non-blank record number name is stored; the next check supplies the default, so exactly
    // one of the two setters runs.
    if (StringUtils.isNotBlank(wOutputRecord.getText())) {
      input.setRecordNumber(wOutputRecord.getText());
    }

    if (StringUtils.isBlank(wOutputRecord.getText())) {
      input.setRecordNumber(BaseMessages.getString(PKG, "ServiceNow.Insert.DefaultValue.RecordNumber"));
    }
    // Same pattern for the sys id output name, with its own default message.
    if (StringUtils.isNotBlank(wSysId.getText())) {
      input.setSysId(wSysId.getText());
    }

    if (StringUtils.isBlank(wSysId.getText())) {
      input.setSysId(BaseMessages.getString(PKG, "ServiceNow.Insert.DefaultValue.SysID"));
    }

    // Same pattern for the result output name; when blank it falls back to the text of the
    // ServiceNow.Insert.Label.Result message.
    if (StringUtils.isNotBlank(wResult.getText())) {
      input.setResult(wResult.getText());
    }

    if (StringUtils.isBlank(wResult.getText())) {
      input.setResult(BaseMessages.getString(PKG, "ServiceNow.Insert.Label.Result"));
    }

    // The edited step name becomes the value that open() returns.
    stepname = wStepname.getText(); // return value

    // Get data
    input.setSnServer(serviceNowConnection.getServiceNowURL());
    input.setSnUserName(serviceNowConnection.getServiceNowUsername());
    input.setIsAcceptValueAsTextVar(serviceNowConnection.isAcceptValueAsTextVar());
    input.setSnPassword(serviceNowConnection.getServiceNowPassword());
    input.setSnFormName(wServiceNowForm.getText());

    // Get Accept fields as JSON
    input.setAcceptFieldsAsJSON(wAcceptFieldsAsJSONButton.getSelection());

    // Accept Update Fields as JSON field
    input.setJSONField(wJSONField.getText());

    //Get fields
    input.setInputFields(snFormFieldList);
    // The table is tidied right before the shell is disposed; the saved list was already built
    // from non-empty rows.
    wTableFields.removeEmptyRows();
    wTableFields.setRowNums();
    wTableFields.optWidth(true);
    dispose();

  }

  /**
   * Whatever the branches do, the final three calls decide the result: the JSON combo is enabled
   * only when the checkbox is checked, and the table with its inner SWT table only when it is not.
   */
  private void enableDisableUpdateFieldsJSON() {
    if (wAcceptFieldsAsJSONButton.getSelection()) {
      wJSONField.setEnabled(wAcceptFieldsAsJSONButton.getSelection());

      wTableFields.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
      wTableFields.table.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());



    } else if (!wAcceptFieldsAsJSONButton.getSelection()) {
      wJSONField.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());

      wTableFields.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
      wTableFields.table.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
    }
    wJSONField.setEnabled(wAcceptFieldsAsJSONButton.getSelection());

    wTableFields.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
    wTableFields.table.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
  }

  /**
   * Loads the previous step's field names into the JSON field combo, once.
   */
  private void getFields() {
    if (!gotPreviousFields) {
      try {
        // The current text is saved before the items are replaced and put back afterwards, so a
        // typed or saved JSON field name survives the reload.
        String updateFieldsAsJSON = wJSONField.getText();
        RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
        if (r != null) {
          wJSONField.setItems(r.getFieldNames());
        }
        if (StringUtils.isNotBlank(updateFieldsAsJSON)) {
          wJSONField.setText(updateFieldsAsJSON);
        }
      } catch (ProcessStudioException ke) {
        new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
            BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepFields"), ke);
      }
      // Set outside the try, so a failed lookup is not retried and its error dialog appears at
      // most once per dialog.
      gotPreviousFields = true;
    }
  }

}
