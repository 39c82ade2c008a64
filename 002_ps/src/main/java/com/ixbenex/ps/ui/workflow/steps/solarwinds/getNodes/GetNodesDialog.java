/*
 * Provides the settings dialog for a step that reads node property names from a remote query
 * service, and writes server, port, user, password and a list of chosen display names back into
 * the step's GetNodesMeta. The open method builds the widgets, fills them from the meta and blocks
 * in the SWT event loop until ok or cancel disposes the shell. The node button first runs
 * testConnectionForGetNodes, which sets connectionTested. Only when that flag is set does it run
 * getNodes, which fills displayNameArray over HTTPS. The table's cell selector then offers those
 * names as choices. Focus on any connection field calls getFields once, which loads previous-step
 * field names into the combos so each value can name an upstream field.
 */
package com.ixbenex.ps.ui.workflow.steps.solarwinds.getNodes;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.parameters.UnknownParamException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.solarwinds.getNodes.GetNodesMeta;
import com.ixbenex.ps.workflow.steps.solarwinds.models.GetNodes;
import com.ixbenex.ps.workflow.steps.solarwinds.models.GetNodesResult;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.CommonUtility;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.SolarwindsFormFields;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Trustcertificates;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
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

public class GetNodesDialog extends BaseStepDialog implements StepDialogInterface {
	/**
	 * Class whose message bundle BaseMessages uses to resolve every localized key in this dialog.
	 */
	private static Class<?> PKG = GetNodesMeta.class;
	private GetNodesMeta input;

	private int middle;
	private int margin;

	/**
	 * Previous-step field name mapped to its position; filled by the background thread started in
	 * open.
	 */
	private Map<String, Integer> inputFields;

	private Label wlServer;
	private ComboVar wServer;

	private Label wlPortno;
	private ComboVar wPortno;

	private Label wlUser;
	private ComboVar wUser;

	private SecuredComboVar password;

	private Group wTestConnectionGroup;
	Label wSeperator;

	private Group wFieldGroup;
	private FormData fdFieldGroup;

	private ColumnInfo[] colinf;
	private TableView wFields;
	
	private Button wGetNodes;
	
	/**
	 * Names returned by the last successful getNodes call. It stays null until then, and each
	 * success replaces it with a new list. The cell selector reads it to build its choice list.
	 */
	private ArrayList<String> displayNameArray;

	String[] array;

	/**
	 * Set after the first getFields call, whether that call succeeded or failed, so later focus
	 * events do not query the previous steps again.
	 */
	boolean gotPreviousFields = false;

	/**
	 * Result of the last testConnectionForGetNodes call; the node button reads it to decide
	 * whether getNodes may run.
	 */
	private boolean connectionTested = false;

	/**
	 * Marker placed after each collected validation message;
	 * CommonUtility.getFormattedErrorMessages turns the joined string into the text shown in the
	 * error box.
	 */
	private final String  ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";
	private static final Logger logger = LoggerFactory.getLogger(GetNodesDialog.class);

	/**
	 * The meta object is cast twice, to BaseStepMeta for the superclass and to GetNodesMeta for
	 * this dialog, so any other type fails with ClassCastException here.
	 */
	public GetNodesDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (GetNodesMeta) in;
		inputFields = new HashMap<String, Integer>();
	}

	@Override
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Shared by every editable widget so that any edit marks the meta as changed.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// The original flag is captured before widgets are filled, because filling them fires
		// lsMod; open and cancel restore this value.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "Solarwinds.GetNodes.DialogTitle"));

		middle = props.getMiddlePct();
		margin = 4;

		// Stepname line
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(BaseMessages.getString(PKG, "System.Label.StepName"));
		props.setLook(wlStepname);
		FormData fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);

		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		FormData fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		/*
		 * TEST CONNECTION GROUP
		 */
		wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wTestConnectionGroup);
		wTestConnectionGroup.setText(BaseMessages.getString(PKG, "Solarwinds.GetNodes.TestConnectionGroup"));

		FormLayout dTestConnectionGroupLayout = new FormLayout();
		dTestConnectionGroupLayout.marginWidth = 10;
		dTestConnectionGroupLayout.marginHeight = 10;
		wTestConnectionGroup.setLayout(dTestConnectionGroupLayout);

		// Server Name line
		wlServer = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlServer.setText(BaseMessages.getString(PKG, "Solarwinds.GetNodes.Server"));
		props.setLook(wlServer);
		FormData fdlServer = new FormData();
		fdlServer.left = new FormAttachment(0, 0);
		fdlServer.right = new FormAttachment(middle, -margin);
		fdlServer.top = new FormAttachment(wStepname, margin);
		wlServer.setLayoutData(fdlServer);

		wServer = new ComboVar(workflowMeta, wTestConnectionGroup, SWT.BORDER);
		wServer.setEditable(true);
		props.setLook(wServer);
		wServer.addModifyListener(lsMod);
		FormData fdServer = new FormData();
		fdServer.left = new FormAttachment(middle, 0);
		fdServer.top = new FormAttachment(wStepname, margin);
		fdServer.right = new FormAttachment(100, 0);
		wServer.setLayoutData(fdServer);
		wServer.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			// Loads the previous-step field names as combo choices the first time the field is
			// focused, showing a wait cursor while getFields runs; the cursor is disposed right
			// after use.
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		// A null server in the meta leaves the combo empty rather than passing null to setText.
		if (input.getServer() != null) {
			wServer.setText(input.getServer());
		}

		// Port No line
		wlPortno = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlPortno.setText(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortNo"));
		props.setLook(wlPortno);
		FormData fdlPortno = new FormData();
		fdlPortno.left = new FormAttachment(0, 0);
		fdlPortno.right = new FormAttachment(middle, -margin);
		fdlPortno.top = new FormAttachment(wServer, margin);
		wlPortno.setLayoutData(fdlPortno);

		wPortno = new ComboVar(workflowMeta, wTestConnectionGroup, SWT.BORDER);
		wPortno.setEditable(true);
		props.setLook(wPortno);
		wPortno.addModifyListener(lsMod);
		FormData fdPortno = new FormData();
		fdPortno.left = new FormAttachment(middle, 0);
		fdPortno.top = new FormAttachment(wServer, margin);
		fdPortno.right = new FormAttachment(100, 0);
		wPortno.setLayoutData(fdPortno);

		wPortno.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		if (input.getPortno() != null) {
			wPortno.setText(input.getPortno());
		}
		// User Name Line
		wlUser = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlUser.setText(BaseMessages.getString(PKG, "Solarwinds.GetNodes.User"));
		props.setLook(wlUser);
		FormData fdlUser = new FormData();
		fdlUser.left = new FormAttachment(0, 0);
		fdlUser.right = new FormAttachment(middle, -margin);
		fdlUser.top = new FormAttachment(wPortno, margin);
		wlUser.setLayoutData(fdlUser);

		wUser = new ComboVar(workflowMeta, wTestConnectionGroup, SWT.BORDER);
		wUser.setEditable(true);
		props.setLook(wUser);
		wUser.addModifyListener(lsMod);
		FormData fdUser = new FormData();
		fdUser.left = new FormAttachment(middle, 0);
		fdUser.top = new FormAttachment(wPortno, margin);
		fdUser.right = new FormAttachment(100, 0);
		wUser.setLayoutData(fdUser);
		wUser.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		if (input.getUser() != null) {
			wUser.setText(input.getUser());
		}

		// Password Group
		password = new SecuredComboVar(workflowMeta, wTestConnectionGroup,
				BaseMessages.getString(PKG, "Solarwinds.GetNodes.Password"));
		FormData fdpassword = new FormData();
		fdpassword.left = new FormAttachment(0, 0);
		fdpassword.top = new FormAttachment(wUser, -margin);
		fdpassword.right = new FormAttachment(100, 0);
		password.setLayoutData(fdpassword);
		password.addModifyListenerToSecuredComboVar(lsMod);
		// The password combo gets the same one-time field loading on focus as the other connection
		// fields.
		password.addFocusListenerToCombo(new FocusListener() {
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
		});
		// The checkbox is only touched when the stored flag is true, so a false flag leaves the
		// widget's default selection.
		if(input.isAcceptValueAsTextVar()) {
			password.setCheckBoxSelection(input.isAcceptValueAsTextVar());
		}
		FormData fTestConnectionGroup = new FormData();
		fTestConnectionGroup.left = new FormAttachment(0, margin);
		fTestConnectionGroup.top = new FormAttachment(wStepname, margin);
		fTestConnectionGroup.right = new FormAttachment(100, -margin);
		wTestConnectionGroup.setLayoutData(fTestConnectionGroup);

		/*
		 * FIELD GROUP
		 */
		wFieldGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wFieldGroup);
		wFieldGroup.setText(BaseMessages.getString(PKG, "Solarwinds.Insert.Fields.Label"));

		FormLayout fieldGroupLayout = new FormLayout();
		fieldGroupLayout.marginWidth = 3;
		fieldGroupLayout.marginHeight = 3;
		wFieldGroup.setLayout(fieldGroupLayout);

		fdFieldGroup = new FormData();
		fdFieldGroup.left = new FormAttachment(0, margin);
		fdFieldGroup.top = new FormAttachment(wTestConnectionGroup, margin);
		fdFieldGroup.right = new FormAttachment(100, -margin);
		fdFieldGroup.bottom = new FormAttachment(85, 0);
		wFieldGroup.setLayoutData(fdFieldGroup);

		wGetNodes = new Button(wFieldGroup, SWT.PUSH);
		wGetNodes.setText(BaseMessages.getString(PKG, "Solarwinds.Fields.Button.Label"));
		setButtonPositions(new Button[] { wGetNodes }, margin, wFieldGroup);
		// The connection is checked before each node query. A failed check leaves connectionTested
		// false, so getNodes is skipped and the earlier displayNameArray, if any, is kept.
		wGetNodes.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					testConnectionForGetNodes();
				} catch (ProcessStudioException e1) {
					logger.error(e1.getLocalizedMessage(),e1);
				}
				if (connectionTested) {
					getNodes();
				}
			}
		});
		
		colinf = new ColumnInfo[1];
		colinf[0] = new ColumnInfo(BaseMessages.getString(PKG, "Solarwinds.Fields.DisplayName"),
				ColumnInfo.COLUMN_TYPE_TEXT, false);
		
		// Runs when a table cell is activated. It validates the substituted connection values,
		// then lets the user pick one of the fetched names for that cell.
		colinf[0].setSelectionAdapter(new org.eclipse.swt.events.SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
				String server = workflowMeta.environmentSubstitute(wServer.getText());
				String port = workflowMeta.environmentSubstitute(wPortno.getText());
				String username =  workflowMeta.environmentSubstitute(wUser.getText());
				String passwordValue =  workflowMeta.environmentSubstitute(password.getValue());
				
				// Blank checks use the substituted values, so a variable that resolves to nothing
				// counts as missing. All gaps are collected into one message rather than reported
				// one by one.
				if(StringUtils.isBlank(server)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.ServernameMiss")).append(ERROR_MESSAGES_DELIMITER);
				}
				if(StringUtils.isBlank(port)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
				}
				if(StringUtils.isBlank(username)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.UsernameMiss")).append(ERROR_MESSAGES_DELIMITER);
				}
				if(StringUtils.isBlank(passwordValue)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.PasswordMiss")).append(ERROR_MESSAGES_DELIMITER);
				}
				if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			        mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
			        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionDetailsMissingTitle"));
			        mb.open();
			        return;
				}
				// With names fetched, the user picks one and it is written into the cell the event
				// points at (e.x, e.y). Closing the picker without a choice returns null and
				// leaves the cell unchanged.
				if(null != displayNameArray && !displayNameArray.isEmpty()) {
					String[] array = new String[displayNameArray.size()];
					displayNameArray.toArray(array);
					EnterSelectionDialog esd = new EnterSelectionDialog(shell, array,
						BaseMessages.getString(PKG, "Solarwinds.GetNodes.Displayname"),
						BaseMessages.getString(PKG, "Solarwinds.GetNodes.SelectOne"));
					String displayName = esd.open();
					if (displayName != null) {
						TableView tv = (TableView) e.widget;
						tv.setText(displayName, e.x, e.y);
						input.setChanged();
					}
				}
				else if(null == displayNameArray || displayNameArray.isEmpty()){
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
					mb.setMessage(BaseMessages.getString(PKG, "Solarwinds.ClickonGetfields"));
					mb.setText(BaseMessages.getString(PKG, "Solarwinds.Warning.Label"));
					mb.open();	
					return;
				}
			}
		});
		
		// Single-column table starting with one row; stored field names are added below it, and
		// empty rows are removed afterwards.
		wFields = new TableView(workflowMeta, wFieldGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, colinf, 1, lsMod, props);
		List<SolarwindsFormFields> li = input.getFields();
		int size = li.size();
		// Each stored field becomes a row with its name in column 1, since column 0 holds the row
		// number. A null name leaves a blank row, which removeEmptyRows then drops.
		if(size != 0) {
			for (SolarwindsFormFields field : input.getFields()) {
				TableItem item = new TableItem(wFields.table, SWT.NONE);
				if (null != field.getFieldName()) {
					item.setText(1, field.getFieldName());
				}
	
	
			}
		}
		wFields.removeEmptyRows();
		wFields.setRowNums();
		props.setLook(wFields);

		// Reads the previous step's output fields off the UI thread and records each name with its
		// index. When two fields share a name, the later index overwrites the earlier one. A
		// lookup failure is only logged.
		Runnable runnable = new Runnable() {
			public void run() {
				StepMeta stepMeta = workflowMeta.findStep(stepname);
				if (stepMeta != null) {
					try {
						RowMetaInterface row = workflowMeta.getPrevStepFields(stepMeta);
						// Remember these fields...
						for (int i = 0; i < row.size(); i++) {
							inputFields.put(row.getValueMeta(i).getName(), Integer.valueOf(i));
						}
					} catch (ProcessStudioException e) {
						logError(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
					}
				}
			}
		};
		new Thread(runnable).start();

		FormData fdFields = new FormData();
		fdFields.left = new FormAttachment(0, 0);
		fdFields.top = new FormAttachment(wGetNodes, margin);
		fdFields.right = new FormAttachment(100, 0);
		fdFields.bottom = new FormAttachment(100, 0);

		wFields.setLayoutData(fdFields);

		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));

		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

		// OK and Cancel are positioned relative to the field group, below the table.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wFieldGroup);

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

		// Pressing Enter in the step name field acts like OK.
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);
		// Closing the window frame is handled as cancel, so the meta's change flag is restored.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});
		setSize();
		// When the password is not marked as a variable, the field names are loaded before the
		// stored password is set, so the value is applied after the combo items are in place.
		if(input.getPassword()!= null) {
			if(!password.getCheckBoxSelection())
				getFields();
			password.setValue(input.getPassword());
		}
		// Undoes the changed mark set by lsMod while widgets were being filled, so merely opening
		// the dialog does not flag the step as modified.
		input.setChanged(changed);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * A null stepname tells the caller of open that the dialog was cancelled; disposing the shell
	 * ends the event loop in open.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * Validates every input, collecting all problems into one error box and keeping the dialog
	 * open if there are any; otherwise it copies the raw widget texts, with variables unresolved,
	 * into the meta and closes.
	 */
	private void ok() {
		StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
		String port = null;
		if (StringUtils.isBlank(wStepname.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.StepnameMiss")).append(ERROR_MESSAGES_DELIMITER);
		}
		if (StringUtils.isBlank(wServer.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.ServernameMiss")).append(ERROR_MESSAGES_DELIMITER);
		}
		if(StringUtils.isBlank(wPortno.getText())) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString    (PKG,		"Solarwinds.GetNodes.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
		}
		else if (StringUtil.isVariable(wPortno.getText())) {
			port = workflowMeta.environmentSubstitute(wPortno.getText());
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
						.getString(PKG, "Solarwinds.GetNodes.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
			}
			else if(!StringUtils.isNumeric(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
						.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
			}
		}
		else {
				// A literal port that matches a previous-step field name is taken as a field
				// reference and is not checked. Any other text must be numeric, so abc gives
				// PortmustbeInteger. If no previous-step fields are returned, no check is made.
				try {
					RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
					if (r != null) {
						List<String> fieldValues = new ArrayList<>(
								Arrays.asList(r.getFieldNames()));
						if(!fieldValues.contains(wPortno.getText())) {
							port = wPortno.getText();
							if(! StringUtils.isNumeric(port)) {
								stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
										.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
							}
						}
					}
				}
					catch (ProcessStudioException ke) {
					new ErrorDialog(shell,
							BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
							BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
					return;
				}
		}
		if(StringUtils.isBlank(wUser.getText())){
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.UsernameMiss")).append(ERROR_MESSAGES_DELIMITER);
		}
		// Only an empty password is rejected here, so a value made only of spaces passes.
		if(StringUtils.isEmpty(password.getValue())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PasswordMiss")).append(ERROR_MESSAGES_DELIMITER);
		}
		
		int nonEmptyFields = wFields.nrNonEmpty();
		ArrayList<SolarwindsFormFields> fieldList = new ArrayList<SolarwindsFormFields>();
		// Only non-empty rows are kept, each read from column 1; at least one row is required.
		for (int i = 0; i < nonEmptyFields; i++) {
			TableItem item = wFields.getNonEmpty(i);
			int colnumber = 1;
			SolarwindsFormFields fieldInstance = new SolarwindsFormFields();
			fieldInstance.setFieldName(item.getText(colnumber++));
			fieldList.add(fieldInstance);
		}
		
		if (fieldList.size() == 0) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.Fieldsareblank")).append(ERROR_MESSAGES_DELIMITER);
		}
		if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
	        mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
	        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionDetailsMissingTitle"));
	        mb.open();
	        return;
		}
		// Setting stepname here is what makes open return the edited name instead of null.
		stepname = wStepname.getText(); // return value
		input.setServer(wServer.getText());
		input.setPortno(wPortno.getText());
		input.setUser(wUser.getText());
		input.setAcceptValueAsTextVar(password.getCheckBoxSelection());
		input.setPassword(password.getValue());
		input.setFields(fieldList);
		wFields.removeEmptyRows();
		wFields.setRowNums();
		// Disposing the shell ends the event loop in open, which then returns stepname.
		dispose();
	}

	/**
	 * Resolves the connection values, decrypting the password where needed, and validates them the
	 * same way as ok. It then calls CommonUtility.testCon and sets connectionTested to true only
	 * if no message was collected. Every problem is shown in a message box and none is thrown.
	 */
	public void testConnectionForGetNodes() throws ProcessStudioException {
	StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
	// Reset first so that any early return, including a validation failure or an exception, leaves
	// the flag false.
	connectionTested = false;

		try {
			String server = workflowMeta.environmentSubstitute(wServer.getText());
			String port = workflowMeta.environmentSubstitute(wPortno.getText());
			String username = workflowMeta.environmentSubstitute(wUser.getText());
			String passwordValue = workflowMeta.environmentSubstitute(password.getValue());
			// Decryption happens only when the password field holds a variable reference, its
			// resolved value starts with "Encrypted ", and the parameter is marked secret. An
			// unknown parameter is logged, and the value is used as resolved.
			if (StringUtils.isNotBlank(passwordValue)) {
				if (StringUtil.isVariable(password.getValue())) {
					if (passwordValue.startsWith("Encrypted ")) {
						try {
							if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
								passwordValue =  Encr.decryptPasswordOptionallyEncrypted(passwordValue);
							}
						} catch (UnknownParamException e) {
							logger.error(e.getLocalizedMessage(),e);
						}
					}
				}
			}
			
			if (StringUtils.isBlank(server)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
						.getString(PKG, "Solarwinds.GetNodes.ServernameMiss")).append(ERROR_MESSAGES_DELIMITER);
			}
			// The port is checked three ways: blank after substitution, a variable reference that
			// must resolve to digits, or literal text that must be numeric unless it names a
			// previous-step field.
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
						.getString(PKG, "Solarwinds.GetNodes.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
			}
			else if (StringUtil.isVariable(wPortno.getText())) {
				port = workflowMeta.environmentSubstitute(wPortno.getText());
				if (StringUtils.isBlank(port)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
				}
				else if(!StringUtils.isNumeric(port)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
							.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
				}
			}
			else {
					try {
						RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
						if (r != null) {
							List<String> fieldValues = new ArrayList<>(
									Arrays.asList(r.getFieldNames()));
							if(!fieldValues.contains(wPortno.getText())) {
								port = wPortno.getText();
								if(! StringUtils.isNumeric(port)) {
									stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages
											.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
								}
							}
						}
					}
						catch (ProcessStudioException ke) {
						new ErrorDialog(shell,
								BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
								BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
						return;
					}
			}
			if(StringUtils.isBlank(username)){
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.UsernameMiss")).append(ERROR_MESSAGES_DELIMITER);
			}
			
			if(StringUtils.isEmpty(passwordValue)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PasswordMiss")).append(ERROR_MESSAGES_DELIMITER);
			}
			
			if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
		        mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
		        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionDetailsMissingTitle"));
		        mb.open();
		        return;
			}
			// Only 403 is treated as a credential failure. Any other response code leaves the
			// buffer empty, so the connection counts as tested.
			int responseCode = CommonUtility.testCon(server, port, username, passwordValue);
			if (responseCode == 403) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.Invalid.Username.Password")).append(ERROR_MESSAGES_DELIMITER);
			}
			// An empty message buffer means success.
			if (!StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
				connectionTested = true;
				return;
			}
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
	        mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
	        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionFailed"));
	        mb.open();
	        return;
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
	        mb.setMessage(e.getLocalizedMessage());
	        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionFailed"));
	        mb.open();
	        return;
		}
	}
	
	/**
	 * Queries the remote JSON endpoint with basic credentials and fills displayNameArray with the
	 * Name of each result. A non-200 status or any exception is reported in a message box, and the
	 * previous list is kept. Returns null on every path.
	 */
	public String getNodes() {
		try {
			// The client is created from this configuration, so its certificate handling governs
			// the HTTPS call below.
			ClientConfig clientConfig = Trustcertificates.configClientObj();
			String server = workflowMeta.environmentSubstitute(wServer.getText());
			String port = workflowMeta.environmentSubstitute(wPortno.getText());
			String username = workflowMeta.environmentSubstitute(wUser.getText());
			String passwordValue = workflowMeta.environmentSubstitute(password.getValue());
			if (StringUtils.isNotBlank(passwordValue)) {
				if (StringUtil.isVariable(password.getValue())) {
					if (passwordValue.startsWith("Encrypted ")) {
						try {
							if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
								passwordValue =  Encr.decryptPasswordOptionallyEncrypted(passwordValue);
							}
						} catch (UnknownParamException e) {
							logger.error(e.getLocalizedMessage(),e);
						}
					}
				}
			}
			Client client = Client.create(clientConfig);
			// The query asks for the names of non-inherited, non-navigable properties of the node
			// entity. Server and port come from the substituted text, so variables resolve here.
			WebResource webResource = client.resource("https://" + server + ":" + port
					+ "/SolarWinds/InformationService/v3/Json/Query?query=SELECT%20Name%20FROM%20Metadata.Property%20WHERE%20EntityName%20%3D%20'Orion.Nodes'%20AND%20IsInherited%20%3D%20'FALSE'%20AND%20IsNavigable%20%3D%20'FALSE'");
			webResource.setProperty("Content-Type", "application/json");
			// The Authorization header is built from the resolved user name and the possibly
			// decrypted password.
			ClientResponse response = webResource.type("application/json")
					.header("Authorization",new Authenticator(username, passwordValue).getEncodedCredentials())
					.get(ClientResponse.class);
			String res = "";
			try {
				// A non-200 status shows only the numeric code and returns early; the finally
				// block still closes the response.
				if(response.getStatus() !=200) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
					mb.setMessage(String.valueOf(response.getStatus()));
					mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionFailed"));
					mb.open();
					return null;
				}
				InputStream is = response.getEntityInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = "";
				// Lines are joined without separators, which is enough for the JSON parser but
				// loses line breaks.
				while ((line = br.readLine()) != null) {
					res = res + line;
				}
			} finally {
				response.close();
			}
			// Convert JSON string to Object
			ObjectMapper objectMapper = new ObjectMapper();
			// Jackson maps the body onto GetNodes; a malformed body throws and is reported by the
			// outer catch.
			GetNodes getnodes = objectMapper.readValue(res, GetNodes.class);
			// A fresh list replaces the previous one, so names from an earlier server do not carry
			// over.
			displayNameArray = new ArrayList<String>();
			for (int i = 0; i <  getnodes.getResults().size(); i++) {
				String key = getnodes.getResults().get(i).getName();
				displayNameArray.add(key);
			}
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			mb.setMessage(BaseMessages.getString(PKG,"Solarwinds.GetNodes.Displaynamepopulated"));
			mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.Success") + Const.CR);
			mb.open();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
	        mb.setMessage(e.getLocalizedMessage());
	        mb.setText(BaseMessages.getString(PKG,"Solarwinds.GetNodes.ConnectionFailed"));
	        mb.open();
		}
		return null;
	}

	  /**
	   * Runs at most once per dialog. It loads previous-step field names as choices into the
	   * server, port, user and password combos, then writes back the server, port and user text
	   * read beforehand so that the typed values stay in place after the item lists are replaced.
	   */
	  private void getFields()
	  {
	    if (!this.gotPreviousFields) {
	      try
	      {
	    	  String server = wServer.getText();
	    	  String port = wPortno.getText();
	    	  String user = wUser.getText();
	        RowMetaInterface r = this.workflowMeta.getPrevStepFields(this.stepname);
	        if (r != null) {
	          wServer.setItems(r.getFieldNames());
	          wPortno.setItems(r.getFieldNames());
	          wUser.setItems(r.getFieldNames());
	          password.setComboItems(r.getFieldNames());
	         
	        }
	        if(server != null) {
	        	wServer.setText(server);
	        }
	        if(user != null) {
	        	wUser.setText(user);
	        }
	        if(port !=null) {
	        	wPortno.setText(port);
	        }
	      }
	      catch (ProcessStudioException ke)
	      {
	        // A failure is shown once; gotPreviousFields is still set below, so later focus events
	        // do not repeat the error.
	        new ErrorDialog(this.shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields", new String[0]), BaseMessages.getString(PKG, "solarwinds.FailedToGetFields", new String[0]), ke);
	      }
	      this.gotPreviousFields = true;
	    }
	  }
}
