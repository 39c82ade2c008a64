/*
 * Builds the Input tab of a VMware step dialog: a CTabFolder with one tab, whose group holds up to
 * three sets of editors chosen by the constructor flags. These are a virtual machine name, a
 * template name, and a nested pair of snapshot created-date and snapshot name fields. Each editor
 * is a combo prefilled from the step metadata, and all of them share one lazily filled list of the
 * previous step's field names. Each also has a Get button that asks CommonMethods to let the user
 * pick a value through the VMware connection. The constructor builds every enabled widget,
 * getFields fills the dropdowns on first focus, and the getters hand values and controls back to
 * the owning dialog.
 */
package com.ixbenex.ps.ui.workflow.steps.vmware.common;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.widgets.Shell;

/**
 * The tab folder built here is parented on the shell passed in, not on this composite, so it is
 * laid out and disposed with the shell; this composite itself only receives the look from props.
 */
public class VMwareInputGroupField extends Composite {

	/**
	 * Set once getFields has run, whether or not reading the previous step's fields succeeded, so
	 * the field-name lists are fetched at most once per instance and a failure is not retried on
	 * later focus events.
	 */
	private boolean gotPreviousFields = false;
	/**
	 * Each combo is created only when its flag is set in the constructor; when the flag is false
	 * the field stays null, and its getters must not be called.
	 */
	private ComboVar wVirtualMachineName;
	private ComboVar wTemplateName;
	/**
	 * wSnapshotCreatedDate and wSnapshotName are created together under isSnapshotDateField and
	 * live inside wOptionalInputFieldGroup rather than directly in wInputFieldGroup.
	 */
	private ComboVar wSnapshotCreatedDate;
	private ComboVar wSnapshotName;
	private CTabFolder wTabFolder;
	private Group wInputFieldGroup;
	/**
	 * Created only when isSnapshotDateField is true, so getOptionalFieldGroupUIControl returns
	 * null otherwise.
	 */
	private Group wOptionalInputFieldGroup;
	private WorkflowMeta workflowMeta;
	private VMwareBaseMeta baseMeta;
	private String stepName;
	private Shell shell;
	/**
	 * Flags copied from the constructor; getFields checks them so it touches only the combos that
	 * were actually created.
	 */
	private boolean isVMNameField = false;
	private boolean isTemplateNameField = false;
	private boolean isSnapshotDateField = false;

	/**
	 * @param parent
	 *            Composite to put this composite on
	 * @param baseMeta
	 *            vSphere base meta objects
	 * @param lsMod
	 *            the modify listener
	 * @param workflowMeta
	 *            Current workflowMeta
	 * @param props
	 *            Thick client properties
	 * @param stepName
	 *            Current step name
	 * @param shell
	 *            The current shell
	 * @param bottomControl
	 *            Previous top composite control
	 * @param vmwareConnection
	 *            VMwareConnection object
	 * @param isVMNameField
	 *            True if need virtual machine name in this composite
	 * @param isTemplateNameField
	 *            True if need template name in this composite
	 * @param isSnapshotDateField
	 *            True if need snapshot details in this composite
	 * @param useServiceInstance
	 *            True if vSphere SDK is available and using the same
	 * @param inputGroupLabel
	 *            Label of the input group field
	 */
	public VMwareInputGroupField(Composite parent, VMwareBaseMeta baseMeta, ModifyListener lsMod,
			WorkflowMeta workflowMeta, PropsUI props, final String stepName, final Shell shell,
			Control bottomControl, final VMwareConnection vmwareConnection, boolean isVMNameField,
			boolean isTemplateNameField, boolean isSnapshotDateField, final boolean useServiceInstance,
			String inputGroupLabel) {
		super(parent, SWT.NONE);
		this.baseMeta = baseMeta;
		this.workflowMeta = workflowMeta;
		this.stepName = stepName;
		this.shell = shell;
		props.setLook(this);
		this.isVMNameField = isVMNameField;
		this.isTemplateNameField = isTemplateNameField;
		this.isSnapshotDateField = isSnapshotDateField;
		// middle is the percentage column splitting labels from combos. For example, with middle
		// at 35 a label runs from the left edge to 35% minus 4 pixels, its combo from 35% to 92%,
		// and its Get button from 93% to 100%, giving every row the same three columns.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Input tab...
		//
		wTabFolder = new CTabFolder(shell, SWT.BORDER);

		props.setLook(wTabFolder, 5);

		// The folder gets its own layout data only at the end of the constructor, after all tab
		// contents exist.
		CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
		wInputTab.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Tab.Input"));

		Composite wInputTabComposite = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wInputTabComposite);

		FormLayout flInputlayout = new FormLayout();
		flInputlayout.marginWidth = 10;
		flInputlayout.marginHeight = 10;
		wInputTabComposite.setLayout(flInputlayout);

		FormData fdFirstTab = new FormData();
		fdFirstTab.left = new FormAttachment(0, 0);
		fdFirstTab.top = new FormAttachment(0, 0);
		fdFirstTab.right = new FormAttachment(100, 0);
		fdFirstTab.bottom = new FormAttachment(500, -margin);
		wInputTabComposite.setLayoutData(fdFirstTab);
		wInputTabComposite.setFocus();
		wInputTabComposite.layout();
		// Binding the composite to the tab makes it the visible content once wInputTab is selected
		// at the end of the constructor.
		wInputTab.setControl(wInputTabComposite);

		// Input Fields Group
		props.setLook(wInputTabComposite);

		wInputFieldGroup = new Group(wInputTabComposite, SWT.SHADOW_NONE);
		props.setLook(wInputFieldGroup);
		wInputFieldGroup.setText(inputGroupLabel);

		FormLayout flInputsLayout = new FormLayout();
		flInputsLayout.marginWidth = 10;
		flInputsLayout.marginHeight = 10;

		wInputFieldGroup.setLayout(flInputsLayout);
		FormData fdInputFieldGroup = new FormData();
		fdInputFieldGroup.left = new FormAttachment(0, margin);
		// The group is placed below bottomControl, the dialog control that precedes this block,
		// with a 4-pixel margin on the left, top and right.
		fdInputFieldGroup.top = new FormAttachment(bottomControl, margin);
		fdInputFieldGroup.right = new FormAttachment(100, -margin);
		wInputFieldGroup.setLayoutData(fdInputFieldGroup);

		// Virtual Machine Name Option
		if (isVMNameField) {
			// The VM name row sits at the top of the group; the template row and the snapshot
			// group attach below wVirtualMachineName when it exists, so this block must run before
			// theirs.
			Label wlVirtualMachineName = new Label(wInputFieldGroup, SWT.RIGHT);
			wlVirtualMachineName.setText(
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Label.VirtualMachineName"));
			props.setLook(wlVirtualMachineName);
			FormData fdlVirtualMachineName = new FormData();
			fdlVirtualMachineName.left = new FormAttachment(0, 0);
			fdlVirtualMachineName.right = new FormAttachment(middle, -margin);
			fdlVirtualMachineName.top = new FormAttachment(0, margin);
			wlVirtualMachineName.setLayoutData(fdlVirtualMachineName);

			wVirtualMachineName = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			props.setLook(wVirtualMachineName);
			wVirtualMachineName.addModifyListener(lsMod);
			wVirtualMachineName.setEditable(true);
			FormData fdVirtualMachineName = new FormData();
			fdVirtualMachineName.left = new FormAttachment(middle, 0);
			fdVirtualMachineName.top = new FormAttachment(0, margin);
			fdVirtualMachineName.right = new FormAttachment(92, 0);
			wVirtualMachineName.setLayoutData(fdVirtualMachineName);
			// Any focus on the combo triggers getFields, but only the first focus anywhere in the
			// composite does real work, because of gotPreviousFields.
			wVirtualMachineName.addFocusListener(new FocusListener() {
				// Fill the list with the field names of the previous step
				public void focusLost(FocusEvent evt) {
				}

				public void focusGained(FocusEvent evt) {
					// The busy cursor covers only the synchronous getFields call; afterwards the
					// shell cursor is reset to the default and the cursor is disposed, since SWT
					// cursors hold native resources.
					Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			// A blank stored name is skipped, leaving the combo empty instead of showing
			// whitespace.
			if (StringUtils.isNotBlank(this.baseMeta.getVirtualMachineName())) {
				wVirtualMachineName.setText(this.baseMeta.getVirtualMachineName());
			}

			// Get Virtual Machines List Button
			Button wGetVMs = new Button(wInputFieldGroup, SWT.PUSH);
			wGetVMs.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
			props.setLook(wGetVMs);
			FormData fdGetVMsButton = new FormData();
			fdGetVMsButton.left = new FormAttachment(93, 0);
			fdGetVMsButton.top = new FormAttachment(0, margin);
			fdGetVMsButton.right = new FormAttachment(100, 0);
			wGetVMs.setLayoutData(fdGetVMsButton);

			Listener lsGetVMs = new Listener() {
				public void handleEvent(Event event) {
					String virtualMachineName = null;
					// useServiceInstance picks the SDK browser, called with false so it lists
					// virtual machines rather than templates; otherwise the REST lookup is used.
					// Either path returns the chosen name.
					if (useServiceInstance) {
						virtualMachineName = CommonMethods.getVmOrTemplateNameBySDK(vmwareConnection, workflowMeta,
								shell, stepName, false, BaseMessages.getString(CommonMethods.PKG_BASE,
										"VMwareBaseMessages.Exception.VMList"),
								BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.VM"),
								BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.VMSelect"));
					} else {
						virtualMachineName = CommonMethods.getVirtualMachineNameByREST(vmwareConnection, workflowMeta,
								shell, stepName);
					}
					// A blank or null result, such as when no machine was picked, leaves the
					// current text untouched.
					if (StringUtils.isNotBlank(virtualMachineName)) {
						wVirtualMachineName.setText(virtualMachineName);
					}
				}
			};
			wGetVMs.addListener(SWT.Selection, lsGetVMs);
		}

		// Virtual Machine Template Name Option
		if (isTemplateNameField) {
			Label wlTemplateName = new Label(wInputFieldGroup, SWT.RIGHT);
			wlTemplateName
					.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Label.TemplateName"));
			props.setLook(wlTemplateName);
			FormData fdlTemplateName = new FormData();
			fdlTemplateName.left = new FormAttachment(0, 0);
			fdlTemplateName.right = new FormAttachment(middle, -margin);
			// Without a VM name row the template row moves to the top of the group; the same
			// choice is repeated for label, combo and button so the three stay aligned on one row.
			if (isVMNameField) {
				fdlTemplateName.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdlTemplateName.top = new FormAttachment(0, margin);
			}
			wlTemplateName.setLayoutData(fdlTemplateName);

			wTemplateName = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			props.setLook(wTemplateName);
			wTemplateName.addModifyListener(lsMod);
			wTemplateName.setEditable(true);
			FormData fdTemplateName = new FormData();
			fdTemplateName.left = new FormAttachment(middle, 0);
			fdTemplateName.right = new FormAttachment(92, 0);
			if (isVMNameField) {
				fdTemplateName.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdTemplateName.top = new FormAttachment(0, margin);
			}
			wTemplateName.setLayoutData(fdTemplateName);
			wTemplateName.addFocusListener(new FocusListener() {
				// Fill the list with the field names of the previous step
				public void focusLost(FocusEvent evt) {
				}

				public void focusGained(FocusEvent evt) {
					Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			// Prefills from the stored template name only when it has non-blank content.
			if (StringUtils.isNotBlank(this.baseMeta.getTemplateName())) {
				wTemplateName.setText(this.baseMeta.getTemplateName());
			}

			// Get Templates button
			Button wGetTemplates = new Button(wInputFieldGroup, SWT.PUSH);
			wGetTemplates.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
			props.setLook(wGetTemplates);
			FormData fdGetTemplatesButton = new FormData();
			fdGetTemplatesButton.left = new FormAttachment(93, 0);
			if (isVMNameField) {
				fdGetTemplatesButton.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdGetTemplatesButton.top = new FormAttachment(0, margin);
			}
			fdGetTemplatesButton.right = new FormAttachment(100, 0);
			wGetTemplates.setLayoutData(fdGetTemplatesButton);

			Listener lsGetTemplates = new Listener() {
				public void handleEvent(Event event) {
					// Templates are always listed through the SDK helper, with true selecting
					// templates, regardless of useServiceInstance.
					String templateName = CommonMethods.getVmOrTemplateNameBySDK(vmwareConnection, workflowMeta, shell,
							stepName, true,
							BaseMessages.getString(CommonMethods.PKG_BASE,
									"VMwareBaseMessages.Exception.TemplateList"),
							BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.Template"),
							BaseMessages.getString(CommonMethods.PKG_BASE,
									"VMwareBaseMessages.Explorer.TemplateSelect"));
					if (StringUtils.isNotBlank(templateName)) {
						wTemplateName.setText(templateName);
					}
				}
			};

			wGetTemplates.addListener(SWT.Selection, lsGetTemplates);
		}

		// Snapshot Group Name Option
		if (isSnapshotDateField) {
			// The snapshot fields get their own nested group inside the input group, titled with
			// the optional-group message.
			wOptionalInputFieldGroup = new Group(wInputFieldGroup, SWT.SHADOW_NONE);
			props.setLook(wOptionalInputFieldGroup);
			wOptionalInputFieldGroup
					.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Group.Optional"));

			FormLayout flOptionalInputFieldGroup = new FormLayout();
			flOptionalInputFieldGroup.marginWidth = 10;
			flOptionalInputFieldGroup.marginHeight = 10;
			wOptionalInputFieldGroup.setLayout(flOptionalInputFieldGroup);
			FormData fdOptionalInputFieldGroup = new FormData();
			fdOptionalInputFieldGroup.left = new FormAttachment(0, 0);
			// The nested group sits below the template row when that row exists, otherwise below
			// the VM name row.
			fdOptionalInputFieldGroup.top = new FormAttachment(
					isTemplateNameField ? wTemplateName : wVirtualMachineName, margin);
			fdOptionalInputFieldGroup.right = new FormAttachment(100, -margin);
			wOptionalInputFieldGroup.setLayoutData(fdOptionalInputFieldGroup);

			// Snapshot Created Date Option
			Label wlSnapshotCreatedDate = new Label(wOptionalInputFieldGroup, SWT.RIGHT);
			wlSnapshotCreatedDate.setText(BaseMessages.getString(CommonMethods.PKG_BASE,
					"VMwareBaseMessages.Label.SnapshotCreatedDate"));
			props.setLook(wlSnapshotCreatedDate);
			FormData fdlSnapshotCreatedDate = new FormData();
			fdlSnapshotCreatedDate.left = new FormAttachment(0, 0);
			fdlSnapshotCreatedDate.right = new FormAttachment(middle, -margin);
			if (isVMNameField) {
				fdlSnapshotCreatedDate.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdlSnapshotCreatedDate.top = new FormAttachment(0, margin);
			}
			wlSnapshotCreatedDate.setLayoutData(fdlSnapshotCreatedDate);

			wSnapshotCreatedDate = new ComboVar(workflowMeta, wOptionalInputFieldGroup,
					SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			props.setLook(wSnapshotCreatedDate);
			wSnapshotCreatedDate.addModifyListener(lsMod);
			wSnapshotCreatedDate.setEditable(true);
			FormData fdSnapshotCreatedDate = new FormData();
			fdSnapshotCreatedDate.left = new FormAttachment(middle, 0);
			if (isVMNameField) {
				fdSnapshotCreatedDate.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdSnapshotCreatedDate.top = new FormAttachment(0, margin);
			}
			fdSnapshotCreatedDate.right = new FormAttachment(92, 0);
			wSnapshotCreatedDate.setLayoutData(fdSnapshotCreatedDate);
			wSnapshotCreatedDate.addFocusListener(new FocusListener() {
				// Fill the list with the field names of the previous step
				public void focusLost(FocusEvent evt) {
				}

				public void focusGained(FocusEvent evt) {
					Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			// Prefills the created date from the metadata only when it is not blank, as with the
			// other rows.
			if (StringUtils.isNotBlank(this.baseMeta.getSnapshotCreatedDate())) {
				wSnapshotCreatedDate.setText(this.baseMeta.getSnapshotCreatedDate());
			}

			// Get Snapshot Created Date button
			Button wGetSnapshotCreatedDate = new Button(wOptionalInputFieldGroup, SWT.PUSH);
			wGetSnapshotCreatedDate.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
			props.setLook(wGetSnapshotCreatedDate);
			FormData fdGetSnapshotCreatedDateButton = new FormData();
			fdGetSnapshotCreatedDateButton.left = new FormAttachment(93, 0);
			if (isVMNameField) {
				fdGetSnapshotCreatedDateButton.top = new FormAttachment(wVirtualMachineName, margin);
			} else {
				fdGetSnapshotCreatedDateButton.top = new FormAttachment(0, margin);
			}
			fdGetSnapshotCreatedDateButton.right = new FormAttachment(100, 0);
			wGetSnapshotCreatedDate.setLayoutData(fdGetSnapshotCreatedDateButton);

			Listener lsGetSnapshotCreatedDate = new Listener() {
				public void handleEvent(Event event) {
					// Snapshot lookups use the current VM name text as the target machine, so they
					// depend on the VM name field being enabled and filled. Here true asks the
					// helper for creation dates; the name button passes false.
					String snapshotCreatedDate = CommonMethods.getSnapshotCreatedDateOrName(vmwareConnection,
							wVirtualMachineName.getText(), workflowMeta, shell, stepName, true,
							BaseMessages.getString(CommonMethods.PKG_BASE,
									"VMwareBaseMessages.Explorer.SnapCreatedDate"),
							BaseMessages.getString(CommonMethods.PKG_BASE,
									"VMwareBaseMessages.Explorer.SnapCreatedDateSelect"));
					if (StringUtils.isNotBlank(snapshotCreatedDate)) {
						wSnapshotCreatedDate.setText(snapshotCreatedDate);
					}
				}
			};

			wGetSnapshotCreatedDate.addListener(SWT.Selection, lsGetSnapshotCreatedDate);

			// Snapshot Name Option
			Label wlSnapshotName = new Label(wOptionalInputFieldGroup, SWT.RIGHT);
			wlSnapshotName.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Label.SnapshotName"));
			props.setLook(wlSnapshotName);
			FormData fdlSnapshotName = new FormData();
			fdlSnapshotName.left = new FormAttachment(0, 0);
			fdlSnapshotName.right = new FormAttachment(middle, -margin);
			// The snapshot name row is stacked under the created-date combo within the nested
			// group, and its label, combo and button all attach to that combo.
			fdlSnapshotName.top = new FormAttachment(wSnapshotCreatedDate, margin);
			wlSnapshotName.setLayoutData(fdlSnapshotName);

			wSnapshotName = new ComboVar(workflowMeta, wOptionalInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			props.setLook(wSnapshotName);
			wSnapshotName.addModifyListener(lsMod);
			wSnapshotName.setEditable(true);
			FormData fdSnapshotName = new FormData();
			fdSnapshotName.left = new FormAttachment(middle, 0);
			fdSnapshotName.top = new FormAttachment(wSnapshotCreatedDate, margin);
			fdSnapshotName.right = new FormAttachment(92, 0);
			wSnapshotName.setLayoutData(fdSnapshotName);
			wSnapshotName.addFocusListener(new FocusListener() {
				// Fill the list with the field names of the previous step
				public void focusLost(FocusEvent evt) {
				}

				public void focusGained(FocusEvent evt) {
					Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
					shell.setCursor(busy);
					getFields();
					shell.setCursor(null);
					busy.dispose();
				}
			});
			if (StringUtils.isNotBlank(this.baseMeta.getSnapshotName())) {
				wSnapshotName.setText(this.baseMeta.getSnapshotName());
			}

			// Get Snapshot Name button
			Button wGetSnapshotName = new Button(wOptionalInputFieldGroup, SWT.PUSH);
			wGetSnapshotName.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
			props.setLook(wGetSnapshotName);
			FormData fdGetSnapshotNameButton = new FormData();
			fdGetSnapshotNameButton.left = new FormAttachment(93, 0);
			fdGetSnapshotNameButton.top = new FormAttachment(wSnapshotCreatedDate, margin);
			fdGetSnapshotNameButton.right = new FormAttachment(100, 0);
			wGetSnapshotName.setLayoutData(fdGetSnapshotNameButton);

			Listener lsGetSnapshotName = new Listener() {
				public void handleEvent(Event event) {
					// Uses the same helper as the date button, but with false, so the returned
					// value is a snapshot name; despite the local variable's name, the result goes
					// into wSnapshotName.
					String snapshotCreatedDate = CommonMethods.getSnapshotCreatedDateOrName(vmwareConnection,
							wVirtualMachineName.getText(), workflowMeta, shell, stepName, false,
							BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.SnapshotName"),
							BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.SnapshotNameSelect"));
					if (StringUtils.isNotBlank(snapshotCreatedDate)) {
						wSnapshotName.setText(snapshotCreatedDate);
					}
				}
			};

			wGetSnapshotName.addListener(SWT.Selection, lsGetSnapshotName);
		}

		// The tab folder is attached below bottomControl, stretched to the full width, and ends 50
		// pixels above the bottom of its parent.
		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(bottomControl, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);
		// Selecting wInputTab shows the Input tab's composite when the dialog opens, since it is
		// the only tab created here.
		wTabFolder.setSelection(wInputTab);
	}

	/**
	 * Get the fields from the previous step
	 */
	private void getFields() {
		// Fills each enabled combo's dropdown with the field names of the previous step, so the
		// user can pick a field instead of typing a literal value; the early check makes later
		// calls do nothing.
		if (!gotPreviousFields) {
			try {
				// r may be null; then the dropdown lists stay unchanged, but any typed text is
				// still saved and restored.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepName);
				if (isVMNameField) {
					// Text is saved before setItems and restored after because replacing the items
					// can clear the visible text. For example, a typed "vm01" is put back after
					// the list is filled, while blank text is not restored.
					String virtualMachineName = wVirtualMachineName.getText();
					if (r != null) {
						wVirtualMachineName.setItems(r.getFieldNames());
					}
					if (StringUtils.isNotBlank(virtualMachineName)) {
						wVirtualMachineName.setText(virtualMachineName);
					}
				}
				if (isTemplateNameField) {
					String templateName = wTemplateName.getText();
					if (r != null) {
						wTemplateName.setItems(r.getFieldNames());
					}
					if (StringUtils.isNotBlank(templateName)) {
						wTemplateName.setText(templateName);
					}
				}
				if (isSnapshotDateField) {
					String snapshotCreatedDate = wSnapshotCreatedDate.getText();
					if (r != null) {
						wSnapshotCreatedDate.setItems(r.getFieldNames());
					}
					if (StringUtils.isNotBlank(snapshotCreatedDate)) {
						wSnapshotCreatedDate.setText(snapshotCreatedDate);
					}
					String snapshotName = wSnapshotName.getText();
					if (r != null) {
						wSnapshotName.setItems(r.getFieldNames());
					}
					if (StringUtils.isNotBlank(snapshotName)) {
						wSnapshotName.setText(snapshotName);
					}
				}
			} catch (ProcessStudioException pse) {
				// On failure an error dialog shows the same message as both title and text, with
				// the exception attached; the flag below is still set.
				new ErrorDialog(shell,
						BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Exception.PreviousStepFields"),
						BaseMessages.getString(CommonMethods.PKG_BASE,
								"VMwareBaseMessages.Exception.PreviousStepFields"),
						pse);
			}
			// Set after the try block, so success and failure both count as done and the previous
			// step is not queried again.
			gotPreviousFields = true;
		}
	}

	/**
	 * @return Virtual Machine Name value
	 */
	public String getVirtualMachineName() {
		// Returns the combo's current text, typed or picked; valid only when the VM name field was
		// requested, since the combo is otherwise null.
		return wVirtualMachineName.getText();
	}

	/**
	 * @return Virtual Machine Name UI Control
	 */
	public Control getVirtualMachineNameUIControl() {
		// Exposes the combo itself so the owning dialog can attach layout or listeners to it; null
		// unless isVMNameField was set.
		return wVirtualMachineName;
	}

	/**
	 * @return Template Name value
	 */
	public String getTemplateName() {
		// Current template text; requires isTemplateNameField, the only case in which
		// wTemplateName exists.
		return wTemplateName.getText();
	}

	/**
	 * @return Template Name UI Control
	 */
	public Control getTemplateNameUIControl() {
		// Null unless the template row was built.
		return wTemplateName;
	}

	/**
	 * @return Snapshot Created Date value
	 */
	public String getSnapshotCreatedDate() {
		// Current created-date text from the nested group; requires isSnapshotDateField.
		return wSnapshotCreatedDate.getText();
	}

	/**
	 * @return Snapshot Created Date UI Control
	 */
	public Control getSnapshotCreatedDateUIControl() {
		// Null unless the snapshot fields were requested.
		return wSnapshotCreatedDate;
	}

	/**
	 * @return Snapshot Name value
	 */
	public String getSnapshotName() {
		// Current snapshot name text; this combo exists exactly when the created-date combo does.
		return wSnapshotName.getText();
	}

	/**
	 * @return Snapshot Name UI Control
	 */
	public Control getSnapshotNameUIControl() {
		// Null unless isSnapshotDateField was set.
		return wSnapshotName;
	}

	/**
	 * @return the wTabFolder
	 */
	public CTabFolder getTabFolderUIControl() {
		// The returned folder is parented on the shell, so the dialog can position other controls
		// relative to it or add further tabs.
		return wTabFolder;
	}

	/**
	 * @return the wInputFieldGroup
	 */
	public Group getInputFieldGroupUIControl() {
		// The group holding the enabled rows; unlike the combos, it is always created.
		return wInputFieldGroup;
	}

	/**
	 * @return the wOptionalInputFieldGroup
	 */
	public Group getOptionalFieldGroupUIControl() {
		// Null unless the snapshot fields were requested, because the nested group is built only
		// in that branch.
		return wOptionalInputFieldGroup;
	}
}
