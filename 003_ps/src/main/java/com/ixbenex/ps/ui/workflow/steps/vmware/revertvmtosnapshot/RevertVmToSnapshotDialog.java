/*
 * Builds the SWT dialog that edits a revert-to-snapshot step: its name, a shared vCenter
 * connection group, a shared input group holding the snapshot fields, and an editable combo for
 * the revert-to-latest value. open() lays out the widgets and then blocks in the event loop until
 * ok() or cancel() disposes the shell. ok() runs both validators into one message buffer. If any
 * errors are found, it shows them and keeps the dialog open; otherwise it copies the widget values
 * into the meta object. The combo's list of previous-step field names is filled lazily on its
 * first focus.
 */
package com.ixbenex.ps.ui.workflow.steps.vmware.revertvmtosnapshot;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareConnection;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareInputGroupField;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.vmware.revertvmtosnapshot.RevertVmToSnapshotMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RevertVmToSnapshotDialog extends BaseStepDialog implements StepDialogInterface {

	private static Class<?> PKG = RevertVmToSnapshotMeta.class;

	private RevertVmToSnapshotMeta input;

	private VMwareConnection vmwareConnection;

	private VMwareInputGroupField vmwareInputField;

	/**
	 * Makes getFields read the previous-step fields only once per dialog. It is set even when the
	 * lookup fails, so a failure is not retried on later focus events.
	 */
	private boolean gotPreviousFields = false;

	private ComboVar wRevertToLatestSnapshot;

	public RevertVmToSnapshotDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String sname) {
		super(parent, (BaseStepMeta) in, workflowMeta, sname);
		input = (RevertVmToSnapshotMeta) in;
	}

	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE);
		props.setLook(shell);
		setShellImage(shell, input);

		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Taken before any widget is filled. Filling widgets fires lsMod, which marks the step
		// changed, so this value is restored after layout and again on cancel.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "VMware.RevertToSnapshot.DialogTitle"));

		int middle = props.getMiddlePct();
		int margin = 4;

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
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		// The connection group goes directly under the step name. Its bottom control anchors the
		// input group, so it must be built before that group.
		vmwareConnection = new VMwareConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname, shell, true, false);
		FormData fdlcc = new FormData();
		fdlcc.left = new FormAttachment(0, 0);
		fdlcc.right = new FormAttachment(0, margin);
		fdlcc.top = new FormAttachment(wStepname, margin);
		vmwareConnection.setLayoutData(fdlcc);

		Control testConnectionGroup = vmwareConnection.getBottomUIControl();

		vmwareInputField = new VMwareInputGroupField(shell, input, lsMod, workflowMeta, props, stepname, shell, testConnectionGroup,
				vmwareConnection, true, false, true, true, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Group.Input.Multiple"));

		Control snapshotName = vmwareInputField.getSnapshotNameUIControl();

		// Revert to Snapshot
		Label wlRevertToLatestSnapshot = new Label(vmwareInputField.getOptionalFieldGroupUIControl(), SWT.RIGHT);
		wlRevertToLatestSnapshot.setText(BaseMessages.getString(PKG, "VMware.RevertToSnapshot.Label.RevertToLatestSnapshot"));
		props.setLook(wlRevertToLatestSnapshot);
		FormData fdlRevertToLatestSnapshot = new FormData();
		fdlRevertToLatestSnapshot.left = new FormAttachment(0, 0);
		fdlRevertToLatestSnapshot.right = new FormAttachment(middle, -margin);
		fdlRevertToLatestSnapshot.top = new FormAttachment(snapshotName, margin);
		wlRevertToLatestSnapshot.setLayoutData(fdlRevertToLatestSnapshot);
		wRevertToLatestSnapshot = new ComboVar(workflowMeta, vmwareInputField.getOptionalFieldGroupUIControl(), SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wRevertToLatestSnapshot);
		wRevertToLatestSnapshot.addModifyListener(lsMod);
		// Left editable so a literal or variable can be typed as well as a field name picked from
		// the list.
		wRevertToLatestSnapshot.setEditable(true);
		wRevertToLatestSnapshot.setToolTipText(BaseMessages.getString(PKG, "VMware.RevertToSnapshot.ToolTip.Values.Allowed"));
		FormData fdRevertToLatestSnapshot = new FormData();
		fdRevertToLatestSnapshot.left = new FormAttachment(middle, 0);
		fdRevertToLatestSnapshot.top = new FormAttachment(snapshotName, margin);
		fdRevertToLatestSnapshot.right = new FormAttachment(100, 0);
		wRevertToLatestSnapshot.setLayoutData(fdRevertToLatestSnapshot);
		wRevertToLatestSnapshot.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
			}

			// Shows a wait cursor while the previous-step fields load, then clears it. The Cursor
			// is disposed afterwards because SWT cursors hold native resources.
			public void focusGained(FocusEvent event) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				RevertVmToSnapshotDialog.this.getFields();
				shell.setCursor(null);
				busy.dispose();
			}

		});
		// A blank stored value leaves the combo empty rather than showing whitespace.
		if (StringUtils.isNotBlank(input.getRevertVMToLatestSnapshot())) {
			wRevertToLatestSnapshot.setText(input.getRevertVMToLatestSnapshot());
		}

		// Some buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));

		// The buttons are positioned below the input group's tab folder, the lowest part of the
		// form.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, vmwareInputField.getTabFolderUIControl());

		// Add listeners
		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};
		wCancel.addListener(SWT.Selection, lsCancel);

		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};
		wOK.addListener(SWT.Selection, lsOK);

		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};
		// Pressing Enter in the step name field counts as OK.
		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		setSize();

		input.setChanged(changed);

		shell.open();

		// Blocks here until the shell is disposed. The caller then gets the edited name after OK,
		// or null after cancel.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return stepname;
	}

	/**
	 * A null step name tells the caller nothing was accepted. Restoring the flag means that
	 * editing and then cancelling leaves the step marked as it was before the dialog opened.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	private void ok() {
		// Both validators append to this shared builder. Any text in it afterwards means at least
		// one check failed.
		StringBuilder missingValueErrorMessages = new StringBuilder("");

		// Validate for blank fields on ok button.
		CheckValidations.validateBlankFieldsOnOkButton(wStepname.getText(), vmwareConnection, true, false, false, vmwareInputField, missingValueErrorMessages);

		// Validate Optional Input Fields
		CheckValidations.validateRevertVMOptionalFields(wRevertToLatestSnapshot.getText(), vmwareInputField.getSnapshotCreatedDate(), vmwareInputField.getSnapshotName(),
				missingValueErrorMessages, BaseMessages.getString(PKG, "VMware.RevertToSnapshot.Exception.InputEntry"));

		// On failure nothing is written to input and the shell stays open, so the user can correct
		// the values and press OK again.
		if (missingValueErrorMessages.length() > 0) {
			new ErrorDialog(shell, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"),
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
			return;
		}

		// Assigned only after validation passes, so a rejected OK still leaves the earlier step
		// name as the return value.
		stepname = wStepname.getText(); // return value

		CommonMethods.setFieldValuesOnOkButton(input, vmwareConnection, true, false, true, vmwareInputField);

		// Stored exactly as typed or picked, whether a literal, a variable or a field name.
		input.setRevertVMToLatestSnapshot(wRevertToLatestSnapshot.getText());

		dispose();
	}

	private void getFields() {
		if (!gotPreviousFields) {
			try {
				// Saved before the items are replaced, then put back if non-blank, so a value
				// already typed or loaded survives the new list.
				String revertVMToLatestSnapshot = wRevertToLatestSnapshot.getText();
				// Fields come from the steps that feed this one. A null result leaves the list as
				// it was.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wRevertToLatestSnapshot.setItems(r.getFieldNames());
				}

				if (StringUtils.isNotBlank(revertVMToLatestSnapshot)) {
					wRevertToLatestSnapshot.setText(revertVMToLatestSnapshot);
				}
			} catch (ProcessStudioException pse) {
				// The error is reported but not rethrown, and focus handling continues normally
				// with an empty list.
				new ErrorDialog(shell, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepFields"), pse);
			}
			gotPreviousFields = true;
		}
	}
}
