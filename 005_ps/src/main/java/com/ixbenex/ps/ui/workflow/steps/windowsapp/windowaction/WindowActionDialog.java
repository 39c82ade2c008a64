/*
 * Builds and runs the modal editor for a window-action step: step name, action type, window path
 * and timeout, plus OK, Cancel and Inspect buttons. open() fills the widgets from the
 * WindowActionMeta, runs the SWT event loop until the shell is disposed, and returns the step
 * name, or null after cancel. ok() validates the fields and writes them back into the meta.
 * Inspect passes the current values to the shared WindowsSpyController and minimizes the dialog.
 * The public updateDialog and bringDialogInFront methods restore the dialog, and updateDialog also
 * pushes a picked element, action and window path into it. Spy state for this dialog is disposed
 * when it closes.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.windowaction;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.WindowEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.windowaction.WindowActionMeta;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class WindowActionDialog extends BaseStepDialog implements StepDialogInterface {

    /**
     * Class whose package locates the message bundle, so every BaseMessages.getString key in this
     * dialog is resolved against the WindowActionMeta package.
     */
    private static Class<?> PKG = WindowActionMeta.class;
    /**
     * Key under which this dialog registers with the spy controller; updateStepDataInSpy and every
     * disposeStepSpy call use the same value, so registration and disposal match.
     */
    private final String stepDialogName = "Window Action";

    private WindowActionMeta input;
    /**
     * Makes getFields look up the previous step's fields only once per dialog; it is set even when
     * the lookup fails, so a failure is not retried.
     */
    private boolean gotPreviousFields = false;
    private Combo wActionType;
    private ComboVar wWindowPath;

    private UICommonControls commonControls;
    /**
     * Element picked through the spy; it is copied into the meta by ok() only when
     * isElementFromSpy is true.
     */
    private ElementData spyUpdatedElement;
    /**
     * Reset to false on each open() and set to true by updateDialog, so a cancelled or unused
     * inspection leaves the meta's element unchanged.
     */
    private boolean isElementFromSpy;
    /**
     * The controller is a shared singleton, so the spy state keyed by stepDialogName lives outside
     * this dialog and must be disposed explicitly.
     */
    private WindowsSpyController controller;
    private ComboVar wTimeout;

    public WindowActionDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
        super(parent, (BaseStepMeta) in, workflowMeta, stepname);
        input = (WindowActionMeta) in;
        this.controller = WindowsSpyController.getInstance();
    }

    /**
     * Blocks in the event loop until the shell is disposed, then returns stepname, which cancel()
     * has set to null and ok() to the edited name.
     */
    public String open() {
        // helper used to build the dialog's widgets
        commonControls = new UICommonControls();

        // SWT code for preparing the dialog
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        // The returned Display drives the read-and-dispatch loop at the end of this method.
        Display display = commonControls.prepareDialog(getParent(), shell, props,
                BaseMessages.getString(PKG, "Windows.WindowAction.DialogTitle"));
        // Set the shell image
        setShellImage(shell, input);

        // Save the value of the changed flag on the meta object. If the user cancels
        // the dialog, it will be restored to this saved value.
        // The "changed" variable is inherited from BaseStepDialog
        changed = input.hasChanged();

        int middle = props.getMiddlePct();
        int margin = 4;

        // Loads the previous step's fields into the combo boxes when they gain focus
        FocusListener lsFcs = new FocusListener() {
            public void focusLost(FocusEvent e) {
            }
            public void focusGained(FocusEvent e) {
	        	// The wait cursor covers the possibly slow field lookup. The Cursor holds a native
	        	// resource, so it is detached from the shell and disposed afterwards.
	        	Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT); 
				shell.setCursor(busy);
                getFields();
				shell.setCursor(null);
				busy.dispose();
			}
        };
        // Any edit in a listened field marks the meta as changed. The flag is put back to its
        // saved value after the widgets are filled.
        ModifyListener lsMod = e -> input.setChanged();

        // Pressing Enter in the step name field commits the dialog, just like OK.
        lsDef = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                ok();
            }
        };

        lsOK = e -> ok();
        lsCancel = e -> cancel();
        // Clears any spy result left from an earlier open() of the same dialog object.
        isElementFromSpy = false;

        wlStepname = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "System.Label.StepName"), props);
        commonControls.setLayout(wlStepname, 0, 0, middle, -margin, 0, margin);
        wStepname = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props, wlStepname);
        wStepname.addModifyListener(lsMod);
        wStepname.addSelectionListener(lsDef);
        commonControls.setLayout(wStepname, middle, 0, 100, 0, 0, margin);

        // Action Type
        Label wlActionType = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.WindowAction.ActionType"), props);
        commonControls.setLayout(wlActionType, 0, 0, middle, -margin, wStepname, margin);
        // Preselects the display name of the stored action type, or nothing when the meta has no
        // action type yet.
        wActionType = commonControls.createComboBox(SWT.BORDER | SWT.READ_ONLY, shell, WindowEvents.getEnumsForDisplay(),
                Objects.nonNull(input.getActionType()) ? input.getActionType().getDisplayName() : "", props, wlActionType);
        wActionType.addModifyListener(lsMod);
        commonControls.setLayout(wActionType, middle, 0, 100, 0, wStepname, margin);


        // Window Name
        Label wlWindowPath = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.WindowAction.WindowName"), props);
        commonControls.setLayout(wlWindowPath, 0, 0, middle, -margin, wActionType, margin);
        // A blank stored path is shown as an empty field.
        wWindowPath = commonControls.createComboVar(shell, workflowMeta, StringUtils.isNotBlank(input.getWindowPath()) ? input.getWindowPath() : "",
                BaseMessages.getString(PKG, "Windows.WindowAction.WindowName"), props, wlWindowPath);
        commonControls.setLayout(wWindowPath, middle, 0, 100, 0, wActionType, margin);
        // The window path has a focus listener but no modify listener, so typing in it alone does
        // not call input.setChanged().
        wWindowPath.addFocusListener(lsFcs);

        // TimeOut
        Label wlTimeout = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.WindowAction.Timeout"), props);
        commonControls.setLayout(wlTimeout, 0, 0, middle, -margin, wWindowPath, margin);
        wTimeout = commonControls.createComboVar(shell, workflowMeta, StringUtils.isNotBlank(input.getTimeout()) ? input.getTimeout() : "",
                BaseMessages.getString(PKG, "Windows.WindowAction.Timeout"), props, wlTimeout);
        commonControls.setLayout(wTimeout, middle, 0, 100, 0, wWindowPath, margin);
        wTimeout.addModifyListener(lsMod);
        wTimeout.addFocusListener(lsFcs);

        // Some buttons
        wOK = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
        wOK.addListener(SWT.Selection, lsOK);
        wCancel = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
        wCancel.addListener(SWT.Selection, lsCancel);
        Button wInspect = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "Windows.WindowAction.EditElement"));
        wInspect.setToolTipText(BaseMessages.getString(PKG, "Windows.WindowAction.InspectButtonTooltip"));
        // On mouse down, the current step name and the extras map are sent to the spy, and
        // inspection starts from the meta's stored element. The dialog is minimized only if the
        // spy reports that it started, and stays minimized until updateDialog or
        // bringDialogInFront restores it.
        wInspect.addListener(SWT.MouseDown, event -> {
        	controller.updateStepDataInSpy(stepDialogName, wStepname.getText(), this, getAdditionInfoForSpy());
            boolean spyStarted = controller.inspectElement(input.getElementData(), this.shell, true);
            if(spyStarted) {
            	shell.setMinimized(true);
            }
        });

        // Position the buttons at the bottom of the dialog.
        setButtonPositions(new Button[] { wOK, wCancel, wInspect }, margin, wTimeout);

        // Set the size of the dialog to match the preferred size of its children.
        setSize();

        // Restore the changed flag to original value, as the modify listeners fire during dialog population.
        // The "changed" variable is inherited from BaseStepDialog.
        input.setChanged(changed);

        // Open the dialog.
        shell.open();
        // Standard SWT loop: dispatch pending events and sleep when none are queued, until ok() or
        // cancel() disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // Runs after the loop however the shell was closed, including the window close button, so
        // the spy registration does not outlive the dialog.
        controller.disposeStepSpy(stepDialogName);
        //return step name when dialog is closed
        return stepname;
    }

    /**
     * Discards edits: the meta's changed flag is put back and the step name becomes null, so the
     * caller can tell the dialog was cancelled.
     */
    private void cancel() {
        // Set the return value to null and abandon changes.
        stepname = null;
        // Restore the changed flag to original value.
        input.setChanged(changed);
        controller.disposeStepSpy(stepDialogName);
        // Close the dialog.
        dispose();
    }

    // Executed when user clicks the OK button to commit changes.
    private void ok() {
    	// All failed checks are collected into one message, so the user sees every problem at
    	// once.
    	StringBuilder errorMsg = new StringBuilder();
    	// Two line separators leave a blank line between messages.
    	String newLine = System.lineSeparator() +  System.lineSeparator();
		// The step name is rejected when blank, which includes whitespace only. The window path
		// below is rejected only when empty, so a path of spaces passes.
		if (StringUtils.isBlank(wStepname.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.WindowAction.FailedToGetStepName.ErrorDescription"));
			errorMsg.append(newLine);
		}
		if (StringUtils.isEmpty(wWindowPath.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.WindowAction.FailedToGetWindowPath.ErrorDescription"));
			errorMsg.append(newLine);
		}
		
		// On any error, a message box is shown and the method returns with the dialog still open
		// and the meta untouched.
		if (errorMsg.length() > 0) {
			commonControls.setMessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL, BaseMessages.getString(PKG, "Windows.WindowAction.Error.Title"),
					errorMsg.toString());
			return;
		}
        
        // Only a spy result replaces the meta's element; otherwise the element loaded with the
        // meta is kept.
        if (isElementFromSpy) {
            this.input.setElementData(spyUpdatedElement);
        }

        // When user successfully gives input and press ok, we set stepname to commit changes
        stepname = wStepname.getText();
        this.input.setWindowPath(wWindowPath.getText());
        // The element's own window path is kept equal to the step's path. This is skipped when
        // there is no element.
        if(Objects.nonNull(input.getElementData())) {
            this.input.getElementData().setWindowPath(input.getWindowPath());
        }
        this.input.setTimeout(wTimeout.getText());
        // The selected item's display text is mapped back to a WindowEvents value by name.
        this.input.setActionType(WindowEvents.windowEventsFromName(wActionType.getItem(wActionType.getSelectionIndex())));
        // Close the dialog
        dispose();        
    }

    /**
     * Overwrites the step name and action type with the spy's values and flags the element for
     * saving on OK. The window path changes only when additionalData has a "windowPath" key, so
     * additionalData must not be null. The dialog is then un-minimized, redrawn and brought to the
     * front.
     */
    public void updateDialog(String stepAliasName, ElementData updatedElement, String updatedAction , Map<String, String> additionalData) {
        isElementFromSpy = true;
        spyUpdatedElement = updatedElement;
        wStepname.setText(stepAliasName);
        wActionType.setText(updatedAction);
        if (additionalData.size() > 0 && additionalData.containsKey("windowPath")) {
            wWindowPath.setText(additionalData.get("windowPath"));
        }
        shell.setMinimized(false);
        shell.update();
        shell.redraw();
        shell.forceActive();
    }

    /**
     * Builds the extras for the spy. For example, a path "Main" and an action text A give
     * {windowPath=Main, stepAction=A}; with an empty path only stepAction is present, even when
     * its text is empty.
     */
    private HashMap<String, String> getAdditionInfoForSpy(){
        HashMap<String, String> extras = new HashMap<>();
        if((StringUtils.isNotEmpty(wWindowPath.getText()))) {
            extras.put("windowPath", wWindowPath.getText());
        }
        extras.put("stepAction",wActionType.getText());
        return extras;
    }

    /**
     * Replaces the drop-down choices of the window path and timeout fields with the previous
     * step's field names, once per dialog.
     */
    private void getFields() {
        if (!gotPreviousFields) {
            try {
                // The typed texts are saved first and put back after setItems, so filling the
                // lists does not lose what the user entered.
                String windowName = wWindowPath.getText();
                String timeout = wTimeout.getText();
                // When this returns null, the lists are left as they are and only the texts are
                // restored.
                RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
                if (r != null) {
                    wWindowPath.setItems(r.getFieldNames());
                    wTimeout.setItems(r.getFieldNames());
                }
                if (windowName != null) {
                    wWindowPath.setText(windowName);
                }
                if (timeout != null) {
                	wTimeout.setText(timeout);
                }
            } catch (ProcessStudioException ke) {
                // A lookup failure is only reported; gotPreviousFields is still set below, so no
                // retry happens on the next focus.
                commonControls.setMessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL, BaseMessages.getString(PKG, "Windows.WindowAction.Error.Title"),
                        BaseMessages.getString(PKG, "Windows.WindowAction.FailedToGetFields"));
            }
            gotPreviousFields = true;
        }
    }

    /**
     * Ends the spy session and un-minimizes the dialog without changing any field, unlike
     * updateDialog.
     */
    public void bringDialogInFront() {
        controller.disposeStepSpy(stepDialogName);
        shell.setMinimized(false);
    }
}
