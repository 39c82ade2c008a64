/*
 * Builds and runs an SWT dialog for editing a step's SNOWUploadAttachmentMeta: ServiceNow
 * connection settings, a form name, a record sys ID and a file path. The constructor keeps the
 * meta object, and open() lays out the widgets, fills them from that meta and then blocks in the
 * event loop until the shell is disposed. ok() and cancel() are the only routes that dispose the
 * dialog, and they decide what open() returns. ok() validates every required value and only then
 * copies the widget values back into the meta. getFields() runs lazily the first time a combo
 * gains focus, offering the previous step's field names as choices.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.uploadattachment;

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
import com.ixbenex.ps.workflow.steps.servicenow.uploadattachment.SNOWUploadAttachmentMeta;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog does not copy the meta; ok() writes straight into the same SNOWUploadAttachmentMeta
 * instance the caller passed in, so the caller sees the edits through its own reference.
 */
public class SNOWUploadAttachmentDialog  extends BaseStepDialog implements StepDialogInterface {

	/**
	 * Classes passed to BaseMessages.getString to pick the message bundle: PKG for keys specific
	 * to this step, PKG_BASE for the ServiceNowBaseMessages keys.
	 */
	private static Class<?> PKG = SNOWUploadAttachmentMeta.class;
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
	private ServiceNowConnection serviceNowConnection;
	private SNOWUploadAttachmentMeta input;
	/**
	 * Guards getFields so the previous-step field lookup runs at most once per dialog instance,
	 * however many times either combo gains focus.
	 */
	private boolean gotPreviousFields = false;
	private Text wServiceNowForm;
	private ComboVar wFilePath, wSysID;

	/**
	 * The step meta arrives as Object; it must be a SNOWUploadAttachmentMeta, or the cast throws
	 * ClassCastException before any UI is built.
	 */
	public SNOWUploadAttachmentDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (SNOWUploadAttachmentMeta) in;
	}

	@Override
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Every editable widget shares this listener, so any text change marks the meta as
		// changed.
		ModifyListener lsMod = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		this.shell.setLayout(formLayout);
		this.shell.setText(BaseMessages.getString(PKG, "ServiceNow.UploadAttachment.DialogTitle"));

		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname line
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

		// ////////////////////////////// Authentication Details START
		// //////////////////////////////
		serviceNowConnection = new ServiceNowConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname,
				shell);
		FormData fdlcc = new FormData();
		fdlcc.left = new FormAttachment(0, 0);
		fdlcc.right = new FormAttachment(0, margin);
		fdlcc.top = new FormAttachment(wStepname, margin);
		serviceNowConnection.setLayoutData(fdlcc);
		// The connection panel's lowest control is the anchor that the input group and the tab
		// folder attach beneath.
		Control bottomControl = serviceNowConnection.getBottomUIControl();
		// ////////////////////////////// Authentication Details END
		// //////////////////////////////

		// ////////////////////////////// Form Details START
		// //////////////////////////////
		CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
		props.setLook(wTabFolder, 5);

		// Input tab
		CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
		wInputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input"));

		Composite wInputComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wInputComp);

		FormLayout paramLayout = new FormLayout();
		paramLayout.marginWidth = 10;
		paramLayout.marginHeight = 10;
		wInputComp.setLayout(paramLayout);

		Group wInputGroup = new Group(wInputComp, SWT.SHADOW_NONE);
		props.setLook(wInputGroup);
		wInputGroup.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Group.Input.Multiple"));

		FormLayout dFieldsGroupLayout = new FormLayout();
		dFieldsGroupLayout.marginWidth = 10;
		dFieldsGroupLayout.marginHeight = 10;
		wInputGroup.setLayout(dFieldsGroupLayout);

		FormData fFieldsGroup = new FormData();
		fFieldsGroup.left = new FormAttachment(0, margin);
		fFieldsGroup.top = new FormAttachment(bottomControl, margin);
		fFieldsGroup.right = new FormAttachment(100, -margin);
		wInputGroup.setLayoutData(fFieldsGroup);

		// Read-only field showing the name of the form
		Label wlServiceNowForm = new Label(wInputGroup, SWT.RIGHT);
		wlServiceNowForm.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.FormName"));
		props.setLook(wlServiceNowForm);
		FormData fdLServicveNowForm = new FormData();
		fdLServicveNowForm.left = new FormAttachment(0, 0);
		fdLServicveNowForm.right = new FormAttachment(middle, -margin);
		fdLServicveNowForm.top = new FormAttachment(0, margin);
		wlServiceNowForm.setLayoutData(fdLServicveNowForm);

		wServiceNowForm = new Text(wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wServiceNowForm);
		wServiceNowForm.addModifyListener(lsMod);
		// The form name cannot be typed; it only changes through the Get button handler below.
		wServiceNowForm.setEditable(false);
		FormData fdServiceNowForm = new FormData();
		fdServiceNowForm.left = new FormAttachment(middle, 0);
		fdServiceNowForm.top = new FormAttachment(0, margin);
		// Ending the text at 92% leaves the 93%–100% slice of the row for the Get button.
		fdServiceNowForm.right = new FormAttachment(92, 0);
		wServiceNowForm.setLayoutData(fdServiceNowForm);

		if (StringUtils.isNotBlank(input.getServiceNowFormName()))
			wServiceNowForm.setText(input.getServiceNowFormName());

		// Button to pick the form name
		Button wGetForms = new Button(wInputGroup, SWT.PUSH);
		wGetForms.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
		props.setLook(wGetForms);
		FormData fdGetFormsButton = new FormData();
		fdGetFormsButton.left = new FormAttachment(93, 0);
		fdGetFormsButton.top = new FormAttachment(0, margin);
		fdGetFormsButton.right = new FormAttachment(100, 0);
		wGetForms.setLayoutData(fdGetFormsButton);

		Listener getForms = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Asks for a form name using the current connection URL, user name and password.
				// If both the old and new names are non-blank and differ ignoring case, the sys ID
				// is cleared. For example, "incident" to "Incident" keeps it, while "incident" to
				// "problem" empties it. A blank result leaves both fields untouched.
				String formName = CommonMethods.getServiceNowFormName(serviceNowConnection.getServiceNowURL(), serviceNowConnection.getServiceNowUsername(),
						serviceNowConnection.getServiceNowPassword(), workflowMeta, shell, stepname);
				// A different form invalidates the previously entered sys ID
				if(StringUtils.isNotBlank(wServiceNowForm.getText()) && StringUtils.isNotBlank(formName)){
					if(!wServiceNowForm.getText().equalsIgnoreCase(formName)){
						wSysID.setText("");
					}
				}
				if (StringUtils.isNotBlank(formName))
					wServiceNowForm.setText(formName);
			}
		};

		// The button is bound with a raw SWT.Selection listener rather than a SelectionAdapter.
		wGetForms.addListener(SWT.Selection, getForms);
		
		// Control to select the record sys ID
		Label wlSysID = new Label(wInputGroup, SWT.RIGHT);
		wlSysID.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableSysID"));
		props.setLook(wlSysID);
		FormData fdLServiceNowSysID = new FormData();
		fdLServiceNowSysID.left = new FormAttachment(0, 0);
		fdLServiceNowSysID.right = new FormAttachment(middle, -margin);
		fdLServiceNowSysID.top = new FormAttachment(wGetForms, margin);
		wlSysID.setLayoutData(fdLServiceNowSysID);

		wSysID = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wSysID);
		wSysID.addModifyListener(lsMod);
		wSysID.setEditable(false);
		FormData fdServiceNowSysID = new FormData();
		fdServiceNowSysID.left = new FormAttachment(middle, 0);
		fdServiceNowSysID.top = new FormAttachment(wGetForms, margin);
		fdServiceNowSysID.right = new FormAttachment(100, 0);
		wSysID.setLayoutData(fdServiceNowSysID);
		// Only the last setEditable call counts, so the combo ends up editable: the user can type
		// a sys ID or pick a previous-step field name.
		wSysID.setEditable(true);
		if (StringUtils.isNotBlank(input.getServiceNowSysID()))
			wSysID.setText(input.getServiceNowSysID());

		// Loads the previous-step field names when the combo is first focused, showing a wait
		// cursor during the lookup. The Cursor is an SWT resource, so it is disposed after the
		// shell's cursor is reset to the default.
		wSysID.addFocusListener(new FocusListener() {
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
		
		Label wlFilePath = new Label(wInputGroup, SWT.RIGHT);
		wlFilePath.setText(BaseMessages.getString(PKG, "ServiceNow.UploadAttachment.Label.File"));
		props.setLook(wlFilePath);
		FormData fdLServiceNowOPPath = new FormData();
		fdLServiceNowOPPath.left = new FormAttachment(0, 0);
		fdLServiceNowOPPath.right = new FormAttachment(middle, -margin);
		fdLServiceNowOPPath.top = new FormAttachment(wSysID, margin);
		wlFilePath.setLayoutData(fdLServiceNowOPPath);

		wFilePath = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wFilePath);
		wFilePath.addModifyListener(lsMod);
		wFilePath.setEditable(false);
		FormData fdServiceNowOPPath = new FormData();
		fdServiceNowOPPath.left = new FormAttachment(middle, 0);
		fdServiceNowOPPath.top = new FormAttachment(wSysID, margin);
		fdServiceNowOPPath.right = new FormAttachment(90, 0);
		wFilePath.setLayoutData(fdServiceNowOPPath);
		// As with the sys ID combo, the final call leaves the path editable.
		wFilePath.setEditable(true);
		
		if (StringUtils.isNotBlank(input.getServiceNowFilePath()))
			wFilePath.setText(input.getServiceNowFilePath());
		
		// Same lazy load as the sys ID combo. Because of gotPreviousFields, whichever combo is
		// focused first fills both of them.
		wFilePath.addFocusListener(new FocusListener() {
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
		
		Button wFileBrowse = new Button(wInputGroup, SWT.PUSH);
		wFileBrowse.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Browse"));
		props.setLook(wFileBrowse);
		FormData fButton = new FormData();
		fButton.left = new FormAttachment(91, 0);
		fButton.top = new FormAttachment(wSysID, margin);
		fButton.right = new FormAttachment(100, 0);
		wFileBrowse.setLayoutData(fButton);
		wFileBrowse.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null or blank result, as when the dialog is dismissed, leaves the current path
				// unchanged. Otherwise the chosen path replaces it and fires lsMod.
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				String path = dialog.open();
				if(StringUtils.isNotBlank(path)){
					wFilePath.setText(path);
				}
			}
		});

		FormData fdInputTab = new FormData();
		fdInputTab.left = new FormAttachment(0, 0);
		fdInputTab.top = new FormAttachment(0, 0);
		fdInputTab.right = new FormAttachment(100, 0);
		fdInputTab.bottom = new FormAttachment(500, -margin);
		wInputComp.setLayoutData(fdInputTab);

		wInputComp.layout();
		wInputTab.setControl(wInputComp);
		props.setLook(wInputComp);

		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(bottomControl, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);

		wTabFolder.setSelection(wInputTab);

		// ////////////////////////////// Form Details END
		// //////////////////////////////

		// OK and cancel buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wTabFolder);

		// Add listeners
		lsCancel = new Listener() {
			@Override
			public void handleEvent(Event e) {
				cancel();
			}
		};
		lsOK = new Listener() {
			@Override
			public void handleEvent(Event e) {
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Pressing Enter in the step name field triggers the same validation and save path as the
		// OK button.
		lsDef = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		setSize();

		// Selects the first tab, then resets the changed flag that the initial setText calls set
		// through lsMod.
		wTabFolder.setSelection(0);
		input.setChanged(changed);

		shell.open();
		// Runs the SWT event loop; open() only returns after ok() or cancel() disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}
	
	/**
	 * Discards the dialog's edits. The null step name tells the caller nothing was accepted, and
	 * resetting the flag undoes any change marks made while editing. Widget values were never
	 * copied into the meta, so it keeps its old settings.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * Collects every missing-value message into one builder, covering the step name, connection
	 * fields, form, sys ID and file path, so the user sees all problems in one error dialog. If
	 * any message was added, it returns without touching the meta and the dialog stays open for
	 * correction.
	 */
	private void ok() {
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(), serviceNowConnection.getServiceNowURL(),
				serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), wServiceNowForm.getText(), missingValueErrorMessages);

		CheckValidations.checkBlankValue(wSysID.getText(),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableSysID"),
				missingValueErrorMessages);
		CheckValidations.checkBlankValue(wFilePath.getText(),
				BaseMessages.getString(PKG, "ServiceNow.UploadAttachment.Missing.File"),
				missingValueErrorMessages);
		
		if (missingValueErrorMessages.length() > 0) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
			return;
		}

		// Only reached when every required value is non-blank. The step name and the connection
		// settings are written first, then the form, path and sys ID, and the shell is disposed
		// last.
		stepname = wStepname.getText();

		input.setSnServer(serviceNowConnection.getServiceNowURL());
		input.setSnUserName(serviceNowConnection.getServiceNowUsername());
		// Stores the connection panel's accept-value-as-text-variable choice alongside the
		// credentials.
		input.setIsAcceptValueAsTextVar(serviceNowConnection.isAcceptValueAsTextVar());
		input.setSnPassword(serviceNowConnection.getServiceNowPassword());
		
		input.setServiceNowFormName(wServiceNowForm.getText());
		input.setServiceNowFilePath(wFilePath.getText());
		input.setServiceNowSysID(wSysID.getText());

		dispose();
	}
	
	/**
	 * Replaces both combos' item lists with the previous step's field names, saving the typed
	 * values first and writing them back afterwards. If getPrevStepFields returns null, the lists
	 * stay as they were; blank saved values are not written back.
	 */
	private void getFields() {
		if (!gotPreviousFields) {
			try {
				String sysID = wSysID.getText();
				String outputFolderPath = wFilePath.getText();
				// Uses the current stepname field, which still holds the name passed to the
				// constructor, not any edit in the step name text box.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wSysID.setItems(r.getFieldNames());
					wFilePath.setItems(r.getFieldNames());
				}
				// Restore the values cleared by setItems
				if(StringUtils.isNotBlank(sysID)){
					wSysID.setText(sysID);
				}
				if(StringUtils.isNotBlank(outputFolderPath)){
					wFilePath.setText(outputFolderPath);
				}
				
			} catch (ProcessStudioException ke) {
				new ErrorDialog(shell,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepFields"), ke);
			}
			// Set outside the try block, so the guard is set whether the lookup succeeded or
			// failed.
			gotPreviousFields = true;
		}
	}
}
