package com.ixbenex.ps.ui.workflow.steps.vmware.common;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.core.widget.TextVar;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;
import com.vmware.vim25.mo.ServiceInstance;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Connection section shared by VMware step dialogs, with server, port, username and password rows
 * and a test button. Input steps get plain TextVar fields. Other steps get ComboVar fields whose
 * lists come from previous-step fields, plus a SecuredComboVar for the password.
 */
public class VMwareConnection extends Composite {

	private boolean gotPreviousFields = false;
	private boolean isInput = false;
	private ComboVar wvCenterServer;
	private ComboVar wvCenterPort;
	private ComboVar wvCenterUsername;
	private SecuredComboVar wvCenterPassword;
	private TextVar wivCenterServer;
	private TextVar wivCenterPort;
	private TextVar wivCenterUsername;
	private TextVar wivCenterPassword;
	private Group wTestConnectionGroup;
	private WorkflowMeta workflowMeta;
	private VMwareBaseMeta baseMeta;
	private String stepname;
	private Shell shell;

	public VMwareConnection(Composite parent, final VMwareBaseMeta baseMeta,
			final ModifyListener lsMod, Control controlOnTop,
			final WorkflowMeta workflowMeta, final PropsUI props,
			String stepName, final Shell shell, final boolean useServiceInstance,
			final boolean isInputStep) {

		super(parent, SWT.NONE);

		this.baseMeta = baseMeta;
		this.workflowMeta = workflowMeta;
		stepname = stepName;
		this.shell = shell;

		FormData fdlvCenterServer, fdvCenterServer, fdlvCenterPort, fdvCenterPort, fdlvCenterUsername, fdvCenterUsername, fdSecuredComboVar;

		props.setLook(this);
		isInput = isInputStep;

		/*
		 * Define Connection Group
		 */

		wTestConnectionGroup = new Group(shell, SWT.SHADOW_NONE);
		props.setLook(wTestConnectionGroup);
		wTestConnectionGroup.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
				"VMwareBaseMessages.Group.Connection"));
		FormLayout flTestConnectionGroupLayout = new FormLayout();
		flTestConnectionGroupLayout.marginWidth = 10;
		flTestConnectionGroupLayout.marginHeight = 10;
		wTestConnectionGroup.setLayout(flTestConnectionGroupLayout);
		// middle is the percentage split between the label column and the field column.
		int middle = props.getMiddlePct();
		int margin = 4;

		// VCenter Server
		Label wlvCenterServer = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlvCenterServer.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
				"VMwareBaseMessages.Label.vCenterServer"));
		props.setLook(wlvCenterServer);
		fdlvCenterServer = new FormData();
		fdlvCenterServer.left = new FormAttachment(0, 0);
		fdlvCenterServer.right = new FormAttachment(middle, -margin);
		fdlvCenterServer.top = new FormAttachment(controlOnTop, margin);
		wlvCenterServer.setLayoutData(fdlvCenterServer);
		fdvCenterServer = new FormData();
		fdvCenterServer.left = new FormAttachment(middle, 0);
		fdvCenterServer.top = new FormAttachment(controlOnTop, margin);
		fdvCenterServer.right = new FormAttachment(100, 0);

		// Input steps get plain text fields with no previous-step field lists.
		if (isInputStep) {
			wivCenterServer = new TextVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wivCenterServer.setEditable(true);
			props.setLook(wivCenterServer);
			wivCenterServer.addModifyListener(lsMod);
			wivCenterServer.setLayoutData(fdvCenterServer);
			// A blank stored value leaves the widget empty rather than writing spaces into it.
			if (StringUtils.isNotBlank(this.baseMeta.getvCenterServer())) {
				wivCenterServer.setText(this.baseMeta.getvCenterServer());
			}
		} else {
			// In this mode focusing any combo triggers the one-time load of previous-step field
			// names into the lists.
			wvCenterServer = new ComboVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wvCenterServer.setEditable(true);
			props.setLook(wvCenterServer);
			wvCenterServer.addModifyListener(lsMod);
			wvCenterServer.setLayoutData(fdvCenterServer);
			wvCenterServer.addFocusListener(new FocusListener() {
				public void focusLost(org.eclipse.swt.events.FocusEvent e) {
				}

				public void focusGained(org.eclipse.swt.events.FocusEvent e) {
					// Show a wait cursor while previous-step fields load. The Cursor holds a
					// native resource, so it is disposed right after the shell's cursor is reset.
					Cursor busy = new Cursor(shell.getDisplay(),
							SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});

			if (StringUtils.isNotBlank(this.baseMeta.getvCenterServer())) {
				wvCenterServer.setText(this.baseMeta.getvCenterServer());
			}
		}
		// VCenter Port
		Label wlvCenterPort = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlvCenterPort.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
				"VMwareBaseMessages.Label.vCenterPort"));
		props.setLook(wlvCenterPort);
		fdlvCenterPort = new FormData();
		fdlvCenterPort.left = new FormAttachment(0, 0);
		fdlvCenterPort.right = new FormAttachment(middle, -margin);
		// Each row's label hangs below whichever widget the chosen mode created for the row above.
		// Both are never created together.
		fdlvCenterPort.top = new FormAttachment(isInputStep ? wivCenterServer : wvCenterServer, margin);
		wlvCenterPort.setLayoutData(fdlvCenterPort);
		fdvCenterPort = new FormData();
		fdvCenterPort.left = new FormAttachment(middle, 0);
		fdvCenterPort.right = new FormAttachment(100, 0);

		if (isInputStep) {
			wivCenterPort = new TextVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wivCenterPort.setEditable(true);
			props.setLook(wivCenterPort);
			wivCenterPort.addModifyListener(lsMod);
			fdvCenterPort.top = new FormAttachment(wivCenterServer, margin);
			wivCenterPort.setLayoutData(fdvCenterPort);
			if (StringUtils.isNotBlank(this.baseMeta.getvCenterPort())) {
				wivCenterPort.setText(this.baseMeta.getvCenterPort());
			}
		} else {
			wvCenterPort = new ComboVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wvCenterPort.setEditable(true);
			props.setLook(wvCenterPort);
			wvCenterPort.addModifyListener(lsMod);
			fdvCenterPort.top = new FormAttachment(wvCenterServer, margin);
			wvCenterPort.setLayoutData(fdvCenterPort);
			wvCenterPort.addFocusListener(new FocusListener() {
				public void focusLost(org.eclipse.swt.events.FocusEvent e) {
				}

				public void focusGained(org.eclipse.swt.events.FocusEvent e) {
					Cursor busy = new Cursor(shell.getDisplay(),
							SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			if (StringUtils.isNotBlank(this.baseMeta.getvCenterPort())) {
				wvCenterPort.setText(this.baseMeta.getvCenterPort());
			}
		}

		// VCenter Username
		Label wlvCenterUsername = new Label(wTestConnectionGroup, SWT.RIGHT);
		wlvCenterUsername.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
				"VMwareBaseMessages.Label.vCenterUsername"));
		props.setLook(wlvCenterUsername);
		fdlvCenterUsername = new FormData();
		fdlvCenterUsername.left = new FormAttachment(0, 0);
		fdlvCenterUsername.right = new FormAttachment(middle, -margin);
		fdlvCenterUsername.top = new FormAttachment(isInputStep ? wivCenterPort : wvCenterPort, margin);
		wlvCenterUsername.setLayoutData(fdlvCenterUsername);
		fdvCenterUsername = new FormData();
		fdvCenterUsername.left = new FormAttachment(middle, 0);
		fdvCenterUsername.right = new FormAttachment(100, 0);

		if (isInputStep) {
			wivCenterUsername = new TextVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wivCenterUsername.setEditable(true);
			props.setLook(wivCenterUsername);
			wivCenterUsername.addModifyListener(lsMod);
			fdvCenterUsername.top = new FormAttachment(wivCenterPort, margin);
			wivCenterUsername.setLayoutData(fdvCenterUsername);
			if (StringUtils.isNotBlank(this.baseMeta.getvCenterUsername())) {
				wivCenterUsername.setText(this.baseMeta.getvCenterUsername());
			}
		} else {
			wvCenterUsername = new ComboVar(workflowMeta,
					wTestConnectionGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			wvCenterUsername.setEditable(true);
			props.setLook(wvCenterUsername);
			wvCenterUsername.addModifyListener(lsMod);
			fdvCenterUsername.top = new FormAttachment(wvCenterPort, margin);
			wvCenterUsername.setLayoutData(fdvCenterUsername);
			wvCenterUsername.addFocusListener(new FocusListener() {
				public void focusLost(org.eclipse.swt.events.FocusEvent e) {
				}

				public void focusGained(org.eclipse.swt.events.FocusEvent e) {
					Cursor busy = new Cursor(shell.getDisplay(),
							SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			if (StringUtils.isNotBlank(this.baseMeta.getvCenterUsername())) {
				wvCenterUsername.setText(this.baseMeta.getvCenterUsername());
			}
		}

		// VCenter Password
		if (isInputStep) {
			Label wlvCenterPassword = new Label(wTestConnectionGroup, SWT.RIGHT);
			wlvCenterPassword.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
					"VMwareBaseMessages.Label.vCenterPassword"));
			props.setLook(wlvCenterPassword);
			FormData fdlvCenterPassword = new FormData();
			fdlvCenterPassword.left = new FormAttachment(0, 0);
			fdlvCenterPassword.right = new FormAttachment(middle, -margin);
			fdlvCenterPassword.top = new FormAttachment(wivCenterUsername,
					margin);
			wlvCenterPassword.setLayoutData(fdlvCenterPassword);
			wivCenterPassword = new TextVar(workflowMeta, wTestConnectionGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD);
			wivCenterPassword.setEditable(true);
			props.setLook(wivCenterPassword);
			wivCenterPassword.addModifyListener(lsMod);
			FormData fdServerPasswordInputStep = new FormData();
			fdServerPasswordInputStep.left = new FormAttachment(middle, 0);
			fdServerPasswordInputStep.top = new FormAttachment(
					wivCenterUsername, margin);
			fdServerPasswordInputStep.right = new FormAttachment(100, 0);
			wivCenterPassword.setLayoutData(fdServerPasswordInputStep);
			// isNotEmpty rather than isNotBlank, so a password made only of spaces is still
			// restored.
			if (StringUtils.isNotEmpty(this.baseMeta.getvCenterPassword())) {
				wivCenterPassword.setText(this.baseMeta.getvCenterPassword());
			}
		} else {
			wvCenterPassword = new SecuredComboVar(workflowMeta,
					wTestConnectionGroup,
					BaseMessages.getString(CommonMethods.PKG_BASE,
							"VMwareBaseMessages.Label.vCenterPassword"));
			props.setLook(wvCenterPassword);
			// The secured combo carries its own label, so it spans the full width from the left
			// edge instead of starting at the middle column.
			fdSecuredComboVar = new FormData();
			fdSecuredComboVar.left = new FormAttachment(0, 0);
			fdSecuredComboVar.top = new FormAttachment(wvCenterUsername,
					-margin);
			fdSecuredComboVar.right = new FormAttachment(100, 0);
			wvCenterPassword.setLayoutData(fdSecuredComboVar);
			wvCenterPassword.addModifyListenerToSecuredComboVar(lsMod);
			wvCenterPassword.addFocusListenerToCombo(new FocusListener() {
				public void focusLost(org.eclipse.swt.events.FocusEvent e) {
				}

				public void focusGained(org.eclipse.swt.events.FocusEvent e) {
					Cursor busy = new Cursor(shell.getDisplay(),
							SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});

			// Restore the previously saved checkbox state
			if (this.baseMeta.isAcceptValueAsTextVar()) {
				wvCenterPassword
						.setCheckBoxSelection(this.baseMeta.isAcceptValueAsTextVar());
			}

			// isNotEmpty rather than isNotBlank, so a password made only of spaces is still
			// restored.
			if (StringUtils.isNotEmpty(this.baseMeta.getvCenterPassword())) {
				if (!wvCenterPassword.getCheckBoxSelection()) {
					// When the checkbox is clear, the password is read as a field choice. Loading
					// the previous-step fields first fills the combo's items before the stored
					// value is set.
					getFields();
				}
				wvCenterPassword.setValue(this.baseMeta.getvCenterPassword());
			}

		}

		// The group sits below controlOnTop, the same control the first row attaches to.
		FormData fTestConnectionGroup = new FormData();
		fTestConnectionGroup.left = new FormAttachment(0, margin);
		fTestConnectionGroup.top = new FormAttachment(controlOnTop, margin);
		fTestConnectionGroup.right = new FormAttachment(100, -margin);
		wTestConnectionGroup.setLayoutData(fTestConnectionGroup);

		Button wTestConnectionBtn = new Button(wTestConnectionGroup, SWT.PUSH);
		wTestConnectionBtn.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
				"VMwareBaseMessages.Button.TestConnection"));
		props.setLook(wTestConnectionBtn);
		FormData fdTestConnectionBtn = new FormData();
		// The button goes under the password widget of the active mode.
		if (isInputStep) {
			fdTestConnectionBtn.top = new FormAttachment(wivCenterPassword,
					margin);
		} else {
			fdTestConnectionBtn.top = new FormAttachment(wvCenterPassword,
					margin);
		}
		fdTestConnectionBtn.right = new FormAttachment(100, 0);
		wTestConnectionBtn.setLayoutData(fdTestConnectionBtn);

		Listener lsTest = new Listener() {
			public void handleEvent(Event e) {
				ServiceInstance serviceInstanceObj = null;
				String vmwareApiSessionId = null;
				CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
				try {
					// Input steps read the password as typed. Other steps read the SecuredComboVar
					// value, which may be a field name or text depending on its checkbox.
					if (isInputStep) {
						vmwareConnectionValues = CheckValidations
								.getVMwareConnectionDetails(
										wivCenterServer.getText(),
										wivCenterPort.getText(),
										wivCenterUsername.getText(),
										wivCenterPassword.getText(),
										workflowMeta, stepName, null, false,
										null);
					} else {
						vmwareConnectionValues = CheckValidations
								.getVMwareConnectionDetails(
										wvCenterServer.getText(),
										wvCenterPort.getText(),
										wvCenterUsername.getText(),
										wvCenterPassword.getValue(),
										workflowMeta, stepName, null, false,
										null);
					}

					// useServiceInstance chooses between a full ServiceInstance login and a
					// session-id request. Only one of the two results is ever set.
					if (useServiceInstance) {
						serviceInstanceObj = CommonMethods
								.getServiceInstanceObject(vmwareConnectionValues);
					} else {
						vmwareApiSessionId = CommonMethods
								.getVMwareApiSessionId(vmwareConnectionValues);
					}

					// Success is reported only when one of the two paths yielded a result. An
					// empty session id with no exception shows nothing at all.
					if (StringUtils.isNotBlank(vmwareApiSessionId)
							|| serviceInstanceObj != null) {
						MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
						mb.setMessage(BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Connection.Established.Message"));
						mb.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.MessageBox.Title.Success"));
						mb.open();
					}

				} catch (Exception ex) {
					// Validation failures and connection failures both end up here as one error
					// dialog with the exception's message.
					new com.ixbenex.ps.ui.core.dialog.ErrorDialog(
							shell,
							BaseMessages
									.getString(CommonMethods.PKG_BASE,
											"VMwareBaseMessages.MessageBox.Title.Failure"),
							ex.getLocalizedMessage());
				} finally {
					if (serviceInstanceObj != null) {
						// A service instance opened only for the test is logged out whether or not
						// the success message was shown.
						serviceInstanceObj.getServerConnection().logout();
					}
				}
			}
		};

		wTestConnectionBtn.addListener(SWT.Selection, lsTest);
	}

	/**
	 * Fills the drop down lists with the fields of the previous steps, once.
	 */
	private void getFields() {
		// Fields are loaded at most once per dialog, however many combos gain focus. The flag is
		// set even after a failure, so the error dialog does not reappear on every focus change.
		if (!gotPreviousFields) {
			try {

				// Remember the existing values in the drop down lists
				// Make sure we don't wipe it out!
				// Only do it for Server, Port and Username values
				String vCenterServer = wvCenterServer.getText();
				String vCenterPort = wvCenterPort.getText();
				String vCenterUsername = wvCenterUsername.getText();

				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				// With no field metadata the lists keep their current items, and the saved texts
				// are still put back.
				if (r != null) {
					wvCenterServer.setItems(r.getFieldNames());
					wvCenterPort.setItems(r.getFieldNames());
					wvCenterUsername.setItems(r.getFieldNames());
					// The password's items are refreshed, but its text is not saved or restored
					// here, unlike the three fields above.
					wvCenterPassword.setComboItems(r.getFieldNames());
				}

				if (StringUtils.isNotBlank(vCenterServer)) {
					wvCenterServer.setText(vCenterServer);
				}

				if (StringUtils.isNotBlank(vCenterPort)) {
					wvCenterPort.setText(vCenterPort);
				}

				if (StringUtils.isNotBlank(vCenterUsername)) {
					wvCenterUsername.setText(vCenterUsername);
				}
			} catch (ProcessStudioException pse) {
				new com.ixbenex.ps.ui.core.dialog.ErrorDialog(
						shell,
						BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Exception.PreviousStepFields"),
						BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Exception.PreviousStepFields"),
						pse);
			}
			gotPreviousFields = true;
		}
	}

	/**
	 * Each getter reads from the widget set that the mode chosen at construction created.
	 */
	public String getvCenterServer() {
		if (isInput) {
			return wivCenterServer.getText();
		}
		return wvCenterServer.getText();
	}

	public String getvCenterPort() {
		if (isInput) {
			return wivCenterPort.getText();
		}
		return wvCenterPort.getText();
	}

	public String getvCenterUsername() {
		if (isInput) {
			return wivCenterUsername.getText();
		}
		return wvCenterUsername.getText();
	}

	/**
	 * For non-input steps this returns the SecuredComboVar value, not its display text.
	 */
	public String getvCenterPassword() {
		if (isInput) {
			return wivCenterPassword.getText();
		}
		return wvCenterPassword.getValue();
	}

	/**
	 * Only the non-input layout creates the password SecuredComboVar that this reads.
	 */
	public boolean isAcceptValueAsTextVar() {
		return wvCenterPassword.getCheckBoxSelection();
	}

	/**
	 * Callers attach the controls that follow to this group, so they land below the whole
	 * connection section.
	 */
	public Control getBottomUIControl() {
		return wTestConnectionGroup;
	}
}
