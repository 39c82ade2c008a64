/*
 * Fills a ComboVar's drop-down list the first time the combo gains focus, showing a wait cursor
 * while it works. With no process list it offers the field names that the active workflow supplies
 * to its last step. With a process list it offers the running process names first and those field
 * names after them. Both paths read the active workflow from the ProcessStudio singleton and share
 * the gotPreviousFields flag, which stops the list being rebuilt on later focus events.
 */
package com.ixbenex.ps.ui.windowsapp.spy.events;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.studio.ProcessStudio;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.launchapp.RunningProcessList;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepMeta;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;

public class FieldFocusListener implements FocusListener {
    Shell shell;
    ComboVar control;
    ProcessStudio processStudio = ProcessStudio.getInstance();
    /**
     * Once set, later focus events do nothing, so each listener instance fills its combo at most
     * once.
     */
    private boolean gotPreviousFields;
    /**
     * Null selects the fields-only path in focusGained; only the three-argument constructor
     * supplies a list.
     */
    private List<RunningProcessList> rpl = null;

    public FieldFocusListener(Shell shell, ComboVar control) {
        this.shell = shell;
        this.control = control;
        rpl = null;
    }

    public FieldFocusListener(Shell shell, ComboVar control, List<RunningProcessList> rpl) {
        this.shell = shell;
        this.control = control;
        this.rpl = rpl;
    }

    public void focusGained(FocusEvent focusEvent) {
        // The wait cursor stays on while the lookup runs. The shell cursor is reset to null before
        // the cursor is disposed, because SWT cursors hold native resources.
        Cursor cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
        shell.setCursor(cursor);
        if (rpl == null) {
            getFields(shell);
        } else {
            getFieldsNAppsNPath(shell);
        }
        shell.setCursor(null);
        cursor.dispose();
    }

    public void focusLost(FocusEvent focusEvent) {
    }

    private void getFields(Shell shell) {
        WorkflowMeta wfMeta = processStudio.getActiveWorkflow();
        List<StepMeta> allSteps = wfMeta.getSteps();
        // With no steps the flag stays false, so the lookup is tried again on the next focus gain.
        if (!gotPreviousFields && (allSteps.size() > 0)) {
            try {
                StepMeta lastStep = allSteps.get(allSteps.size() - 1);
                // Asks for the fields arriving at the last step in the step list. A null result
                // leaves the combo untouched.
                RowMetaInterface r = wfMeta.getPrevStepFields(lastStep);
                if (r != null) {
                    // The items are set later on the UI thread through asyncExec, not during this
                    // focus event.
                    shell.getDisplay().asyncExec(() -> {
                        control.setItems(r.getFieldNames());
                    });
                }
            } catch (ProcessStudioException ke) {
                // A lookup failure is shown to the user, and the flag is still set below, so it is
                // not retried.
                new ErrorDialog(shell, "Error", "Failed to get Fields", ke);
            }
            gotPreviousFields = true;
        }
    }

    private void getFieldsNAppsNPath(Shell shell) {
        WorkflowMeta wfMeta = processStudio.getActiveWorkflow();
        List<StepMeta> allSteps = wfMeta.getSteps();
        if (!gotPreviousFields) {
            try {
                // Process names fill the first slots. For example, processes "A" and "B" with
                // fields "x" and "y" give the items A, B, x, y.
                String[] _currentProcesses = new String[rpl.size()];
                for (int i = 0; i < rpl.size(); i++) {
                    _currentProcesses[i] = rpl.get(i).getName();
                }
                // The current text is saved before setItems and written back after it, so a value
                // already in the combo survives the new item list.
                String winName = control.getText();
                StepMeta lastStep = null;
                RowMetaInterface r = null;
                if (allSteps.size() > 0) {
                    lastStep = allSteps.get(allSteps.size() - 1);
                    r = wfMeta.getPrevStepFields(lastStep);
                }
                if (r != null) {
                    String[] previoiusVar = r.getFieldNames();
                    if (_currentProcesses != null) {
                        int cpLen = _currentProcesses.length;
                        int pvLen = previoiusVar.length;
                        String[] _processPreviousVar = new String[cpLen + pvLen];
                        System.arraycopy(_currentProcesses, 0, _processPreviousVar, 0, cpLen);
                        System.arraycopy(previoiusVar, 0, _processPreviousVar, cpLen, pvLen);
                        control.setItems(_processPreviousVar);
                    }
                } else {
                    control.setItems(_currentProcesses);
                }
                if (winName != null) {
                    control.setText(winName);
                }
            } catch (ProcessStudioException ke) {
                new ErrorDialog(shell, "Error", "Failed to get Fields", ke);
            }
            // Set even when there are no steps or the lookup failed, unlike getFields.
            gotPreviousFields = true;
        }
    }
}
