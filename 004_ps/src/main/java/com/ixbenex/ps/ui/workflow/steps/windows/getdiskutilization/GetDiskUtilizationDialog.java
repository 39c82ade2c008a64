/*
 * Edits one disk-utilization step in a modal SWT dialog: a step name field, an Input tab holding
 * the Windows connection widgets, and an Output tab holding a two-column table of output field
 * names and values. open() fills the widgets from the step meta and blocks in the event loop until
 * ok() or cancel() disposes the shell. ok() gathers every validation message into one builder and
 * writes the meta only when there are none. The first column's selection adapter calls getForm(),
 * which checks host, user name and password through validateNGetValue() before offering a fixed
 * list of output names.
 */
package com.ixbenex.ps.ui.workflow.steps.windows.getdiskutilization;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windows.connection.WindowsConnectionUI;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;
import com.ixbenex.ps.workflow.steps.windows.getdiskutilization.GetDiskUtilizationMeta;
import com.ixbenex.ps.workflow.steps.windows.util.WindowsUtils;
import com.ixbenex.ps.workflow.steps.windows.util.Windows_FormFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class GetDiskUtilizationDialog extends BaseStepDialog implements StepDialogInterface {

	/**
	 * Message bundle for the texts shared by the Windows steps; PKG below holds this step's own
	 * texts.
	 */
	private static Class<?> PKG_BASE = WindowsBaseMeta.class;
	private static Class<?> PKG = GetDiskUtilizationMeta.class; // for i18n purposes

	/**
	 * Step meta being edited; open() reads it and only ok() writes connection values and fields
	 * back into it.
	 */
	private GetDiskUtilizationMeta input;
	/**
	 * Percentage from props where labels end and inputs begin, plus a pixel gap; both are set in
	 * open() before any layout uses them.
	 */
	private int middle;
	private int margin;

	// Connection settings widgets
	private WindowsConnectionUI connection;

	/**
	 * Two text columns, field name then value, shown after the table's row-number column.
	 */
	private ColumnInfo[] colinfInput;

	private TableView wOutputFields;

	/**
	 * Passed unchanged to WindowsConnectionUI as one of its construction flags; nothing in this
	 * dialog changes it.
	 */
	private boolean isServiceName = false;

	private CTabFolder wTabFolder;

	private CTabItem wFirstTab;

	private Composite wFirstTabComposite;

	private FormData fdTabFolder;

	private CTabItem wSecondTab;

	private Composite wSecondTabComposite;

	private Group wOutputFieldGroup;

	private FormData fdOutputTab;

	/**
	 * Appended after each error message so WindowsUtils.getFormattedErrorMessages receives all
	 * messages in one string.
	 */
	private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";

	/**
	 * Five output names joined by "~", split in getForm() into the selection list, so no name may
	 * itself contain "~".
	 */
	private final String formOutputFieldString = "Drive" + "~" + "Capacity (GB)" + "~" + "Used Space (GB)" + "~"
			+ "Free Space (GB)" + "~" + "File System";

	/**
	 * The object passed in must be a GetDiskUtilizationMeta, or the cast in the next line throws
	 * ClassCastException.
	 */
	public GetDiskUtilizationDialog(Shell parent, Object in, WorkflowMeta workflowMeta, 
			String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (GetDiskUtilizationMeta) in;
	}

	/**
	 * Returns the edited step name after OK, or null after Cancel or a window close, because
	 * cancel() clears stepname before the loop ends.
	 */
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE);
		props.setLook(shell);
		setShellImage(shell, input);

		// Shared by the step name field, the connection widgets and the table, so any edit marks
		// the meta as changed.
		ModifyListener lsMod = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Captured before the widgets are filled, so cancel() and the restore before shell.open()
		// can put the flag back.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;

		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "GetDiskUtilization.DialogTitle"));

		middle = props.getMiddlePct();
		margin = 4;

		// Stepname line
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(BaseMessages.getString(PKG_BASE, "System.Label.StepName"));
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

		wTabFolder = new CTabFolder(shell, SWT.BORDER);
		props.setLook(wTabFolder, 5);

		wFirstTab = new CTabItem(wTabFolder, SWT.NONE);
		wFirstTab.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Tab.Input"));
		wFirstTabComposite = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wFirstTabComposite);

		FormLayout inputlayout = new FormLayout();
		inputlayout.marginWidth = 3;
		inputlayout.marginHeight = 3;

		wFirstTabComposite.setLayout(inputlayout);
		wFirstTab.setControl(wFirstTabComposite);

		// The connection widgets are built inside the Input tab's composite.
		connection = new WindowsConnectionUI(shell, input, lsMod, wStepname, workflowMeta, props, stepname, shell,
				wFirstTabComposite, isServiceName, true, false);

		wSecondTab = new CTabItem(wTabFolder, SWT.NONE);
		wSecondTab.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Tab.Output"));

		wSecondTabComposite = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wSecondTabComposite);

		FormLayout outputlayout = new FormLayout();
		outputlayout.marginWidth = 3;
		outputlayout.marginHeight = 3;
		wSecondTabComposite.setLayout(outputlayout);

		wOutputFieldGroup = new Group(wSecondTabComposite, SWT.SHADOW_NONE);
		props.setLook(wOutputFieldGroup);
		wOutputFieldGroup.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Group.Output"));

		FormLayout dwResultGroupLayout = new FormLayout();
		dwResultGroupLayout.marginWidth = 10;
		dwResultGroupLayout.marginHeight = 10;

		wOutputFieldGroup.setLayout(dwResultGroupLayout);

		colinfInput = new ColumnInfo[2];
		colinfInput[0] = new ColumnInfo(BaseMessages.getString(PKG, "GetDiskUtilization.Label.Get.Field"),
				ColumnInfo.COLUMN_TYPE_TEXT, false);
		colinfInput[1] = new ColumnInfo(BaseMessages.getString(PKG, "GetDiskUtilization.Label.Get.Value"),
				ColumnInfo.COLUMN_TYPE_TEXT, false);

		// The table starts with one row; later edits go through lsMod.
		wOutputFields = new TableView(workflowMeta, wOutputFieldGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI,
				colinfInput, 1, lsMod, props);

		// getForm() returns null when validation fails or the selection yields nothing, and the
		// cell is left as it was; otherwise the chosen name goes into the clicked cell at e.x,
		// e.y.
		colinfInput[0].setSelectionAdapter(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String fieldName = getForm();
				if (fieldName != null) {
					TableView tv = (TableView) e.widget;
					tv.setText(fieldName, e.x, e.y);
					input.setChanged();
				}

			}
		});

		// Each saved field becomes a row; text goes to columns 1 and 2 because column 0 holds the
		// row number, and a null name or value leaves that cell blank.
		if (!input.getInputFields().isEmpty()) {
			for (Windows_FormFields field : input.getInputFields()) {
				TableItem item = new TableItem(wOutputFields.table, SWT.NONE);
				if (null != field.getFieldName()) {
					item.setText(1, field.getFieldName());
				}
				if (null != field.getFieldValue()) {
					item.setText(2, field.getFieldValue());
				}
			}
		}

		// Drops rows that are still empty, then numbers the rows and fits the column widths to
		// their content.
		wOutputFields.removeEmptyRows();
		wOutputFields.setRowNums();
		wOutputFields.optWidth(true);
		props.setLook(wOutputFields);

		FormData fdFields = new FormData();
		fdFields.left = new FormAttachment(0, 0);
		fdFields.top = new FormAttachment(wStepname, margin);
		fdFields.right = new FormAttachment(100, 0);
		fdFields.bottom = new FormAttachment(100, 0);
		wOutputFields.setLayoutData(fdFields);

		FormData fResultGroup = new FormData();
		fResultGroup.left = new FormAttachment(0, margin);
		fResultGroup.top = new FormAttachment(wStepname, margin);
		fResultGroup.right = new FormAttachment(100, -margin);
		fResultGroup.bottom = new FormAttachment(100, -margin);
		wOutputFieldGroup.setLayoutData(fResultGroup);

		fdOutputTab = new FormData();
		fdOutputTab.left = new FormAttachment(0, 0);
		fdOutputTab.top = new FormAttachment(0, 0);
		fdOutputTab.right = new FormAttachment(100, 0);
		fdOutputTab.bottom = new FormAttachment(500, -margin);
		wSecondTabComposite.setLayoutData(fdOutputTab);
		wSecondTabComposite.layout();

		wSecondTab.setControl(wSecondTabComposite);
		props.setLook(wSecondTabComposite);

		fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(wStepname, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		// Leaves 50 pixels below the tab folder for the OK and Cancel buttons that
		// setButtonPositions places under it.
		fdTabFolder.bottom = new FormAttachment(100, -50);
		wTabFolder.setLayoutData(fdTabFolder);

		// The connection settings tab is the one shown first.
		wTabFolder.setSelection(wFirstTab);
		// Some buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG_BASE, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG_BASE, "System.Button.Cancel"));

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

		// Pressing Enter in the step name field acts like the OK button.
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

		// Restores the flag captured before the widgets were filled, so a setChanged() fired while
		// they were being filled is not kept.
		input.setChanged(changed);
		shell.open();
		

		// Blocks here until ok() or cancel() disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return stepname;
	}

	// Cancel button
	private void cancel() {
		// A null step name is what open() returns to show the dialog was cancelled.
		stepname = null;

		input.setChanged(changed);

		dispose();
	}

	// OK button
	private void ok() {
		// Every check below appends to this one builder, so all problems are shown together in a
		// single error dialog.
		StringBuilder stringBuilderEmptyValueError = new StringBuilder("");

		// Step name and connection fields are checked first, and their messages come before any
		// table message.
		WindowsUtils.validateFieldsonOkButton(stringBuilderEmptyValueError, wStepname.getText(), connection, true, false);

		// Rows are collected into a new list; the meta keeps its old fields unless no errors are
		// found.
		List<Windows_FormFields> windowsFieldList = new ArrayList<Windows_FormFields>();
		// Only non-empty rows are visited, and i + 1 in the missing-name message is the 1-based
		// position in this loop.
		int nonEmptyFields = wOutputFields.nrNonEmpty();
		for (int i = 0; i < nonEmptyFields; i++) {
			TableItem item = wOutputFields.getNonEmpty(i);
			int colnr = 1;
			Windows_FormFields arFormField = new Windows_FormFields();
			// Reading starts at column 1 because column 0 is the row number.
			String fieldName = item.getText(colnr++);
			arFormField.setFieldName(fieldName);
			arFormField.setFieldValue(item.getText(colnr++));
			windowsFieldList.add(arFormField);

			if (StringUtils.isBlank(item.getText(1))) {
				stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"GetDiskUtilization.Empty.FailedToGetPropertyName.ErrorDescription", (i + 1)))
						.append(ERROR_MESSAGES_DELIMITER);
			}

			if (StringUtils.isBlank(item.getText(2))) {
				// The missing-value message names the row by its name text, which may itself be
				// blank.
				stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"GetDiskUtilization.Empty.FailedToGetOutputField.ErrorDescription", item.getText(1)))
						.append(ERROR_MESSAGES_DELIMITER);
			}
		}
		// At least one non-empty row is required.
		if (windowsFieldList.isEmpty()) {
			stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
					"GetDiskUtilization.Empty.FailedToSelectAtleasetOneOutputField.ErrorDescription"))
					.append(ERROR_MESSAGES_DELIMITER);
		}
		// Any message keeps the dialog open and leaves the meta untouched.
		if (stringBuilderEmptyValueError.length() > 0) {
			String errorMessages = WindowsUtils.getFormattedErrorMessages(stringBuilderEmptyValueError.toString());

			new ErrorDialog(shell,
					BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.MessageBox.Title.Error"), "",
					new Exception(errorMessages), false, false);
			return;
		}

		// Only on success are the step name, the connection values and the field list written, and
		// then dispose() ends the loop in open().
		stepname = wStepname.getText();

		WindowsUtils.setValuestoFields(input, connection, true, false);
		input.setInputFields(windowsFieldList);
		dispose();
	}

	/**
	 * Appends at most one message per call: a password fails only when empty, so spaces count as a
	 * value, while other values fail when blank. A variable is substituted and checked again; a
	 * plain value is an error if it matches a field name of the previous step. Returns the value,
	 * possibly substituted or passed through getValidString.
	 */
	private String validateNGetValue(boolean isPassword, String fieldName, StringBuilder sbError, String emptyMsg,
			String invalidMsg, String previousFieldMsg) {
		if (isPassword && StringUtils.isEmpty(fieldName)) {
			sbError.append(emptyMsg).append(ERROR_MESSAGES_DELIMITER);
		} else if (!isPassword && StringUtils.isBlank(fieldName)) {
			sbError.append(emptyMsg).append(ERROR_MESSAGES_DELIMITER);
		} else if (StringUtil.isVariable(fieldName)) {
			fieldName = workflowMeta.environmentSubstitute(fieldName);
			if (isPassword && StringUtils.isEmpty(fieldName)) {
				sbError.append(emptyMsg).append(ERROR_MESSAGES_DELIMITER);
			} else if (!isPassword && StringUtils.isBlank(fieldName)) {
				sbError.append(emptyMsg).append(ERROR_MESSAGES_DELIMITER);
			} else if (!WindowsUtils.isValidInputString(fieldName)) {
				sbError.append(invalidMsg).append(ERROR_MESSAGES_DELIMITER);
			} else {
				fieldName = WindowsUtils.getValidString(fieldName);
			}
		} else {
			try {
				// If the previous step gives no row meta, a plain value is neither checked nor
				// changed.
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					List<String> fieldValues = new ArrayList<String>(Arrays.asList(r.getFieldNames()));
					if (!fieldValues.contains(fieldName)) {
						if (!WindowsUtils.isValidInputString(fieldName)) {
							sbError.append(invalidMsg).append(ERROR_MESSAGES_DELIMITER);
						} else {
							fieldName = WindowsUtils.getValidString(fieldName);
						}
					} else {
						sbError.append(previousFieldMsg).append(ERROR_MESSAGES_DELIMITER);
					}
				}
			} catch (ProcessStudioException ke) {
				new ErrorDialog(shell,
						BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.MessageBox.Title.Error"), "",
						ke);
			}

		}
		return fieldName;
	}

	/**
	 * All three checks run, even after one fails, so the user sees every connection problem at
	 * once; their returned values are not used.
	 */
	private String getForm() {
		StringBuilder sbError = new StringBuilder("");
		validateNGetValue(false, connection.getServerIP(), sbError,
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.HostName"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.HostName"), BaseMessages
						.getString(PKG_BASE, "WindowsBaseMessages.Exception.PreviousStepVariable.HostName"));
		validateNGetValue(false, connection.getUsername(), sbError,
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Username"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Username"), BaseMessages
						.getString(PKG_BASE, "WindowsBaseMessages.Exception.PreviousStepVariable.UserName"));
		validateNGetValue(true, connection.getPassword(), sbError,
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Password"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Password"), BaseMessages
						.getString(PKG_BASE, "WindowsBaseMessages.Exception.PreviousStepVariable.Password"));
		if (sbError.length() > 0) {
			String errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString());
			new ErrorDialog(shell,
					BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.MessageBox.Title.Error"), "",
					new Exception(errorMessages), false, false);
			return null;
		}

		try {
			// Splitting gives the five names in their fixed order.
			String[] outputFieldArray = formOutputFieldString.split("~");

			EnterSelectionDialog esd = new EnterSelectionDialog(shell, outputFieldArray,
					BaseMessages.getString(PKG, "GetDiskUtilization.Insert.Forms"),
					BaseMessages.getString(PKG, "GetDiskUtilization.Insert.FormsSelect"));

			// The field name comes from the selection dialog's result and is written into the
			// table cell as is.
			return esd.open();
		} catch (Exception e) {
			// Any exception from building or opening the selection dialog is logged and shown, and
			// null is returned, so the cell is left unchanged.
			logError(e.getLocalizedMessage(), e);
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.MessageBox.Title.Error"),
					"", e, false, false);
		}
		return null;
	}
}
