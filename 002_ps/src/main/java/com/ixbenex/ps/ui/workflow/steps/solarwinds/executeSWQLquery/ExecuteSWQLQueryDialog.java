/*
 * Provides the SWT settings dialog for a step that runs an SWQL query against a SolarWinds server,
 * editing server, port, user, password and query text held in an ExecuteSWQLQueryMeta. open()
 * builds the widgets, copies saved values in, then blocks in the event loop until ok() or cancel()
 * disposes the shell, and returns the step name or null. ok() checks every field, collects all
 * problems into one message box, and writes back to the meta only when nothing is missing.
 * testConnectionSWQL() resolves variables, may decrypt a secret password, calls
 * CommonUtility.testCon and reports the response code. getFields() fills the combos with
 * previous-step field names at most once per dialog.
 */
package com.ixbenex.ps.ui.workflow.steps.solarwinds.executeSWQLquery;

import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.parameters.UnknownParamException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.solarwinds.executeSWQLquery.ExecuteSWQLQueryMeta;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.CommonUtility;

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
 * Bound to one ExecuteSWQLQueryMeta for its whole life: values flow from the meta into widgets in
 * open() and back into the meta only from ok().
 */
public class ExecuteSWQLQueryDialog extends BaseStepDialog implements StepDialogInterface {

    // ~ Static fields/initializers
    // ==========================================================================================================

    private static Class<?> PKG = ExecuteSWQLQueryMeta.class;

    /**
     * The edited step settings; its setters are called only from ok(), while setChanged is called
     * by the shared modify listener and when the saved flag is restored.
     */
    private ExecuteSWQLQueryMeta input;

    // Layout
    private int middle;
    /**
     * Both are assigned in open(): middle is the percentage from props where labels end and inputs
     * begin, margin is a fixed 4-pixel gap.
     */
    private int margin;

    // Server
    private Label wlServer;
    private ComboVar wServer;

    // portno
    private Label wlPortno;
    private ComboVar wPortno;


    // username
    private Label wlUser;
    private ComboVar wUser;
    /**
     * Attached to the test button; a ProcessStudioException from the test is only logged, not
     * shown to the user.
     */
    private Listener lsTest;
    private Group wTestConnectionGroup;
    private Button wTestConnectionBtn;
    /**
     * Password input with its own label, combo and checkbox; the checkbox state is stored in the
     * meta as acceptValueAsTextVar next to the value.
     */
    private SecuredComboVar password;
    Label wSeperator;

    // Query Group
    private Group wFieldGroup;
    private FormData fdFieldGroup;

    // Query Name
    private Label wlSWQLQuery;
    private ComboVar wSWQLQuery;
    String[] array;

    /**
     * Guards getFields so the previous-step lookup runs at most once per dialog; every input's
     * focus listener calls getFields, so without this each focus change would query again.
     */
    boolean gotPreviousFields = false;

    /**
     * Appended after each validation message; the joined string is passed to
     * CommonUtility.getFormattedErrorMessages before it is shown.
     */
    private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";
    private static final Logger logger = LoggerFactory.getLogger(ExecuteSWQLQueryDialog.class);

    // ~ Constructors
    // ===========================================================================================================

    public ExecuteSWQLQueryDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
        super(parent, (BaseStepMeta) in, workflowMeta, stepname);
        input = (ExecuteSWQLQueryMeta) in;
    }



    /**
     * Builds the layout top to bottom, loads saved values, then runs the SWT event loop; the
     * returned stepname is null when cancel() ran, otherwise the name set by ok().
     */
    public String open() {
        // store some convenient SWT variables
        Shell parent = getParent();
        Display display = parent.getDisplay();

        // SWT code for preparing the dialog
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        props.setLook(shell);
        setShellImage(shell, input);

        // Save the value of the changed flag on the meta object. If the user cancels
        // the dialog, it will be restored to this saved value.
        // The "changed" variable is inherited from BaseStepDialog
        ModifyListener lsMod = new ModifyListener() {
            // Shared by every editable widget, so each typed character and each programmatic
            // setText marks the meta changed; this is why the original flag is captured first and
            // restored once loading is done.
            public void modifyText(ModifyEvent e) {
                input.setChanged();
            }
        };
        // Captured before any widget is filled, because filling the widgets fires lsMod and would
        // otherwise make an untouched step look modified.
        changed = input.hasChanged();

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = 10;
        formLayout.marginHeight = 10;

        shell.setLayout(formLayout);
        shell.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.DialogTitle"));

        // Labels span from 0 to middle percent minus margin and inputs from middle percent to the
        // right edge, so every row lines up on the same split.
        middle = props.getMiddlePct();
        margin = 4;

        // Stepname line
        wlStepname = new Label(shell, SWT.RIGHT);
        wlStepname.setText(BaseMessages.getString(PKG, "System.Label.StepName"));
        props.setLook(wlStepname);

        FormData fdlStepname = new FormData();
        fdlStepname.left = new FormAttachment(0, 0);
        fdlStepname.right = new FormAttachment(middle, -margin);
        // Only the first row is attached to the shell top; later rows attach to the control above
        // them, so inserting a row means re-pointing the next row's top attachment.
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
         * Connection details and
         * test connection
         */
        wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
        props.setLook(wTestConnectionGroup);
        wTestConnectionGroup
                .setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.TestConnectionGroup"));

        FormLayout fdTestConnectionGroupLayout = new FormLayout();
        fdTestConnectionGroupLayout.marginWidth = 10;
        fdTestConnectionGroupLayout.marginHeight = 10;
        wTestConnectionGroup.setLayout(fdTestConnectionGroupLayout);

        //Server
        wlServer = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlServer.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.Server"));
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

        // The first focus on any input fills its item list with previous-step field names; a wait
        // cursor is shown during the call and disposed afterwards because an SWT Cursor holds a
        // native resource that must be freed explicitly.
        wServer.addFocusListener(new FocusListener() {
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

        // Only non-null saved values are copied, so a missing setting leaves the combo empty
        // instead of passing null.
        if (input.getServer() != null) {
            wServer.setText(input.getServer());
        }

        //port no
        wlPortno = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlPortno.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNo"));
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

        // Same lazy field-name fill as the server combo; whichever input gains focus first
        // triggers it.
        wPortno.addFocusListener(new FocusListener() {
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

        //username
        wlUser = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlUser.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.User"));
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

        // Same lazy fill; after it has run once, later focus events do nothing because of
        // gotPreviousFields.
        wUser.addFocusListener(new FocusListener() {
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

        //passowrd
        password = new SecuredComboVar(workflowMeta, wTestConnectionGroup,
                BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.Password"));
        FormData fdpassword = new FormData();
        fdpassword.left = new FormAttachment(0, 0);
        fdpassword.top = new FormAttachment(wUser, - margin);
        fdpassword.right = new FormAttachment(100, 0);
        password.setLayoutData(fdpassword);

        password.addModifyListenerToSecuredComboVar(lsMod);

        // The password combo also triggers the lazy fill, which supplies its item list through
        // setComboItems.
        password.addFocusListenerToCombo(new FocusListener() {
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
        // The checkbox is touched only when the saved flag is true; a false flag leaves the widget
        // in its default state.
        if (input.isAcceptValueAsTextVar()) {
            password.setCheckBoxSelection(input.isAcceptValueAsTextVar());
        }

        //test connection button
        wTestConnectionBtn = new Button(wTestConnectionGroup, SWT.PUSH);
        wTestConnectionBtn
                .setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.TestconnectionButton"));
        props.setLook(wTestConnectionBtn);
        FormData fdTestConnectionBtn = new FormData();
        fdTestConnectionBtn.top = new FormAttachment(password, margin);
        fdTestConnectionBtn.right = new FormAttachment(100, 0);
        wTestConnectionBtn.setLayoutData(fdTestConnectionBtn);

        // Runs the connection test with whatever is currently typed, without saving anything into
        // the meta.
        lsTest = new Listener() {
            public void handleEvent(Event e) {
                try {
                    testConnectionSWQL();
                } catch (ProcessStudioException e1) {
                    logger.error(e1.getLocalizedMessage(), e1);
                }
            }
        };
        wTestConnectionBtn.addListener(SWT.Selection, lsTest);

        // The connection group spans the shell width inside the margin and sits directly below the
        // step name row.
        FormData fTestConnectionGroup = new FormData();
        fTestConnectionGroup.left = new FormAttachment(0, margin);
        fTestConnectionGroup.top = new FormAttachment(wStepname, margin);
        fTestConnectionGroup.right = new FormAttachment(100, -margin);
        wTestConnectionGroup.setLayoutData(fTestConnectionGroup);

        // Field to execute Query
        wFieldGroup = new Group(shell, SWT.SHADOW_NONE);
        props.setLook(wFieldGroup);
        wFieldGroup.setText(BaseMessages.getString(PKG, "Solarwinds.Insert.Fields.Label"));

        FormLayout fieldGroupLayout = new FormLayout();
        fieldGroupLayout.marginWidth = 10;
        fieldGroupLayout.marginHeight = 10;
        wFieldGroup.setLayout(fieldGroupLayout);

        fdFieldGroup = new FormData();
        fdFieldGroup.left = new FormAttachment(0, margin);
        fdFieldGroup.top = new FormAttachment(wTestConnectionGroup, margin);
        fdFieldGroup.right = new FormAttachment(100, -margin);
        // The bottom edge is pinned at 85 percent of the shell height, leaving the rest for the OK
        // and Cancel buttons placed beneath the group.
        fdFieldGroup.bottom = new FormAttachment(85, 0);
        wFieldGroup.setLayoutData(fdFieldGroup);

        //SWQLQuery
        wlSWQLQuery = new Label(wFieldGroup, SWT.RIGHT);
        wlSWQLQuery.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.SWQLQuery"));
        props.setLook(wlSWQLQuery);

        FormData fdlSWQLQuery = new FormData();
        fdlSWQLQuery.left = new FormAttachment(0, 0);
        fdlSWQLQuery.right = new FormAttachment(middle, -margin);
        fdlSWQLQuery.top = new FormAttachment(password, margin);
        wlSWQLQuery.setLayoutData(fdlSWQLQuery);

        wSWQLQuery = new ComboVar(workflowMeta, wFieldGroup, SWT.BORDER);
        props.setLook(wSWQLQuery);
        wSWQLQuery.addModifyListener(lsMod);
        wSWQLQuery.addFocusListener(new FocusListener() {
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

        FormData fdSWQLQuery = new FormData();
        fdSWQLQuery.left = new FormAttachment(middle, 0);
        fdSWQLQuery.top = new FormAttachment(password, margin);
        fdSWQLQuery.right = new FormAttachment(100, 0);
        wSWQLQuery.setLayoutData(fdSWQLQuery);
        if (input.getSWQLQuery() != null) {
            wSWQLQuery.setText(input.getSWQLQuery());
        }

        // OK, cancel Button
        wOK = new Button(shell, SWT.PUSH);
        wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
        wCancel = new Button(shell, SWT.PUSH);
        wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

        // Buttons are positioned relative to wFieldGroup, so moving or resizing that group also
        // moves them.
        setButtonPositions(new Button[] { wOK, wCancel }, margin, wFieldGroup);

        // Add listeners for cancel and OK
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

        // default listener (for hitting "enter")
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

        // Set the shell size, based upon previous time...
        setSize();

        // When the checkbox is clear, getFields fills the password combo's items first and the
        // saved value is applied afterwards; getFields also sets gotPreviousFields, so later focus
        // events will not refill.
        if (input.getPassword() != null) {
            if (!password.getCheckBoxSelection()) {
                getFields();
            }
            password.setValue(input.getPassword());
        }
        // Undoes the changed marks raised by lsMod while saved values were loaded into the
        // widgets.
        input.setChanged(changed);

        // Open dialog and enter event loop
        shell.open();
        // Blocks here until ok() or cancel() disposes the shell, which ends the loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // Return the entered value, or null
        return stepname;
    }

    /**
     * Nulls stepname so open() returns null to its caller, and restores the change flag captured
     * before loading.
     */
    private void cancel() {
        // The "stepname" variable is inherited from BaseStepDialog
        stepname = null;

        // Restoring original "changed" flag on the met aobject
        input.setChanged(changed);

        // Disposing the shell ends the event loop in open().
        dispose();
    }

    /**
     * Runs every check and collects all failures in one pass, so a blank server and a blank user
     * give two messages in a single box rather than one at a time.
     */
    private void ok() {
        StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
        String port = null;

        if (StringUtils.isBlank(wStepname.getText()))
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.StepnameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        //server
        if (StringUtils.isBlank(wServer.getText()))
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ServernameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        //PortNo
        if (StringUtils.isBlank(wPortno.getText())) {
            // The port has three branches: blank text is missing, a variable is checked after
            // substitution, and literal text may be either a previous-step field name or a number.
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }else if (StringUtil.isVariable(wPortno.getText())) {
            // Example: a variable resolving to "" is reported missing, one resolving to "44x" must
            // be an integer, and one resolving to "443" passes; the raw variable text, not the
            // resolved value, is what gets saved.
            port = workflowMeta.environmentSubstitute(wPortno.getText());
            if (StringUtils.isBlank(port))
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            else if (!StringUtils.isNumeric(port))
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger"))
                        .append(ERROR_MESSAGES_DELIMITER);

        } else {
            // Literal text matching a previous-step field name counts as a field reference and
            // skips the numeric check; with fields [host, port], "port" passes, "443" passes, and
            // "44x" fails. When there are no previous fields (r is null) no numeric check is made.
            try {
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                if (r != null) {
                    List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
                    if (!fieldValues.contains(wPortno.getText())) {

                        port = wPortno.getText();
                        if (!StringUtils.isNumeric(port))
                            stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
                    }
                }
            } catch (ProcessStudioException ke) {
                // A failed field lookup shows an error and returns without saving, so the dialog
                // stays open.
                new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
                        BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
                return;
            }
        }
        //Username
        if (StringUtils.isBlank(wUser.getText()))
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.UsernameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);

        //password
        if (StringUtils.isEmpty(password.getValue()))
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PasswordMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        //Query empty
        if (StringUtils.isBlank(wSWQLQuery.getText()))
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.SWQLMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);

        // Any message makes the builder non-blank, so validation failures show one error box and
        // return with the meta untouched. The password uses isEmpty rather than isBlank, so a
        // password made only of spaces passes.
        if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
            mb.setText(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ConnectionDetailsMissingTitle"));
            mb.open();
            return;
        }
        // Only reached when every check passed; the raw widget texts, not substituted values, are
        // saved, so variables stay unresolved in the step settings.
        stepname = wStepname.getText(); // return value
        input.setServer(wServer.getText());
        input.setPortno(wPortno.getText());
        input.setUser(wUser.getText());
        // The checkbox state is stored next to the password value so the two are restored together
        // by open().
        input.setAcceptValueAsTextVar(password.getCheckBoxSelection());
        input.setPassword(password.getValue());
        input.setSWQLQuery(wSWQLQuery.getText());

        dispose();
    }

    /**
     * Validates and tests the current widget values without touching the meta; every error path,
     * including exceptions from substitution or the connection call, ends in a message box rather
     * than an exception.
     */
    public void testConnectionSWQL() throws ProcessStudioException {

        StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
        try {
            // get Input
            String server = workflowMeta.environmentSubstitute(wServer.getText());
            String port = workflowMeta.environmentSubstitute(wPortno.getText());

            String username = workflowMeta.environmentSubstitute(wUser.getText());
            String passwordValue = workflowMeta.environmentSubstitute(password.getValue());

            // Decryption happens only when the raw value is a variable, its resolved text starts
            // with "Encrypted ", and that parameter is marked secret; a plain typed password or a
            // non-secret parameter is used exactly as resolved.
            if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue()) && passwordValue.startsWith("Encrypted ")) {
                try {
                    if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
                        passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
                    }
                } catch (UnknownParamException e) {
                    // An unknown parameter is only logged; the test continues with the resolved
                    // but still encrypted text.
                    logger.error(e.getLocalizedMessage(), e);
                }

            }
            if (StringUtils.isBlank(server)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ServernameMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            // The blank check uses the resolved port, so a variable that resolves to nothing is
            // reported missing here.
            if (StringUtils.isBlank(port)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }else if (StringUtil.isVariable(wPortno.getText())) {
                // Resolves the port a second time, with the same result as above; a resolved value
                // with non-digits is then reported as not an integer.
                port = workflowMeta.environmentSubstitute(wPortno.getText());
                if (StringUtils.isBlank(port))
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                else if (!StringUtils.isNumeric(port))
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger"))
                            .append(ERROR_MESSAGES_DELIMITER);

            } else {
                // Literal text that matches a previous-step field name passes the check and is
                // handed to testCon unchanged as the port.
                try {
                    RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                    if (r != null) {
                        List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
                        if (!fieldValues.contains(wPortno.getText())) {

                            port = wPortno.getText();
                            if (!StringUtils.isNumeric(port))
                                stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger")).append(ERROR_MESSAGES_DELIMITER);
                        }
                    }
                } catch (ProcessStudioException ke) {
                    // Unlike ok(), this does not return: the error dialog is shown and the
                    // remaining checks still run.
                    new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
                            BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
                }

            }
            if (StringUtils.isBlank(username)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.UsernameMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            // Checked on the resolved, possibly decrypted value, so a variable that resolves to
            // nothing counts as missing.
            if (StringUtils.isEmpty(passwordValue)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PasswordMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            // Any missing value stops here, before any connection attempt is made.
            if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                mb.setText(
                        BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ConnectionDetailsMissingTitle"));
                mb.open();
                return;
            }
            // Separate builder for the test outcome, so the validation messages above never mix
            // into the result box.
            StringBuilder stringBuilderEmptyValueError1 = new StringBuilder("");

            // 403 and 200 have their own messages; any other response code is reported as a
            // failed connection together with the code.
            int responseCode = CommonUtility.testCon(server , port ,username , passwordValue);
            // Example: a code of 500 produces the ConnectionFailed text followed by " (500)"; 403
            // and 200 carry no code in their message.
            if (responseCode == 403) {
                stringBuilderEmptyValueError1 = stringBuilderEmptyValueError1
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.Invalid.Username.Password"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            else if (responseCode == 200) {
                stringBuilderEmptyValueError1 = stringBuilderEmptyValueError1
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.connectionisSuccess"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            else {
                stringBuilderEmptyValueError1 = stringBuilderEmptyValueError1
                        .append(BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ConnectionFailed"))
                        .append(" (").append(responseCode).append(")")
                        .append(ERROR_MESSAGES_DELIMITER);
            }

            // All outcomes share this message box; only a 200 result gets the information icon
            // and the success title.
            if (StringUtils.isNotBlank(stringBuilderEmptyValueError1)) {
                MessageBox mb = new MessageBox(shell, responseCode == 200 ? SWT.ICON_INFORMATION : SWT.ICON_ERROR);
                mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError1.toString()));
                mb.setText(
                        BaseMessages.getString(PKG, responseCode == 200
                                ? "Solarwinds.ExecuteSWQLQuery.ConnectionSuccessful"
                                : "Solarwinds.ExecuteSWQLQuery.ConnectionFailed"));
                mb.open();
            }

        } catch (Exception e) {
            // Catches any exception, including runtime failures from substitution or testCon, and
            // shows its localized message under the failure title.
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(e.getLocalizedMessage());
            mb.setText(
                    BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ConnectionFailed"));
            mb.open();
        }

    }

    /**
     * Fills the input combos once with the field names of the previous steps,
     * keeping the values already entered.
     */
    private void getFields() {
        // Runs its body at most once per dialog; all five input combos get the same field-name
        // list as items.
        if (!gotPreviousFields) {
            try {
                // Current texts are read first and written back after the items are replaced, so
                // anything typed before the first focus is kept.
                String server = wServer.getText();
                String port = wPortno.getText();
                String user = wUser.getText();
                String SWQLQuery = wSWQLQuery.getText();

                // Remember these fields...
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                // With no previous-step fields the item lists stay unchanged, but the saved texts
                // are still written back.
                if (r != null) {
                    wServer.setItems(r.getFieldNames());
                    wPortno.setItems(r.getFieldNames());
                    wUser.setItems(r.getFieldNames());
                    password.setComboItems(r.getFieldNames());
                    wSWQLQuery.setItems(r.getFieldNames());

                }

                if (server != null) {
                    wServer.setText(server);
                }
                if (port != null) {
                    wPortno.setText(port);
                }
                if (user != null) {
                    wUser.setText(user);
                }
                if (SWQLQuery != null) {
                    wSWQLQuery.setText(SWQLQuery);
                }

            } catch (ProcessStudioException ke) {
                new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
                        BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
            }
            // Set outside the try, so a failed lookup is also not repeated on later focus events.
            gotPreviousFields = true;
        }
    }

}
