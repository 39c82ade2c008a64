/*
 * Configures a step whose settings are a server connection, an alert type and a list of
 * display-name fields, all held in a GetAlertsMeta. open builds the widgets, copies the saved
 * values into them, and runs the SWT event loop until ok or cancel disposes the shell. The Get
 * Fields button first runs testConnectionForGetAlert, which sets connectionVerified, and only then
 * getActiveAlerts or getAllAlerts, which query the server's property metadata over HTTPS and fill
 * displayNameArray. The display-name column's picker reads that list, so a lookup must succeed
 * before names can be picked from it. ok validates every input and writes the values back to the
 * meta only when all checks pass.
 */
package com.ixbenex.ps.ui.workflow.steps.solarwinds.getAlerts;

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
import com.ixbenex.ps.workflow.steps.solarwinds.getAlerts.GetAlertsMeta;
import com.ixbenex.ps.workflow.steps.solarwinds.models.AlertActive;
import com.ixbenex.ps.workflow.steps.solarwinds.models.AllAlert;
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
import java.io.IOException;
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
import org.eclipse.swt.widgets.Combo;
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
 * Step dialog bound to one GetAlertsMeta; the widget fields are created in open, so the
 * connection, lookup and save methods assume open has already run.
 */
public class GetAlertsDialog extends BaseStepDialog implements StepDialogInterface {

    /**
     * Class whose package locates the message bundle used by every BaseMessages.getString call
     * here.
     */
    private static Class<?> PKG = GetAlertsMeta.class;

    /**
     * Step settings being edited; only ok writes values into it, apart from the changed flag that
     * the shared modify listener sets.
     */
    private GetAlertsMeta input;

    /**
     * Percentage of the width where labels end and inputs begin, read from props in open.
     */
    private int middle;
    /**
     * Pixel gap between controls, fixed at 4 in open.
     */
    private int margin;

    /** Field names of the previous steps mapped to their index */
    private Map<String, Integer> inputFields;

    // Server Connection Information
    private Label wlServer;
    /**
     * Editable combo that holds typed server text, a variable, or, once getFields has run, one of
     * the previous step's field names.
     */
    private ComboVar wServer;

    private Label wlPortno;
    /**
     * Port input; ok and testConnectionForGetAlert accept a number, a variable that resolves to a
     * number, or the name of a field from the previous step.
     */
    private ComboVar wPortno;

    private Label wlUser;
    private ComboVar wUser;

    /**
     * Password input with a check box; the box state is saved as the meta's
     * accept-value-as-variable flag.
     */
    private SecuredComboVar password;

    private Group wTestConnectionGroup;
    /**
     * Horizontal separator placed at the left of the field group's first row.
     */
    Label wSeperator;

    private Group wFieldGroup;
    private FormData fdFieldGroup;

    private ColumnInfo[] colinf;
    /**
     * Table of chosen display names, one per row, with the name kept in column 1.
     */
    private TableView wFields;

    private Label wlAlertType;
    /**
     * Read-only choice between All and Active that decides which metadata query the Get Fields
     * button runs.
     */
    private Combo wAlertType;

    private Button wGetFields;
    /**
     * Property names from the last successful lookup; it stays null until getActiveAlerts or
     * getAllAlerts completes, and the display-name picker reads it.
     */
    private ArrayList<String> displayNameArray;
    String[] array;

    /**
     * Set by the first getFields call, so the previous-step query and combo refill happen once per
     * dialog, even when that query failed.
     */
    boolean gotPreviousFields = false;

    /** Set only when the last connection check passed. */
    private boolean connectionVerified = false;

    /**
     * Joins collected validation messages; two misses give "msgA<NEW_LINE>msgB<NEW_LINE>", which
     * CommonUtility.getFormattedErrorMessages turns into the text of one box.
     */
    private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";
    /**
     * Logs exceptions that are not shown to the user, such as an unknown password parameter.
     */
    private static final Logger logger = LoggerFactory.getLogger(GetAlertsDialog.class);

    /**
     * The same object is cast twice, to BaseStepMeta for the base dialog and to GetAlertsMeta for
     * this one; any other meta type fails with a ClassCastException here.
     */
    public GetAlertsDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
        super(parent, (BaseStepMeta) in, workflowMeta, stepname);
        input = (GetAlertsMeta) in;
        // Starts empty and is filled by the background thread that open starts.
        inputFields = new HashMap<String, Integer>();
    }

    /**
     * Builds the shell, loads the meta into the widgets, then blocks in the event loop; it returns
     * the step name after ok, or null after cancel, since both set stepname before disposing the
     * shell.
     */
    @Override
    public String open() {
        Shell parent = getParent();
        Display display = parent.getDisplay();

        // Resizable shell with maximize and minimize buttons; the form attachments below stretch
        // with it.
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        props.setLook(shell);
        setShellImage(shell, input);

        // Any text change marks the meta changed; every input shares this listener, so an edit
        // anywhere flags the step.
        ModifyListener lsMod = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                input.setChanged();
            }
        };

        // Captured before saved values are written into the widgets, because those setText calls
        // fire lsMod; it is put back just before the shell opens, so loading alone does not mark
        // the step changed.
        changed = input.hasChanged();

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = 10;
        formLayout.marginHeight = 10;

        shell.setLayout(formLayout);
        shell.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.DialogTitle"));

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
         * Group : Start of Test Connection for Solarwinds.
         */

        // Server Connection Group
        wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
        props.setLook(wTestConnectionGroup);
        wTestConnectionGroup.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.TestConnectionGroup"));

        FormLayout dTestConnectionGroupLayout = new FormLayout();
        dTestConnectionGroupLayout.marginWidth = 10;
        dTestConnectionGroupLayout.marginHeight = 10;
        wTestConnectionGroup.setLayout(dTestConnectionGroupLayout);

        // Server Name
        wlServer = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlServer.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.Server"));
        props.setLook(wlServer);
        FormData fdlServer = new FormData();
        fdlServer.left = new FormAttachment(0, 0);
        fdlServer.right = new FormAttachment(middle, -margin);
        // Rows inside the group chain downward, each attached under the one above it: server, then
        // port, user and password.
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
        // The first focus on a connection input loads the previous step's field names into the
        // combos under a wait cursor; later focus events return at once because getFields checks
        // gotPreviousFields.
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
        // A null saved value leaves the combo empty instead of passing null to setText.
        if (input.getServer() != null) {
            wServer.setText(input.getServer());
        }

        // Port Number
        wlPortno = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlPortno.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNo"));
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

        // User
        wlUser = new Label(wTestConnectionGroup, SWT.RIGHT);
        wlUser.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.User"));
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

        // Password
        password = new SecuredComboVar(workflowMeta, wTestConnectionGroup,
                BaseMessages.getString(PKG, "Solarwinds.GetAlert.Password"));
        FormData fdpassword = new FormData();
        fdpassword.left = new FormAttachment(0, 0);
        // Attached to the user combo with a negative offset, so this row moves up by the 4-pixel
        // margin; no separate label is created, since the label text is passed to the
        // SecuredComboVar constructor.
        fdpassword.top = new FormAttachment(wUser, -margin);
        fdpassword.right = new FormAttachment(100, 0);
        password.setLayoutData(fdpassword);
        password.addModifyListenerToSecuredComboVar(lsMod);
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
        // Only a true flag is copied; otherwise the check box keeps its initial state.
        if (input.isAcceptValueAsTextVar()) {
            password.setCheckBoxSelection(input.isAcceptValueAsTextVar());
        }

        // Test Connection Group
        FormData fTestConnectionGroup = new FormData();
        fTestConnectionGroup.left = new FormAttachment(0, margin);
        fTestConnectionGroup.top = new FormAttachment(wStepname, margin);
        fTestConnectionGroup.right = new FormAttachment(100, -margin);
        wTestConnectionGroup.setLayoutData(fTestConnectionGroup);

        // *
        // * Start of Fields Group for Solarwinds *
        // *
        wFieldGroup = new Group(shell, SWT.SHADOW_NONE);
        props.setLook(wFieldGroup);
        wFieldGroup.setText(BaseMessages.getString(PKG, "Solarwinds.Insert.Fields.Label"));

        FormLayout fieldGroupLayout = new FormLayout();
        fieldGroupLayout.marginWidth = 10;
        fieldGroupLayout.marginHeight = 10;
        wFieldGroup.setLayout(fieldGroupLayout);

        fdFieldGroup = new FormData();
        fdFieldGroup.left = new FormAttachment(0, margin);
        // The field group starts under the connection group and ends at 85% of the shell height,
        // which leaves room for the OK and Cancel buttons.
        fdFieldGroup.top = new FormAttachment(wTestConnectionGroup, margin);
        fdFieldGroup.right = new FormAttachment(100, -margin);
        fdFieldGroup.bottom = new FormAttachment(85, 0);
        wFieldGroup.setLayoutData(fdFieldGroup);

        // Alert Type
        wlAlertType = new Label(wFieldGroup, SWT.RIGHT);
        wlAlertType.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.AlertType"));
        props.setLook(wlAlertType);
        FormData fdlAlertType = new FormData();
        fdlAlertType.left = new FormAttachment(0, 0);
        fdlAlertType.right = new FormAttachment(middle, -margin);
        fdlAlertType.top = new FormAttachment(password, margin);
        wlAlertType.setLayoutData(fdlAlertType);
        wAlertType = new Combo(wFieldGroup, SWT.READ_ONLY | SWT.BORDER);
        props.setLook(wAlertType);
        // Two fixed choices, with All preselected; a saved alert type further down replaces this
        // default.
        wAlertType.add("All");
        wAlertType.add("Active");
        wAlertType.setText("All");
        wAlertType.addModifyListener(lsMod);
        wAlertType.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
            }

            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                shell.setCursor(null);
                busy.dispose();
            }
        });
        FormData fdAlertType = new FormData();
        fdAlertType.left = new FormAttachment(middle, 0);
        fdAlertType.top = new FormAttachment(password, margin);
        // The combo stops at 83% of the width, so the Get Fields button, which starts at 85%, fits
        // on the same row.
        fdAlertType.right = new FormAttachment(83, 0);
        wAlertType.setLayoutData(fdAlertType);
        if (input.getAlertType() != null) {
            wAlertType.setText(input.getAlertType());
        }

        // Get Fields Button
        wGetFields = new Button(wFieldGroup, SWT.PUSH);
        wGetFields.setText(BaseMessages.getString(PKG, "Solarwinds.Fields.Button.Label"));
        props.setLook(wGetFields);
        FormData fdGetFields = new FormData();
        fdGetFields.left = new FormAttachment(85, 0);
        fdGetFields.top = new FormAttachment(password, margin);
        // The button spans 85% to 95% of the width, plus the margin on the right.
        fdGetFields.right = new FormAttachment(95, margin);
        wGetFields.setLayoutData(fdGetFields);
        wSeperator = new Label(wFieldGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
        FormData fdlSeperator = new FormData();
        fdlSeperator.left = new FormAttachment(0, 0);
        // The right edge is at margin - 1, so the line runs 3 pixels from the group's left edge.
        fdlSeperator.right = new FormAttachment(0, margin - 1);
        fdlSeperator.top = new FormAttachment(password, margin);
        wSeperator.setLayoutData(fdlSeperator);
        wGetFields.addListener(SWT.Selection, new Listener() {
            // Tests the connection first, then queries the display names for the chosen alert
            // type. A failed test stops here; its message box tells why.
            public void handleEvent(Event e) {
                try {
                    testConnectionForGetAlert();
                } catch (ProcessStudioException e1) {
                    logger.error(e1.getLocalizedMessage(), e1);
                }
                // The flag decides, not the exception: testConnectionForGetAlert resets it to
                // false first, so any failure, whether shown or logged, ends the handler here.
                if (!connectionVerified) {
                    return;
                }

                // Matches the combo text case-insensitively, and any other text runs neither
                // query; both lookups return null, so the combo text stays as the user chose it.
                if (wAlertType.getText().equalsIgnoreCase("Active")) {
                    String alerttype = getActiveAlerts();
                    if (alerttype != null) {
                        wAlertType.setText(alerttype);
                    }
                } else if (wAlertType.getText().equalsIgnoreCase("All")) {
                    String alerttype = getAllAlerts();
                    if (alerttype != null) {
                        wAlertType.setText(alerttype);
                    }
                }
            }
        });

        // A single column holds the display name, which can be typed in or picked.
        colinf = new ColumnInfo[1];

        // Column of display names
        colinf[0] = new ColumnInfo(BaseMessages.getString(PKG, "Solarwinds.Fields.DisplayName"),
                ColumnInfo.COLUMN_TYPE_TEXT, false);
        // Pressing the cell's selection button validates the connection values again, then offers
        // the names found by the last lookup.
        colinf[0].setSelectionAdapter(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
                String server = workflowMeta.environmentSubstitute(wServer.getText());
                String port = workflowMeta.environmentSubstitute(wPortno.getText());
                String username = workflowMeta.environmentSubstitute(wUser.getText());
                // The password is substituted but not decrypted here, and only emptiness is
                // checked, so a password of spaces passes while server, port, user and alert type
                // must be non-blank.
                String passwordValue = workflowMeta.environmentSubstitute(password.getValue());
                String alertType = workflowMeta.environmentSubstitute(wAlertType.getText());

                if (StringUtils.isBlank(server)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ServernameMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }

                if (StringUtils.isBlank(port)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNoMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }

                if (StringUtils.isBlank(username)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.UsernameMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }

                if (StringUtils.isEmpty(passwordValue)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PasswordMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }

                if (StringUtils.isBlank(alertType)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.AlertType"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }

                // Any missing value shows one box that lists all of them, and no picker opens.
                if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                    MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                    mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                    mb.setText(
                            BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionDetailsMissingTitle"));
                    mb.open();
                    return;
                }

                // A null or empty list means no lookup has filled it, or the lookup found no
                // properties; in both cases the user is told to press Get Fields first.
                if (null != displayNameArray && !displayNameArray.isEmpty()) {

                    String[] array = new String[displayNameArray.size()];
                    displayNameArray.toArray(array);
                    // Get Data from the popup dialog...
                    EnterSelectionDialog esd = new EnterSelectionDialog(shell, array,
                            BaseMessages.getString(PKG, "Solarwinds.GetAlerts.DisplayName"),
                            BaseMessages.getString(PKG, "Solarwinds.GetAlerts.SelectOne"));
                    // Returns null when the picker is cancelled, which leaves both the cell and
                    // the changed flag as they were.
                    String displayName = esd.open();
                    if (displayName != null) {
                        // Writes the chosen name into the cell the selection event points at.
                        TableView tv = (TableView) e.widget;
                        tv.setText(displayName, e.x, e.y);
                        input.setChanged();
                    }

                } else if (null == displayNameArray || displayNameArray.isEmpty()) {
                    MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                    mb.setMessage(BaseMessages.getString(PKG, "Solarwinds.ClickonGetfields.GetAlerts"));
                    mb.setText(BaseMessages.getString(PKG, "Solarwinds.Warning.Label"));
                    mb.open();
                    return;
                }
            }
        });

        // Created with one initial row; saved rows are then added to its table.
        wFields = new TableView(workflowMeta, wFieldGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, colinf, 1,
                lsMod, props);

        // Each saved field becomes a row with its name in column 1, where ok reads it back; a null
        // name gives an empty row, which removeEmptyRows drops.
        List<SolarwindsFormFields> li = input.getFields();
        int size = li.size();

        if (size != 0) {
            for (SolarwindsFormFields field : input.getFields()) {
                TableItem item = new TableItem(wFields.table, SWT.NONE);
                if (null != field.getFieldName()) {
                    item.setText(1, field.getFieldName());
                }
            }
        }

        // Drops blank rows such as the initial one, renumbers the rows, and sizes the columns to
        // their content.
        wFields.removeEmptyRows();
        wFields.setRowNums();
        wFields.optWidth(true);
        props.setLook(wFields);

        // Reads the fields entering this step off the UI thread and maps each name to its
        // position; fields host and port give host→0 and port→1, and a repeated name keeps its
        // last index. A step that cannot be found leaves the map empty, and a lookup failure is
        // only logged.
        Runnable runnable = new Runnable() {

            @Override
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
        // The table fills the rest of the group below the Get Fields row.
        fdFields.top = new FormAttachment(wGetFields, margin);
        fdFields.right = new FormAttachment(100, 0);
        fdFields.bottom = new FormAttachment(100, 0);
        wFields.setLayoutData(fdFields);

        wOK = new Button(shell, SWT.PUSH);
        wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));

        wCancel = new Button(shell, SWT.PUSH);
        wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

        // OK and Cancel are placed below the field group.
        setButtonPositions(new Button[] {wOK, wCancel}, margin, wFieldGroup);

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

        // Detect X or ALT-F4 or something that kills this window...
        shell.addShellListener(new ShellAdapter() {
            // Closing the window by any means goes through cancel, so stepname becomes null and
            // the changed flag is restored.
            public void shellClosed(ShellEvent e) {
                cancel();
            }
        });

        setSize();

        // With a saved password and the check box clear, getFields fills the combo lists before
        // the password is set, which also sets gotPreviousFields, so later focus events skip the
        // query.
        if (input.getPassword() != null) {
            if (!password.getCheckBoxSelection()) {
                getFields();
            }

            password.setValue(input.getPassword());
        }
        // Restores the flag captured before the saved values were loaded.
        input.setChanged(changed);
        shell.open();
        // Blocks here until ok or cancel disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return stepname;
    }

    /**
     * Leaves the meta untouched except for restoring its changed flag; a null stepname tells the
     * caller that nothing was accepted.
     */
    private void cancel() {
        stepname = null;
        input.setChanged(changed);
        dispose();
    }

    /**
     * Collects every problem into one message before saving anything, so a partly filled dialog
     * stays open with all issues listed at once; raw widget text is saved, which keeps variables
     * unresolved in the meta.
     */
    private void ok() {

        StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
        String port = null;

        if (StringUtils.isBlank(wStepname.getText())) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.StepnameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        if (StringUtils.isBlank(wServer.getText())) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ServernameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        // There are three port cases: blank counts as missing; a variable must resolve to digits
        // only; plain text must be digits unless it names a previous-step field. With fields a and
        // b, "443" passes, "a" passes as a field reference, and "x1" fails. StringUtils.isNumeric
        // accepts digits only, so "-1" and "+443" also fail.
        if (StringUtils.isBlank(wPortno.getText())) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNoMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        } else if (StringUtil.isVariable(wPortno.getText())) {
            port = workflowMeta.environmentSubstitute(wPortno.getText());

            if (StringUtils.isBlank(port)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNoMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            } else if (!StringUtils.isNumeric(port)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.PortmustbeInteger"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
        } else {
            try {
                // If the previous-step fields come back null, plain port text is not checked at
                // all; a lookup failure shows an error dialog and returns, so nothing is saved and
                // the dialog stays open.
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                if (r != null) {
                    List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
                    if (!fieldValues.contains(wPortno.getText())) {

                        port = wPortno.getText();
                        if (!StringUtils.isNumeric(port)) {
                            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.PortmustbeInteger"))
                                    .append(ERROR_MESSAGES_DELIMITER);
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
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.UsernameMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        // The password uses isEmpty rather than isBlank, so a value of spaces is accepted, unlike
        // the other inputs.
        if (StringUtils.isEmpty(password.getValue())) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PasswordMiss"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        if (StringUtils.isBlank(wAlertType.getText())) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.AlertType"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        // Only non-empty rows are read, and each name comes from column 1, the column open fills;
        // at least one row is required.
        int nonEmptyFields = wFields.nrNonEmpty();
        ArrayList<SolarwindsFormFields> fieldList = new ArrayList<SolarwindsFormFields>();

        for (int i = 0; i < nonEmptyFields; i++) {
            TableItem item = wFields.getNonEmpty(i);
            int colnumber = 1;
            SolarwindsFormFields fieldInstance = new SolarwindsFormFields();
            fieldInstance.setFieldName(item.getText(colnumber++));
            fieldList.add(fieldInstance);
        }

        if (fieldList.size() == 0) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError
                    .append(BaseMessages.getString(PKG, "Solarwinds.Fieldsareblank"))
                    .append(ERROR_MESSAGES_DELIMITER);
        }

        // Any collected message blocks saving, and the box shows all of the messages together.
        if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
            mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionDetailsMissingTitle"));
            mb.open();
            return;
        }

        // This becomes the return value of open once dispose ends the event loop.
        stepname = wStepname.getText(); // return value

        // The setters run only after every check has passed, so the meta never receives a partly
        // validated set of values.
        input.setServer(wServer.getText());
        input.setPortno(wPortno.getText());
        input.setUser(wUser.getText());
        input.setAcceptValueAsTextVar(password.getCheckBoxSelection());
        input.setPassword(password.getValue());
        input.setAlertType(wAlertType.getText());
        input.setFields(fieldList);

        // Tidies the table before the shell is disposed.
        wFields.removeEmptyRows();
        wFields.setRowNums();
        dispose();

    }

    /**
     * Checks the connection values and calls CommonUtility.testCon. Problems are reported in
     * message boxes; a status of 403 is shown as an invalid user name or password. Exceptions are
     * shown and not rethrown. connectionVerified is set only when the check passes.
     */
    public void testConnectionForGetAlert() throws ProcessStudioException {
        // Validates the connection details and tests the connection to the server
        connectionVerified = false;
        StringBuilder stringBuilderEmptyValueError = new StringBuilder("");

        try {

            // Each value is resolved through workflow variables before it is checked or sent.
            String server = workflowMeta.environmentSubstitute(wServer.getText());
            String port = workflowMeta.environmentSubstitute(wPortno.getText());
            String username = workflowMeta.environmentSubstitute(wUser.getText());
            String passwordValue = workflowMeta.environmentSubstitute(password.getValue());

            // if decryption is required then decryption has to be done
            if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue())
                    && passwordValue.startsWith("Encrypted ")) {
                // Decrypts only when the raw password is a variable, its resolved text starts with
                // "Encrypted ", and the parameter is marked secret; an unknown parameter is logged
                // and the text is used unchanged.
                try {
                    if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
                        passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
                    }
                } catch (UnknownParamException e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }

            if (StringUtils.isBlank(server)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ServernameMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }

            // Applies the same port rules as ok, but to the resolved value; a blank result counts
            // as missing before the variable and field-name cases are tried.
            if (StringUtils.isBlank(port)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNoMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            } else if (StringUtil.isVariable(wPortno.getText())) {
                port = workflowMeta.environmentSubstitute(wPortno.getText());

                if (StringUtils.isBlank(port)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PortNoMiss"))
                            .append(ERROR_MESSAGES_DELIMITER);
                } else if (!StringUtils.isNumeric(port)) {
                    stringBuilderEmptyValueError = stringBuilderEmptyValueError
                            .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.PortmustbeInteger"))
                            .append(ERROR_MESSAGES_DELIMITER);
                }
            } else {
                try {
                    RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                    if (r != null) {
                        List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
                        // Plain text naming a previous-step field is accepted as is; any other
                        // text must be digits only.
                        if (!fieldValues.contains(wPortno.getText())) {
                            port = wPortno.getText();
                            if (!StringUtils.isNumeric(port)) {
                                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                                        .append(BaseMessages.getString(PKG,
                                                "Solarwinds.GetAlerts.PortmustbeInteger"))
                                        .append(ERROR_MESSAGES_DELIMITER);
                            }
                        }
                    }
                } catch (ProcessStudioException ke) {
                    // Unlike ok, a failed field lookup shows its dialog and validation carries on.
                    new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
                            BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
                }

            }

            if (StringUtils.isBlank(username)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.UsernameMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }

            if (StringUtils.isEmpty(passwordValue)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlert.PasswordMiss"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }

            // The box reports missing values, and the connection is not tested.
            if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                mb.setText(
                        BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionDetailsMissingTitle"));
                mb.open();
                return;
            }

            // CommonUtility.testCon receives the resolved and, where needed, decrypted values, and
            // the status it returns decides the flag.
            int responseCode = CommonUtility.testCon(server, port, username, passwordValue);
            // Any status other than 403 counts as passing; if testCon throws, the flag stays false
            // from the reset at the top of the method.
            connectionVerified = responseCode != 403;

            // Verify the Authorization Error
            if (responseCode == 403) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.Invalid.Username.Password"))
                        .append(ERROR_MESSAGES_DELIMITER);

                if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                    MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                    mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                    mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionFailed"));
                    mb.open();
                }
            }
        } catch (Exception e) {

            // Any exception, including one from testCon, ends as an error box showing its message,
            // with connectionVerified still false.
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(e.getLocalizedMessage());
            mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionFailed"));
            mb.open();
        }

    }

    /**
     * Reads the body of a lookup response. Lines are joined without separators, which is harmless
     * for JSON but removes any line breaks inside the body. A status other than 200 is shown and
     * gives null. The response is closed and the client destroyed either way.
     */
    private String readResponse(ClientResponse response, Client client) throws IOException {
        try {
            if (response.getStatus() != 200) {
                MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                mb.setMessage(String.valueOf(response.getStatus()));
                mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionFailed"));
                mb.open();
                return null;
            }
            // No charset is given, so the platform default is used to decode the body.
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntityInputStream()));
            String line = "";
            String res = "";
            while ((line = br.readLine()) != null) {
                // Joins the lines directly; lines {"a": and 1} become {"a":1}.
                res += line;
            }
            return res;
        } finally {
            // The finally block also runs on the non-200 return, so the response and client are
            // released in every case.
            response.close();
            client.destroy();
        }
    }

    /**
     * Queries the names of properties on Orion.AlertActive that are neither inherited nor
     * navigable, and stores them in displayNameArray for the display-name picker. Always returns
     * null; a non-200 status is shown and leaves the list unchanged.
     */
    public String getActiveAlerts() {
        // Client settings come from Trustcertificates first; if building them throws, the catch
        // below shows the error.
        try {
            // Trust store is set
            ClientConfig clientConfig = Trustcertificates.configClientObj();

            // Unlike testConnectionForGetAlert, these values are not checked for blanks here; the
            // Get Fields button calls this only after a passing connection test.
            String server = workflowMeta.environmentSubstitute(wServer.getText());
            String port = workflowMeta.environmentSubstitute(wPortno.getText());
            String username = workflowMeta.environmentSubstitute(wUser.getText());
            String passwordValue = workflowMeta.environmentSubstitute(password.getValue());

            // Password is decrypted
            if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue())
                    && passwordValue.startsWith("Encrypted ")) {
                // Uses the same decryption rule as testConnectionForGetAlert: a variable password,
                // the "Encrypted " prefix, and a secret parameter.
                try {
                    if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
                        passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
                    }
                } catch (UnknownParamException e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }

            String alerttype = wAlertType.getText();
            StringBuilder stringBuilderEmptyValueError = new StringBuilder("");

            // Only the alert type is checked, and a blank value stops the lookup before any
            // request is sent.
            if (StringUtils.isBlank(alerttype)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.AlertType"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }

            if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionDetailsMissingTitle"));
                mb.open();

                return null;
            }

            // A fresh client is created for each lookup, and readResponse destroys it after
            // reading.
            Client client = Client.create(clientConfig);
            WebResource webResource = client.resource(
                    "https://" + server + ':' + port + "/SolarWinds/InformationService/v3/Json/Query?query=SELECT%20Name%20FROM%20Metadata.Property%20WHERE%20EntityName%20%3D%20'Orion.AlertActive'%20AND%20IsInherited%20%3D%20'FALSE'%20AND%20IsNavigable%20%3D%20'FALSE'");
            webResource.setProperty("Content-Type", "application/json");

            // Credentials go in the Authorization header, encoded by Authenticator from the
            // resolved user and password.
            ClientResponse response = webResource.type("application/json").header("Authorization",
                    new Authenticator(username, passwordValue).getEncodedCredentials())
                    .get(ClientResponse.class);

            // A null result means a non-200 status, which readResponse has already shown.
            String res = readResponse(response, client);
            if (res == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps the JSON into AlertActive; a parse error is caught below and shown, and
            // the earlier list stays in place.
            AlertActive alertactive = objectMapper.readValue(res, AlertActive.class);

            // The list is replaced only after parsing succeeds; zero results give an empty list,
            // which the picker treats the same as no lookup.
            displayNameArray = new ArrayList<String>();
            for (int i = 0; i < alertactive.getResults().size(); i++) {
                String key = alertactive.getResults().get(i).getName();
                displayNameArray.add(key);
            }

            // Confirms that the names were loaded; the title carries Const.CR at its end.
            MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);

            mb.setMessage(BaseMessages.getString(PKG, "Solarwinds.Displaynamepopulated.GetAlerts"));
            mb.setText(
                    BaseMessages.getString(PKG, "Solarwinds.GetAlerts.success") + Const.CR);
            mb.open();
            return null;
        } catch (Exception e) {

            // Any failure, including a network error during the GET, is shown here, and the
            // previous list is kept.
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(e.getLocalizedMessage());
            mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionFailed"));
            mb.open();
            return null;

        }

    }

    /**
     * Follows the same flow as getActiveAlerts and differs only in the entity named in the
     * metadata query and in parsing into AllAlert; it always returns null and keeps the old list
     * on any failure.
     */
    public String getAllAlerts() {
        try {
            // Builds the client settings before reading the inputs, so a settings failure is shown
            // through the catch below.
            ClientConfig clientConfig = Trustcertificates.configClientObj();
            String server = workflowMeta.environmentSubstitute(wServer.getText());
            String port = workflowMeta.environmentSubstitute(wPortno.getText());
            String username = workflowMeta.environmentSubstitute(wUser.getText());
            String passwordValue = workflowMeta.environmentSubstitute(password.getValue());

            if (StringUtils.isNotBlank(passwordValue) && StringUtil.isVariable(password.getValue())
                    && passwordValue.startsWith("Encrypted ")) {
                // Decrypts only for a secret variable whose resolved text starts with "Encrypted
                // "; an unknown parameter is logged and the text is sent as is.
                try {
                    if (workflowMeta.getParameterSecret(StringUtil.getVariableName(password.getValue()))) {
                        passwordValue = Encr.decryptPasswordOptionallyEncrypted(passwordValue);
                    }
                } catch (UnknownParamException e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }

            String alerttype = wAlertType.getText();
            StringBuilder stringBuilderEmptyValueError = new StringBuilder("");

            if (StringUtils.isBlank(alerttype)) {
                stringBuilderEmptyValueError = stringBuilderEmptyValueError
                        .append(BaseMessages.getString(PKG, "Solarwinds.GetAlerts.AlertType"))
                        .append(ERROR_MESSAGES_DELIMITER);
            }
            if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
                MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
                mb.setMessage(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
                mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionDetailsMissingTitle"));
                mb.open();
                return null;
            }

            // A new client for this request; readResponse closes the response and destroys the
            // client.
            Client client = Client.create(clientConfig);
            WebResource webResource = client.resource(
                    "https://" + server + ':' + port + "/SolarWinds/InformationService/v3/Json/Query?query=SELECT%20Name%20FROM%20Metadata.Property%20WHERE%20EntityName%20%3D%20'Orion.AlertObjects'%20AND%20IsInherited%20%3D%20'FALSE'%20AND%20IsNavigable%20%3D%20'FALSE'");
            webResource.setProperty("Content-Type", "application/json");

            ClientResponse response = webResource.type("application/json")
                    .header("Authorization",
                            (new Authenticator(username, passwordValue).getEncodedCredentials()))
                    .get(ClientResponse.class);

            String res = readResponse(response, client);
            if (res == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // Parsing into AllAlert can throw, which sends control to the catch and leaves
            // displayNameArray unchanged.
            AllAlert allalert = objectMapper.readValue(res, AllAlert.class);

            // Each result's name is added in order, so the picker lists the names in the order the
            // server returned them.
            displayNameArray = new ArrayList<String>();
            for (int i = 0; i < allalert.getResults().size(); i++) {
                String key = allalert.getResults().get(i).getName();
                displayNameArray.add(key);
            }
            MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
            mb.setMessage(BaseMessages.getString(PKG, "Solarwinds.Displaynamepopulated.GetAlerts"));
            mb.setText(
                    BaseMessages.getString(PKG, "Solarwinds.GetAlerts.success") + Const.CR);
            mb.open();
            return null;
        } catch (Exception e) {
            // Shows the exception message under the connection-failed title, and the method
            // returns null.
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setMessage(e.getLocalizedMessage());
            mb.setText(BaseMessages.getString(PKG, "Solarwinds.GetAlert.ConnectionFailed"));
            mb.open();
            return null;

        }
    }

    /**
     * Runs once per dialog and fills the server, port, user and password combo lists with the
     * previous step's field names, so each value can refer to an incoming field.
     */
    private void getFields() {
        if (!gotPreviousFields) {
            try {
                // These texts are read before the item lists are replaced and are put back
                // afterwards, so typed values stay; the password text is neither read nor restored
                // here.
                String server = wServer.getText();
                String port = wPortno.getText();
                String user = wUser.getText();
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                // Null previous-step fields leave every combo list as it was.
                if (r != null) {

                    wServer.setItems(r.getFieldNames());
                    wPortno.setItems(r.getFieldNames());
                    wUser.setItems(r.getFieldNames());
                    password.setComboItems(r.getFieldNames());

                }

                // Restores each text only when a value was read.
                if (server != null)
                    wServer.setText(server);
                if (port != null)
                    wPortno.setText(port);
                if (user != null)
                    wUser.setText(user);

            } catch (ProcessStudioException ke) {
                // A failed lookup shows an error dialog, and the combos keep their current lists.
                new ErrorDialog(shell, BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"),
                        BaseMessages.getString(PKG, "solarwinds.FailedToGetFields"), ke);
            }
            // Set after the try, so a failed lookup is not retried on later focus events.
            gotPreviousFields = true;
        }
    }

}
