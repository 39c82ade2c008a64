/*
 * Provides the SWT dialog for editing a launch-application step. The user supplies an application
 * path by typing it, browsing for it, or picking a previous step field, and sets a fail-if-error
 * flag that enables a validation group with window path, window load timeout and close-on-failure.
 * open() fills the widgets from the LaunchApplicationMeta, then runs the event loop until ok() or
 * cancel() disposes the shell. ok() validates the entries and writes them back to the meta;
 * cancel() discards them. On the first focus of any combo, getFields() fills all three combos with
 * the previous step's field names.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.launchapp;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.windowsapp.spy.events.FieldFocusListener;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.windows.WinController;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.launchapp.LaunchApplicationMeta;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LaunchApplicationDialog extends BaseStepDialog implements StepDialogInterface {

    /**
     * BaseMessages resolves every label, tooltip and error text in this dialog against this class.
     */
    private static Class<?> PKG = LaunchApplicationMeta.class; // for i18n purposes, needed by BaseMessages (used by UI)

    private LaunchApplicationMeta input;

    private ComboVar wWindowPath;
    private ComboVar wApplicationPath;
    private ComboVar wWindowLoadTimeout;
    private UICommonControls commonControls;
    private Button wFailIfErrorOccurs;
    private Group wValidateGroup;
    private Button wCloseAppOnFailure;
    private Label wlWindowPath;
    private Label wlWindowLoadTimeout;

    /**
     * Guards getFields() so the previous-step lookup runs at most once per dialog. It is set even
     * when the lookup fails, so the error dialog also appears only once.
     */
    private boolean gotPreviousFields = false;


    public LaunchApplicationDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepName) {
        super(parent, (BaseStepMeta) in, workflowMeta, stepName);
        // Any other meta type fails here with a ClassCastException.
        input = (LaunchApplicationMeta) in;
        Utils.getInstance();
    }

    @Override
    public String open() {

        // Created first because every widget below is built and laid out through this helper.
        commonControls = new UICommonControls();
        int margin = 4;
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        Display display = commonControls.prepareDialog(getParent(), shell, props,
                BaseMessages.getString(PKG, "Windows.LaunchApplication.DialogTitle"));

        setShellImage(shell, input);

        //to get a change on close
        changed = input.hasChanged();

        // Percentage of the dialog width where labels end and value widgets begin; every row below
        // is split at it.
        int middle = props.getMiddlePct();

        // Shared by the step name box and all three combos, so any text edit marks the meta as
        // changed.
        ModifyListener lsMod = e -> input.setChanged();
        // Pressing Enter in the step name box confirms the dialog just like the OK button.
        lsDef = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                ok(); // on enter treat as ok button
            }
        };

        lsOK = e -> ok();

        lsCancel = e -> cancel(); // on escape treat as cancel

       FocusAdapter fieldsFocusListener = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // A wait cursor is shown while getFields() may query the workflow for previous
                // step fields. It is cleared from the shell before disposal, because SWT cursors
                // hold native resources that must be released explicitly.
                Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                shell.setCursor(busy);
                getFields();
                shell.setCursor(null);
                busy.dispose();
            }
        };

        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored rather than failing, and empty strings deserialize
        // to null objects.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        List<RunningProcessList> list = null;
        String openAppListJson = WinController.GetInstance(10).getProcessList();
        // Any failure, including a null process list string or malformed JSON, is swallowed and
        // leaves list null.
        try {
            openAppListJson = openAppListJson.replaceAll("Name", "name").replaceAll("Path","path");
            list = mapper.readValue(openAppListJson, new TypeReference<List<RunningProcessList>>() {
            });
        } catch (Exception e) {
        }

        //Step name
        wlStepname = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "System.Label.StepName"), props);
        commonControls.setLayout(wlStepname, 0, 0, middle, -margin, 0, margin);

        wStepname = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props, wlStepname);
        wStepname.addModifyListener(lsMod);
        wStepname.addSelectionListener(lsDef);
        commonControls.setLayout(wStepname, middle, 0, 100, 0, 0, margin);

        //Application path
        Label wlPath = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.LaunchApplication.Path"), props);
        commonControls.setLayout(wlPath, 0, 0, middle, -margin, wStepname, margin);

        wApplicationPath = commonControls.createComboVar(shell, workflowMeta, StringUtils.isNotBlank(input.getApplicationPath()) ?
                input.getApplicationPath() : "", BaseMessages.getString(PKG, "Windows.LaunchApplication.Path.Message"), props, wlPath);
        wApplicationPath.addModifyListener(lsMod);

        FieldFocusListener pathListener = new FieldFocusListener(shell,wApplicationPath);
        // The application path gets both this listener and the shared fieldsFocusListener, so
        // focusing it also triggers the one-time field lookup.
        wApplicationPath.addFocusListener(pathListener);
        commonControls.setLayout(wApplicationPath, middle, 0, 90, 0, wStepname, margin);
        wApplicationPath.addFocusListener(fieldsFocusListener);

        Button browseButton = commonControls.createButton(shell, SWT.PUSH | SWT.CENTER, BaseMessages.getString(PKG, "Windows.LaunchApplication.Browse.Label"));
        commonControls.setLayout(browseButton, wApplicationPath, 10, 100, margin, wStepname, margin);
        browseButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Create the file dialog to pick the application
                FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL);
                // A null return means the user closed the file dialog without choosing, and the
                // field is left unchanged.
                String path = dialog.open();
                if (path != null) {
                    File file = new File(path);
                    // A plain file is passed as a single entry. Anything else is listed, and
                    // File.list() returns null when the path is not a readable directory.
                    if (file.isFile())
                        displayFiles(new String[]{file.toString()});
                    else
                        displayFiles(file.list());

                }
            }

            // Put the selected path(s) into the application path field
            void displayFiles(String files[]) {

                // Each entry overwrites the text, so only the last name in the array remains in
                // the field. A null array is skipped by the loop condition.
                for (int i = 0; files != null && i < files.length; i++) {
                    wApplicationPath.setText(files[i]);
                    wApplicationPath.setEditable(true);
                }
            }
        });

        // An empty label keeps the checkbox in the value column, aligned with the fields above it.
        Label wlFailIfErrorOccurs = commonControls.createLabel(SWT.RIGHT, shell, "", props);
        commonControls.setLayout(wlFailIfErrorOccurs, 0, 0, middle, -margin, wApplicationPath, margin);
        wFailIfErrorOccurs = commonControls.createCheckBox(shell, SWT.CHECK, input.isFailIfErrorOccurs(),
                BaseMessages.getString(PKG, "Windows.LaunchApplication.FailIfErrorOccurs"));
        commonControls.setLayout(wFailIfErrorOccurs, middle, 0, 80, 0, wApplicationPath, margin);
        wFailIfErrorOccurs.setBackground(shell.getBackground());
        // This listener only marks the meta changed. The selection adapter below enables or
        // disables the validation group to match the new state.
        wFailIfErrorOccurs.addListener(SWT.Selection, event -> input.setChanged(true));
        wFailIfErrorOccurs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                boolean setVisibility = wFailIfErrorOccurs.getSelection();
                toggleVisibility(setVisibility);
            }
        });

        // Validation group
        wValidateGroup = new Group(shell, SWT.SHADOW_NONE);
        props.setLook(wValidateGroup);
        wValidateGroup.setText(BaseMessages.getString(PKG, "Windows.LaunchApplication.ValidateGroup"));
        FormLayout flValidateGroup = new FormLayout();
        flValidateGroup.marginWidth = 10;
        flValidateGroup.marginHeight = 10;
        wValidateGroup.setLayout(flValidateGroup);

        FormData fValidateGroup = new FormData();
        fValidateGroup.left = new FormAttachment(0, margin);
        fValidateGroup.top = new FormAttachment(wFailIfErrorOccurs, margin);
        fValidateGroup.right = new FormAttachment(100, -margin);
        wValidateGroup.setLayoutData(fValidateGroup);

        // The window path, load timeout and close-on-failure controls live inside the group, so
        // toggleVisibility() can switch them as one unit.
        wlWindowPath = commonControls.createLabel(SWT.RIGHT, wValidateGroup, BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowPath"), props);
        commonControls.setLayout(wlWindowPath, 0, 0, middle, -margin, wFailIfErrorOccurs, margin);
        wWindowPath = commonControls.createComboVar(wValidateGroup, workflowMeta, StringUtils.isNotBlank(input.getWindowPath()) ?
                input.getWindowPath() : "", BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowPath"), props, wlWindowPath);
        wWindowPath.setToolTipText(BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowPath.Message"));
        wWindowPath.addModifyListener(lsMod);
        wWindowPath.addFocusListener(fieldsFocusListener);
        commonControls.setLayout(wWindowPath, middle, 0, 100, 0, wFailIfErrorOccurs, margin);

        wlWindowLoadTimeout = commonControls.createLabel(SWT.RIGHT, wValidateGroup, BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowLoadTimeout"), props);
        commonControls.setLayout(wlWindowLoadTimeout, 0, 0, middle, -margin, wWindowPath, margin);
        wWindowLoadTimeout = commonControls.createComboVar(wValidateGroup, workflowMeta, StringUtils.isNotBlank(input.getWindowLoadTimeout()) ?
                input.getWindowLoadTimeout() : "", BaseMessages.getString(PKG, "Windows.LaunchApplication.Timeout.Message"), props, wlWindowLoadTimeout);
        wWindowLoadTimeout.addModifyListener(lsMod);
        wWindowLoadTimeout.addFocusListener(fieldsFocusListener);
        commonControls.setLayout(wWindowLoadTimeout, middle, 0, 100, 0, wWindowPath, margin);

        Label wlCloseAppOnFailure = commonControls.createLabel(SWT.RIGHT, wValidateGroup, "", props);
        commonControls.setLayout(wlCloseAppOnFailure, 0, 0, middle, -margin, wWindowLoadTimeout, margin);
        wCloseAppOnFailure = commonControls.createCheckBox(wValidateGroup, SWT.CHECK, input.isCloseAppOnFailure(),
                BaseMessages.getString(PKG, "Windows.LaunchApplication.CloseAppOnFailure"));
        commonControls.setLayout(wCloseAppOnFailure, middle, 0, 80, 0, wWindowLoadTimeout, margin);
        wCloseAppOnFailure.setBackground(shell.getBackground());
        wCloseAppOnFailure.addListener(SWT.Selection, event -> input.setChanged(true));

        // The initial enabled state matches the saved flag, so the validation group opens disabled
        // when fail-if-error is off.
        toggleVisibility(input.isFailIfErrorOccurs());

        wOK = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
        wOK.addListener(SWT.Selection, lsOK);
        wCancel = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
        wCancel.addListener(SWT.Selection, lsCancel);
        // OK and Cancel are placed below the validation group.
        setButtonPositions(new Button[]{wOK, wCancel}, margin, wValidateGroup);

        // Add listeners for cancel and X
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                cancel();
            }
        });

        setSize();

        // Restores the snapshot taken before the widgets were filled, so any setChanged() calls
        // fired while initial values were set do not count as user edits.
        input.setChanged(changed);

        shell.open();
        // Standard SWT event loop: open() blocks here until ok() or cancel() disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Returns null after cancel, otherwise the step name accepted by ok().
        return stepname;
    }

    /**
     * The controls are disabled rather than hidden, and their text and selection are kept. While
     * the flag is off, ok() neither checks nor saves them.
     */
    private void toggleVisibility(boolean setVisibility) {
        wValidateGroup.setEnabled(setVisibility);
        wlWindowPath.setEnabled(setVisibility);
        wWindowPath.setEnabled(setVisibility);
        wlWindowLoadTimeout.setEnabled(setVisibility);
        wWindowLoadTimeout.setEnabled(setVisibility);
        wCloseAppOnFailure.setEnabled(setVisibility);
    }

    private void cancel() {
        // A null step name tells the caller the dialog was dismissed without accepting.
        stepname = null;
        input.setChanged(changed);
        dispose();
    }

    private void ok() {
        StringBuilder errorMsg = new StringBuilder();
        // Errors are gathered into one message, separated by a blank line, so the user sees every
        // problem at once rather than one per attempt.
        String newLine = System.lineSeparator() + System.lineSeparator();

        if (StringUtils.isBlank(wStepname.getText())) {
            errorMsg.append(BaseMessages.getString(PKG,
                    "Windows.LaunchApplication.FailedToGetStepName.ErrorDescription"));
            errorMsg.append(newLine);
        } else {
            // The step name is taken even if later checks fail. A following cancel() still resets
            // it to null.
            stepname = wStepname.getText();
        } // return value

        if (StringUtils.isBlank(wApplicationPath.getText())) {
            errorMsg.append(BaseMessages.getString(PKG, "Windows.LaunchApplication.PathError"));
            errorMsg.append(newLine);
        }

        // The window path and timeout are required only when fail-if-error is checked. For each,
        // only blankness is tested, so a variable or any other text passes.
        if (wFailIfErrorOccurs.getSelection()) {

            if (StringUtils.isBlank(wWindowPath.getText())) {
                errorMsg.append(BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowNameError"));
                errorMsg.append(newLine);
            }

            if (StringUtils.isBlank(wWindowLoadTimeout.getText())) {
                errorMsg.append(BaseMessages.getString(PKG, "Windows.LaunchApplication.ApplicationStartupTimeError"));
                errorMsg.append(newLine);
            }

        }

        if (errorMsg.length() > 0) {
            // When there are errors the shell stays open and nothing is written to the meta.
            commonControls.setMessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_ERROR,
                    BaseMessages.getString(PKG, "Windows.LaunchApplication.Error.Title"), errorMsg.toString());
        } else {
            input.setApplicationPath(wApplicationPath.getText());
            input.setFailIfErrorOccurs(wFailIfErrorOccurs.getSelection());

            // With the flag off, the meta keeps its previous window path, timeout and
            // close-on-failure values; they are not cleared.
            if (input.isFailIfErrorOccurs()) {
                input.setWindowPath(wWindowPath.getText());
                input.setWindowLoadTimeout(wWindowLoadTimeout.getText());
                input.setCloseAppOnFailure(wCloseAppOnFailure.getSelection());
            }
            // Disposing the shell ends the event loop in open(), which then returns the new step
            // name.
            dispose();
        }
    }

    /**
     * Fills each combo's drop-down list with the field names of the step before this one, so a
     * field can be chosen as a value.
     */
    private void getFields() {
        if (!gotPreviousFields) {
            try {
                // Current texts are read first and written back after setItems(), so typed values
                // survive the item list being replaced.
                String applicationPath = wApplicationPath.getText();
                String windowPath = wWindowPath.getText();
                String timeout = wWindowLoadTimeout.getText();

                // The lookup uses the step name the dialog was opened with, not any edited name in
                // the text box.
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                // With no previous-step fields, the combos keep their existing items. Otherwise
                // all three get the same list of names.
                if (r != null) {
                    wApplicationPath.setItems(r.getFieldNames());
                    wWindowPath.setItems(r.getFieldNames());
                    wWindowLoadTimeout.setItems(r.getFieldNames());
                }

                if (applicationPath != null) {
                    wApplicationPath.setText(applicationPath);
                }
                if (windowPath != null) {
                    wWindowPath.setText(windowPath);
                }
                if (timeout != null) {
                    wWindowLoadTimeout.setText(timeout);
                }
            } catch (ProcessStudioException ke) {
                // A failed lookup is reported in an error dialog and the combos keep their items.
                // The flag below is still set, so no retry happens on later focus events.
                new ErrorDialog(shell, BaseMessages.getString(PKG, "Windows.LaunchApplication.Error.Title"),
                        BaseMessages.getString(PKG, "Windows.LaunchApplication.FailedToGetFields"), ke);
            }
            gotPreviousFields = true;
        }
    }
}
