/*
 * Builds and runs the SWT settings dialog for the ServiceNow input step: it loads the saved
 * SNOWInputMeta values into widgets and writes them back only when the user confirms. open()
 * builds a connection group with a test button, an input tab holding the form name, criteria query
 * and batch size, and an output tab with a field mapping table, then blocks in the event loop
 * until the shell is disposed. The form list, form field list and connection test go to
 * CommonMethods with whatever connection text is currently typed. A background thread fills
 * inputFields from the previous step's row and feeds those names to the output column's combo.
 * ok() collects every validation error through CheckValidations, and copies values into the meta
 * and closes only when none were found; cancel() nulls the step name so open() returns null.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.input;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.StyledTextComp;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.core.widget.TextVar;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.input.SNOWInputMeta;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <code>SNOWInputDialog</code> is the dialog of the ServiceNow input step and extends the base step dialog.
 * 
 */
public class SNOWInputDialog extends BaseStepDialog implements StepDialogInterface {

	/**
	 * class variable to store the workflow corresponding class name for internalizing the service,value pairs
	 */
	private static Class<?> PKG = SNOWInputMeta.class;

	/**
	 * Bundle class for texts shared across ServiceNow steps, such as the connection group, tabs,
	 * buttons and failure titles; PKG resolves the keys specific to the input step.
	 */
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * for storing the SNOWInputMeta object
	 */
	private SNOWInputMeta input;

	/**
	 * for storing field-names as key and their index in the previous step's row as values
	 */
	private Map<String, Integer> inputFields;

	/**
	 * Widgets are kept as fields because the listeners built in open() and the ok() method read
	 * them later, while the event loop is running.
	 */
	private TextVar wServiceNowServer;
	private TextVar wServiceNowUser;
	private TextVar wServiceNowPassword;
	private Text wServiceNowForm;
	private StyledTextComp wSearviceNowQuery;
	private TextVar wFetchRecordsBatchSize;

	private ColumnInfo[] colinfInput;
	private TableView wOutputTableFields;

	private static final Logger LOGGER = LoggerFactory.getLogger(SNOWInputDialog.class);
	String[] allData = null;

	/**
	 * The argument must be a SNOWInputMeta; it is cast once for the base class and once for the
	 * input field. inputFields starts empty and is filled only by the thread that open() starts.
	 */
	public SNOWInputDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (SNOWInputMeta) in;
		inputFields = new HashMap<String, Integer>();
	}

	/**
	 * The method triggers the process of designing the interface component open call for dialog box.
	 */
	@Override
	public String open() {
		// Code to create base shell window and all GUI components which will hold design elements
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// SWT.DIALOG_TRIM: dialog (title, border, close button)
		// SWT.MODELESS: Neither prevents any interaction between the user and the parent
		// SWT.MAX SWT.MIN: maximize, minimize buttons
		// SWT.RESIZE: resizable
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MODELESS | SWT.MAX | SWT.MIN | SWT.RESIZE);

		props.setLook(shell);
		setShellImage(shell, input);

		// One listener is shared by every editable widget and the mapping table, so any edit flags
		// the meta as changed. The setText calls that load saved values below also fire it, which
		// is why the original flag is captured first and restored before the shell opens.
		ModifyListener lsMod = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};

		// Captured before any widget exists, so it holds the meta's state from before the dialog
		// touched it; both the restore before opening and cancel() reuse it.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(
				BaseMessages.getString(PKG, "ServiceNow.Input.DialogTitle", new String[] {}));

		// middle is a percentage of the width: labels end at middle minus the margin and fields
		// begin at middle, which gives the two-column look used by every row below.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Creation of Step Name label
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(BaseMessages.getString(PKG, "System.Label.StepName", new String[] {}));
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);

		// Creation of Step Name text field
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		// Test Connection Start
		Group wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wTestConnectionGroup);
		wTestConnectionGroup.setText(
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Connection", new String[] {}));

		FormLayout flTestConnectionGroupLayout = new FormLayout();
		flTestConnectionGroupLayout.marginWidth = 10;
		flTestConnectionGroupLayout.marginHeight = 10;
		wTestConnectionGroup.setLayout(flTestConnectionGroupLayout);

		// Begin of Server label
		Label wlServiceNowServer = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlServiceNowServer.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Label.ServiceNowBaseURL", new String[] {}));
		props.setLook(wlServiceNowServer);
		FormData fdlServiceNowServer = new FormData();
		fdlServiceNowServer.left = new FormAttachment(0, 0);
		fdlServiceNowServer.right = new FormAttachment(middle, -margin);
		fdlServiceNowServer.top = new FormAttachment(wStepname, margin);
		wlServiceNowServer.setLayoutData(fdlServiceNowServer);

		// Creation of the server text field
		wServiceNowServer = new TextVar(workflowMeta, wTestConnectionGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wServiceNowServer.setEditable(true);
		props.setLook(wServiceNowServer);
		wServiceNowServer.addModifyListener(lsMod);
		FormData fdServiceNowServer = new FormData();
		fdServiceNowServer.left = new FormAttachment(middle, 0);
		fdServiceNowServer.top = new FormAttachment(wStepname, margin);
		fdServiceNowServer.right = new FormAttachment(100, 0);
		wServiceNowServer.setLayoutData(fdServiceNowServer);

		// Saved values are copied only when not blank, and isNotBlank also treats null as blank,
		// so an unset setting leaves the widget empty instead of failing.
		if (StringUtils.isNotBlank(input.getSnServer())) {
			wServiceNowServer.setText(input.getSnServer());
		}

		// Creation of the User Label
		Label wlServiceNowUser = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlServiceNowUser.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Label.Username", new String[] {}));
		props.setLook(wlServiceNowUser);
		FormData fdlServiceNowUser = new FormData();
		fdlServiceNowUser.left = new FormAttachment(0, 0);
		fdlServiceNowUser.right = new FormAttachment(middle, -margin);
		fdlServiceNowUser.top = new FormAttachment(wServiceNowServer, margin);
		wlServiceNowUser.setLayoutData(fdlServiceNowUser);

		// Creation of the User text field
		wServiceNowUser = new TextVar(workflowMeta, wTestConnectionGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wServiceNowUser.setEditable(true);
		props.setLook(wServiceNowUser);
		wServiceNowUser.addModifyListener(lsMod);
		FormData fdServiceNowUser = new FormData();
		fdServiceNowUser.left = new FormAttachment(middle, 0);
		fdServiceNowUser.top = new FormAttachment(wServiceNowServer, margin);
		fdServiceNowUser.right = new FormAttachment(100, 0);
		wServiceNowUser.setLayoutData(fdServiceNowUser);

		// User field is focused
		wServiceNowUser.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				shell.setCursor(null);
				busy.dispose();
			}
		});
		if (StringUtils.isNotBlank(input.getSnUserName())) {
			wServiceNowUser.setText(input.getSnUserName());
		}

		Label wlServiceNowPassword = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlServiceNowPassword.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Label.Password", new String[] {}));
		props.setLook(wlServiceNowPassword);
		FormData fdlServiceNowPassword = new FormData();
		fdlServiceNowPassword.left = new FormAttachment(0, 0);
		fdlServiceNowPassword.right = new FormAttachment(middle, -margin);
		fdlServiceNowPassword.top = new FormAttachment(wServiceNowUser, margin);
		wlServiceNowPassword.setLayoutData(fdlServiceNowPassword);

		// SWT.PASSWORD masks the characters shown; getText still returns the full value that ok()
		// stores and the lookups use.
		wServiceNowPassword = new TextVar(workflowMeta, wTestConnectionGroup,
				SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD);
		wServiceNowPassword.setEditable(true);
		props.setLook(wServiceNowPassword);
		wServiceNowPassword.addModifyListener(lsMod);
		FormData fdServiceNowPassword = new FormData();
		fdServiceNowPassword.left = new FormAttachment(middle, 0);
		fdServiceNowPassword.top = new FormAttachment(wServiceNowUser, margin);
		fdServiceNowPassword.right = new FormAttachment(100, 0);
		wServiceNowPassword.setLayoutData(fdServiceNowPassword);

		// Password field is focused
		wServiceNowPassword.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				shell.setCursor(null);
				busy.dispose();
			}
		});
		if (StringUtils.isNotBlank(input.getSnPassword())) {
			wServiceNowPassword.setText(input.getSnPassword());
		}

		// The connection group spans the shell width under the step name; the tab folder is
		// attached below this group.
		FormData fTestConnectionGroup = new FormData();
		fTestConnectionGroup.left = new FormAttachment(0, margin);
		fTestConnectionGroup.top = new FormAttachment(wStepname, margin);
		fTestConnectionGroup.right = new FormAttachment(100, -margin);

		wTestConnectionGroup.setLayoutData(fTestConnectionGroup);

		// Test Connection Ends Here

		// Test Connection Button Start here
		Button wTestConnectionBtn = new Button(wTestConnectionGroup, SWT.PUSH);
		wTestConnectionBtn.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Button.TestConnection", new String[] {}));
		props.setLook(wTestConnectionBtn);

		FormData fdTestConnectionBtn = new FormData();
		fdTestConnectionBtn.top = new FormAttachment(wServiceNowPassword, margin);
		fdTestConnectionBtn.right = new FormAttachment(100, 0);
		wTestConnectionBtn.setLayoutData(fdTestConnectionBtn);

		// Test Connection Listener Begins Here
		Listener lsTest = new Listener() {
			@Override
			public void handleEvent(Event e) {

				boolean isConnected = false;

				try {
					isConnected = CommonMethods.isConnectionSuccessful(wServiceNowServer.getText(),
							wServiceNowUser.getText(),
							wServiceNowPassword.getText(), workflowMeta, shell,
							stepname);
				} catch (ProcessStudioException e1) {
					LOGGER.error(e1.getLocalizedMessage());
				}

				if (isConnected) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
					mb.setMessage(BaseMessages.getString(PKG_BASE,
							"ServiceNowBaseMessages.Connection.Established.Message",
							new String[] {}));
					mb.setText(BaseMessages.getString(PKG_BASE,
							"ServiceNowBaseMessages.MessageBox.Title.Success", new String[] {}));
					mb.open();
				}
			}
		};
		wTestConnectionBtn.addListener(SWT.Selection, lsTest);

		// Test Connection Listener Ends Here

		// Input fields start
		// Input and Output Tab Begins
		CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
		props.setLook(wTabFolder, 5);

		// Input Tab Start here
		CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
		wInputTab.setText(
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input", new String[] {}));

		Composite wInputComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wInputComp);

		FormLayout paramLayout = new FormLayout();
		paramLayout.marginWidth = 10;
		paramLayout.marginHeight = 10;
		wInputComp.setLayout(paramLayout);

		// input Group container
		Group wInputGroup = new Group(wInputComp, SWT.SHADOW_NONE);
		props.setLook(wInputGroup);
		wInputGroup.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Group.Input.Multiple", new String[] {}));

		FormLayout dFieldsGroupLayout = new FormLayout();
		dFieldsGroupLayout.marginWidth = 10;
		dFieldsGroupLayout.marginHeight = 10;
		wInputGroup.setLayout(dFieldsGroupLayout);
		FormData fFieldsGroup = new FormData();
		fFieldsGroup.left = new FormAttachment(0, margin);
		fFieldsGroup.top = new FormAttachment(wServiceNowPassword, margin);
		fFieldsGroup.right = new FormAttachment(100, -margin);
		wInputGroup.setLayoutData(fFieldsGroup);

		CTabItem wOutputTab = new CTabItem(wTabFolder, SWT.NONE);
		wOutputTab.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Tab.Output", new String[] {}));

		Composite wOutputComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wOutputComp);

		FormLayout outputlayout = new FormLayout();
		outputlayout.marginWidth = 10;
		outputlayout.marginHeight = 10;
		wOutputComp.setLayout(outputlayout);

		// output Group container
		Group wOutputGroup = new Group(wOutputComp, SWT.SHADOW_NONE);
		props.setLook(wOutputGroup);
		wOutputGroup.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Group.Output.Multiple", new String[] {}));

		dFieldsGroupLayout = new FormLayout();
		dFieldsGroupLayout.marginWidth = 10;
		dFieldsGroupLayout.marginHeight = 10;
		wOutputGroup.setLayout(dFieldsGroupLayout);
		FormData fdFieldsOutput = new FormData();
		fdFieldsOutput.left = new FormAttachment(0, margin);
		fdFieldsOutput.top = new FormAttachment(wInputGroup, margin);
		fdFieldsOutput.right = new FormAttachment(100, -margin);
		fdFieldsOutput.bottom = new FormAttachment(100, 0);
		wOutputGroup.setLayoutData(fdFieldsOutput);

		// Creation of the label of ServiceNow Form
		Label wlServiceNowForm = new Label(wInputGroup, SWT.RIGHT);
		wlServiceNowForm.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Label.FormName", new String[] {}));
		props.setLook(wlServiceNowForm);
		FormData fdlARForm = new FormData();
		fdlARForm = new FormData();
		fdlARForm.left = new FormAttachment(0, 0);
		fdlARForm.right = new FormAttachment(middle, -margin);
		fdlARForm.top = new FormAttachment(0, margin);
		wlServiceNowForm.setLayoutData(fdlARForm);

		// Creation of the text field of ServiceNow Form
		wServiceNowForm = new Text(wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wServiceNowForm);
		wServiceNowForm.addModifyListener(lsMod);
		// Not editable, so only the Get button can change the form name; the modify listener still
		// marks the meta changed when that button sets the text.
		wServiceNowForm.setEditable(false);
		FormData fdARForm = new FormData();
		fdARForm.left = new FormAttachment(middle, 0);
		fdARForm.top = new FormAttachment(0, margin);
		// The form field ends at 92% and the Get button takes 93% to 100%, so the two share one
		// row without overlapping.
		fdARForm.right = new FormAttachment(92, 0);
		wServiceNowForm.setLayoutData(fdARForm);
		if (StringUtils.isNotBlank(input.getSnFormName())) {
			wServiceNowForm.setText(input.getSnFormName());
		}

		// Creation of getForm Button
		Button wGetForms = new Button(wInputGroup, SWT.PUSH);
		wGetForms.setText(BaseMessages.getString(PKG_BASE,
				"ServiceNowBaseMessages.Button.Get", new String[] {}));
		props.setLook(wGetForms);
		FormData fdGetFormButton = new FormData();
		fdGetFormButton.left = new FormAttachment(93, 0);
		fdGetFormButton.top = new FormAttachment(0, margin);
		fdGetFormButton.right = new FormAttachment(100, 0);
		wGetForms.setLayoutData(fdGetFormButton);

		// Getting the forms when get form button is clicked
		Listener getForms = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Example: the field shows "incident" and the lookup returns "Incident", so the
				// case-insensitive match keeps the mapping rows; a returned "problem" clears the
				// whole table, because those rows name fields of the previous form. A blank result
				// changes neither the text nor the table.
				String formName = CommonMethods.getServiceNowFormName(wServiceNowServer
						.getText(), wServiceNowUser.getText(),
						wServiceNowPassword.getText(), workflowMeta, shell, stepname);
				if (StringUtils.isNotBlank(wServiceNowForm.getText())) {
					if (StringUtils.isNotBlank(formName)
							&& !wServiceNowForm.getText().equalsIgnoreCase(formName)) {
						wOutputTableFields.removeAll();
					}
				}
				// Only a non-blank lookup result replaces the form name, so a blank result keeps
				// the earlier choice.
				if (StringUtils.isNotBlank(formName)) {
					wServiceNowForm.setText(formName);
				}
			}
		};
		wGetForms.addListener(SWT.Selection, getForms);

		// Creation of the label for search query
		Label wlSearviceNowQuery = new Label(wInputGroup, SWT.RIGHT);
		wlSearviceNowQuery.setText(BaseMessages.getString(PKG,
				"ServiceNow.Input.Label.CriteriaQuery", new String[] {}));
		props.setLook(wlSearviceNowQuery);
		FormData fdlARCriteriaField = new FormData();
		fdlARCriteriaField.left = new FormAttachment(0, 0);
		fdlARCriteriaField.right = new FormAttachment(middle, -margin);
		fdlARCriteriaField.top = new FormAttachment(wGetForms, margin);
		wlSearviceNowQuery.setLayoutData(fdlARCriteriaField);

		// Creation of entering the query in a form
		wSearviceNowQuery = new StyledTextComp(workflowMeta, wInputGroup, SWT.MULTI | SWT.LEFT | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL, "");
		props.setLook(wSearviceNowQuery, 1);
		wSearviceNowQuery.addModifyListener(lsMod);
		wSearviceNowQuery.setEditable(true);
		FormData fdARCriteriaField = new FormData();
		fdARCriteriaField.left = new FormAttachment(middle, 0);
		fdARCriteriaField.top = new FormAttachment(wGetForms, margin);
		fdARCriteriaField.right = new FormAttachment(100, -3 * margin);
		fdARCriteriaField.height = 200;
		wSearviceNowQuery.setLayoutData(fdARCriteriaField);
		if (StringUtils.isNotBlank(input.getCriteriaField())) {
			wSearviceNowQuery.setText(input.getCriteriaField());
		}

		// Creation of the label for Fetch Records Batch Size
		Label wlFetchRecordsBatchSize = new Label(wInputGroup, SWT.RIGHT);
		wlFetchRecordsBatchSize.setText(BaseMessages.getString(PKG,
				"ServiceNow.Input.Label.FetchRecordsBatchSize",
				new String[] {}));
		props.setLook(wlFetchRecordsBatchSize);
		FormData fdlFetchRecordsBatchSize = new FormData();
		fdlFetchRecordsBatchSize.left = new FormAttachment(0, 0);
		fdlFetchRecordsBatchSize.right = new FormAttachment(middle, -margin);
		fdlFetchRecordsBatchSize.top = new FormAttachment(wSearviceNowQuery, margin);
		wlFetchRecordsBatchSize.setLayoutData(fdlFetchRecordsBatchSize);

		// Creation of the text for Fetch Records Batch Size
		wFetchRecordsBatchSize = new TextVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT
				| SWT.BORDER);
		wFetchRecordsBatchSize.setEditable(true);
		props.setLook(wFetchRecordsBatchSize);
		wFetchRecordsBatchSize.addModifyListener(lsMod);
		FormData fdFetchRecordsBatchSize = new FormData();
		fdFetchRecordsBatchSize.left = new FormAttachment(middle, 0);
		fdFetchRecordsBatchSize.top = new FormAttachment(wSearviceNowQuery, margin);
		fdFetchRecordsBatchSize.right = new FormAttachment(100, 0);
		wFetchRecordsBatchSize.setLayoutData(fdFetchRecordsBatchSize);
		wFetchRecordsBatchSize.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				shell.setCursor(null);
				busy.dispose();
			}
		});
		// Batch size is kept as text, as the meta stores it; ok() checks only that it is not
		// blank.
		if (StringUtils.isNotBlank(input.getFetchRecordsBatchSize())) {
			wFetchRecordsBatchSize.setText(input.getFetchRecordsBatchSize());
		}

		// Mapping of table for output fields
		ColumnInfo[] colinfOutput = new ColumnInfo[2];
		colinfOutput[0] = new ColumnInfo(BaseMessages.getString(PKG,
				"ServiceNow.Input.Label.FieldName",
				new String[] {}), ColumnInfo.COLUMN_TYPE_TEXT, false);
		colinfOutput[1] = new ColumnInfo(BaseMessages.getString(PKG,
				"ServiceNow.Input.Label.OutputField",
				new String[] {}), ColumnInfo.COLUMN_TYPE_TEXT, false);

		// The view starts with one row and gets the shared modify listener, so table edits also
		// mark the meta changed.
		wOutputTableFields = new TableView(workflowMeta, wOutputGroup, SWT.FULL_SELECTION
				| SWT.MULTI | SWT.BORDER, colinfOutput, 1, lsMod, props);

		// When the field-name column's selection handler fires, the fields of the form currently
		// shown are looked up, and a non-blank choice is written at the x and y given by the
		// event. The meta is flagged changed by hand, since this programmatic write goes through
		// setText rather than a typed edit.
		colinfOutput[0].setSelectionAdapter(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String fieldName = CommonMethods.getServiceNowFormFieldName(wServiceNowServer
						.getText(), wServiceNowUser.getText(),
						wServiceNowPassword.getText(), workflowMeta, shell, stepname,
						wServiceNowForm.getText());

				if (StringUtils.isNotBlank(fieldName)) {
					TableView tv = (TableView) e.widget;
					tv.setText(fieldName, e.x, e.y);
					input.setChanged();
				}
			}
		});

		// Item column 1 holds the field name and column 2 the output field. ok() reads the same
		// two positions starting from 1, so the load and save offsets must stay in step.
		if (!input.getOutputFields().isEmpty()) {
			for (ServiceNowFields field : input.getOutputFields()) {
				TableItem item = new TableItem(wOutputTableFields.table, SWT.NONE);

				if (StringUtils.isNotBlank(field.getStaticFieldName())) {
					item.setText(1, field.getStaticFieldName());
				}
				if (StringUtils.isNotBlank(field.getFieldValue())) {
					item.setText(2, field.getFieldValue());
				}
			}
		}

		// Blank rows are removed here, then row numbers and column widths are refreshed to match
		// the loaded content.
		wOutputTableFields.removeEmptyRows();
		wOutputTableFields.setRowNums();
		wOutputTableFields.optWidth(true);
		props.setLook(wOutputTableFields);

		FormData fdOutputTableFields = new FormData();
		fdOutputTableFields.left = new FormAttachment(0, 0);
		fdOutputTableFields.top = new FormAttachment(wSearviceNowQuery, margin);
		fdOutputTableFields.right = new FormAttachment(100, 0);
		fdOutputTableFields.bottom = new FormAttachment(100, 0);
		wOutputTableFields.setLayoutData(fdOutputTableFields);

		// Fetching Input Fields
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// When no step with the current name is found in workflowMeta, the thread does
				// nothing and the output combo keeps no values.
				StepMeta stepMeta = workflowMeta.findStep(stepname);
				if (stepMeta != null) {
					try {
						RowMetaInterface row = workflowMeta.getPrevStepFields(stepMeta);
						// Maps each previous-step field name to its position. Example: fields id,
						// name gives id=0, name=1; a repeated name keeps the later index, because
						// put overwrites.
						for (int i = 0; i < row.size(); i++) {
							inputFields.put(row.getValueMeta(i).getName(), i);
						}
						String[] fieldNames = CommonMethods
								.getFieldNamesForTableFieldsCombo(inputFields);
						// The combo choices come from the map's keys through CommonMethods, so
						// they reflect the previous step's field names, not the current table
						// contents.
						colinfOutput[1].setComboValues(fieldNames);
					} catch (ProcessStudioException e) {
						logError(BaseMessages.getString(PKG,
								"System.Dialog.GetFieldsFailed.Message", new String[] {}));
					}
				}
			}
		};
		// open() does not wait for this thread; layout and the event loop continue while it runs.
		new Thread(runnable).start();

		FormData fdInputTab = new FormData();
		fdInputTab.left = new FormAttachment(0, 0);
		fdInputTab.top = new FormAttachment(0, 0);
		fdInputTab.right = new FormAttachment(100, 0);
		fdInputTab.bottom = new FormAttachment(500, -margin);
		wInputComp.setLayoutData(fdInputTab);

		wInputComp.layout();
		wInputTab.setControl(wInputComp);
		props.setLook(wInputComp);

		FormData fdOutputTab = new FormData();
		fdOutputTab.left = new FormAttachment(0, 0);
		fdOutputTab.top = new FormAttachment(0, 0);
		fdOutputTab.right = new FormAttachment(100, 0);
		fdOutputTab.bottom = new FormAttachment(500, -margin);
		wOutputComp.setLayoutData(fdOutputTab);

		wOutputComp.layout();
		wOutputTab.setControl(wOutputComp);
		props.setLook(wOutputComp);

		// Tab folder ends here

		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(wTestConnectionGroup, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		// The folder stops 50 pixels above the shell bottom, which leaves room for the OK and
		// Cancel buttons placed below it.
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);
		wTabFolder.setSelection(wInputTab);

		// OK and cancel button creation

		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK", new String[] {}));

		// CANCEL BUTTON
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel", new String[] {}));

		// The base class places both buttons under the tab folder, using the same margin.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wTabFolder);

		// CANCEL ACTION
		// When cancel is clicked, the following code would get executed
		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};

		// OK ACTION
		// When ok is clicked, the following code would get executed
		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Default selection, for example pressing Enter in the step name field, runs the same ok()
		// path as the OK button, including its validation.
		lsDef = new SelectionAdapter() {
			@Override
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
		wTabFolder.setSelection(0);
		// Undoes the changed flag set by the loading setText calls, so merely opening the dialog
		// does not mark the step as modified.
		input.setChanged(changed);

		shell.open();

		// Blocks here until dispose() is called from ok() or cancel(), sleeping whenever there are
		// no events to dispatch.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Returns the new step name after ok(), or null after cancel().
		return stepname;
	}

	/*
	 * This method closes the current dialogue
	 */
	private void cancel() {
		// A null name tells the caller the dialog was cancelled. The meta fields were never
		// written, because only ok() copies widget values, and restoring the flag drops any
		// changed mark left by edits.
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * This method is used to validate fields and get them stored in the SNOWInputMeta object for
	 * further handling
	 * 
	 */
	private void ok() {

		// Every check appends to this buffer, so all problems are reported together in a single
		// dialog instead of stopping at the first.
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		// Required connection fields, the step name and the form name are checked in one shared
		// call that appends a message for each blank value.
		CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(), wServiceNowServer.getText(),
				wServiceNowUser.getText(), wServiceNowPassword.getText(),
				wServiceNowForm.getText(), missingValueErrorMessages);

		CheckValidations.checkBlankValue(wSearviceNowQuery.getText(), BaseMessages.getString(PKG,
				"ServiceNow.Input.Missing.CriteriaQuery", new String[] {}), missingValueErrorMessages);

		CheckValidations
				.checkBlankValue(wFetchRecordsBatchSize.getText(), BaseMessages
						.getString(PKG, "ServiceNow.Input.Missing.FetchRecordsBatchSize",
								new String[] {}), missingValueErrorMessages);

		List<ServiceNowFields> snowFormOutputFieldList = new ArrayList<ServiceNowFields>();

		// Validation for Output fields List
		int nonEmptyoutputFields = wOutputTableFields.nrNonEmpty();
		for (int i = 0; i < nonEmptyoutputFields; i++) {
			TableItem item = wOutputTableFields.getNonEmpty(i);

			// Starts at 1 to match the item columns written when the table was loaded in open().
			int colnr = 1;
			ServiceNowFields snowFormField = new ServiceNowFields();

			// Stores FieldName
			String fieldName = item.getText(colnr++);
			snowFormField.setStaticFieldName(fieldName);

			// Stores Output Field
			String fieldValue = item.getText(colnr++);
			snowFormField.setFieldValue(fieldValue);

			// A row is added to the list before its values are checked; if any check fails, the
			// list is discarded at the return below.
			snowFormOutputFieldList.add(snowFormField);

			// i + 1 gives a one-based position among the non-empty rows. Example: with two filled
			// rows where the second has no output field, the message gets that row's field name
			// and 2.
			CheckValidations.checkBlankValue(fieldName, BaseMessages
					.getString(PKG, "ServiceNow.Input.Missing.TableFields.FieldName", i + 1),
					missingValueErrorMessages);

			CheckValidations.checkBlankValue(fieldValue, BaseMessages
					.getString(PKG, "ServiceNow.Input.Missing.TableFields.OutputField", fieldName,
							i + 1), missingValueErrorMessages);

		}
		// A table with no non-empty rows is an error by itself, since at least one mapping is
		// required.
		if (snowFormOutputFieldList.isEmpty()) {
			// The marker string joins the messages; getFormattedErrorMessages receives the whole
			// buffer before it is shown.
			missingValueErrorMessages
					.append(BaseMessages
							.getString(PKG,
									"ServiceNow.Input.Missing.TableFields.FieldNameAndOutputField",
									new String[] {}))
					.append("<NEW_LINE>");

		}

		// Showing error messages if error messages exist
		if (missingValueErrorMessages.length() > 0) {
			// On any error the dialog shows the collected messages and stays open with the meta
			// untouched.
			new ErrorDialog(shell,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure",
							new String[] {}),
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
			// Returning here skips both the copy into the meta and dispose(), so the user can
			// correct the values and press OK again.
			return;
		}

		// Fetching the form details into the class level serializable variables
		stepname = wStepname.getText();

		// Values are stored as typed in the widgets, and the password is stored the same way as
		// the other fields.
		input.setSnServer(wServiceNowServer.getText());
		input.setSnUserName(wServiceNowUser.getText());
		input.setSnPassword(wServiceNowPassword.getText());
		input.setSnFormName(wServiceNowForm.getText());
		// The mapping list replaces the meta's previous list as a whole and keeps the table's
		// order of non-empty rows.
		input.setOutputFields(snowFormOutputFieldList);

		input.setCriteriaField(wSearviceNowQuery.getText());
		input.setFetchRecordsBatchSize(wFetchRecordsBatchSize.getText());

		wOutputTableFields.removeEmptyRows();
		wOutputTableFields.setRowNums();
		wOutputTableFields.optWidth(true);

		// Disposing the shell ends the event loop in open(), which then returns the step name set
		// above.
		dispose();
	}
}
