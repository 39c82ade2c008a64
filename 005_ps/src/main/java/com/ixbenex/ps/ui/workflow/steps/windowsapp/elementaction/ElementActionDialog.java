/*
 * Edits an ElementActionMeta step through an SWT form. open fills the widgets from the meta's
 * current values, runs the event loop until the shell is disposed, and returns the step name, or
 * null after cancel. Field values reach the meta only in ok, and only after every validation
 * message has been collected and none was found. The Inspect button hands the form's values to the
 * WindowsSpyController singleton and may minimize the dialog; the spy later calls updateDialog,
 * which sets isElementFromSpy and spyUpdatedElement so that the criteria listener and ok use the
 * spied element instead of the stored one. toggleCriteria and toggleElements enable or hide fields
 * for the chosen criteria and action type, and are rerun after each change that affects them.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.elementaction;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.steps.windowsapp.elementaction.ElementActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionTypeEvents;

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
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ElementActionDialog extends BaseStepDialog implements StepDialogInterface {
	/**
	 * Class whose message bundle resolves every BaseMessages key used in this dialog.
	 */
	private static Class<?> PKG = ElementActionMeta.class; // need for i18n

	/**
	 * Key passed to the spy controller in updateStepDataInSpy and every disposeStepSpy call, so
	 * these calls all refer to the same spy entry.
	 */
	private final String stepDialogName = "Element Action";
	/**
	 * Guards getFields so the previous step's field names are fetched at most once per dialog, on
	 * the first focus of a watched field, even if that fetch failed.
	 */
	private boolean gotPreviousFields = false;
	/**
	 * Reset to false in open and set to true only by updateDialog; while true, the criteria
	 * listener and ok take element data from spyUpdatedElement rather than from input.
	 */
	private boolean isElementFromSpy;
	
	private ElementActionMeta input;
	private ComboVar wWindowPath;
	private ComboVar wCriteriaValue;
	private ComboVar wElementIndex;
	private ComboVar wTimeOut;
	private Combo wActionType;
	private Combo wElementProperty;
	private Combo wCriteria;
	private Button wReverseCondition;
	private Label wlTimeout;
	private Label wlOutput;

	/**
	 * Element last received from the spy through updateDialog; null until then.
	 */
	private ElementData spyUpdatedElement;
	private WindowsSpyController controller;
	private UICommonControls commonControls;
	private Text wOutput;

	/**
	 * The in argument is cast to both BaseStepMeta and ElementActionMeta, so it must be an
	 * ElementActionMeta.
	 */
	public ElementActionDialog(Shell parent, Object in, WorkflowMeta workflowMeta, String stepname) {
		super(parent, (BaseStepMeta) in, workflowMeta, stepname);
		input = (ElementActionMeta) in;
		controller = WindowsSpyController.getInstance();
	}

	public String open() {
		commonControls = new UICommonControls();
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Every edit marks the meta changed; the flag is saved first and restored after setSize,
		// so filling the widgets with initial values does not leave the step dirty.
		ModifyListener lsMod = e -> input.setChanged();
		changed = input.hasChanged();
		isElementFromSpy = false;

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;
		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "Windows.ElementAction.DialogTitle"));

		// Each row places its label from 0 to middle percent and its input from middle to 100,
		// attached below the previous row's input with a margin of 4 pixels.
		int middle = props.getMiddlePct();
		int margin = 4;

		lsOK = e -> ok();
		lsCancel = e -> cancel();

		// default selection (Enter) in the step name should also call ok
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		// To load previous fields
		FocusListener lsFcs = new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// The wait cursor is an OS resource, so it is disposed as soon as getFields
				// returns.
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		};

		// Add Step Name Field
		wlStepname = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "System.Label.StepName"), props);
		commonControls.setLayout(wlStepname, 0, 0, middle, -margin, 0, margin);

		wStepname = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props , wlStepname);
		wStepname.addModifyListener(lsMod);
		commonControls.setLayout(wStepname, middle, 0, 100, 0, 0, margin);

		Label wlActionType = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.ActionType"), props);
		commonControls.setLayout(wlActionType, 0, 0, middle, -margin, wStepname, margin);

		wActionType = commonControls.createComboBox(SWT.BORDER | SWT.READ_ONLY, shell,
				ElementActionTypeEvents.getEnumsForDisplay(), Objects.nonNull(input.getActionType()) ? input.getActionType().getDisplayName() : "", props, wlActionType);
		wActionType.addModifyListener(lsMod);
		commonControls.setLayout(wActionType, middle, 0, 100, 0, wStepname, margin);
		// Setting the text again selects the matching item, so the item at getSelectionIndex,
		// which toggleElements and ok read, matches the stored action type.
		if (Objects.nonNull(input.getActionType()) && StringUtils.isNotBlank(input.getActionType().getDisplayName())) {
			wActionType.setText(input.getActionType().getDisplayName());
			wActionType.select(wActionType.getSelectionIndex());
		}

		Label wlWindowPath = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.WindowPath"), props);
		commonControls.setLayout(wlWindowPath, 0, 0, middle, -margin, wActionType, margin);

		wWindowPath = commonControls.createComboVar(shell, workflowMeta,
				StringUtils.isNotBlank(input.getWindowPath()) ? input.getWindowPath() : "", BaseMessages.getString(PKG, "Windows.ElementAction.WindowPath"), props, wlWindowPath);
		wWindowPath.addModifyListener(lsMod);
		wWindowPath.addFocusListener(lsFcs);
		commonControls.setLayout(wWindowPath, middle, 0, 100, 0, wActionType, margin);

		Label wlCriteria = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.Criteria"), props);
		commonControls.setLayout(wlCriteria, 0, 0, middle, -margin, wWindowPath, margin);

		wCriteria = commonControls.createComboBox(SWT.BORDER | SWT.READ_ONLY, shell,
				Criteria.getEnumsForDisplay(), Objects.nonNull(input.getCriteria()) ? input.getCriteria().getDisplayName() : "", props, wlCriteria);
		wCriteria.addModifyListener(lsMod);
		commonControls.setLayout(wCriteria, middle, 0, 100, 0, wWindowPath, margin);

		// On a new criteria choice, the criteria value and element index are recomputed with
		// Utils.getCriteriaValue (false for the value, true for the index), from the spied element
		// if one arrived, else from the meta's stored element data.
		wCriteria.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				String criteriaValue;
				String elementIndex;
				if(isElementFromSpy && Objects.nonNull(spyUpdatedElement)) {
					criteriaValue = Utils.getCriteriaValue(spyUpdatedElement, wCriteria.getText(), false);
					elementIndex = Utils.getCriteriaValue(spyUpdatedElement, wCriteria.getText(), true);
				} else {
					criteriaValue = Utils.getCriteriaValue(input.getElementData(), wCriteria.getText(), false);
					elementIndex = Utils.getCriteriaValue(input.getElementData(), wCriteria.getText(), true);
				}
				wCriteriaValue.setText(criteriaValue);
				wElementIndex.setText(elementIndex);
				toggleCriteria();
			}
		});

		Label wlCriteriaValue = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.CriteriaValue"), props);
		commonControls.setLayout(wlCriteriaValue, 0, 0, middle, -margin, wCriteria, margin);

		wCriteriaValue = commonControls.createComboVar(shell, workflowMeta,
				StringUtils.isNotBlank(input.getCriteriaValue()) ? input.getCriteriaValue() : "", BaseMessages.getString(PKG, "Windows.ElementAction.CriteriaValue"), props, wlCriteriaValue);
		commonControls.setLayout(wCriteriaValue, middle, 0, 100, 0, wCriteria, margin);
		wCriteriaValue.addModifyListener(lsMod);
		wCriteriaValue.addFocusListener(lsFcs);

		Label wlElementIndex = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.ElementIndex"), props);
		commonControls.setLayout(wlElementIndex, 0, 0, middle, -margin, wCriteriaValue, margin);

		wElementIndex = commonControls.createComboVar(shell, workflowMeta,
				StringUtils.isNotBlank(input.getElementIndex()) ? input.getElementIndex() : "", BaseMessages.getString(PKG, "Windows.ElementAction.ElementIndex"), props, wlElementIndex);
		commonControls.setLayout(wElementIndex, middle, 0, 100, 0, wCriteriaValue, margin);
		wElementIndex.addModifyListener(lsMod);
		wElementIndex.addFocusListener(lsFcs);

		Label wlElementProperty = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.ElementProperty"), props);
		commonControls.setLayout(wlElementProperty, 0, 0, middle, -margin, wElementIndex, margin);

		wElementProperty = commonControls.createComboBox(SWT.BORDER | SWT.READ_ONLY, shell,
				ElementActionEvents.getEnumsForDisplay(), Objects.nonNull(input.getElementProperty()) ? input.getElementProperty().getDisplayName() : "", props, wlElementProperty);
		wElementProperty.addModifyListener(lsMod);
		commonControls.setLayout(wElementProperty, middle, 0, 100, 0, wElementIndex, margin);

		// Empty label keeps the checkbox row aligned with the other inputs in the right column.
		Label wlReverseCondition = commonControls.createLabel(SWT.RIGHT, shell, "", props);
		commonControls.setLayout(wlReverseCondition, 0, 0, middle, -margin, wElementProperty, margin);

		wReverseCondition = commonControls.createCheckBox(shell, SWT.CHECK, input.isReverseCondition(),BaseMessages.getString(PKG, "Windows.ElementAction.ReverseCondition"));
		// The checkbox spans middle to 80 percent rather than the full width used by the other
		// inputs.
		commonControls.setLayout(wReverseCondition, middle, 0, 80, 0, wElementProperty, margin);
		wReverseCondition.setBackground(shell.getBackground());
		// A checkbox fires no modify event, so its selection marks the meta changed directly.
		wReverseCondition.addListener(SWT.Selection, (e) -> input.setChanged(true));

		wlTimeout = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.Timeout"), props);
		commonControls.setLayout(wlTimeout, 0, 0, middle, -margin, wReverseCondition, margin);

		wTimeOut = commonControls.createComboVar(shell, workflowMeta,
				StringUtils.isNotBlank(input.getTimeout()) ? input.getTimeout() : "", BaseMessages.getString(PKG, "Windows.ElementAction.Timeout"), props, wlTimeout);
		commonControls.setLayout(wTimeOut, middle, 0, 100, 0, wReverseCondition, margin);
		if (StringUtils.isNotBlank(input.getTimeout())) {
			wTimeOut.setText(input.getTimeout());
		}
		wTimeOut.addFocusListener(lsFcs);

		wlOutput = commonControls.createLabel(SWT.RIGHT, shell, BaseMessages.getString(PKG, "Windows.ElementAction.outputVariable"), props);
		commonControls.setLayout(wlOutput, 0, 0, middle, -margin, wTimeOut, margin);

		wOutput = commonControls.createTextBox(SWT.SINGLE | SWT.LEFT | SWT.BORDER,shell, StringUtils.isNotBlank(input.getOutVariable()) ? input.getOutVariable() : "", props, wlOutput);
		wOutput.setToolTipText(BaseMessages.getString(PKG, "Windows.ElementAction.outputVariable"));
		commonControls.setLayout(wOutput, middle, 0, 100, 0, wTimeOut, margin);
		if (StringUtils.isNotBlank(input.getOutVariable())) {
			wOutput.setText(input.getOutVariable());
		}
		wOutput.addFocusListener(lsFcs);

		// Changing the action type swaps which of the timeout and output rows is visible.
		wActionType.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				toggleElements(wlTimeout, wlOutput);
			}
		});

		// Both toggles run only after all widgets exist, because each reads or changes widgets
		// created in later rows.
		toggleCriteria();
		toggleElements(wlTimeout, wlOutput);
		
		wOK = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
		wOK.addListener(SWT.Selection, lsOK);
		wCancel = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
		wCancel.addListener(SWT.Selection, lsCancel);
		Button wInspect = commonControls.createButton(shell, SWT.PUSH, BaseMessages.getString(PKG, "Windows.ElementAction.InspectButtonText"));
		wInspect.setToolTipText(BaseMessages.getString(PKG, "Windows.ElementAction.InspectButtonTooltip"));
		// On mouse down, the step name, this dialog and the current form values go to the spy, and
		// the dialog is minimized only when inspectElement returns true.
		wInspect.addListener(SWT.MouseDown, event -> {
			controller.updateStepDataInSpy(stepDialogName, wStepname.getText(), this, getAdditionInfoForSpy());
			if(controller.inspectElement(input.getElementData(), shell, true)) {
				shell.setMinimized(true);
			}
		});
		// OK, Cancel and Inspect are placed in a row below the output field.
		setButtonPositions(new Button[] { wOK, wCancel, wInspect }, margin, wOutput);

		wStepname.addSelectionListener(lsDef);

		setSize();
		input.setChanged(changed);
		shell.open();
		// Blocks until ok, cancel or the window's close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Runs for every way of closing, including the title bar, so the spy entry is released
		// even when neither ok nor cancel ran.
		controller.disposeStepSpy(stepDialogName);
		return stepname;
	}

	/**
	 * Criteria ALL disables the criteria value. ABSOLUTE_XPATH disables the element index and, if
	 * it is blank, fills it with "0"; for example, switching to ABSOLUTE_XPATH with an empty index
	 * leaves "0", so ok's blank-index check passes.
	 */
	private void toggleCriteria() {
		if(wCriteria.getText().equals(Criteria.ALL.getDisplayName())) {
			wCriteriaValue.setEnabled(false);
		} else {
			wCriteriaValue.setEnabled(true);
		}
		if(wCriteria.getText().equals(Criteria.ABSOLUTE_XPATH.getDisplayName())) {
			if(StringUtils.isBlank(wElementIndex.getText())) {
				wElementIndex.setText("0");
			}
			wElementIndex.setEnabled(false);
		} else {
			wElementIndex.setEnabled(true);
		}
	}

	private void toggleElements(Label wlTimeout, Label wlOutput) {
		// Matches the selected item against the literal "Wait Until": that action shows the
		// timeout row and hides the output row, and any other action does the reverse. Hidden
		// fields keep their text, and ok still saves both.
		if (Objects.equals(wActionType.getItem(wActionType.getSelectionIndex()), "Wait Until")) {
			wlTimeout.setVisible(true);
			wTimeOut.setVisible(true);
			wlOutput.setVisible(false);
			wOutput.setVisible(false);
		} else {
			wlTimeout.setVisible(false);
			wTimeOut.setVisible(false);
			wlOutput.setVisible(true);
			wOutput.setVisible(true);
		}
	}

	private void cancel() {
		// A null name is what open returns after cancel; the meta's changed flag goes back to its
		// value from before the dialog opened.
		stepname = null;
		input.setChanged(changed);
		controller.disposeStepSpy(stepDialogName);
		dispose();
	}

	private void ok() {
		// Every failed check appends its message followed by two line separators, so all problems
		// appear together in one message box.
		StringBuilder errorMsg = new StringBuilder();
		String newLine = System.lineSeparator() + System.lineSeparator();
		if (StringUtils.isBlank(wStepname.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetStepName.ErrorDescription"));
			errorMsg.append(newLine);
		} else {
			// The name is stored before the other checks, so it is kept even when validation later
			// fails.
			stepname = wStepname.getText();
		}

		// An output variable is required only for the "Get Property Value" action, and a timeout
		// only for "Wait Until".
		if(wActionType.getText().equals("Get Property Value") && StringUtils.isBlank(wOutput.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetOutput.ErrorDescription"));
			errorMsg.append(newLine);
		}

		if(wActionType.getText().equals("Wait Until") && StringUtils.isBlank(wTimeOut.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetTimeout.ErrorDescription"));
			errorMsg.append(newLine);
		}

		if (StringUtils.isBlank(wWindowPath.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetWindowPath.ErrorDescription"));
			errorMsg.append(newLine);
		}

		if (StringUtils.isBlank(wElementIndex.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetElementIndex.ErrorDescription"));
			errorMsg.append(newLine);
		}

		// With criteria ALL the value field is disabled, so this check requires element data
		// stored in the meta unless the spy supplied an element.
		if(!isElementFromSpy && wCriteria.getText().equals(Criteria.ALL.getDisplayName()) && Objects.isNull(input.getElementData())) {
			errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.ElementDataEmpty.ErrorDescription"));
			errorMsg.append(newLine);
		}

		// On any error the dialog stays open and no meta field is written.
		if (errorMsg.length() > 0) {
			commonControls.setMessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_ERROR, BaseMessages.getString(PKG, "Windows.ElementAction.Error.Title"), errorMsg.toString());
			return;
		}

		// The spied element gets the window path from the form and then replaces the meta's
		// element data.
		if (isElementFromSpy) {
			spyUpdatedElement.setWindowPath(wWindowPath.getText());
			input.setElementData(spyUpdatedElement);
		}

		// The action type and element property are looked up by the display name of the selected
		// item, not by the combo's free text.
		input.setActionType(ElementActionTypeEvents.elementActionEventFromName(wActionType.getItem(wActionType.getSelectionIndex())));
		input.setWindowPath(wWindowPath.getText());
		// Keeps the element data's window path equal to the step's window path.
		if(Objects.nonNull(input.getElementData())) {
			input.getElementData().setWindowPath(input.getWindowPath());
		}
		input.setCriteria(Criteria.criteriaFromName(wCriteria.getText()));
		input.setCriteriaValue(wCriteriaValue.getText());
		input.setElementIndex(wElementIndex.getText());
		input.setElementProperty(ElementActionEvents.elementActionEventFromName(wElementProperty.getItem(wElementProperty.getSelectionIndex())));
		input.setReverseCondition(wReverseCondition.getSelection());
		input.setTimeout(wTimeOut.getText());
		input.setOutVariable(wOutput.getText());
		dispose();
	}

	/**
	 * Current texts are read first and written back after setItems, so typed values survive
	 * replacing the combos' item lists with the previous step's field names; if the workflow
	 * returns no row metadata, only the texts are rewritten.
	 */
	private void getFields() {
		if (!gotPreviousFields) {
			String windowPath;
			String criteriaValue;
			String elementIndex;
			String timeout;
			try{
				windowPath = wWindowPath.getText();
				criteriaValue = wCriteriaValue.getText();
				elementIndex = wElementIndex.getText();
				timeout = wTimeOut.getText();

				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				if (r != null) {
					wWindowPath.setItems(r.getFieldNames());
					wCriteriaValue.setItems(r.getFieldNames());
					wElementIndex.setItems(r.getFieldNames());
					wTimeOut.setItems(r.getFieldNames());
				}

				if(windowPath != null) {
					wWindowPath.setText(windowPath);
				}
				if(criteriaValue != null) {
					wCriteriaValue.setText(criteriaValue);
				}
				if(elementIndex != null) {
					wElementIndex.setText(elementIndex);
				}
				if(timeout != null) {
					wTimeOut.setText(timeout);
				}
			} catch (ProcessStudioException e) {
				// A failed lookup shows an error dialog; the flag is still set below, so the
				// lookup is not retried.
				new ErrorDialog(shell, BaseMessages.getString(PKG, "Windows.ElementAction.Error.Title"),
						BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetFields"), e);
			}
			gotPreviousFields = true;
		}
	}

	/**
	 * Called by the spy with the inspection result. Step name, action and criteria are always set;
	 * each key of additionalData that is present overwrites its field, using the same key names
	 * getAdditionInfoForSpy sends. For example, {"windowPath": "w", "reverseCondition": "N"} sets
	 * the window path field to "w", copies it into the spied element, and unchecks the reverse
	 * condition box.
	 */
	public void updateDialog(String stepAliasName, ElementData updatedElement, String updatedAction, String updatedCriteria, Map<String, String> additionalData) {
		isElementFromSpy = true;
		spyUpdatedElement = updatedElement;
		wStepname.setText(stepAliasName);
		wActionType.setText(updatedAction);
		wCriteria.setText(updatedCriteria);
		if (additionalData.size() > 0) {
			if (additionalData.containsKey("windowPath")) {
				wWindowPath.setText(additionalData.getOrDefault("windowPath", ""));
				spyUpdatedElement.setWindowPath(wWindowPath.getText());
			}
			if (additionalData.containsKey("criteriaValue")) {
				wCriteriaValue.setText(additionalData.getOrDefault("criteriaValue", ""));
			}
			if (additionalData.containsKey("elementIndex")) {
				wElementIndex.setText(additionalData.getOrDefault("elementIndex", "0"));
			}
			if (additionalData.containsKey("outVariable")) {
				wOutput.setText(additionalData.get("outVariable"));
			}
			if (additionalData.containsKey("time")) {
				wTimeOut.setText(additionalData.get("time"));
			}
			if (additionalData.containsKey("propertyNames")) {
				wElementProperty.setText(additionalData.get("propertyNames"));
			}
			if (additionalData.containsKey("reverseCondition")) {
				// Only the exact value "Y" checks the box; any other value unchecks it.
				wReverseCondition.setSelection("Y".contentEquals(additionalData.get("reverseCondition")));
			}
		}
		// Visibility and enablement are recomputed because the action and criteria may have
		// changed; the window is then restored and activated.
		toggleElements(wlTimeout, wlOutput);
		toggleCriteria();
		//bring dialog in front
		shell.setMinimized(false);
		shell.update();
		shell.redraw();
		shell.forceActive();
	}

	/**
	 * Window path, criteria, criteria value and element index are sent only when non-empty;
	 * action, property, timeout and output variable are always sent, possibly as empty strings,
	 * and the checkbox is sent as "Y" or "N".
	 */
	private HashMap<String, String> getAdditionInfoForSpy() {
		HashMap<String, String> extras = new HashMap<>();
		String criteriaText = wCriteria.getText();
		String criteriaValue = wCriteriaValue.getText();
		String elementIndexText = wElementIndex.getText();

		if (StringUtils.isNotEmpty(wWindowPath.getText())) {
			extras.put("windowPath", wWindowPath.getText());
		}
		if (StringUtils.isNotEmpty(criteriaText)) {
			extras.put("criteria", criteriaText);
		}
		if (StringUtils.isNotEmpty(criteriaValue)) {
			extras.put("criteriaValue", criteriaValue);
		}
		if (StringUtils.isNotEmpty(elementIndexText)) {
			extras.put("elementIndex", elementIndexText);
		}
		extras.put("stepAction", wActionType.getText());
		extras.put("propertyNames", wElementProperty.getText());
		extras.put("reverseCondition", wReverseCondition.getSelection()?"Y":"N");
		extras.put("time", wTimeOut.getText());
		extras.put("outVariable", wOutput.getText());
		return extras;
	}

	/**
	 * Releases the spy entry and restores the window without changing any field, unlike
	 * updateDialog.
	 */
	public void bringDialogInFront() {
		controller.disposeStepSpy(stepDialogName);
		shell.setMinimized(false);
	}
}
