/*
 * Builds and runs a modal SWT dialog that edits one workflow step's settings: its step name, a
 * VMware connection, a shared input group, and a compute resource type and name. open() lays out
 * the widgets, loads the saved values, then blocks in the event loop until ok() or cancel()
 * disposes the shell. ok() validates every required value before writing back to the metadata
 * object. cancel() writes nothing back. getFields() fills both compute resource combos with the
 * previous step's field names, once per dialog, the first time either combo gets focus. The Get
 * button picks a resource with a browser chosen by the entered compute resource type.
 */
package com.ixbenex.ps.ui.workflow.steps.vmware.converttemplatetovm;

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
import com.ixbenex.ps.workflow.steps.vmware.converttemplatetovm.ConvertTemplateToVmMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;
import com.ixbenex.ps.workflow.steps.vmware.utils.TargetLocationMethods;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class is responsible for displaying a dialog when the user wants to edit
 * the {@link ConvertTemplateToVmMeta}. The user can modify step specific
 * metadata that defines how the action will behave in a workflow
 */
public class ConvertTemplateToVmDialog extends BaseStepDialog implements
		StepDialogInterface {

	/**
	 * Message bundle anchor used for the dialog title and the standard step name, OK and Cancel
	 * texts; the VMware texts come from CommonMethods.PKG_BASE instead.
	 */
	private static Class<?> PKG = ConvertTemplateToVmMeta.class;
	/**
	 * The step metadata being edited; its compute resource fields are written only when ok()
	 * passes validation.
	 */
	private ConvertTemplateToVmMeta input;
	/**
	 * Shared by the input group, the Get button's resource browser and ok(), so every lookup and
	 * save uses the same connection settings.
	 */
	private VMwareConnection vmwareConnection;
	private VMwareInputGroupField vmwareInputField;
	/**
	 * Guards getFields() so the previous step's fields are fetched at most once per dialog, even
	 * when both combos gain focus.
	 */
	private boolean gotPreviousFields = false;

	/**
	 * Kept as fields rather than locals because ok() and getFields() read and refill them after
	 * open() has built them.
	 */
	private ComboVar wComputeResourceType;
	private ComboVar wComputeResourceName;

	/**
	 * The same object is cast to BaseStepMeta for the superclass and to ConvertTemplateToVmMeta
	 * for input, so anything else passed in fails with a ClassCastException.
	 */
	public ConvertTemplateToVmDialog(Shell parent, Object in,
			WorkflowMeta workflowMeta, String stepName) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepName);
		input = (ConvertTemplateToVmMeta) in;
	}

	/**
	 * Returns the step name after OK, or null after Cancel or a window close; the call blocks
	 * until the shell is disposed.
	 */
	@Override
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN
				| SWT.MAX);
		props.setLook(shell);
		setShellImage(shell, input);

		// Attached to every editable widget so that any edit marks the metadata as changed.
		ModifyListener lsMod = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Captured before the widgets are filled, because setting their text fires lsMod; the
		// value is restored just before the shell opens, so opening alone does not mark the step
		// dirty.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG,
				"VMware.ConvertTemplateToVm.DialogTitle"));

		// Percentage that splits each row into a right-aligned label column on the left and an
		// input column on the right.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname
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

		/*
		 * ******************************
		 * Connection group starts here/
		 ******************************/

		// VMware connection details.
		vmwareConnection = new VMwareConnection(shell, input, lsMod, wStepname,
				workflowMeta, props, stepname, shell, true, false);
		// Anchors the connection block directly below the step name field.
		FormData fdlcc = new FormData();
		fdlcc.left = new FormAttachment(0, 0);
		fdlcc.right = new FormAttachment(0, margin);
		fdlcc.top = new FormAttachment(wStepname, margin);
		vmwareConnection.setLayoutData(fdlcc);

		// The lowest control of the connection block, handed to the input group so it is laid out
		// beneath it.
		Control testConnectionGroup = vmwareConnection.getBottomUIControl();

		/****************************
		 * VMware input group starts here.
		 *****************************/
		vmwareInputField = new VMwareInputGroupField(shell, input, lsMod,
				workflowMeta, props, stepname, shell, testConnectionGroup,
				vmwareConnection, false, true, false, true, BaseMessages
						.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Group.Input.Multiple"));

		// The template name control is the anchor for the two compute resource rows added below it
		// inside the input group.
		Control wTemplateName = vmwareInputField.getTemplateNameUIControl();
		Group inputFieldGroup = vmwareInputField.getInputFieldGroupUIControl();

		// The compute resource type
		Label wlComputeResourceType = new Label(inputFieldGroup, SWT.RIGHT);
		wlComputeResourceType.setText(BaseMessages.getString(
				CommonMethods.PKG_BASE, "VMwareBaseMessages.Label.ComputeResourceType"));
		props.setLook(wlComputeResourceType);
		FormData fdlComputeResourceType = new FormData();
		fdlComputeResourceType.left = new FormAttachment(0, 0);
		fdlComputeResourceType.right = new FormAttachment(middle, -margin);
		fdlComputeResourceType.top = new FormAttachment(wTemplateName, margin);
		wlComputeResourceType.setLayoutData(fdlComputeResourceType);
		wComputeResourceType = new ComboVar(workflowMeta, inputFieldGroup,
				SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wComputeResourceType);
		wComputeResourceType.addModifyListener(lsMod);
		wComputeResourceType.setEditable(true);
		wComputeResourceType
				.setToolTipText(BaseMessages
						.getString(
								CommonMethods.PKG_BASE,
								"VMwareBaseMessages.ToolTip.ComputeResourceType.Values.Allowed"));
		FormData fdComputeResourceType = new FormData();
		fdComputeResourceType.left = new FormAttachment(middle, 0);
		fdComputeResourceType.top = new FormAttachment(wTemplateName, margin);
		fdComputeResourceType.right = new FormAttachment(100, 0);
		wComputeResourceType.setLayoutData(fdComputeResourceType);
		// The wait cursor covers the synchronous field lookup; it is disposed afterwards because
		// an SWT Cursor holds an OS resource that is not freed automatically.
		wComputeResourceType.addFocusListener(new FocusListener() {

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

		// A blank saved value leaves the combo empty instead of writing an empty string into it.
		if (StringUtils.isNotBlank(input.getComputeResourceType())) {
			wComputeResourceType.setText(input.getComputeResourceType());
		}

		// The compute resource name
		Label wlComputeResourceName = new Label(inputFieldGroup, SWT.RIGHT);
		wlComputeResourceName.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Label.ComputeResourceName"));
		props.setLook(wlComputeResourceName);
		FormData fdlComputeResourceName = new FormData();
		fdlComputeResourceName.left = new FormAttachment(0, 0);
		fdlComputeResourceName.right = new FormAttachment(middle, -margin);
		fdlComputeResourceName.top = new FormAttachment(wComputeResourceType, margin);
		wlComputeResourceName.setLayoutData(fdlComputeResourceName);
		wComputeResourceName = new ComboVar(workflowMeta, inputFieldGroup,
				SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wComputeResourceName);
		wComputeResourceName.addModifyListener(lsMod);
		wComputeResourceName.setEditable(true);
		FormData fdComputeResourceName = new FormData();
		fdComputeResourceName.left = new FormAttachment(middle, 0);
		fdComputeResourceName.top = new FormAttachment(wComputeResourceType, margin);
		// The name combo stops at 92% of the width, leaving 93 to 100% free for the Get button on
		// the same row.
		fdComputeResourceName.right = new FormAttachment(92, 0);
		wComputeResourceName.setLayoutData(fdComputeResourceName);
		wComputeResourceName.addFocusListener(new FocusListener() {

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

		if (StringUtils.isNotBlank(input.getComputeResourceName())) {
			wComputeResourceName.setText(input.getComputeResourceName());
		}

		// The button to get compute resource name
		Button wGetComputeResourceNames = new Button(inputFieldGroup, SWT.PUSH);
		wGetComputeResourceNames.setText(BaseMessages.getString(
				CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
		props.setLook(wGetComputeResourceNames);
		FormData fdGetComputeResourceNamesButton = new FormData();
		fdGetComputeResourceNamesButton.left = new FormAttachment(93, 0);
		fdGetComputeResourceNamesButton.top = new FormAttachment(wComputeResourceType, margin);
		fdGetComputeResourceNamesButton.right = new FormAttachment(100, 0);
		wGetComputeResourceNames.setLayoutData(fdGetComputeResourceNamesButton);
		// Validates the typed type text, which may be a variable or a previous-step field, through
		// validateTargetResourceField; that call appends any problems to errorMessages and returns
		// the resolved type. The resolved type then selects the SDK object type for the resource
		// browser.
		Listener lsGetComputeResourceNames = new Listener() {
			public void handleEvent(Event e) {
				String computeResourceName = null;
				StringBuilder errorMessages = new StringBuilder("");
				String computeResourceType = TargetLocationMethods
						.validateTargetResourceField(
								vmwareConnection,
								workflowMeta,
								stepname,
								wComputeResourceType.getText(),
								false,
								BaseMessages.getString(
										CommonMethods.PKG_BASE,
										"VMwareBaseMessages.Exception.Invalid.ComputeResourceType"),
								BaseMessages.getString(
										CommonMethods.PKG_BASE,
										"VMwareBaseMessages.Missing.ComputeResourceType"),
								BaseMessages.getString(
										CommonMethods.PKG_BASE,
										"VMwareBaseMessages.Exception.PreviousStepField.ComputeResourceType"),
								errorMessages);
				// If validateTargetResourceField returns error, show the
				// message
				// dialog
				if (StringUtils.isNotBlank(errorMessages)) {
					// Any validation message stops the lookup, so no browser opens with an
					// unresolved type.
					new ErrorDialog(shell, BaseMessages.getString(
							CommonMethods.PKG_BASE,
							"VMwareBaseMessages.MessageBox.Title.Failure"),
							CommonMethods
									.getFormattedErrorMessages(errorMessages
											.toString()));
					// Get the compute resource names if the computeResourceType
					// is set
				} else if (StringUtils.equalsIgnoreCase(computeResourceType,
						"Cluster")) {
					computeResourceName = TargetLocationMethods
							.getSelectedResourceNameBySDK(
									vmwareConnection,
									workflowMeta,
									shell,
									stepname,
									"ClusterComputeResource",
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Exception.Cluster"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.Cluster"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.ClusterSelect"));
				} else if (StringUtils.equalsIgnoreCase(computeResourceType,
						"Host")) {
					computeResourceName = TargetLocationMethods
							.getSelectedResourceNameBySDK(
									vmwareConnection,
									workflowMeta,
									shell,
									stepname,
									"HostSystem",
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Exception.HostList"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.Host"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.HostSelect"));
				} else if (StringUtils.equalsIgnoreCase(computeResourceType,
						"vApp")) {
					computeResourceName = TargetLocationMethods
							.getSelectedResourceNameBySDK(
									vmwareConnection,
									workflowMeta,
									shell,
									stepname,
									"VirtualApp",
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Exception.VirtualApp"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.VirtualApp"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.VirtualAppSelect"));
				} else {
					computeResourceName = TargetLocationMethods
							.getSelectedResourceNameBySDK(
									vmwareConnection,
									workflowMeta,
									shell,
									stepname,
									"ResourcePool",
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Exception.ResourcePool"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.ResourcePool"),
									BaseMessages
											.getString(
													CommonMethods.PKG_BASE,
													"VMwareBaseMessages.Explorer.ResourcePoolSelect"));
				}
				// A blank result, such as when no resource was chosen, keeps whatever name was
				// already in the combo.
				if (StringUtils.isNotBlank(computeResourceName)) {
					wComputeResourceName.setText(computeResourceName);
				}
			}
		};
		wGetComputeResourceNames.addListener(SWT.Selection, lsGetComputeResourceNames);

		// Some buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		// OK and Cancel are placed below the input group's tab folder, the lowest part of the
		// layout.
		setButtonPositions(new Button[] { wOK, wCancel }, margin,
				vmwareInputField.getTabFolderUIControl());

		// Add listeners for cancel and OK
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
		// Pressing Enter in the step name field acts as OK.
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
		input.setChanged(changed);
		shell.open();
		// Standard SWT modal loop: events are processed here until ok() or cancel() disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * Called when the user cancels the dialog. The changes will not be stored
	 * in the meta data.
	 */
	private void cancel() {
		// A null step name tells the caller the dialog was cancelled; restoring changed discards
		// the dirty mark left by edits typed during the session.
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/** Called when the user presses the OK button. */
	private void ok() {
		// Every missing value is appended to one builder, so the user sees all problems in a
		// single error dialog; on any error the dialog stays open and nothing is saved.
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		CheckValidations.validateBlankFieldsOnOkButton(wStepname.getText(),
				vmwareConnection, false, true, false, vmwareInputField,
				missingValueErrorMessages);
		CheckValidations.checkMissingValue(
				wComputeResourceType.getText(), BaseMessages.getString(
						CommonMethods.PKG_BASE,
						"VMwareBaseMessages.Missing.ComputeResourceType"),
				missingValueErrorMessages, false);
		CheckValidations.checkMissingValue(
				wComputeResourceName.getText(), BaseMessages.getString(
						CommonMethods.PKG_BASE,
						"VMwareBaseMessages.Missing.ComputeResourceName"),
				missingValueErrorMessages, false);
		if (missingValueErrorMessages.length() > 0) {
			new ErrorDialog(shell,
					BaseMessages.getString(CommonMethods.PKG_BASE,
							"VMwareBaseMessages.MessageBox.Title.Failure"),
					CommonMethods
							.getFormattedErrorMessages(missingValueErrorMessages
									.toString()));
		} else {
			// The connection and input group values are written first, then the two compute
			// resource values; dispose() then ends the event loop in open().
			stepname = wStepname.getText();
			CommonMethods.setFieldValuesOnOkButton(input, vmwareConnection,
					false, true, false, vmwareInputField);
			input.setComputeResourceType(wComputeResourceType.getText());
			input.setComputeResourceName(wComputeResourceName.getText());
			dispose();
		}

	}

	/**
	 * Method is called to get the fields of the previous steps
	 */
	private void getFields() {
		// The current combo texts are saved before the item lists are replaced and put back
		// afterwards, so values already entered survive the refresh.
		if (!gotPreviousFields) {
			try {
				String computeResourceType = wComputeResourceType
						.getText();
				String computeResourceName = wComputeResourceName
						.getText();
				// Both combos get the same list of incoming field names, so either value can be
				// taken from a previous step; a null result leaves the item lists unchanged.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wComputeResourceType.setItems(r.getFieldNames());
					wComputeResourceName.setItems(r.getFieldNames());
				}
				if (StringUtils.isNotBlank(computeResourceType)) {
					wComputeResourceType.setText(computeResourceType);
				}
				if (StringUtils.isNotBlank(computeResourceName)) {
					wComputeResourceName.setText(computeResourceName);
				}
			} catch (ProcessStudioException pse) {
				new ErrorDialog(shell, BaseMessages.getString(
						CommonMethods.PKG_BASE,
						"VMwareBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Exception.PreviousStepFields"), pse);
			}
			// Set after the try/catch, so a failed lookup is not retried while this dialog stays
			// open.
			gotPreviousFields = true;
		}
	}

}
