/*
 * Provides the settings dialog for a step that acknowledges SolarWinds alerts, editing server,
 * port, user, password, alert object ID, acknowledgement note and a result value held in an
 * AcknowledgeAlertsMeta. open builds the SWT form in a connection group, an input group and an
 * output group, loads the stored values and runs the event loop until ok or cancel disposes the
 * shell; ok validates and copies the widget text back, while cancel only restores the changed
 * flag. The fetch button calls testConnectionForGetAlertObjectID, which sets the shared
 * connectionVerified flag, and only then getAlertObjectID, which queries the server over HTTPS for
 * unacknowledged alerts and offers their IDs in a selection dialog. Focusing any combo input calls
 * getFields, which fills the drop-downs with the previous step's field names once per dialog.
 */
package com.ixbenex.ps.ui.workflow.steps.solarwinds.acknowledgeAlerts;

import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.parameters.UnknownParamException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.solarwinds.acknowledgeAlerts.AcknowledgeAlertsMeta;
import com.ixbenex.ps.workflow.steps.solarwinds.models.Swallalert;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.CommonUtility;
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
import java.util.List;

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
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for the SolarWinds Acknowledge Alerts step.
 */
public class AcknowledgeAlertsDialog extends BaseStepDialog implements StepDialogInterface {

	/**
	 * Class used as the anchor for every BaseMessages.getString lookup in this dialog, so message
	 * keys resolve against the bundle that belongs with AcknowledgeAlertsMeta.
	 */
	private static Class<?> PKG = AcknowledgeAlertsMeta.class;

	/**
	 * The step metadata being edited; open reads the initial values from it, ok writes accepted
	 * values back, and cancel only restores its changed flag.
	 */
	private AcknowledgeAlertsMeta input;

	/**
	 * Percentage of the dialog width where labels end and inputs begin, read from props in open;
	 * label right edges and input left edges attach to it.
	 */
	private int middle;
	private int margin;

	/* Connection fields */
	private Label wlServer;
	/**
	 * Combo inputs accept literal text or variables; their drop-down items are filled once from
	 * the previous step's field names by getFields.
	 */
	private ComboVar wServer;

	private Label wlPortno;
	private ComboVar wPortno;

	private Label wlUser;
	private ComboVar wUser;

	/**
	 * Password input with a checkbox whose state is saved as acceptValueAsTextVar in the metadata.
	 */
	private SecuredComboVar password;

	private Label wlResult;
	private Text wResult;

	private Group wTestConnectionGroup;

	private Group wInputGroup;
	private Group wOutputGroup;
	Label wSeperator;

	private Label wlAlertObjectID;
	private ComboVar wAlertObjectID;

	/**
	 * Push button that verifies the connection and then offers a pick list of unacknowledged alert
	 * IDs from the server.
	 */
	private Button wGetAlertObjectID;

	private Label wlAcknowledgeNote;
	private ComboVar wAcknowledgeNote;

	private TableView wInputFields;
	/**
	 * Guards getFields so the previous-step lookup runs only once per dialog, although every
	 * combo's focus listener calls it.
	 */
	boolean gotPreviousFields = false;

	/** Set only when the last connection check passed. */
	private boolean connectionVerified = false;

	/**
	 * Appended after each validation message; CommonUtility.getFormattedErrorMessages turns the
	 * joined string into the text shown in the error box.
	 */
	private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";

	private static final Logger logger = LoggerFactory.getLogger(AcknowledgeAlertsDialog.class);
	String[] array;

	/**
	 * The same object is cast twice, to BaseStepMeta for the base dialog and to
	 * AcknowledgeAlertsMeta for the step's own getters and setters, so in must be an
	 * AcknowledgeAlertsMeta.
	 */
	public AcknowledgeAlertsDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (AcknowledgeAlertsMeta) in;
	}

	/**
	 * Builds the form, loads the stored values, then blocks in the SWT event loop until ok or
	 * cancel disposes the shell. Returns the step name on OK and null on cancel, because cancel
	 * clears stepname before disposing.
	 */
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Marks the metadata as changed on every text edit, including the programmatic setText
		// calls made while the form is filled.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Snapshot of the changed flag taken before any setText fires lsMod; it is written back
		// after loading so that filling the form alone does not mark the step as modified.
		changed = input.hasChanged();

		final FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;
		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.DialogTitle"));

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

		/* ================================================= */
		// SolarWinds connection group
		/* ================================================= */

		wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wTestConnectionGroup);
		wTestConnectionGroup
				.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.TestConnectionGroup"));

		FormLayout fdTestConnectionGroupLayout = new FormLayout();
		fdTestConnectionGroupLayout.marginWidth = 10;
		fdTestConnectionGroupLayout.marginHeight = 10;
		wTestConnectionGroup.setLayout(fdTestConnectionGroupLayout);

		wlServer = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlServer.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.Server"));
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
		// Focus triggers getFields under a wait cursor; the cursor is reset on the shell and then
		// disposed, since an SWT Cursor holds a native resource that must be released.
		wServer.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {

			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();

			}
		});
		// The null checks keep setText from receiving null for settings that were never saved.
		if (input.getServer() != null) {
			wServer.setText(input.getServer());
		}

		wlPortno = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlPortno.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PortNo"));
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
		// Same one-time field lookup on focus as the server input.
		wPortno.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {

			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();

			}
		});
		if (input.getPortno() != null) {
			wPortno.setText(input.getPortno());
		}

		wlUser = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlUser.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.User"));
		props.setLook(wlUser);
		FormData fdlUser = new FormData();
		fdlUser = new FormData();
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

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();
			}
		});
		if (input.getUser() != null) {
			wUser.setText(input.getUser());
		}

		// The secured input carries its own label text and spans the full group width instead of
		// using the middle split.
		password = new SecuredComboVar(workflowMeta, wTestConnectionGroup,
				BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.Password"));
		FormData fdpassword = new FormData();
		fdpassword.left = new FormAttachment(0, 0);
		fdpassword.top = new FormAttachment(wUser, -margin);
		fdpassword.right = new FormAttachment(100, 0);
		password.setLayoutData(fdpassword);

		password.addModifyListenerToSecuredComboVar(lsMod);
		password.addFocusListenerToCombo(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {

			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();

			}
		});
		// The checkbox is set only when the saved flag is true; a false flag leaves the widget in
		// its default state.
		if (input.isAcceptValueAsTextVar()) {
			password.setCheckBoxSelection(input.isAcceptValueAsTextVar());
		}

		FormData fdTestConnectionGroup = new FormData();
		fdTestConnectionGroup.left = new FormAttachment(0, margin);
		fdTestConnectionGroup.top = new FormAttachment(wStepname, margin);
		fdTestConnectionGroup.right = new FormAttachment(100, -margin);
		wTestConnectionGroup.setLayoutData(fdTestConnectionGroup);

		/* ================================================= */
		// SolarWinds Acknowledge Alerts input group
		/* ================================================= */

		FormLayout paramLayout = new FormLayout();
		paramLayout.marginWidth = 4;
		paramLayout.marginHeight = 4;

		wInputGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wInputGroup);
		wInputGroup.setText(BaseMessages.getString(PKG, "Solarwinds.FieldsGroup.Input"));

		FormLayout dInputGroupLayout = new FormLayout();
		dInputGroupLayout.marginWidth = 10;
		dInputGroupLayout.marginHeight = 10;
		wInputGroup.setLayout(dInputGroupLayout);

		wlAlertObjectID = new Label(wInputGroup, SWT.RIGHT);
		wlAlertObjectID.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.AlertObjectID"));
		props.setLook(wlAlertObjectID);
		FormData fdlAertOjectID = new FormData();
		fdlAertOjectID.left = new FormAttachment(0, 0);
		fdlAertOjectID.right = new FormAttachment(middle, -margin);
		fdlAertOjectID.top = new FormAttachment(password, margin);
		wlAlertObjectID.setLayoutData(fdlAertOjectID);

		wAlertObjectID = new ComboVar(workflowMeta, wInputGroup, SWT.BORDER);
		wAlertObjectID.setEditable(true);
		props.setLook(wAlertObjectID);
		FormData fdAlertObjectID = new FormData();
		fdAlertObjectID.left = new FormAttachment(middle, 0);
		fdAlertObjectID.top = new FormAttachment(password, margin);
		fdAlertObjectID.right = new FormAttachment(85, 0);
		wAlertObjectID.setLayoutData(fdAlertObjectID);
		wAlertObjectID.addModifyListener(lsMod);
		// Focus on the alert ID input also triggers the one-time field lookup, so its drop-down
		// can offer previous-step fields as an alternative to a fetched ID.
		wAlertObjectID.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();
			}
		});
		if (input.getAlertObjectID() != null) {
			wAlertObjectID.setText(input.getAlertObjectID());
		}

		wlAcknowledgeNote = new Label(wInputGroup, SWT.RIGHT);
		wlAcknowledgeNote.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.AcknowledgeNote"));
		props.setLook(wlAcknowledgeNote);
		FormData fdlAcknowledgeNote = new FormData();
		fdlAcknowledgeNote.left = new FormAttachment(0, 0);
		fdlAcknowledgeNote.right = new FormAttachment(middle, -margin);
		fdlAcknowledgeNote.top = new FormAttachment(wAlertObjectID, margin);
		wlAcknowledgeNote.setLayoutData(fdlAcknowledgeNote);

		wAcknowledgeNote = new ComboVar(workflowMeta, wInputGroup, SWT.BORDER);
		wAcknowledgeNote.setEditable(true);
		props.setLook(wAcknowledgeNote);
		wAcknowledgeNote.addModifyListener(lsMod);
		wAcknowledgeNote.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busyc = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busyc);
				getFields();
				shell.setCursor(null);
				busyc.dispose();
			}
		});
		FormData fdAcknowledgeNote = new FormData();
		fdAcknowledgeNote.left = new FormAttachment(middle, 0);
		fdAcknowledgeNote.top = new FormAttachment(wAlertObjectID, margin);
		fdAcknowledgeNote.right = new FormAttachment(100, 0);
		wAcknowledgeNote.setLayoutData(fdAcknowledgeNote);
		if (input.getAcknowledgeNote() != null) {
			wAcknowledgeNote.setText(input.getAcknowledgeNote());
		}

		/*
		 * ================Button to fetch unacknowledged alert object IDs======================
		 */

		wGetAlertObjectID = new Button(wInputGroup, SWT.PUSH);
		wGetAlertObjectID.setText(BaseMessages.getString(PKG, "Solarwinds.Fields.Button.Label"));
		props.setLook(wGetAlertObjectID);
		FormData fdGetAlertObjectID = new FormData();
		fdGetAlertObjectID.top = new FormAttachment(password, margin);
		fdGetAlertObjectID.right = new FormAttachment(98, margin);
		wGetAlertObjectID.setLayoutData(fdGetAlertObjectID);

		wSeperator = new Label(wInputGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		FormData fdlSeperator = new FormData();
		fdlSeperator.left = new FormAttachment(0, 0);
		fdlSeperator.right = new FormAttachment(0, -margin);
		fdlSeperator.top = new FormAttachment(password, margin);
		wSeperator.setLayoutData(fdlSeperator);

		// The fetch runs only when testConnectionForGetAlertObjectID leaves connectionVerified
		// true; that method reports its own problems in message boxes and returns normally, so the
		// flag, not an exception, decides whether to continue. A null result from getAlertObjectID
		// leaves the current alert ID text unchanged.
		wGetAlertObjectID.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					testConnectionForGetAlertObjectID();
				} catch (ProcessStudioException e1) {
					logger.error(e1.getLocalizedMessage(), e1);
					return;
				}
				if (!connectionVerified) {
					return;
				}
				String alertobjectid = getAlertObjectID();
				if (alertobjectid != null) {
					wAlertObjectID.setText(alertobjectid);
				}
			}
		});
		// The input group hangs below the connection group, and the output group below it, so the
		// three groups stack top to bottom.
		FormData fInputGroup = new FormData();
		fInputGroup.left = new FormAttachment(0, 0);
		fInputGroup.top = new FormAttachment(wTestConnectionGroup, margin);
		fInputGroup.right = new FormAttachment(100, -margin);
		wInputGroup.setLayoutData(fInputGroup);

		/* ================================================= */
		// SolarWinds Acknowledge Alerts output group
		/* ================================================= */

		wOutputGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wOutputGroup);
		wOutputGroup.setText(BaseMessages.getString(PKG, "Solarwinds.FieldsGroup.Output"));

		FormLayout dOutputGroupLayout = new FormLayout();
		dOutputGroupLayout.marginWidth = 10;
		dOutputGroupLayout.marginHeight = 10;
		wOutputGroup.setLayout(dOutputGroupLayout);

		wlResult = new Label(wOutputGroup, SWT.RIGHT);
		wlResult.setText(BaseMessages.getString(PKG, "Solarwinds.Result.label"));
		props.setLook(wlResult);
		FormData fdlResult = new FormData();
		fdlResult.left = new FormAttachment(0, 0);
		fdlResult.right = new FormAttachment(middle, -margin);
		fdlResult.top = new FormAttachment(wInputFields, margin);
		wlResult.setLayoutData(fdlResult);

		wResult = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wResult);
		wResult.addModifyListener(lsMod);
		fdlResult = new FormData();
		fdlResult.left = new FormAttachment(middle, 0);
		fdlResult.top = new FormAttachment(wInputFields, margin);
		fdlResult.right = new FormAttachment(100, 0);
		wResult.setLayoutData(fdlResult);
		if (input.getResult() != null) {
			wResult.setText(input.getResult());
		}

		FormData fdOutputGroup = new FormData();
		fdOutputGroup.left = new FormAttachment(0, 0);
		fdOutputGroup.top = new FormAttachment(wInputGroup, margin);
		fdOutputGroup.right = new FormAttachment(100, 0);
		wOutputGroup.setLayoutData(fdOutputGroup);

		/* ================================================= */
		// OK and Cancel buttons
		/* ================================================= */

		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));

		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

		// Places OK and Cancel below the output group.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wOutputGroup);

		// Cancel listener
		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};

		// OK listener
		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Pressing Enter in the step name field triggers default selection, which acts like OK.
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

		// The password is set last, after setSize. When the checkbox is not selected, getFields
		// runs first so the combo items from previous-step fields exist before the value is put
		// in.
		if (input.getPassword() != null) {

			if (!password.getCheckBoxSelection()) {
				getFields();
			}
			password.setValue(input.getPassword());
		}
		// Restores the flag captured before loading, because the setText and setValue calls above
		// have fired lsMod and marked the metadata changed.
		input.setChanged(changed);

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return stepname;
	}

	/**
	 * Clearing stepname makes open return null; nothing is written to the metadata.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * Checks every required input and collects all problems into one message so they are shown
	 * together; on any problem an error box appears and the dialog stays open. Only after all
	 * checks pass are values copied to the metadata, and the raw widget text is stored, not the
	 * variable-substituted text.
	 */
	private void ok() {

		// Each failed check appends a localized message plus the delimiter, e.g. a blank server
		// and a blank user give "<server message><NEW_LINE><user message><NEW_LINE>".
		StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
		String result = null;
		String port = null;
		if (StringUtils.isBlank(wStepname.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError
					.append(BaseMessages.getString(PKG,
							"Solarwinds.AcknowledgeAlerts.StepnameMiss"))
					.append(ERROR_MESSAGES_DELIMITER);
		}
		if (StringUtils.isBlank(wServer.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"Solarwinds.AcknowledgeAlerts.ServernameMiss")).append(ERROR_MESSAGES_DELIMITER);
		}

		// The port check has three paths: blank text fails; a variable is resolved and must be
		// non-blank and all digits, e.g. one resolving to 17778 passes and one resolving to abc
		// fails; any other text that matches a previous-step field name is accepted as a field
		// reference, otherwise it must be all digits.
		if (StringUtils.isBlank(wPortno.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"Solarwinds.AcknowledgeAlerts.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
		} else if (StringUtil.isVariable(wPortno.getText())) {
			port = workflowMeta.environmentSubstitute(wPortno.getText());
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
			} else if (!(StringUtils.isNumeric(port))) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.Acknowledged.Port.Integer")).append(ERROR_MESSAGES_DELIMITER);
			}

		} else {
			try {
				// When no previous-step row metadata is returned, the literal port is not checked
				// for digits at all; an exception while reading it aborts ok with an error dialog.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
					if (!fieldValues.contains(wPortno.getText())) {
						port = wPortno.getText();
						// StringUtils.isNumeric accepts only digits, so a sign, a decimal point or
						// surrounding spaces fail, while the range is not checked, so 99999
						// passes.
						if (!(StringUtils.isNumeric(port))) {
							stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
									"Solarwinds.Acknowledged.Port.Integer")).append(ERROR_MESSAGES_DELIMITER);
						}
					}
				}
			} catch (ProcessStudioException ke) {
				new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
						BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
				return;
			}
		}

		if (StringUtils.isBlank(wUser.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"Solarwinds.AcknowledgeAlerts.UsernameMiss")).append(ERROR_MESSAGES_DELIMITER);
		}

		// Uses isEmpty rather than isBlank, so a password made only of spaces passes this check.
		if (StringUtils.isEmpty(password.getValue())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"Solarwinds.AcknowledgeAlerts.PasswordMiss")).append(ERROR_MESSAGES_DELIMITER);
		}

		if (StringUtils.isBlank(wAlertObjectID.getText())) {
			stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"Solarwinds.AcknowledgeAlerts.AlertObjectID.missing")).append(ERROR_MESSAGES_DELIMITER);
		}

		// Any appended message makes the builder non-blank; isNotBlank accepts it as a
		// CharSequence.
		if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
			mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionDetailsMissingTitle"));
			mb.open();
			return;

		}
		
		// A blank result input is replaced by the localized default result text, so the metadata
		// never receives an empty result here.
		if (StringUtils.isNotBlank(wResult.getText())) {
			result = wResult.getText();
			input.setResult(result);
		} else {
			input.setResult(BaseMessages.getString(PKG, "Solarwinds.ResultText"));
		}

		// The step name returned by open is taken from the widget only on this successful path.
		stepname = wStepname.getText(); // return value
		input.setServer(wServer.getText());
		input.setPortno(wPortno.getText());
		input.setUser(wUser.getText());

		input.setAcceptValueAsTextVar(password.getCheckBoxSelection());
		input.setPassword(password.getValue());
		input.setAlertObjectID(wAlertObjectID.getText());
		input.setAcknowledgeNote(wAcknowledgeNote.getText());

		dispose();

	}

	/**
	 * Resolves variables in the connection fields, validates them and calls CommonUtility.testCon.
	 * Problems are shown in a message box and the method returns without throwing;
	 * connectionVerified is set only when the check passes.
	 */
	public void testConnectionForGetAlertObjectID() throws ProcessStudioException {

		// Reset first so a failed or aborted check never leaves a verification from an earlier
		// click in place.
		connectionVerified = false;
		StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
		try {
			// All four connection values are variable-substituted before checking, unlike ok,
			// which checks mostly the raw text.
			String server = workflowMeta.environmentSubstitute(wServer.getText());
			String port = workflowMeta.environmentSubstitute(wPortno.getText());
			String username = workflowMeta.environmentSubstitute(wUser.getText());
			String passwordValue = workflowMeta.environmentSubstitute(password.getValue());
			
			// Secret parameters resolve to an encrypted value that must be decrypted first
			if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue())
					&& passwordValue.startsWith("Encrypted ")) {
				try {
					// Decryption happens only when the referenced parameter is flagged secret; an
					// unknown parameter is logged and the value keeps its encrypted form, which
					// then goes on to the checks and testCon.
					if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
						passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
					} 
				} catch (UnknownParamException e) {
					logger.error(e.getLocalizedMessage(), e);
				}

			}
			if (StringUtils.isBlank(server)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.ServernameMiss")).append(ERROR_MESSAGES_DELIMITER);
			}

			// Port is already substituted here, so the variable branch resolves the raw text
			// again; the literal branch applies the same previous-step field-name rule as ok.
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
			} else if (StringUtil.isVariable(wPortno.getText())) {
				port = workflowMeta.environmentSubstitute(wPortno.getText());
				if (StringUtils.isBlank(port)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
							"Solarwinds.AcknowledgeAlerts.PortNoMiss")).append(ERROR_MESSAGES_DELIMITER);
				} else if (!(StringUtils.isNumeric(port))) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
							"Solarwinds.Acknowledged.Port.Integer")).append(ERROR_MESSAGES_DELIMITER);
				}
			} else {
				try {
					RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
					if (r != null) {
						List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
						if (!fieldValues.contains(wPortno.getText())) {
							port = wPortno.getText();
							if (!(StringUtils.isNumeric(port))) {
								stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
										"Solarwinds.Acknowledged.Port.Integer")).append(ERROR_MESSAGES_DELIMITER);
							}
						}
					}
				} catch (ProcessStudioException ke) {
					new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
							BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
					// An error reading previous-step fields returns with connectionVerified still
					// false, so the button handler stops without fetching.
					return;
				}
			}

			if (StringUtils.isBlank(username)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.UsernameMiss")).append(ERROR_MESSAGES_DELIMITER);
			}

			if (StringUtils.isEmpty(passwordValue)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.PasswordMiss")).append(ERROR_MESSAGES_DELIMITER);
			}

			if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
				mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
				mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionDetailsMissingTitle"));
				mb.open();
				return;
			}
			// Only a 403 status is treated as rejected credentials; any other code returned by
			// testCon reaches the line that sets connectionVerified. Exceptions thrown by testCon
			// land in the outer catch.
			int responseCode = CommonUtility.testCon(server, port, username, passwordValue);
			if (responseCode == 403) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.AcknowledgeAlerts.Invalid.Username.Password")).append(ERROR_MESSAGES_DELIMITER);
				if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {

					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
					mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
					mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionFailed"));
					mb.open();
					return;
				}
			}
			connectionVerified = true;
		} catch (Exception e) {

			// Any exception in the check is shown with its localized message and leaves
			// connectionVerified false.
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			mb.setMessage(e.getLocalizedMessage());
			mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionFailed"));
			mb.open();
			return;
		}
	}

	/**
	 * Queries the server for active alerts whose Acknowledged value is null and lets the user pick
	 * one ID; returns that pick, or null after showing an error. Connection values are resolved
	 * and secret passwords decrypted the same way as in testConnectionForGetAlertObjectID.
	 */
	public String getAlertObjectID() {

		try {

			// Client configuration comes from Trustcertificates and is used to create the Jersey
			// client below.
			ClientConfig clientConfig = Trustcertificates.configClientObj();

			String server = workflowMeta.environmentSubstitute(wServer.getText());
			String port = workflowMeta.environmentSubstitute(wPortno.getText());
			String username = workflowMeta.environmentSubstitute(wUser.getText());
			String passwordValue = workflowMeta.environmentSubstitute(password.getValue());
			
			// Secret parameters resolve to an encrypted value that must be decrypted first
			if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue())
					&& passwordValue.startsWith("Encrypted ")) {
				try {
					if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
						passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
					} 
				} catch (UnknownParamException e) {
					logger.error(e.getLocalizedMessage(), e);
				}

			}
			Client client = Client.create(clientConfig);
			// The query text in the URL is already encoded, with + for spaces; server and port are
			// inserted as resolved, with no further checks in this method.
			WebResource webResource = client.resource("https://" + server + ":" + port
					+ "/SolarWinds/InformationService/v3/Json/Query?query=SELECT+AlertObjectID+FROM+Orion.AlertActive+WHERE+Acknowledged+IS+NULL");
			webResource.setProperty("Content-Type", "application/json");
			// Credentials go in the Authorization header in the form produced by
			// Authenticator.getEncodedCredentials.
			ClientResponse response = webResource.type("application/json")
					.header("Authorization", new Authenticator(username, passwordValue).getEncodedCredentials())
					.get(ClientResponse.class);

			Swallalert alertobjid;
			try {
				// Any non-200 status is shown and returns null. The caller then leaves the alert ID
				// field unchanged.
				if (response.getStatus() != 200) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
					mb.setMessage(String.valueOf(response.getStatus()));
					mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionFailed"));
					mb.open();
					return null;
				}

				// Lines are joined without separators, which drops the line breaks; for JSON these
				// are only whitespace between tokens, so parsing is unaffected.
				InputStream is = response.getEntityInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = "";
				String res = "";

				while ((line = br.readLine()) != null) {
					res = res + line;
				}
				// Jackson maps the body to Swallalert; a body that does not match throws and is
				// reported by the outer catch.
				ObjectMapper objectMapper = new ObjectMapper();

				alertobjid = objectMapper.readValue(res, Swallalert.class);
			} finally {
				response.close();
			}
			// Each result's AlertObjectID becomes one entry, in response order; e.g. results with
			// IDs 12 and 57 give {"12", "57"}. An empty result list gives an empty array to the
			// selection dialog.
			String[] array = new String[alertobjid.getResults().size()];

			for (int i = 0; i < alertobjid.getResults().size(); i++) {
				array[i] = alertobjid.getResults().get(i).getAlertObjectID().toString();
			}

			// The dialog's return value goes straight back to the button handler, which writes it
			// into the alert ID field only when it is not null.
			EnterSelectionDialog esd = new EnterSelectionDialog(shell, array,
					BaseMessages.getString(PKG, "Solarwinds.Alertobjectid"),
					BaseMessages.getString(PKG, "Solarwinds.Select.Alertobjectid"));
			return esd.open();
		} catch (Exception e) {

			// Falls back to toString when the exception has no localized message, so the box is
			// never left without text.
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			mb.setMessage(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
			mb.setText(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ConnectionFailed"));
			mb.open();
			return null;
		}

	}

	/**
	 * Fills every combo's drop-down with the previous step's field names, once per dialog. The
	 * current texts are read before and written back after setItems, so typed or loaded values
	 * stay in place whatever replacing the items does; on failure an error dialog is shown.
	 */
	private void getFields() {

		if (!gotPreviousFields) {

			try {
				String server = wServer.getText();
				String port = wPortno.getText();
				String user = wUser.getText();

				String alertObjectID = wAlertObjectID.getText();
				String acknowledgeNote = wAcknowledgeNote.getText();

				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);

				if (r != null) {

					wServer.setItems(r.getFieldNames());
					wPortno.setItems(r.getFieldNames());
					wUser.setItems(r.getFieldNames());
					password.setComboItems(r.getFieldNames());

					wAlertObjectID.setItems(r.getFieldNames());
					wAcknowledgeNote.setItems(r.getFieldNames());
				}

				if (server != null)
					wServer.setText(server);
				if (port != null)
					wPortno.setText(port);
				if (user != null)
					wUser.setText(user);
				if (alertObjectID != null)
					wAlertObjectID.setText(alertObjectID);
				if (acknowledgeNote != null)
					wAcknowledgeNote.setText(acknowledgeNote);

			} catch (ProcessStudioException ke) {
				new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
						BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
			}
			// Set even after a failure, so a lookup error is reported once and is not retried on
			// every later focus change.
			gotPreviousFields = true;
		}

	}
}
