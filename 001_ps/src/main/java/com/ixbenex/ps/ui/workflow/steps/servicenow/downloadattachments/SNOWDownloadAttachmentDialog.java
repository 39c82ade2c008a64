/*
 * Builds and runs the modal SWT dialog that edits the settings of a step which downloads
 * ServiceNow attachments into a folder. The open method copies values from the
 * SNOWDownloadAttachmentMeta into the widgets, shares one modify listener that marks the meta as
 * changed, and then blocks in the event loop until the shell is disposed. Input widgets get the
 * previous step's field names as items the first time any of them gains focus. OK checks that the
 * required fields are filled, writes every value back into the meta and keeps the new step name.
 * Cancel, or closing the window, writes nothing and returns null.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.downloadattachments;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.servicenow.common.ServiceNowConnection;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.downloadattachments.SNOWDownloadAttachmentMeta;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;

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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog with an Input tab, holding the form, sys ID, folder and flag settings, and an Output tab,
 * holding the output field names. The connection section sits above both tabs.
 */
public class SNOWDownloadAttachmentDialog extends BaseStepDialog implements StepDialogInterface {
    /**
     * Passed to BaseMessages.getString for this step's own keys, such as
     * ServiceNow.DownloadAttachments.*, and also for the System.* labels used here.
     */
    private static Class<?> PKG = SNOWDownloadAttachmentMeta.class;

    /**
     * Used with BaseMessages.getString for keys shared by the ServiceNow steps, such as
     * ServiceNowBaseMessages.Tab.Input and the failure titles.
     */
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

    /**
     * Connection widgets built in open. Their URL, user name and password are read by the Get
     * button, by validation and by ok, which copies them into the meta.
     */
    private ServiceNowConnection serviceNowConnection;

    /**
     * Meta being edited. open reads it to fill the widgets, and only ok writes the edited values
     * back into it.
     */
    private SNOWDownloadAttachmentMeta input;

    /**
     * Set by the first call to getFields, so the previous-step lookup runs at most once while the
     * dialog is open.
     */
    private boolean gotPreviousFields = false;

    /**
     * Read-only form name. It changes only through the Get button or through the value loaded from
     * the meta.
     */
    private Text wServiceNowForm;
    /**
     * Combo bound to workflowMeta, so it takes typed text or variables. getFields also fills its
     * drop-down with the incoming field names.
     */
    private ComboVar wSysID;

    private ComboVar wOutputFolderPath;
    private ComboVar wEmptyOutputFolder;
    private ComboVar wDuplicateAddDateTimeStamp;
    private ComboVar wAddFileToResult;
    /**
     * Names of the output fields. A blank name is replaced by a message-bundle default when OK is
     * pressed.
     */
    private Text wTotalFiles;
    private Text wDownloadedFiles;
    private Text wOverWrittenFiles;

    /**
     * The same object is used both as the BaseStepMeta for the base dialog and as the typed meta.
     * Passing an object of any other type throws ClassCastException here.
     */
    public SNOWDownloadAttachmentDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
        super(parent, (BaseStepMeta) in, workflowMeta, stepname);
        input = (SNOWDownloadAttachmentMeta) in;

    }

    /**
     * Builds every widget, loads the meta values, and runs the event loop until the shell is
     * disposed. It returns stepname, which ok sets to the edited name and cancel sets to null.
     */
    public String open() {
        Shell parent = getParent();
        Display display = parent.getDisplay();

        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
        props.setLook(shell);
        setShellImage(shell, input);

        // Shared by every editable widget. Any text change, including the setText calls that load
        // values below, marks the meta as changed.
        ModifyListener lsMod = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                input.setChanged();
            }
        };
        // Saved before any widget is filled, because the loading setText calls fire lsMod. The
        // flag is restored after layout and again in cancel.
        changed = input.hasChanged();

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = 10;
        formLayout.marginHeight = 10;
        shell.setLayout(formLayout);

        shell.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DialogTitle"));
        // Percentage of the width that splits each row: the label ends margin pixels left of
        // middle, and the input starts at middle.
        int middle = props.getMiddlePct();
        int margin = 4;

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

        //Connection Section
        serviceNowConnection = new ServiceNowConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname, shell);
        // Places the connection section under the step name. Its lowest control, held in
        // bottomControl, is the anchor for the tab folder and the input group.
        FormData fdlcc = new FormData();
        fdlcc.left = new FormAttachment(0, 0);
        fdlcc.right = new FormAttachment(0, margin);
        fdlcc.top = new FormAttachment(wStepname, margin);
        serviceNowConnection.setLayoutData(fdlcc);
        // Widget at the bottom of the connection section. The tab folder's top attaches to it, so
        // the tabs always start below the connection fields.
        Control bottomControl = serviceNowConnection.getBottomUIControl();


        //Create Tab Folder
        CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
        // Applies the shared look to the tab folder, passing the extra style argument 5 as given.
        props.setLook(wTabFolder, 5);

        // Input Tab
        CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
        // First tab. It holds the request settings that ok validates.
        wInputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input"));

        // Page control for the Input tab. It is shown through wInputTab.setControl and uses a
        // 10-pixel margin layout.
        Composite wInputComp = new Composite(wTabFolder, SWT.NONE);
        props.setLook(wInputComp);
        FormLayout paramLayout = new FormLayout();
        paramLayout.marginWidth = 10;
        paramLayout.marginHeight = 10;
        wInputComp.setLayout(paramLayout);

        FormData fdInputTab = new FormData();
        fdInputTab.left = new FormAttachment(0, 0);
        fdInputTab.top = new FormAttachment(0, 0);
        fdInputTab.right = new FormAttachment(100, 0);
        fdInputTab.bottom = new FormAttachment(500, -margin);
        wInputComp.setLayoutData(fdInputTab);
        wInputComp.setFocus();
        wInputComp.layout();
        wInputTab.setControl(wInputComp);
        props.setLook(wInputComp);

        // Frame that holds every input row. Each row attaches its top to the row above it, so
        // adding a row means re-anchoring the row that follows.
        Group wInputGroup = new Group(wInputComp, SWT.SHADOW_NONE);
        props.setLook(wInputGroup);
        wInputGroup.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Input.Multiple"));

        FormLayout dFieldsGroupLayout = new FormLayout();
        dFieldsGroupLayout.marginWidth = (10);
        dFieldsGroupLayout.marginHeight = 10;
        wInputGroup.setLayout(dFieldsGroupLayout);
        FormData fFieldsGroup = new FormData();
        fFieldsGroup.left = new FormAttachment(0, margin);
        fFieldsGroup.top = new FormAttachment(bottomControl, margin);
        fFieldsGroup.right = new FormAttachment(100, -margin);
        wInputGroup.setLayoutData(fFieldsGroup);

        //Output tab
        CTabItem wOutputTab = new CTabItem(wTabFolder, SWT.NONE);
        // Second tab. It holds the three output field names, which ok does not require.
        wOutputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Output"));

        Composite wOutputComp = new Composite(wTabFolder, SWT.NONE);
        props.setLook(wOutputComp);
        FormLayout outputlayout = new FormLayout();
        outputlayout.marginWidth = 10;
        outputlayout.marginHeight = 10;
        wOutputComp.setLayout(outputlayout);

        FormData fdOutputTab = new FormData();
        fdOutputTab.left = new FormAttachment(0, 0);
        fdOutputTab.top = new FormAttachment(0, 0);
        fdOutputTab.right = new FormAttachment(100, 0);
        fdOutputTab.bottom = new FormAttachment(500, -margin);
        wOutputComp.setLayoutData(fdOutputTab);
        wOutputComp.layout();
        wOutputTab.setControl(wOutputComp);
        props.setLook(wOutputComp);
        // Frame for the output rows on the Output tab.
        Group wOutputGroup = new Group(wOutputComp, SWT.SHADOW_NONE);
        props.setLook(wOutputGroup);
        wOutputGroup.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Output.Multiple"));

        dFieldsGroupLayout = new FormLayout();
        dFieldsGroupLayout.marginWidth = (10);
        dFieldsGroupLayout.marginHeight = 10;
        wOutputGroup.setLayout(dFieldsGroupLayout);
        FormData fdFieldsOutput = new FormData();
        fdFieldsOutput.left = new FormAttachment(0, margin);
        fdFieldsOutput.top = new FormAttachment(wInputGroup, margin);
        fdFieldsOutput.right = new FormAttachment(100, -margin);
        wOutputGroup.setLayoutData(fdFieldsOutput);

           /*
         *************************************************** Input Tab
        ***************************************************
         */

        Label wlServiceNowForm = new Label(wInputGroup, SWT.RIGHT);
        // Form name row. The text runs to 92% of the width, leaving 93–100% for the Get button.
        wlServiceNowForm.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.FormName"));
        props.setLook(wlServiceNowForm);
        FormData fdLServicveNowForm = new FormData();
        fdLServicveNowForm.left = new FormAttachment(0, 0);
        fdLServicveNowForm.right = new FormAttachment(middle, -margin);
        fdLServicveNowForm.top = new FormAttachment(0, margin);
        wlServiceNowForm.setLayoutData(fdLServicveNowForm);

        // Not editable by hand. ok passes its text, together with the step name and connection
        // values, to CheckValidations, which reports blank values.
        wServiceNowForm = new Text(wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wServiceNowForm);
        wServiceNowForm.addModifyListener(lsMod);
        wServiceNowForm.setEditable(false);
        FormData fdServiceNowForm = new FormData();
        fdServiceNowForm.left = new FormAttachment(middle, 0);
        fdServiceNowForm.top = new FormAttachment(0, margin);
        fdServiceNowForm.right = new FormAttachment(92, 0);
        wServiceNowForm.setLayoutData(fdServiceNowForm);
        // A blank stored name leaves the field empty, so the check in ok will report it until Get
        // fills it.
        if (StringUtils.isNotBlank(input.getServiceNowFormName())) {
            wServiceNowForm.setText(input.getServiceNowFormName());
        }
        // Shows a wait cursor while getFields asks the workflow for the previous step's fields.
        // The cursor is cleared from the shell before being disposed, which releases its native
        // resource.
        wServiceNowForm.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        // Opens the form picker through CommonMethods, using the connection values as they are
        // when clicked.
        Button wGetForms = new Button(wInputGroup, SWT.PUSH);
        wGetForms.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
        props.setLook(wGetForms);
        FormData fdGetFormsButton = new FormData();
        fdGetFormsButton.left = new FormAttachment(93, 0);
        fdGetFormsButton.top = new FormAttachment(0, margin);
        fdGetFormsButton.right = new FormAttachment(100, 0);
        wGetForms.setLayoutData(fdGetFormsButton);

        /*
         ********* Get Form Button Click Listener
         */
        Listener getForms = new Listener() {
            // Uses the current URL, user name and password to fetch a form name. When a non-blank
            // current name is replaced by a different non-blank name, the sys ID is cleared so a
            // value chosen for the earlier form is not kept. The comparison ignores case, so
            // "incident" to "INCIDENT" is not a change. A blank result leaves both fields as they
            // were.
            public void handleEvent(Event e) {
                String formName = CommonMethods.getServiceNowFormName(serviceNowConnection.getServiceNowURL(), serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), workflowMeta, shell, stepname);
                if (StringUtils.isNotBlank(wServiceNowForm.getText()) && StringUtils.isNotBlank(formName) && !wServiceNowForm.getText().equalsIgnoreCase(formName)) {
                    wSysID.setText("");
                }
                if (StringUtils.isNotBlank(formName)) {
                    wServiceNowForm.setText(formName);
                }
            }
        };
        // Listens for SWT.Selection, so the handler runs on a button click.
        wGetForms.addListener(SWT.Selection, getForms);

        //Service Now S_Sys_ID
        Label wlSysID = new Label(wInputGroup, SWT.RIGHT);
        // Sys ID row, placed below the Get button row.
        wlSysID.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableSysID"));
        props.setLook(wlSysID);
        FormData fdLServiceNowSysID = new FormData();
        fdLServiceNowSysID.left = new FormAttachment(0, 0);
        fdLServiceNowSysID.right = new FormAttachment(middle, -margin);
        fdLServiceNowSysID.top = new FormAttachment(wGetForms, margin);
        wlSysID.setLayoutData(fdLServiceNowSysID);

        // Editable combo. It is required by ok and is the only field cleared when the form
        // changes.
        wSysID = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wSysID);
        wSysID.addModifyListener(lsMod);
        wSysID.setEditable(false);
        FormData fdServiceNowSysID = new FormData();
        fdServiceNowSysID.left = new FormAttachment(middle, 0);
        fdServiceNowSysID.top = new FormAttachment(wGetForms, margin);
        fdServiceNowSysID.right = new FormAttachment(100, 0);
        wSysID.setLayoutData(fdServiceNowSysID);
        wSysID.setEditable(true);
        // Loads the saved sys ID. A blank saved value leaves the combo empty.
        if (StringUtils.isNotBlank(input.getServiceNowSysID())) {
            wSysID.setText(input.getServiceNowSysID());
        }

        // Same lazy field lookup as the form text. Whichever widget gains focus first triggers it,
        // and the gotPreviousFields flag stops later calls.
        wSysID.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });



        //wOutputFolderPath
        Label wlOutputFolderPath = new Label(wInputGroup, SWT.RIGHT);
        // Output folder row. The combo stops at 90% of the width, and Browse fills 91–100%.
        wlOutputFolderPath.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.OutputFolderPath"));
        props.setLook(wlOutputFolderPath);
        FormData fdLServiceNowResult = new FormData();
        fdLServiceNowResult.left = new FormAttachment(0, 0);
        fdLServiceNowResult.right = new FormAttachment(middle, -margin);
        fdLServiceNowResult.top = new FormAttachment(wSysID, margin);
        wlOutputFolderPath.setLayoutData(fdLServiceNowResult);

        // Takes a typed path, a variable, or an incoming field name chosen from its items. ok
        // requires it to be non-blank.
        wOutputFolderPath = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wOutputFolderPath);
        wOutputFolderPath.addModifyListener(lsMod);
        wOutputFolderPath.setEditable(false);
        FormData fdServiceNowResult = new FormData();
        fdServiceNowResult.left = new FormAttachment(middle, 0);
        fdServiceNowResult.top = new FormAttachment(wSysID, margin);
        fdServiceNowResult.right = new FormAttachment(90, 0);
        wOutputFolderPath.setLayoutData(fdServiceNowResult);
        wOutputFolderPath.setEditable(true);
        // Loads the saved folder path only when it is not blank.
        if (StringUtils.isNotBlank(input.getServiceNowOutputFolderPath())) {
            wOutputFolderPath.setText(input.getServiceNowOutputFolderPath());
        }

        // Fills the item lists on first focus, as for the other combos.
        wOutputFolderPath.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        // Opens a directory chooser that writes the chosen path into wOutputFolderPath.
        Button wFileBrowse = new Button(wInputGroup, SWT.PUSH);
        wFileBrowse.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Browse"));
        props.setLook(wFileBrowse);
        FormData fButton = new FormData();
        fButton.left = new FormAttachment(91, 0);
        fButton.top = new FormAttachment(wSysID, margin);
        fButton.right = new FormAttachment(100, 0);
        wFileBrowse.setLayoutData(fButton);

        // Add listener to open the output path dialog
        wFileBrowse.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts the chooser in the current path after workflowMeta.environmentSubstitute
                // resolves any variables in it. A blank path leaves the start folder unset. A
                // cancelled chooser returns null, which fails isNotBlank, so the typed path is
                // kept.
                DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
                if (StringUtils.isNotBlank(wOutputFolderPath.getText())) {
                    dialog.setFilterPath(workflowMeta.environmentSubstitute(wOutputFolderPath.getText()));
                }
                String dir = dialog.open();
                if (StringUtils.isNotBlank(dir)) {
                    wOutputFolderPath.setText(dir);
                }

            }
        });

        //WEmptyOutputFolder

        Label wlEmptyOutputFolder = new Label(wInputGroup, SWT.RIGHT);
        // Row for the flag that controls deleting the output folder's contents, placed under the
        // Browse button.
        wlEmptyOutputFolder.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.DeleteOutputFolderContents"));
        props.setLook(wlEmptyOutputFolder);
        FormData fdLServiceNowEmptyOutputFolder = new FormData();
        fdLServiceNowEmptyOutputFolder.left = new FormAttachment(0, 0);
        fdLServiceNowEmptyOutputFolder.right = new FormAttachment(middle, -margin);
        fdLServiceNowEmptyOutputFolder.top = new FormAttachment(wFileBrowse, margin);
        wlEmptyOutputFolder.setLayoutData(fdLServiceNowEmptyOutputFolder);

        // Free-text combo. The tooltip lists the values it allows, and ok only checks that it is
        // not blank.
        wEmptyOutputFolder = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wEmptyOutputFolder);
        wEmptyOutputFolder.addModifyListener(lsMod);
        wEmptyOutputFolder.setEditable(false);
        wEmptyOutputFolder.setToolTipText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.ToolTip.Values.Allowed"));
        FormData fdServiceNowEmptyOutputFolder = new FormData();
        fdServiceNowEmptyOutputFolder.left = new FormAttachment(middle, 0);
        fdServiceNowEmptyOutputFolder.top = new FormAttachment(wFileBrowse, margin);
        fdServiceNowEmptyOutputFolder.right = new FormAttachment(100, 0);
        wEmptyOutputFolder.setLayoutData(fdServiceNowEmptyOutputFolder);
        wEmptyOutputFolder.setEditable(true);
        // Loads the saved flag. Because setText fires lsMod, this loading is covered by the
        // changed flag restored later.
        if (StringUtils.isNotBlank(input.getServiceNowEmptyOutputFolder())) {
            wEmptyOutputFolder.setText(input.getServiceNowEmptyOutputFolder());
        }
        // First focus replaces the item list with the previous step's field names.
        wEmptyOutputFolder.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        //wDuplicateAddDateTimeStamp
        Label wlDuplicateAddDateTimeStamp = new Label(wInputGroup, SWT.RIGHT);
        // Row for the flag that adds a date-time stamp to duplicate files.
        wlDuplicateAddDateTimeStamp.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.DuplicateDateTimeStamp"));
        props.setLook(wlDuplicateAddDateTimeStamp);
        FormData fdLServiceNowDuplicateAddDateTimeStamp = new FormData();
        fdLServiceNowDuplicateAddDateTimeStamp.left = new FormAttachment(0, 0);
        fdLServiceNowDuplicateAddDateTimeStamp.right = new FormAttachment(middle, -margin);
        fdLServiceNowDuplicateAddDateTimeStamp.top = new FormAttachment(wEmptyOutputFolder, margin);
        wlDuplicateAddDateTimeStamp.setLayoutData(fdLServiceNowDuplicateAddDateTimeStamp);

        // Same pattern as the flag above: it shows the allowed-values tooltip and must not be
        // blank when OK is pressed.
        wDuplicateAddDateTimeStamp = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wDuplicateAddDateTimeStamp);
        wDuplicateAddDateTimeStamp.addModifyListener(lsMod);
        wDuplicateAddDateTimeStamp.setEditable(false);
        wDuplicateAddDateTimeStamp.setToolTipText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.ToolTip.Values.Allowed"));
        FormData fdServiceNowDuplicateAddDateTimeStamp = new FormData();
        fdServiceNowDuplicateAddDateTimeStamp.left = new FormAttachment(middle, 0);
        fdServiceNowDuplicateAddDateTimeStamp.top = new FormAttachment(wEmptyOutputFolder, margin);
        fdServiceNowDuplicateAddDateTimeStamp.right = new FormAttachment(100, 0);
        wDuplicateAddDateTimeStamp.setLayoutData(fdServiceNowDuplicateAddDateTimeStamp);
        wDuplicateAddDateTimeStamp.setEditable(true);
        // Loads the saved value only when it is not blank.
        if (StringUtils.isNotBlank(input.getServiceNowDuplicateDateTimeStamp())) {
            wDuplicateAddDateTimeStamp.setText(input.getServiceNowDuplicateDateTimeStamp());
        }

        // Fills the item lists on first focus.
        wDuplicateAddDateTimeStamp.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        //wAddFileToResult
        Label wlAddFileToResult = new Label(wInputGroup, SWT.RIGHT);
        // Last input row, holding the flag that adds downloaded files to the result.
        wlAddFileToResult.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.AddFileToResult"));
        props.setLook(wlAddFileToResult);
        FormData fdLAddFileToResult = new FormData();
        fdLAddFileToResult.left = new FormAttachment(0, 0);
        fdLAddFileToResult.right = new FormAttachment(middle, -margin);
        fdLAddFileToResult.top = new FormAttachment(wDuplicateAddDateTimeStamp, margin);
        wlAddFileToResult.setLayoutData(fdLAddFileToResult);

        // Required by ok like the other two flags. It is written to the meta through
        // setAddFileToResult.
        wAddFileToResult = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        wAddFileToResult.setToolTipText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.ToolTip.Values.Allowed"));
        props.setLook(wAddFileToResult);
        wAddFileToResult.addModifyListener(lsMod);

        FormData fdAddFileToResult = new FormData();
        fdAddFileToResult.left = new FormAttachment(middle, 0);
        fdAddFileToResult.top = new FormAttachment(wDuplicateAddDateTimeStamp, margin);
        fdAddFileToResult.right = new FormAttachment(100, 0);
        wAddFileToResult.setLayoutData(fdAddFileToResult);
        wAddFileToResult.setEditable(true);
        // Loads the saved value only when it is not blank.
        if (StringUtils.isNotBlank(input.getAddFileToResult())) {
            wAddFileToResult.setText(input.getAddFileToResult());
        }

        // Fills the item lists on first focus.
        wAddFileToResult.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        //WTotalFiles
        Label wlTotalFiles = new Label(wOutputGroup, SWT.RIGHT);
        // First row of the Output tab, holding the name of the total-files output field.
        wlTotalFiles.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.TotalFiles"));
        props.setLook(wlTotalFiles);
        FormData fdLServiceNowTotalFiles = new FormData();
        fdLServiceNowTotalFiles.left = new FormAttachment(0, 0);
        fdLServiceNowTotalFiles.right = new FormAttachment(middle, -margin);
        fdLServiceNowTotalFiles.top = new FormAttachment(wDuplicateAddDateTimeStamp, margin);
        wlTotalFiles.setLayoutData(fdLServiceNowTotalFiles);

        // Optional here. When it is left blank, ok stores the default name from the message bundle
        // instead.
        wTotalFiles = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wTotalFiles);
        wTotalFiles.addModifyListener(lsMod);
        wTotalFiles.setEditable(false);
        FormData fdServiceNowTotalFiles = new FormData();
        fdServiceNowTotalFiles.left = new FormAttachment(middle, 0);
        fdServiceNowTotalFiles.top = new FormAttachment(wDuplicateAddDateTimeStamp, margin);
        fdServiceNowTotalFiles.right = new FormAttachment(100, 0);
        wTotalFiles.setLayoutData(fdServiceNowTotalFiles);
        wTotalFiles.setEditable(true);
        // Shows the stored name only when it is not blank. An empty field therefore means the
        // default will be used.
        if (StringUtils.isNotBlank(input.getServiceNowTotalFiles())) {
            wTotalFiles.setText(input.getServiceNowTotalFiles());
        }

        //wDownloadedFiles
        Label wlDownloadedFiles = new Label(wOutputGroup, SWT.RIGHT);
        // Row for the name of the downloaded-files output field.
        wlDownloadedFiles.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.DownloadedFiles"));
        props.setLook(wlDownloadedFiles);
        FormData fdLServiceNowDownloadedFiles = new FormData();
        fdLServiceNowDownloadedFiles.left = new FormAttachment(0, 0);
        fdLServiceNowDownloadedFiles.right = new FormAttachment(middle, -margin);
        fdLServiceNowDownloadedFiles.top = new FormAttachment(wTotalFiles, margin);
        wlDownloadedFiles.setLayoutData(fdLServiceNowDownloadedFiles);

        // Optional. It falls back to the DefaultValue.DownloadedFiles message when blank.
        wDownloadedFiles = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wDownloadedFiles);
        wDownloadedFiles.addModifyListener(lsMod);
        wDownloadedFiles.setEditable(false);
        FormData fdServiceNowDownloadedFiles = new FormData();
        fdServiceNowDownloadedFiles.left = new FormAttachment(middle, 0);
        fdServiceNowDownloadedFiles.top = new FormAttachment(wTotalFiles, margin);
        fdServiceNowDownloadedFiles.right = new FormAttachment(100, 0);
        wDownloadedFiles.setLayoutData(fdServiceNowDownloadedFiles);
        wDownloadedFiles.setEditable(true);
        // Loads the stored name only when it is not blank.
        if (StringUtils.isNotBlank(input.getServiceNowDownloadedFiles())) {
            wDownloadedFiles.setText(input.getServiceNowDownloadedFiles());
        }

        //wOverWrittenFiles
        Label wlOverWrittenFiles = new Label(wOutputGroup, SWT.RIGHT);
        // Row for the name of the overwritten-files output field.
        wlOverWrittenFiles.setText(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Label.OverWrittenFiles"));
        props.setLook(wlOverWrittenFiles);
        FormData fdLServiceNowOverWrittenFiles = new FormData();
        fdLServiceNowOverWrittenFiles.left = new FormAttachment(0, 0);
        fdLServiceNowOverWrittenFiles.right = new FormAttachment(middle, -margin);
        fdLServiceNowOverWrittenFiles.top = new FormAttachment(wDownloadedFiles, margin);
        wlOverWrittenFiles.setLayoutData(fdLServiceNowOverWrittenFiles);

        // Optional. It falls back to the DefaultValue.OverwrittenFiles message when blank.
        wOverWrittenFiles = new Text(wOutputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wOverWrittenFiles);
        wOverWrittenFiles.addModifyListener(lsMod);
        wOverWrittenFiles.setEditable(false);
        FormData fdServiceNowOverWrittenFiles = new FormData();
        fdServiceNowOverWrittenFiles.left = new FormAttachment(middle, 0);
        fdServiceNowOverWrittenFiles.top = new FormAttachment(wDownloadedFiles, margin);
        fdServiceNowOverWrittenFiles.right = new FormAttachment(100, 0);
        wOverWrittenFiles.setLayoutData(fdServiceNowOverWrittenFiles);
        wOverWrittenFiles.setEditable(true);
        // Loads the stored name only when it is not blank.
        if (StringUtils.isNotBlank(input.getServiceNowOverWrittenFiles())) {
            wOverWrittenFiles.setText(input.getServiceNowOverWrittenFiles());
        }


        // The tab folder stretches from the bottom of the connection section to 50 pixels above
        // the shell's bottom edge. That strip is where setButtonPositions places OK and Cancel.
        FormData fdTabFolder = new FormData();
        fdTabFolder.left = new FormAttachment(0, 0);
        fdTabFolder.top = new FormAttachment(bottomControl, margin);
        fdTabFolder.right = new FormAttachment(100, 0);
        fdTabFolder.bottom = new FormAttachment(100, -50);
        wTabFolder.setLayoutData(fdTabFolder);
        // Selects the Input tab, and setSelection(0) repeats this after sizing.
        wTabFolder.setSelection(wInputTab);

        // Buttons inherited from BaseStepDialog
        wOK = new Button(shell, SWT.PUSH);
        // OK label comes from the System.Button.OK key.
        wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));

        wCancel = new Button(shell, SWT.PUSH);
        wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

        // Lays out OK and Cancel under the tab folder, using the same margin as the rows.
        setButtonPositions(new Button[]{wOK, wCancel}, margin, wTabFolder);

        // Add listeners
        lsCancel = new Listener() {
            // Routes the Cancel button to cancel, which discards the edits.
            public void handleEvent(Event e) {
                cancel();
            }
        };
        lsOK = new Listener() {
            // Routes the OK button to ok, which validates and stores the values.
            public void handleEvent(Event e) {
                ok();
            }
        };

        wCancel.addListener(SWT.Selection, lsCancel);
        wOK.addListener(SWT.Selection, lsOK);

        // Default selection, meaning Enter in the step name field, runs ok just like the OK
        // button.
        lsDef = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                ok();
            }
        };

        wStepname.addSelectionListener(lsDef);

        // Detect X or ALT-F4 or something that kills this window...
        shell.addShellListener(new ShellAdapter() {
            // Closing the window from its frame or keyboard behaves exactly like Cancel.
            public void shellClosed(ShellEvent e) {
                cancel();
            }
        });

        // Sizes the shell after every widget exists, so the form layout can measure them all.
        setSize();
        wTabFolder.setSelection(0);
        // Undoes the changed mark that lsMod set while the saved values were loaded. Only the
        // user's own edits from here on mark the meta as changed.
        input.setChanged(changed);

        // Blocks on the UI thread until the shell is disposed by ok or cancel, sleeping whenever
        // no event is waiting.
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Holds the edited name after ok, or null after cancel or a window close.
        return stepname;
    }

    /**
     * Leaves the meta's values untouched, since only ok writes them. It restores the changed flag
     * that lsMod may have set while the user typed. A null step name tells the caller nothing was
     * applied.
     */
    private void cancel() {
        stepname = null;
        input.setChanged(changed);
        dispose();
    }

    /**
     * Collects every missing-value message first and only then reports them, so one dialog lists
     * them all. For example, a blank sys ID and a blank output folder add two messages, the error
     * dialog shows both, and the method returns without writing or disposing, so the user can fix
     * them.
     */
    private void ok() {
        StringBuilder missingValueErrorMessages = new StringBuilder("");
        CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(), serviceNowConnection.getServiceNowURL(),
                serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), wServiceNowForm.getText(), missingValueErrorMessages);
        CheckValidations.checkBlankValue(wSysID.getText(), BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableSysID"), missingValueErrorMessages);
        CheckValidations.checkBlankValue(wOutputFolderPath.getText(), BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.OutputFolderPath"), missingValueErrorMessages);
        CheckValidations.checkBlankValue(wEmptyOutputFolder.getText(), BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.DeleteOutputFolderContents"), missingValueErrorMessages);
        CheckValidations.checkBlankValue(wDuplicateAddDateTimeStamp.getText(), BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.DuplicateDateTimeStamp"), missingValueErrorMessages);
        CheckValidations.checkBlankValue(wAddFileToResult.getText(), BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.AddFileToResult"), missingValueErrorMessages);
        // Any collected message stops the save. The dialog stays open with all widgets as the user
        // left them.
        if (missingValueErrorMessages.length() > 0) {
            new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
                    CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
            return;
        }
        // Each output name is handled by a pair of complementary checks. A non-blank name is
        // stored as typed, and a blank one is replaced by the bundle default, so the meta never
        // receives a blank output name.
        if (StringUtils.isNotBlank(wTotalFiles.getText())) {
            input.setServiceNowTotalFiles(wTotalFiles.getText());
        }
        if (StringUtils.isBlank(wTotalFiles.getText())) {
            input.setServiceNowTotalFiles(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.TotalFiles"));
        }
        if (StringUtils.isNotBlank(wDownloadedFiles.getText())) {
            input.setServiceNowDownloadedFiles(wDownloadedFiles.getText());
        }
        if (StringUtils.isBlank(wDownloadedFiles.getText())) {
            input.setServiceNowDownloadedFiles(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.DownloadedFiles"));
        }
        if (StringUtils.isNotBlank(wOverWrittenFiles.getText())) {
            input.setServiceNowOverWrittenFiles(wOverWrittenFiles.getText());
        }
        if (StringUtils.isBlank(wOverWrittenFiles.getText())) {
            input.setServiceNowOverWrittenFiles(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.OverwrittenFiles"));
        }

        // Set only after validation passes, so a rejected OK never changes the returned step name.
        stepname = wStepname.getText();

        // Copies the connection settings, including the accept-value-as-variable option, from the
        // connection section into the meta.
        input.setSnServer(serviceNowConnection.getServiceNowURL());
        input.setSnUserName(serviceNowConnection.getServiceNowUsername());
        input.setIsAcceptValueAsTextVar(serviceNowConnection.isAcceptValueAsTextVar());
        input.setSnPassword(serviceNowConnection.getServiceNowPassword());
        // Stores the trimmed-free raw texts. Variables typed into the combos are saved unresolved.
        input.setServiceNowFormName(wServiceNowForm.getText());
        input.setServiceNowOutputFolderPath(wOutputFolderPath.getText());
        input.setServiceNowSysID(wSysID.getText());
        input.setServiceNowEmptyOutputFolder(wEmptyOutputFolder.getText());
        input.setServiceNowDuplicateDateTimeStamp(wDuplicateAddDateTimeStamp.getText());
        input.setAddFileToResult(wAddFileToResult.getText());
        // Closing the shell ends the event loop in open, which then returns the new step name.
        dispose();

    }

    /**
     * Fills each input combo's drop-down with the field names of the step before this one. It is
     * called from the focus listeners and does its work only once per dialog.
     */
    private void getFields() {
        if (!gotPreviousFields) {
            try {
                // Texts are saved before setItems and written back afterwards, so replacing an
                // item list cannot lose a value the user already typed or loaded.
                String sysID = wSysID.getText();
                String outputFolderPath = wOutputFolderPath.getText();
                String emptyOutputFolder = wEmptyOutputFolder.getText();
                String duplicateAddDateTimeStamp = wDuplicateAddDateTimeStamp.getText();
                String addFileToResult = wAddFileToResult.getText();
                // Asks the workflow for the fields arriving at this step. A null result leaves
                // every item list unchanged, but the texts are still restored.
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                if (r != null) {
                    wSysID.setItems(r.getFieldNames());
                    wOutputFolderPath.setItems(r.getFieldNames());
                    wEmptyOutputFolder.setItems(r.getFieldNames());
                    wDuplicateAddDateTimeStamp.setItems(r.getFieldNames());
                    wAddFileToResult.setItems(r.getFieldNames());
                }

                // Only non-blank saved texts are written back. A blank one stays blank and is
                // still reported by ok if required.
                if (StringUtils.isNotBlank(sysID)) {
                    wSysID.setText(sysID);
                }
                if (StringUtils.isNotBlank(outputFolderPath)) {
                    wOutputFolderPath.setText(outputFolderPath);
                }
                if (StringUtils.isNotBlank(emptyOutputFolder)) {
                    wEmptyOutputFolder.setText(emptyOutputFolder);
                }
                if (StringUtils.isNotBlank(duplicateAddDateTimeStamp)) {
                    wDuplicateAddDateTimeStamp.setText(duplicateAddDateTimeStamp);
                }
                if (StringUtils.isNotBlank(addFileToResult)) {
                    wAddFileToResult.setText(addFileToResult);
                }

            } catch (ProcessStudioException ke) {
                // A lookup failure is shown in an error dialog with the exception. The typed
                // values are not restored in this case.
                new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
                        BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepFields"), ke);
            }
            // Set after success or failure alike, so a failed lookup is not repeated each time a
            // field gains focus.
            gotPreviousFields = true;
        }
    }


}
