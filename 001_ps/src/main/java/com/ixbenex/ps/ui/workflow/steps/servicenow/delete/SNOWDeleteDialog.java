/*
 * Builds and runs the SWT dialog where a user sets up a step that deletes ServiceNow records from
 * a chosen form, matching one criteria field against one criteria value. open() lays out the step
 * name, a shared connection panel and an input tab, fills them from the SNOWDeleteMeta, then runs
 * the event loop until the shell is disposed. ok() checks the step name, connection details, form,
 * field and value for blanks, copies them into the meta and closes. cancel() returns a null step
 * name and puts back the meta's original changed flag. getFields() fills both criteria dropdowns
 * with the previous step's field names the first time either combo gains focus.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.delete;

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
import com.ixbenex.ps.workflow.steps.servicenow.delete.SNOWDeleteMeta;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class is used for creating UI(User Interface) for ServiceNow delete
 * operation
 */
public class SNOWDeleteDialog extends BaseStepDialog implements StepDialogInterface
{

	/**
	 * This constant will hold class type of SNOWDeleteMeta
	 */
	private static Class<?> PKG = SNOWDeleteMeta.class;

	/**
	 * This constant will hold class type of ServiceNowBaseMessages
	 */
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * This variable will hold ServiceNowConnection class object
	 */
	private ServiceNowConnection serviceNowConnection;

	/**
	 * This variable will hold SNOWDeleteMeta class object
	 */
	private SNOWDeleteMeta input = null;

	/**
	 * This boolean variable will hold whether the fields of the previous step
	 * have already been fetched or not
	 */
	private boolean gotPreviousFields = false;

	/**
	 * This variable holds the name of the form in ServiceNow from which the
	 * records are to be deleted
	 */
	private Text wServiceNowForm;

	/**
	 * This variable holds the field criteria name which we will use to find out the
	 * desired record
	 */
	private ComboVar wCriteriaField;

	/**
	 * This variable holds the criteria value to find out the desired record
	 */
	private ComboVar wCriteriaValue;

	/**
	 * This is the constructor for creating object of the class
	 * 
	 * @param parent This variable holds Shell object
	 * @param in This variable holds the Object
	 * @param workflowMeta This variable holds WorkflowMeta object
	 * @param sname This variable holds stepname
	 */
	public SNOWDeleteDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String sname)
	{
		// The same object goes to the base dialog as a BaseStepMeta and is kept here as a
		// SNOWDeleteMeta, so any other meta type fails one of the two casts with a
		// ClassCastException.
		super(parent, (BaseStepMeta) in, workflowMeta, sname);
		input = (SNOWDeleteMeta) in;
	}

	/**
	 * This method builds and opens the UI
	 * 
	 * @return String
	 */
	@Override
	public String open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// The shell is stored in the inherited field, and cancel, ok and dispose act on that
		// field.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// One listener is shared by every input widget and is also handed to the connection panel,
		// so an edit anywhere marks the meta as changed.
		ModifyListener lsMod = new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				input.setChanged();
			}
		};
		// The flag is captured before any widget is filled, because setting saved texts below can
		// fire lsMod. Restoring it later means that loading stored values alone does not count as
		// an edit.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "ServiceNow.Delete.DialogTitle"));

		// Labels end at the middle percentage and inputs start there. The margin is the pixel gap
		// between rows and columns.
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

		// The connection panel is built on the same shell as the step name, and its edits go
		// through lsMod. Its bottom control is the anchor that the input group and tab folder
		// attach below.
		serviceNowConnection = new ServiceNowConnection(shell, input, lsMod, wStepname, workflowMeta, props,
				stepname, shell);
		FormData fdlcc = new FormData();
		fdlcc.left = new FormAttachment(0, 0);
		fdlcc.right = new FormAttachment(0, margin);
		fdlcc.top = new FormAttachment(wStepname, margin);
		serviceNowConnection.setLayoutData(fdlcc);

		// Both the input group and the tab folder attach their top edge to this control.
		Control bottomControl = serviceNowConnection.getBottomUIControl();

		CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
		// tab widget style
		props.setLook(wTabFolder, 5);
		// ---- Input TAB
		CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
		wInputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input"));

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

		wInputComp.layout();
		wInputTab.setControl(wInputComp);
		props.setLook(wInputComp);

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

		// ServiceNow Form Name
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
		// The form name cannot be typed. It comes only from the meta or from the Get button's
		// lookup.
		wServiceNowForm.setEditable(false);
		FormData fdServiceNowForm = new FormData();
		fdServiceNowForm.left = new FormAttachment(middle, 0);
		fdServiceNowForm.top = new FormAttachment(0, margin);
		fdServiceNowForm.right = new FormAttachment(92, 0);
		wServiceNowForm.setLayoutData(fdServiceNowForm);
		// A blank saved form name leaves the field empty rather than writing an empty string into
		// it.
		if (StringUtils.isNotBlank(input.getSnFormName()))
		{
			wServiceNowForm.setText(input.getSnFormName());
		}

		Button wGetForms = new Button(wInputGroup, SWT.PUSH);
		wGetForms.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
		props.setLook(wGetForms);
		FormData fdGetFormsButton = new FormData();
		fdGetFormsButton.left = new FormAttachment(93, 0);
		fdGetFormsButton.top = new FormAttachment(0, margin);
		fdGetFormsButton.right = new FormAttachment(100, 0);
		wGetForms.setLayoutData(fdGetFormsButton);
		// The lookup uses the connection values as they are now, not those saved in the meta. If a
		// non-blank form name is replaced by a different non-blank one, the criteria field and
		// value are cleared because they belonged to the old form. The comparison ignores case, so
		// "incident" to "INCIDENT" keeps them, while "incident" to "problem" clears them. A blank
		// result leaves every widget untouched.
		Listener getForms = new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				String formName = CommonMethods.getServiceNowFormName(serviceNowConnection.getServiceNowURL(),
						serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), workflowMeta,
						shell, stepname);
				if (StringUtils.isNotBlank(wServiceNowForm.getText()) && StringUtils.isNotBlank(formName)
						&& !wServiceNowForm.getText().equalsIgnoreCase(formName))
				{
					wCriteriaField.setText("");
					wCriteriaValue.setText("");
				}
				if (StringUtils.isNotBlank(formName))
				{
					wServiceNowForm.setText(formName);
				}
			}
		}; 
		wGetForms.addListener(SWT.Selection, getForms);

		// CriteriaField
		Label wlCriteriaField = new Label(wInputGroup, SWT.RIGHT);
		wlCriteriaField.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.CriteriaField"));
		props.setLook(wlCriteriaField);
		FormData fdLServiceNowCriteriaField = new FormData();
		fdLServiceNowCriteriaField.left = new FormAttachment(0, 0);
		fdLServiceNowCriteriaField.right = new FormAttachment(middle, -margin);
		// Every widget in this row attaches below the forms Get button. Label, field combo, Get
		// button, value label and value combo share one row, split at middle, 60, 67, 71 and 75
		// percent.
		fdLServiceNowCriteriaField.top = new FormAttachment(wGetForms, margin);
		wlCriteriaField.setLayoutData(fdLServiceNowCriteriaField);
		wCriteriaField = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCriteriaField);
		wCriteriaField.addModifyListener(lsMod);
		FormData fdServiceNowCriteriaField = new FormData();
		fdServiceNowCriteriaField.left = new FormAttachment(middle, 0);
		fdServiceNowCriteriaField.top = new FormAttachment(wGetForms, margin);
		fdServiceNowCriteriaField.right = new FormAttachment(60, 0);
		wCriteriaField.setLayoutData(fdServiceNowCriteriaField);
		// Gaining focus loads the previous step's field names under a wait cursor. getFields does
		// the lookup only once per dialog, so later focus events just switch the cursor on and
		// off. The cursor is disposed right after use because SWT cursors hold native resources.
		wCriteriaField.addFocusListener(new FocusListener()
		{

			@Override
			public void focusLost(FocusEvent e)
			{

			}

			@Override
			public void focusGained(FocusEvent e)
			{
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		
		// The saved value is set after the focus listener is added; setting text does not give
		// focus, so no field lookup runs here.
		if (StringUtils.isNotBlank(input.getCriteriaField()))
		{
			wCriteriaField.setText(input.getCriteriaField());
		}

		Button wGetFields = new Button(wInputGroup, SWT.PUSH);
		wGetFields.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
		props.setLook(wGetFields);
		FormData fdGetFieldsButton = new FormData();
		fdGetFieldsButton.left = new FormAttachment(60, margin);
		fdGetFieldsButton.top = new FormAttachment(wGetForms, margin);
		fdGetFieldsButton.right = new FormAttachment(67, 0);
		wGetFields.setLayoutData(fdGetFieldsButton);
		// Looks up a field of the form currently shown, passing the form text even when it is
		// still blank. A non-blank result replaces only the criteria field and leaves the criteria
		// value as it was.
		Listener lsGetFields = new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				String field = CommonMethods.getServiceNowFormFieldName(serviceNowConnection.getServiceNowURL(),
						serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(),
						workflowMeta, shell, stepname, wServiceNowForm.getText());
				if (StringUtils.isNotBlank(field))
				{
					wCriteriaField.setText(field);
				}
			}
		};
		wGetFields.addListener(SWT.Selection, lsGetFields);
		
		

		Label wlCriteriaValue = new Label(wInputGroup, SWT.RIGHT);
		wlCriteriaValue.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.CriteriaValue"));
		props.setLook(wlCriteriaValue);
		FormData fdLServiceNowCriteriaValue = new FormData();
		fdLServiceNowCriteriaValue.right = new FormAttachment(71, margin);
		fdLServiceNowCriteriaValue.top = new FormAttachment(wGetForms, margin);
		wlCriteriaValue.setLayoutData(fdLServiceNowCriteriaValue);
		wCriteriaValue = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCriteriaValue);
		wCriteriaValue.addModifyListener(lsMod);
		FormData fdServiceNowCriteriaValue = new FormData();
		fdServiceNowCriteriaValue.left = new FormAttachment(75, margin);
		fdServiceNowCriteriaValue.top = new FormAttachment(wGetForms, margin);
		fdServiceNowCriteriaValue.right = new FormAttachment(100, margin);
		wCriteriaValue.setLayoutData(fdServiceNowCriteriaValue);
		// Uses the same focus-driven loading as the criteria field. Whichever combo gains focus
		// first fills the item lists of both.
		wCriteriaValue.addFocusListener(new FocusListener()
		{

			@Override
			public void focusLost(FocusEvent e)
			{

			}

			@Override
			public void focusGained(FocusEvent e)
			{
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		if (StringUtils.isNotBlank(input.getCriteriaValue()))
		{
			wCriteriaValue.setText(input.getCriteriaValue());
		}
		

		// The folder spans from below the connection panel to 50 pixels above the shell's bottom
		// edge. The OK and Cancel buttons are placed under it in that space.
		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(bottomControl, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);

		wTabFolder.setSelection(wInputTab);
		// Buttons inherited from BaseStepDialog
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wTabFolder);

		// Add listeners
		lsCancel = new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				cancel();
			}
		};
		lsOK = new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Pressing Enter in the step name field confirms the dialog just as OK does.
		lsDef = new SelectionAdapter()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);

		// Closing the window from its title bar goes through cancel, so the caller receives a null
		// step name.
		shell.addShellListener(new ShellAdapter()
		{
			@Override
			public void shellClosed(ShellEvent e)
			{
				cancel();
			}
		});
		setSize();

		wTabFolder.setSelection(0);
		// Puts back the flag captured before the widgets were filled, undoing any changes that
		// filling them caused.
		input.setChanged(changed);
		shell.open();
		// Events are dispatched until ok or cancel disposes the shell. The return value is then
		// the entered name after OK, or null after Cancel or close.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return stepname;
	}

	/**
	 * This method is used for cancelling the current UI
	 * 
	 */
	private void cancel()
	{
		// A null step name tells the caller the dialog was cancelled. The meta's changed flag goes
		// back to what it was when the dialog opened, discarding the marks lsMod set during
		// editing.
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * This method is used for performing operation when OK button will be clicked
	 * 
	 */
	private void ok()
	{
		// Each check appends a message to this builder for a blank input. A non-empty builder
		// after all three calls means something required is missing. All messages are then shown
		// together and the dialog stays open with nothing written to the meta.
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(), serviceNowConnection.getServiceNowURL(),
				serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(), wServiceNowForm.getText(),
				missingValueErrorMessages);
		CheckValidations.checkBlankValue(wCriteriaField.getText(),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaField"),
				missingValueErrorMessages);
		CheckValidations.checkBlankValue(wCriteriaValue.getText(),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaValue"),
				missingValueErrorMessages);

		if (missingValueErrorMessages.length() > 0)
		{
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
			return;
		}

		// The meta is written only after validation passes. A failed OK therefore leaves it
		// exactly as it was.
		stepname = wStepname.getText();

		input.setSnServer(serviceNowConnection.getServiceNowURL());

		input.setSnUserName(serviceNowConnection.getServiceNowUsername());

		// The text-variable flag and the password come from the connection panel, just like the
		// URL and user name.
		input.setIsAcceptValueAsTextVar(serviceNowConnection.isAcceptValueAsTextVar());

		input.setSnPassword(serviceNowConnection.getServiceNowPassword());

		input.setSnFormName(wServiceNowForm.getText());

		input.setCriteriaField(wCriteriaField.getText());

		input.setCriteriaValue(wCriteriaValue.getText());

		dispose();
	}

	/**
	 * This method will fetch fields from the previous step, thereby help to show
	 * them on the criteria field and value dropdowns
	 */
	private void getFields()
	{
		// The guard makes the previous-step lookup run at most once per dialog, however often the
		// combos gain focus.
		if (!gotPreviousFields)
		{
			try
			{
				// The current texts are saved before the item lists are replaced and written back
				// afterwards only if they are non-blank. A typed or loaded criterion therefore
				// survives the list refresh.
				String criteriaField = wCriteriaField.getText();
				String criteriaValue = wCriteriaValue.getText();
				// A null row meta leaves both item lists as they were, while the saved texts are
				// still written back.
				RowMetaInterface rowMeta = workflowMeta.getPrevStepFields(stepname);
				if (rowMeta != null)
				{
					wCriteriaField.setItems(rowMeta.getFieldNames());
					wCriteriaValue.setItems(rowMeta.getFieldNames());
				}
				if (StringUtils.isNotBlank(criteriaField))
				{
					wCriteriaField.setText(criteriaField);
				}
				if (StringUtils.isNotBlank(criteriaValue))
				{
					wCriteriaValue.setText(criteriaValue);
				}
			}
			catch (ProcessStudioException ex)
			{
				new ErrorDialog(shell,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepFields"), ex);
			}
			// The flag is set even after a failure. The error dialog appears at most once, and the
			// lookup is not retried while this dialog is open.
			gotPreviousFields = true;
		}
	}
}
