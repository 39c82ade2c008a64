/*
 * Builds and runs the settings dialog for a step that updates a ServiceNow record. It copies the
 * saved SNOWUpdateMeta into widgets and lets the user pick a form, a criteria field and value, and
 * either a JSON field or a table of field/value pairs. On OK it writes them back. The
 * ServiceNowConnection composite supplies the URL, user name and password that the Get buttons and
 * the table picker pass to CommonMethods. Previous-step field names reach the table combos from a
 * background thread and the other combos on first focus. open blocks until ok or cancel disposes
 * the shell.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow.update;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.servicenow.common.ServiceNowConnection;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.update.SNOWUpdateMeta;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a user interface to fill in information about the step.
 * 
 */
public class SNOWUpdateDialog extends BaseStepDialog implements StepDialogInterface {

	/**
	 * Message bundle anchor for the dialog title and the generic System.* labels;
	 * ServiceNow-specific texts are looked up through PKG_BASE instead.
	 */
	private static Class<?> PKG = SNOWUpdateMeta.class;
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * Composite holding the server URL, user name and password widgets; every remote lookup and
	 * the OK validation read their credentials from it at the moment of use, not from the saved
	 * meta.
	 */
	private ServiceNowConnection serviceNowConnection;

	private SNOWUpdateMeta input;

	/**
	 * Previous-step field name mapped to its position in the row, filled by the background thread
	 * in open; with duplicate names the later position overwrites the earlier one.
	 */
	private Map<String, Integer> inputFields;

	/**
	 * Set after the first getFields call, even when loading failed, so later focus events do not
	 * query the previous step again.
	 */
	private boolean gotPreviousFields = false;

	private ComboVar wCriteriaField;

	private ComboVar wCriteriaValue;

	private Button wAcceptFieldsAsJSONButton;

	private ComboVar wJSONField;

	/**
	 * Column definitions kept as a field so the background thread can set combo values for the
	 * variable-name and field-value columns after the table exists.
	 */
	private ColumnInfo[] colinfInput;

	private TableView wTableFields;

	private Text wServiceNowForm;

	private static final Logger LOGGER = LoggerFactory.getLogger(SNOWUpdateDialog.class);

	public SNOWUpdateDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		// The meta object is cast once here; every widget is filled from it and ok writes back
		// into the same instance.
		input = (SNOWUpdateMeta) in;
		inputFields = new HashMap<String, Integer>();
	}

	@Override
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Shared by every editable widget, so any text change marks the step meta as modified.
		ModifyListener lsMod = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Captured before widgets are filled, because filling them fires lsMod and marks the meta
		// changed; the value is restored near the end of open and in cancel.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "ServiceNow.Update.DialogTitle"));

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

		// The connection composite is built with the step-name field and the modify listener, and
		// its bottom control is what the tab folder and input group are anchored below.
		serviceNowConnection = new ServiceNowConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname,
				shell);

		FormData fdlcc = new FormData();
		fdlcc.left = new FormAttachment(0, 0);
		fdlcc.right = new FormAttachment(0, margin);
		fdlcc.top = new FormAttachment(wStepname, margin);
		serviceNowConnection.setLayoutData(fdlcc);
		// Used as the top anchor for both the tab folder and the input group, so everything below
		// moves with the height of the connection section.
		Control bottomControl = serviceNowConnection.getBottomUIControl();
		/* __________________________________Begin Tabs___________________________* */

		CTabFolder wTabFolder = new CTabFolder(shell, SWT.BORDER);
		// tab widget style
		props.setLook(wTabFolder, 5);

		// In field Tab

		CTabItem wInputTab = new CTabItem(wTabFolder, SWT.NONE);
		wInputTab.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Tab.Input"));

		Composite wInputComp = new Composite(wTabFolder, SWT.NONE);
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
		fFieldsGroup.bottom = new FormAttachment(100, 0);
		wInputGroup.setLayoutData(fFieldsGroup);

		// form Name
		Label wlServiceNowForm = new Label(wInputGroup, SWT.RIGHT);
		wlServiceNowForm.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.FormName"));
		props.setLook(wlServiceNowForm);
		FormData fdLserviceNowFormname = new FormData();
		fdLserviceNowFormname.left = new FormAttachment(0, 0);
		fdLserviceNowFormname.right = new FormAttachment(middle, -margin);
		fdLserviceNowFormname.top = new FormAttachment(0, margin);
		wlServiceNowForm.setLayoutData(fdLserviceNowFormname);

		wServiceNowForm = new Text(wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wServiceNowForm);
		wServiceNowForm.addModifyListener(lsMod);
		// Read-only: the form name can only be set through the Get button, so it always comes from
		// a ServiceNow lookup or from the saved meta.
		wServiceNowForm.setEditable(false);

		FormData fdServiceNowFormname = new FormData();
		fdServiceNowFormname.left = new FormAttachment(middle, 0);
		fdServiceNowFormname.top = new FormAttachment(0, margin);
		fdServiceNowFormname.right = new FormAttachment(92, 0);
		wServiceNowForm.setLayoutData(fdServiceNowFormname);
		if (StringUtils.isNotBlank(input.getSnFormName())) {
			wServiceNowForm.setText(input.getSnFormName());
		}

		Button wGetForms = new Button(wInputGroup, SWT.PUSH);
		wGetForms.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
		props.setLook(wGetForms);
		FormData fdGetFormButton = new FormData();
		fdGetFormButton.left = new FormAttachment(93, 0);
		fdGetFormButton.top = new FormAttachment(0, margin);
		fdGetFormButton.right = new FormAttachment(100, 0);
		wGetForms.setLayoutData(fdGetFormButton);
		// Asks ServiceNow for a form name using the current connection values. If a form was
		// already set and the chosen one differs ignoring case, the criteria field, criteria value
		// and field table are cleared, because they refer to the old form's fields. For example,
		// incident then problem clears them, while incident then Incident keeps them. A blank
		// result leaves everything unchanged.
		Listener getForms = new Listener() {
			public void handleEvent(Event e) {
				String formName = CommonMethods.getServiceNowFormName(serviceNowConnection.getServiceNowURL(),
						serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(),
						workflowMeta, shell, stepname);
				if (StringUtils.isNotBlank(wServiceNowForm.getText()) && StringUtils.isNotBlank(formName)
						&& !wServiceNowForm.getText().equalsIgnoreCase(formName)) {
					wTableFields.removeAll();
					wCriteriaField.setText("");
					wCriteriaValue.setText("");
				}
				if (StringUtils.isNotBlank(formName)) {
					wServiceNowForm.setText(formName);
				}
			}
		};
		wGetForms.addListener(SWT.Selection, getForms);

		// criteria field
		Label wlCriteriaField = new Label(wInputGroup, SWT.RIGHT);
		wlCriteriaField.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.CriteriaField"));
		props.setLook(wlCriteriaField);
		FormData fdLServiceNowRecordNumber = new FormData();
		fdLServiceNowRecordNumber.left = new FormAttachment(0, 0);
		fdLServiceNowRecordNumber.right = new FormAttachment(middle, -margin);
		fdLServiceNowRecordNumber.top = new FormAttachment(wGetForms, margin);
		wlCriteriaField.setLayoutData(fdLServiceNowRecordNumber);

		wCriteriaField = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCriteriaField);
		wCriteriaField.addModifyListener(lsMod);
		FormData fdServiceNowRecordNumber = new FormData();
		fdServiceNowRecordNumber.left = new FormAttachment(middle, 0);
		fdServiceNowRecordNumber.top = new FormAttachment(wGetForms, margin);
		fdServiceNowRecordNumber.right = new FormAttachment(60, 0);
		wCriteriaField.setLayoutData(fdServiceNowRecordNumber);
		// On focus the previous step's field names are loaded into the criteria and JSON combos
		// under a wait cursor; gotPreviousFields makes only the first focus of any of the three
		// combos do the work.
		wCriteriaField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				// The cursor is reset before disposal so the shell never points at a disposed
				// cursor.
				shell.setCursor(null);
				busy.dispose();
			}
		});

		if (StringUtils.isNotBlank(input.getSnCriteriaField())) {
			wCriteriaField.setText(input.getSnCriteriaField());
		}

		Button wGetFields = new Button(wInputGroup, SWT.PUSH);
		wGetFields.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Button.Get"));
		props.setLook(wGetFields);
		FormData fdGetFieldsButton = new FormData();
		fdGetFieldsButton.left = new FormAttachment(60, margin);
		fdGetFieldsButton.top = new FormAttachment(wGetForms, margin);
		fdGetFieldsButton.right = new FormAttachment(67, 0);
		wGetFields.setLayoutData(fdGetFieldsButton);
		// Looks up a field of the form currently shown in the form name box and puts it into the
		// criteria field; a blank answer, for example after the lookup was closed, leaves the
		// typed value alone.
		Listener lsGetFields = new Listener() {
			public void handleEvent(Event e) {
				String field = CommonMethods.getServiceNowFormFieldName(serviceNowConnection.getServiceNowURL(),
						serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(),
						workflowMeta, shell, stepname, wServiceNowForm.getText());
				if (StringUtils.isNotBlank(field)) {
					wCriteriaField.setText(field);
				}
			}
		};
		wGetFields.addListener(SWT.Selection, lsGetFields);

		// criteria value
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
		fdServiceNowCriteriaValue.right = new FormAttachment(100, 0);
		wCriteriaValue.setLayoutData(fdServiceNowCriteriaValue);
		// Same one-time field loading as the criteria field, so whichever of the three combos
		// gains focus first triggers it.
		wCriteriaValue.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});

		if (StringUtils.isNotBlank(input.getSnCriteriaValue())) {
			wCriteriaValue.setText(input.getSnCriteriaValue());
		}
		// Accept Update fields as JSON
		Label wlAcceptFieldsAsJSONButton = new Label(wInputGroup, SWT.RIGHT);
		wlAcceptFieldsAsJSONButton
				.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.AcceptUpdateFieldsAsJSON"));
		props.setLook(wlAcceptFieldsAsJSONButton);
		FormData fdlAcceptFieldsAsJSONButton = new FormData();
		fdlAcceptFieldsAsJSONButton.left = new FormAttachment(0, 0);
		fdlAcceptFieldsAsJSONButton.right = new FormAttachment(middle, -margin);
		fdlAcceptFieldsAsJSONButton.top = new FormAttachment(wCriteriaField, margin);
		wlAcceptFieldsAsJSONButton.setLayoutData(fdlAcceptFieldsAsJSONButton);
		wAcceptFieldsAsJSONButton = new Button(wInputGroup, SWT.CHECK);
		props.setLook(wAcceptFieldsAsJSONButton);
		FormData fdAcceptFieldsAsJSONButton = new FormData();
		fdAcceptFieldsAsJSONButton.left = new FormAttachment(middle, 0);
		fdAcceptFieldsAsJSONButton.top = new FormAttachment(wCriteriaField, margin);
		fdAcceptFieldsAsJSONButton.right = new FormAttachment(middle + 2, 0);
		wAcceptFieldsAsJSONButton.setLayoutData(fdAcceptFieldsAsJSONButton);
		// Switching modes toggles which input is usable, JSON field or field table, and marks the
		// step changed since the checkbox has no modify listener.
		wAcceptFieldsAsJSONButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				enableDisableUpdateFieldsJSON();
				input.setChanged();
			}
		});
		// The checkbox starts unchecked, so it only needs setting when the saved flag is true.
		if (input.isAcceptFieldsAsJSON()) {
			wAcceptFieldsAsJSONButton.setSelection(input.isAcceptFieldsAsJSON());
		}
		// JSON Field
		Label wlJSONField = new Label(wInputGroup, SWT.RIGHT);
		wlJSONField.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.JSON"));
		props.setLook(wlJSONField);
		FormData fdlJSONField = new FormData();
		fdlJSONField.left = new FormAttachment(0, 0);
		fdlJSONField.right = new FormAttachment(middle, -margin);
		fdlJSONField.top = new FormAttachment(wAcceptFieldsAsJSONButton, margin);
		wlJSONField.setLayoutData(fdlJSONField);

		wJSONField = new ComboVar(workflowMeta, wInputGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wJSONField);
		wJSONField.addModifyListener(lsMod);
		FormData fdJSONField = new FormData();
		fdJSONField.left = new FormAttachment(middle, 0);
		fdJSONField.top = new FormAttachment(wAcceptFieldsAsJSONButton, margin);
		fdJSONField.right = new FormAttachment(100, 0);
		wJSONField.setLayoutData(fdJSONField);
		wJSONField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});

		if (StringUtils.isNotBlank(input.getJSONField())) {
			wJSONField.setText(input.getJSONField());
		}

		// Table Fields
		Label wlTableFields = new Label(wInputGroup, SWT.RIGHT);
		wlTableFields.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields"));
		props.setLook(wlTableFields);
		FormData fdlTableFields = new FormData();
		fdlTableFields.left = new FormAttachment(0, 0);
		fdlTableFields.right = new FormAttachment(middle, -margin);
		fdlTableFields.top = new FormAttachment(wJSONField, margin);
		wlTableFields.setLayoutData(fdlTableFields);

		// Three columns: a previous-step field name picked from a combo, a static ServiceNow field
		// name typed or picked through a lookup, and the value, which can also be chosen from
		// previous-step fields.
		colinfInput = new ColumnInfo[3];
		colinfInput[0] = new ColumnInfo(
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.VariableFieldName"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, false);
		colinfInput[1] = new ColumnInfo(
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.StaticFieldName"),
				ColumnInfo.COLUMN_TYPE_TEXT, false);
		colinfInput[2] = new ColumnInfo(
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Label.TableFields.FieldValue"),
				ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);

		wTableFields = new TableView(workflowMeta, wInputGroup, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION,
				colinfInput, 1, lsMod, props);
		// Clicking the static field name cell runs a ServiceNow field lookup for the current form;
		// e.x and e.y give the column and row of the clicked cell, and a non-blank result is
		// written there and marks the step changed.
		colinfInput[1].setSelectionAdapter(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String fieldName = CommonMethods.getServiceNowFormFieldName(serviceNowConnection.getServiceNowURL(),
						serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(),
						workflowMeta, shell, stepname, wServiceNowForm.getText());

				if (StringUtils.isNotBlank(fieldName)) {
					TableView tv = (TableView) e.widget;
					tv.setText(fieldName, e.x, e.y);
					input.setChanged();
				}
			}
		});
		// Saved fields are loaded at item indices 1 to 3, the same positions ok reads back with
		// colnr starting at 1; blank values leave their cell empty.
		if (!input.getInputFields().isEmpty()) {
			for (ServiceNowFields field : input.getInputFields()) {
				TableItem item = new TableItem(wTableFields.table, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
				if (StringUtils.isNotBlank(field.getVariableFieldName())) {
					item.setText(1, field.getVariableFieldName());
				}
				if (StringUtils.isNotBlank(field.getStaticFieldName())) {
					item.setText(2, field.getStaticFieldName());
				}
				if (StringUtils.isNotBlank(field.getFieldValue())) {
					item.setText(3, field.getFieldValue());
				}
			}
		}
		// Tidies the table after loading, then renumbers the rows and sizes the columns to their
		// content.
		wTableFields.removeEmptyRows();
		wTableFields.setRowNums();
		wTableFields.optWidth(true);

		props.setLook(wTableFields);

		FormData fdTableFields = new FormData();
		fdTableFields.left = new FormAttachment(middle, 0);
		fdTableFields.top = new FormAttachment(wJSONField, margin);
		fdTableFields.right = new FormAttachment(100, 0);
		fdTableFields.bottom = new FormAttachment(100, 0);
		wTableFields.setLayoutData(fdTableFields);
		// Runs on a separate thread so opening the dialog does not wait for the previous step's
		// row layout. For rows id and name the map becomes id=0 and name=1, and the derived names
		// become the combo choices for the variable-name and field-value columns. If the step
		// cannot be found nothing is set; a failure to read fields is only logged, leaving those
		// combos with their initial values.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				StepMeta stepMeta = workflowMeta.findStep(stepname);
				if (stepMeta != null) {
					try {
						RowMetaInterface row = workflowMeta.getPrevStepFields(stepMeta);
						for (int i = 0; i < row.size(); i++) {
							inputFields.put(row.getValueMeta(i).getName(), Integer.valueOf(i));
						}
						String[] fieldNames = CommonMethods.getFieldNamesForTableFieldsCombo(inputFields);
						colinfInput[0].setComboValues(fieldNames);
						colinfInput[2].setComboValues(fieldNames);
					} catch (ProcessStudioException e) {
						LOGGER.error(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
					}
				}
			}
		};
		new Thread(runnable).start();

		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(bottomControl, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		// Leaves fifty pixels at the bottom of the shell for the OK and Cancel buttons placed
		// below the folder.
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);
		wTabFolder.setSelection(wInputTab);

		/* __________________________________END of Tabs__________________________ */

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

		// Pressing Enter in the step name field confirms the dialog the same way as the OK button.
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

		// Set the shell size, based upon previous time...
		setSize();

		// Sets the initial enabled state of the JSON field and table from the loaded checkbox
		// value; the changed flag is then restored, because filling widgets above fired lsMod.
		enableDisableUpdateFieldsJSON();
		input.setChanged(changed);

		shell.open();
		// Standard SWT modal loop: events are processed until ok or cancel disposes the shell, and
		// only then does open return.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * Returns control to open with a null step name, which signals cancellation, and puts back the
	 * changed flag captured when the dialog opened so edits made here do not mark the step
	 * modified.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * Runs every check first and collects all failures in one buffer, joined by <NEW_LINE>
	 * markers, so the user sees every problem in one error dialog. Any failure leaves the dialog
	 * open and the meta untouched. Only when the buffer stays empty are all values copied into the
	 * meta and the shell disposed.
	 */
	private void ok() {
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		// Checks the step name, connection values and form name together, adding a message for
		// each blank one.
		CheckValidations.getBlankValueErrorsOnOkButton(wStepname.getText(), serviceNowConnection.getServiceNowURL(),
				serviceNowConnection.getServiceNowUsername(), serviceNowConnection.getServiceNowPassword(),
				wServiceNowForm.getText(), missingValueErrorMessages);

		CheckValidations.checkBlankValue(wCriteriaField.getText(),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaField"),
				missingValueErrorMessages);

		CheckValidations.checkBlankValue(wCriteriaValue.getText(),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaValue"),
				missingValueErrorMessages);
		// The JSON field is validated only in JSON mode. A step exception from that check is
		// logged and added to the messages, so the step is not saved.
		if (wAcceptFieldsAsJSONButton.getSelection()) {
			try {
				CheckValidations.doJSONFieldValidationOnOKButton(workflowMeta, stepname, wJSONField.getText(),
						missingValueErrorMessages,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.JSON"),
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Static.TableFields.JSON"));
			} catch (ProcessStudioStepException e) {
				LOGGER.error(e.getLocalizedMessage());
				missingValueErrorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
			}
		}
		// Rows are collected in both modes so the table is saved even when the JSON field is used;
		// only the checks below depend on the mode.
		List<ServiceNowFields> snFormFieldList = new ArrayList<ServiceNowFields>();
		int nonEmptyFields = wTableFields.nrNonEmpty();

		for (int i = 0; i < nonEmptyFields; i++) {
			TableItem item = wTableFields.getNonEmpty(i);
			int colnr = 1;
			// One-based row number used in the messages, matching the numbers shown in the table.
			int rowNumber = i + 1;
			ServiceNowFields snFormField = new ServiceNowFields();

			String variableFieldName = item.getText(colnr++);

			snFormField.setVariableFieldName(variableFieldName);
			String staticFieldName = item.getText(colnr++);
			snFormField.setStaticFieldName(staticFieldName);

			String fieldValue = item.getText(colnr++);
			snFormField.setFieldValue(fieldValue);

			// The message names the field by its static name if present, otherwise by the variable
			// name; for static short_description and variable desc the message says
			// short_description.
			String finalFieldName = null;
			if (StringUtils.isNotBlank(staticFieldName)) {
				finalFieldName = staticFieldName;
			} else {
				finalFieldName = variableFieldName;
			}

			snFormFieldList.add(snFormField);

			// In table mode each row needs some field name and a value; in JSON mode the rows are
			// kept without checks.
			if (!wAcceptFieldsAsJSONButton.getSelection()) {
				if (StringUtils.isBlank(staticFieldName) && StringUtils.isBlank(variableFieldName)) {
					missingValueErrorMessages
							.append(BaseMessages.getString(PKG_BASE,
									"ServiceNowBaseMessages.Missing.TableFields.VariableFieldNameOrStaticFieldName",
									rowNumber))
							.append("<NEW_LINE>");
				}

				// Check For Field Value
				CheckValidations.checkBlankValue(fieldValue,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldValue",
								finalFieldName, rowNumber),
						missingValueErrorMessages);
			}
		}
		// Table mode with no non-empty rows gives nothing to update, so it counts as an error.
		if (!wAcceptFieldsAsJSONButton.getSelection() && snFormFieldList.isEmpty()) {
			missingValueErrorMessages
					.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldNameAndFieldValue"))
					.append("<NEW_LINE>");
		}

		if (missingValueErrorMessages.length() > 0) {
			new ErrorDialog(shell,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
			return;
		}
		// Past validation: the step name and every widget value are now copied into the meta,
		// including the connection settings from the composite.
		stepname = wStepname.getText();
		input.setSnServer(serviceNowConnection.getServiceNowURL());
		input.setSnUserName(serviceNowConnection.getServiceNowUsername());
		input.setIsAcceptValueAsTextVar(serviceNowConnection.isAcceptValueAsTextVar());
		input.setSnPassword(serviceNowConnection.getServiceNowPassword());
		input.setSnFormName(wServiceNowForm.getText());

		input.setSnCriteriaField(wCriteriaField.getText());
		input.setSnCriteriaValue(wCriteriaValue.getText());

		input.setAcceptFieldsAsJSON(wAcceptFieldsAsJSONButton.getSelection());
		input.setJSONField(wJSONField.getText());

		input.setInputFields(snFormFieldList);

		wTableFields.removeEmptyRows();
		wTableFields.setRowNums();
		wTableFields.optWidth(true);
		dispose();
	}

	/**
	 * Net effect: the JSON field is enabled exactly when the checkbox is checked and the table,
	 * including its inner SWT table, exactly when it is not. Called on every checkbox change and
	 * once at the end of open.
	 */
	private void enableDisableUpdateFieldsJSON() {
		if (wAcceptFieldsAsJSONButton.getSelection()) {
			wJSONField.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
			wTableFields.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
			wTableFields.table.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
		} else if (!wAcceptFieldsAsJSONButton.getSelection()) {
			wJSONField.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
			wTableFields.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
			wTableFields.table.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
		}
		wJSONField.setEnabled(wAcceptFieldsAsJSONButton.getSelection());
		wTableFields.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
		wTableFields.table.setEnabled(!wAcceptFieldsAsJSONButton.getSelection());
	}

	/**
	 * Fills the criteria field, criteria value and JSON combos with the previous step's field
	 * names, at most once per dialog. The current texts are read before the item lists are
	 * replaced and written back afterwards, so values typed or loaded from the meta survive. If no
	 * row layout is returned the lists stay unchanged. A failure shows an error dialog, and the
	 * flag is still set, so it is not retried.
	 */
	private void getFields() {
		if (!gotPreviousFields) {
			try {
				String criteriaField = wCriteriaField.getText();
				String criteriaValue = wCriteriaValue.getText();
				String updateFieldsAsJSON = wJSONField.getText();
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wCriteriaField.setItems(r.getFieldNames());
					wCriteriaValue.setItems(r.getFieldNames());
					wJSONField.setItems(r.getFieldNames());
				}
				if (StringUtils.isNotBlank(criteriaField)) {
					wCriteriaField.setText(criteriaField);
				}
				if (StringUtils.isNotBlank(criteriaValue)) {
					wCriteriaValue.setText(criteriaValue);
				}

				if (StringUtils.isNotBlank(updateFieldsAsJSON)) {
					wJSONField.setText(updateFieldsAsJSON);
				}

			} catch (ProcessStudioException ke) {
				new ErrorDialog(shell,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepFields"), ke);
			}
			gotPreviousFields = true;
		}
	}
}
