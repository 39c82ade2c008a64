/*
 * Builds the step section of the Windows spy as a three-column SWT grid, and lets the user turn a
 * detected UI element into a workflow step or push its values back into an open step dialog. The
 * step combo decides which controls are shown, and the action combo decides which extra fields
 * appear and which are required. On Generate, the field values are gathered into a string map;
 * that map is given either to a new step's meta (and the step is drawn on the canvas) or to the
 * controller's current dialog. The controller's restricted mode switches between these two paths.
 * The same map keys are read back in updateStepForm to refill the form.
 */
package com.ixbenex.ps.ui.windowsapp.spy.views;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.gui.Point;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.steps.windows.core.utility.exceptions.TimeoutException;
import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.studio.ProcessStudio;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.windowsapp.spy.dialogs.MessageDialog;
import com.ixbenex.ps.ui.windowsapp.spy.events.FieldFocusListener;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.elementaction.ElementActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.mouseaction.MouseActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.tableaction.TableActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.textreadaction.TextReadActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.textwriteaction.TextWriteActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.windowaction.WindowActionDialog;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.windows.WinController;
import com.ixbenex.ps.workflow.WorkflowHopMeta;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.elementaction.ElementActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.launchapp.LaunchApplicationMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.mouseaction.MouseActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.tableaction.TableActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textreadaction.TextReadActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction.TextWriteActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.windowaction.WindowActionMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StepForm shows the step section for the element selected in the DetailsForm composite.
 * Various controls (combo boxes, text fields) are used to fill the element details for a particular windows step and action.
 * The layout is dynamic: controls are shown or hidden depending on the selected step and action.
 */
public class StepForm extends Composite {

	/**
	 * Message keys are looked up through BaseMessages relative to WindowsSpyController's package,
	 * so every caption in this form comes from that bundle.
	 */
	private static Class<?> PKG = WindowsSpyController.class;

	private static final Logger logger = LoggerFactory.getLogger( StepForm.class );

	/**
	 * Singleton lookups are done once at construction; the active workflow itself is fetched again
	 * wherever it is needed, so switching workflows later is picked up.
	 */
	private final ProcessStudio processStudio = ProcessStudio.getInstance();
	private Utils utils = Utils.getInstance();
	private WindowsSpyController controller = WindowsSpyController.getInstance();
	/**
	 * Step names offered for the current element. getWindowsSpyData refills it, and updateStepForm
	 * may append the name of the step being edited when it is not already offered.
	 */
	private List<String> actionList = new ArrayList<String>();

	private Label actionCaption, propertyCaption, reverseCaption, valueCaption, hScrollCaption, toggleCaption, vScrollCaption, pathCaption, timeoutCaption, criteriaLabel, criteriaValueCaption,elementIndexCaption; //$NON-NLS-1$
	private Combo step, action, toggle, hScrollAmount, vScrollAmount, property;
	private ComboVar pathText, windowPath, value, timeout;
	private Button reverseCondition, generate, pathButton;
	private Text stepAlias;
	/**
	 * Names of the controls that the step combo can show or hide. Each name must match a case
	 * label in setControlVisibility; any other name falls to the default branch and changes
	 * nothing.
	 */
	private String controlArray[];
	private ElementData detectedElement;
	private final Table attributeTable;
	/**
	 * Set by setControlVisibility when the value, path text or timeout field is shown.
	 * validateForm only insists on a non-blank entry while the matching flag is true.
	 */
	private boolean validateValue, validatePath, validateTimeout;
	/**
	 * Action text remembered after restoring an edited step, so a later refresh without saved info
	 * can reselect it if the action combo still offers it.
	 */
	private String prevAction;
	private Combo criteria;
	private ComboVar criteriaValue, elementIndex;
	/**
	 * Becomes true after the first focus-triggered load of previous-step fields, even when that
	 * load fails, so the lookup runs at most once per form.
	 */
	private boolean gotPreviousFields;

	/**
	 * Constructor to create step form
	 * @param parent Composite passed as parent (DetailsForm) for populating content
	 * @param detectedElement of {@link ElementData} type passed as parent reference
	 * @param attributeTable Table from where user clicked on generate button
	 */
	StepForm( Composite parent, ElementData detectedElement, Table attributeTable ) {
		// SWT.BORDER draws a frame around the whole section; the grid has three unequal columns,
		// so a caption takes one column and a field spans the other two.
		super( parent, SWT.BORDER );
		setLayout( new GridLayout( 3, false ) );
		setWhiteBackground( this );
		this.detectedElement = detectedElement;
		this.attributeTable = attributeTable;
		// Must run before createContents, because addStepControl fills the step combo from
		// actionList.
		getWindowsSpyData();
		// Loaded before the controls are built so the step combo's modify listener has the list of
		// control names when it first runs.
		controlArray = utils.getStepGenerationControls();
		createContents();
	}

	/**
	 * Method which invoke internal private method to add content in SetForm
	 */
	private void createContents() {
		// GridLayout places children in creation order, so this call order is the on-screen row
		// order. Reordering these calls moves rows, and the path row must stay a label plus two
		// one-column widgets to fill its three columns.
		addStepControl();
		addStepAliasControl();
		addWindowPathControl();
		addStepNameControl();
		addActionControl();
		addCriteriaControl();
		addCriteriaValueControl();
		addElementIndexControl();
		addPropertyControl();
		addReverseConditionControl();
		addValueControl();
		addHScrollControl();
		addVScrollControl();
		addToggleControl();
		addPathControl();
		addTimeoutControl();
		addEventButtons();
		// Runs last, because it reads the criteria combo and sets the element index field, and
		// both must already exist.
		toggleCriteria();
	}
	private void addElementIndexControl() {
		// Caption and field are created as a pair, so they fill one grid row: one column for the
		// label and two for the field.
		elementIndexCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground(elementIndexCaption);
		elementIndexCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.ElementIndex" ) ); //$NON-NLS-1$
		elementIndexCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		// ComboVar is bound to the workflow that is active when the form is built, so variable
		// lookups use that workflow.
		elementIndex = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );
		setWhiteBackground(elementIndex);
		// Focusing this field loads the previous step's field names into its drop-down, once per
		// form.
		elementIndex.addFocusListener(getLsFocus());
		elementIndex.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
	}
	private void addCriteriaValueControl() {
		criteriaValueCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( criteriaValueCaption );
		criteriaValueCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.CriteriaValue" ) ); //$NON-NLS-1$
		criteriaValueCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$

		// Holds the identifying value for the chosen criterion, for example the AutomationId text
		// when the criterion is AutomationId. updateValueOfStepSection fills it from the detected
		// element.
		criteriaValue = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );
		setWhiteBackground( criteriaValue );
		criteriaValue.addFocusListener(getLsFocus());
		criteriaValue.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
	}

	private void addCriteriaControl() {
		// On the first call criteria is still null, so nothing is cleared. A repeated call clears
		// the old items but then builds a fresh label and combo in any case.
		if (criteria != null) {
			criteria.removeAll();
		}
		criteriaLabel = new Label( this, SWT.BEGINNING );
		criteriaLabel.setBackground( getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
		criteriaLabel.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Criteria" ) ); //$NON-NLS-1$
		criteriaLabel.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		criteria = new Combo( this, SWT.READ_ONLY );
		criteria.setBackground( getShell().getDisplay().getSystemColor( SWT.COLOR_WHITE ) );

		// The field uses its own GridData so that setting FILL here does not affect other
		// controls, since getGridData returns a new instance on every call.
		GridData criteriaData = getGridData("FIELD");
		criteriaData.horizontalAlignment = GridData.FILL;
		criteria.setLayoutData( criteriaData );

		// Items follow the declaration order of the Criteria enum, and index 0 is preselected, so
		// the first enum constant is the default criterion.
		for (Criteria c : Criteria.values()) {
			criteria.add(c.getDisplayName());
		}
		criteria.select(0);
		criteria.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Changing the criterion re-reads the window path, criteria value and element
				// index from the detected element for the new criterion, and turns the value and
				// index fields on or off.
				updateValueOfStepSection();
			}
		});
	}

	/**
	 * Method to add buttons(Highlight and Generate) at footer of StepForm section
	 */
	private void addEventButtons() {
		// A nested two-column composite spans all three outer columns, so both buttons sit
		// together at the right end of the last row.
		Composite comp = new Composite( this, SWT.NONE );
		GridLayout gridLayout = new GridLayout( 2, false );
		gridLayout.marginWidth = 0;
		setWhiteBackground( comp );
		comp.setLayout( gridLayout );
		GridData grid = new GridData( SWT.END, SWT.CENTER, true, false );
		grid.horizontalSpan = 3;
		comp.setLayoutData( grid );

		GridData generate_gd = new GridData( SWT.END, SWT.CENTER, true, true );
		Button highlight = new Button( comp, SWT.PUSH );
		// The leading ampersand marks the next character as the keyboard mnemonic for the button.
		highlight.setText( "&" + BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Highlight" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		highlight.setLayoutData( generate_gd );
		// Runs on the UI thread: it shows a wait cursor, highlights the element built from the
		// current criteria, keeps the highlight for one second, then stops it.
		highlight.addListener( SWT.Selection, event -> {
			// Highlight event
			WinController winController = null;
			try {
				getShell().setCursor( getDisplay().getSystemCursor( SWT.CURSOR_WAIT ) );
				// The same number, 15, is also passed into the timeout error message below, so the
				// two must be changed together.
				winController = WinController.GetInstance( 15 );
				highlightElement(winController);
				// Sleeping here holds the UI thread for 1000 ms while the highlight stays on
				// screen; an interrupt only logs at trace level and skips StopHighlighterOnHover.
				Thread.sleep(1000);
				winController.StopHighlighterOnHover();

			} catch( InterruptedException e ) {
				logger.trace( "thread interrupted" );
			} catch( Exception e ) {
				// Brings the main studio window to the front so the error box is not hidden behind
				// the spied application.
				processStudio.getShell().forceActive();
				MessageBox mb = new MessageBox( getShell(), SWT.ICON_ERROR | SWT.OK);
				if(e instanceof TimeoutException) {
					mb.setMessage(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToHighlightTimeout.ErrorDescription", 15));
				}else {
					// Prefers the trimmed exception message and falls back to toString when the
					// message is null, so the box is never empty.
					mb.setMessage(e.getMessage() != null ? e.getMessage().trim() : e.toString());
				}
				mb.setText(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.HighlightError"));
				mb.open();
			}
			finally{
				// Restores the arrow cursor whether highlighting succeeded, failed or was
				// interrupted.
				getShell().setCursor( getDisplay().getSystemCursor( SWT.CURSOR_ARROW ) );
			}
			
		} );

		generate = new Button( comp, SWT.PUSH );
		generate.setText( "&" + BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Generate" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		generate.setLayoutData( new GridData( SWT.END, SWT.CENTER, true, true ) );
		// As the shell's default button, Generate is triggered when the user presses Enter in the
		// spy window.
		getShell().setDefaultButton( generate );
		generate.addListener( SWT.Selection, event -> {
			String stepName = step.getText();
			// The step id is derived from the visible step name, so the combo's labels must match
			// what Utils.getStepId expects.
			String stepId = Utils.getStepId(stepName);
			if (processStudio.getActiveWorkflow() == null) {
				// With no workflow open there is nowhere to put a step, so the form is not
				// validated at all.
				new MessageDialog(getShell(), null,
						BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.NoActiveWorkflow"), SWT.ICON_ERROR);
			} else if (validateForm()) {
				// In restricted mode an existing step dialog is being edited: values go into that
				// dialog and the spy for that step is disposed. Otherwise a new step is created
				// and the alias is cleared for the next one.
				if (controller.isSpyRestricted()) {
					openStepDialogToEdit(stepName);
					controller.disposeStepSpy(controller.getCurrentStepName());
				} else {
					createNewStep(stepId, stepName);
					stepAlias.setText("");
				}

			}
		} );
	}

	private boolean validateForm() {
		// Collects every failed check into one message, so the user sees all missing fields in a
		// single dialog instead of one at a time.
		StringBuilder errorMsg = new StringBuilder();
		// An alias is required only when editing an existing step; for a new step a blank alias
		// leaves the default name from newStep.
		if (controller.isSpyRestricted() && StringUtils.isBlank(stepAlias.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToGetStepAliasName.ErrorDescription"));
			errorMsg.append(System.getProperty("line.separator"));
		}
		// The window path is always required, whatever step or action is chosen.
		if (StringUtils.isBlank(windowPath.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToGetWindowName.ErrorDescription"));
			errorMsg.append(System.getProperty("line.separator"));
		}
		if (validateValue && StringUtils.isBlank(value.getText())) {
			// The caption text is passed into the message, so the error names the field as
			// currently labelled, for example the output field or the value field.
			errorMsg.append(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToGetValue.ErrorDescription", valueCaption.getText()));
			errorMsg.append(System.getProperty("line.separator"));
		}
		if (validateTimeout && StringUtils.isBlank(timeout.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToGetTimeout.ErrorDescription", timeoutCaption.getText()));
			errorMsg.append(System.getProperty("line.separator"));
		}
		if (validatePath && StringUtils.isBlank(pathText.getText())) {
			errorMsg.append(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FailedToGetPath.ErrorDescription"));
			errorMsg.append(System.getProperty("line.separator"));
		}
		// Returns false after showing the dialog, so the caller creates or updates nothing when
		// any required field is blank.
		if (errorMsg.length() > 0) {
			new MessageDialog(getShell(), BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.Error"), errorMsg.toString(), SWT.ICON_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Method to add timeout control in StepForm section
	 */
	private void addTimeoutControl() {
		timeoutCaption = new Label( this, SWT.BEGINNING );
		timeoutCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Timeout" ) ); //$NON-NLS-1$
		setWhiteBackground( timeoutCaption );
		timeoutCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		timeout = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );
		// FieldFocusListener is attached with the shell and the field; unlike the criteria fields,
		// this one does not use the previous-step loader.
		FieldFocusListener timeoutFieldListener = new FieldFocusListener( getShell(), timeout );
		timeout.addFocusListener( timeoutFieldListener );
		timeout.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		// Hidden and excluded from layout at start; it is shown later when the action contains
		// Wait Until or the step is Launch Application.
		toggleVisibility( timeoutCaption, timeout, false );
	}

	/**
	 * Method to add value field control in StepForm section
	 */
	private void addValueControl() {
		// The caption gets no text here; the action listener and setControlVisibility set it to a
		// value or output field label when the field is shown.
		valueCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( valueCaption );
		valueCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		value = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );

		GridData gridData = getGridData("FIELD");
		// The width hint stops a long value from widening the whole form, while FILL still
		// stretches the field to the column width.
		gridData.widthHint = 100;
		value.setLayoutData( gridData );
		FieldFocusListener listener = new FieldFocusListener( getShell(), value );
		value.addFocusListener( listener );
		toggleVisibility( valueCaption, value, false );
	}

	/**
	 * Method to add path control in StepForm section
	 */
	private void addPathControl() {
		pathCaption = new Label( this, SWT.BEGINNING );
		pathCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Path" ) ); //$NON-NLS-1$
		setWhiteBackground( pathCaption );

		GridData pathLabel_gd = getGridData("LABEL");
		// The caption starts excluded from the grid, so the path row takes no space until
		// setControlVisibility includes it for a step that needs a path.
		pathLabel_gd.exclude = true;
		pathCaption.setLayoutData( pathLabel_gd );
		pathText = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );

		// One column for the text and one for the button, together with the caption, fill the
		// three grid columns of the path row.
		pathText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		pathButton = new Button( this, SWT.CENTER | SWT.PUSH );
		pathButton.setText( "&" + BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Browse" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		pathButton.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, true, false, 1, 1 ) );
		pathButton.addListener( SWT.Selection, event -> {
			FileDialog dialog = new FileDialog( getShell(), SWT.APPLICATION_MODAL );
			// FileDialog.open returns null when the user cancels, and in that case the current
			// path text is kept.
			String path = dialog.open();
			if( path != null ) {
				pathText.setText( path );
				pathText.setEditable( true );
			}
		} );
	}

	/**
	 * Method to add Toggle control in StepForm section, visibility of this control can changed based upon other controls selection
	 */
	private void addToggleControl() {
		toggleCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( toggleCaption );
		toggleCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Toggle" ) ); //$NON-NLS-1$
		toggleCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		toggle = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( toggle );
		toggle.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		// Hidden before populating so the first item is already selected when the Toggle action
		// later makes the field visible.
		toggleVisibility( toggleCaption, toggle, false );
		populateToggleCombo();
	}
	/**
	 * Method to add vertical scroll control in StepForm section, visibility of this control can changed based upon other controls selection
	 */
	private void addVScrollControl() {
		vScrollCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( vScrollCaption );
		vScrollCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.VScroll" ) ); //$NON-NLS-1$
		vScrollCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		vScrollAmount = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( vScrollAmount );
		vScrollAmount.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( vScrollCaption, vScrollAmount, false );
		// Fills both scroll combos in one call, which is why addHScrollControl does not populate
		// its own combo and must be called before this method.
		populateScrollCombo();
	}
	/**
	 * Method to add horizontal scroll control in StepForm section, visibility of this control can changed based upon other controls selection
	 */
	private void addHScrollControl() {
		hScrollCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( hScrollCaption );
		hScrollCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.HScroll" ) ); //$NON-NLS-1$
		hScrollCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		hScrollAmount = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( hScrollAmount );
		hScrollAmount.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( hScrollCaption, hScrollAmount, false );
	}

	/**
	 * Method to add reverse condition control in StepForm section, visibility of this control can changed based upon other controls selection
	 */
	private void addReverseConditionControl() {
		reverseCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( reverseCaption );
		// The reverse row has an empty caption; the check box carries its own text in the field
		// columns.
		reverseCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		reverseCondition = new Button( this, SWT.CHECK );
		setWhiteBackground( reverseCondition );
		reverseCondition.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.ReverseCondition" ) ); //$NON-NLS-1$
		reverseCondition.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( reverseCaption, reverseCondition, false ); // reverseCondition visible false as default
	}

	/**
	 * Method to add Property control in StepForm section, visibility of this control can changed based upon other controls selection
	 */
	private void addPropertyControl() {
		propertyCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( propertyCaption );
		propertyCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Property" ) );
		propertyCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		property = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( property );
		property.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( propertyCaption, property, false ); // property visible false as default
	}

	/**
	 * Method to add Actions control in StepForm section
	 */
	private void addActionControl() {
		actionCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( actionCaption );
		actionCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Action" ) ); //$NON-NLS-1$
		actionCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		action = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( action );
		action.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( actionCaption, action, false );
		// Modify fires whenever the action text changes. Each run recomputes scroll, toggle,
		// timeout and value visibility from the action and step text, then relays out the form.
		action.addListener( SWT.Modify, event -> {
			String actionText = action.getText();
			String stepText = step.getText();
			// Both scroll amounts appear for any action whose text contains Scroll; toggle, by the
			// same substring test, for any containing Toggle.
			boolean isScrollAction = actionText.contains("Scroll");
			setControlVisibility( "horizontal scroll", isScrollAction );
			setControlVisibility( "vertical scroll", isScrollAction );
			setControlVisibility( "toggle", actionText.contains("Toggle") );
			// Timeout is shown for a Wait Until action or for any Launch Application step. In the
			// Launch case its caption becomes the window load timeout label; otherwise it is the
			// plain timeout label.
			boolean addTimeout = (actionText.contains("Wait Until") || step.getText().contains("Launch Application"));
			setControlVisibility( "timeout", addTimeout);
			if(addTimeout && stepText.contains("Launch Application")) {
				timeoutCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.WindowLoadTimeout") );
			}else {
				timeoutCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Timeout") );
			}
			
			// Show Value field if Get Property Value is selected as action
			// Changing Caption as per need
			if (!stepText.contains("Launch Application") ) {
				if (actionText.contains("Get Property Value") || actionText.contains("Set New Text") || actionText.contains("Append Text")) {
					setControlVisibility( "value", true );
					if (actionText.contains("Get Property Value")) {					
						valueCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.OutputField") );
					}else{
						valueCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Value") );
					}
				} else {
					setControlVisibility( "value", false );
				}			
				
			}
			// The Get Value step always shows the value field as an output field, overriding the
			// hide from the block above even when the action is not one of the three.
			if (stepText.contains("Get Value")) {
				setControlVisibility( "value", true );
				valueCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.OutputField") );
			}
			// A relayout with changed and all flags is needed because the exclude flags changed;
			// without it, hidden rows would keep their space.
			layout( true, true );
		} );
	}

	/**
	 * Method to add Window Steps control in StepForm section
	 */
	private void addStepNameControl() {
		// Caption and text field are created hidden and excluded from the grid, so they take no
		// row.
		Label stepNameCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( stepNameCaption );
		stepNameCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Action" ) ); //$NON-NLS-1$
		stepNameCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		Text stepName = new Text( this, SWT.BORDER | SWT.WRAP );
		stepName.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		toggleVisibility( stepNameCaption, stepName, false );
	}

	/**
	 * Method to add window path control in StepForm section
	 */
	private void addWindowPathControl() {
		Label windowPathCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( windowPathCaption );
		windowPathCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.WindowPath" ) ); //$NON-NLS-1$
		windowPathCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		// The window path is filled from the detected element in updateStepForm and
		// updateValueOfStepSection, and is required by validateForm.
		windowPath = new ComboVar( ProcessStudio.getInstance().getActiveWorkflow(), this, SWT.BORDER | SWT.WRAP );
		setWhiteBackground( windowPath );
		windowPath.addFocusListener(getLsFocus());
		windowPath.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
	}

	/**
	 * Method to add step alias control in StepForm section
	 */
	private void addStepAliasControl() {
		Label stepAliasCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( stepAliasCaption );
		stepAliasCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.StepAlias" ) ); //$NON-NLS-1$
		stepAliasCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		// The alias becomes the step name when creating a step, or is passed to the edited dialog;
		// it is refilled from the controller's current alias in updateStepForm.
		stepAlias = new Text( this, SWT.BORDER );
		setWhiteBackground( stepAlias );
		stepAlias.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
	}

	/**
	 * Method to add step list control in StepForm section
	 */
	private void addStepControl() {
		Label stepCaption = new Label( this, SWT.BEGINNING );
		setWhiteBackground( stepCaption );
		stepCaption.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Step" ) ); //$NON-NLS-1$
		stepCaption.setLayoutData( getGridData("LABEL")); //$NON-NLS-1$
		step = new Combo( this, SWT.READ_ONLY );
		setWhiteBackground( step );
		step.setLayoutData( getGridData("FIELD")); //$NON-NLS-1$
		// Filled before the listener is added, so the modify handler is not yet attached when the
		// first item is selected here.
		populateStepsCombo();
		step.addListener( SWT.Modify, event -> {
			// Setting up visibility of the step generation controls for the selected step
			String showControls = utils.getControlVisibilityByStepName(step.getText());
			for( String controlName : controlArray ) {
				setControlVisibility(controlName, showControls.contains(controlName));
			}
			layout( true, true );
			// Packing the parent resizes the details area to the new set of visible rows.
			getParent().pack();
			// Actions are refilled after visibility is set, so the first action of the new step is
			// selected against the updated layout.
			populateActionsCombo();
		} );		
	}
	
	/**
	 * This method will open corresponding step dialog as per selected step
	 * @param selectedStep selected step
	 */
	private void openStepDialogToEdit( String selectedStep ) {
		// The same extras map built for new steps is passed to the dialog, so the keys each dialog
		// reads match those written by getAdditionalInfo.
		HashMap<String, String> extras = getAdditionalInfo();
		String actionText = action.getText();
		String criteriaText = criteria.getText();
		String stepAliasText = stepAlias.getText();
		// Branches are tested in order by substring, so a step name containing Element is taken by
		// the first branch even if it also contains another keyword. The cast relies on the
		// controller's current dialog matching the selected step.
		if (selectedStep.contains("Element")) {
			ElementActionDialog elementDialog = (ElementActionDialog) controller.getBaseStepDialog();
			elementDialog.updateDialog(stepAliasText, this.detectedElement, actionText, criteriaText, extras);
		} else if (selectedStep.contains("Mouse")) {
			MouseActionDialog mouseDialog = (MouseActionDialog) controller.getBaseStepDialog();
			mouseDialog.updateDialog(stepAliasText, this.detectedElement, actionText, criteriaText, extras);
		} else if (selectedStep.contains("Window")) {
			WindowActionDialog windowDialog = (WindowActionDialog) controller.getBaseStepDialog();
			// Window steps take no criteria text, matching setControlVisibility hiding the
			// criteria controls for Window Action.
			windowDialog.updateDialog(stepAliasText, this.detectedElement, actionText, extras);
		} else if (selectedStep.contains("Table")) {
			TableActionDialog tableActionDialog = (TableActionDialog) controller.getBaseStepDialog();
			tableActionDialog.updateDialog(stepAliasText, this.detectedElement, actionText, criteriaText, extras);
		} else if (selectedStep.contains("Get Value")) {
			// Read and write dialogs receive no action text as an argument; the action travels in
			// the extras under getAction or setAction.
			TextReadActionDialog textReadActionDialogDialog = (TextReadActionDialog) controller.getBaseStepDialog();
			textReadActionDialogDialog.updateDialog(stepAliasText, this.detectedElement, criteriaText, extras);
		} else if (selectedStep.contains("Set Value")) {
			TextWriteActionDialog textWriteActionDialog = (TextWriteActionDialog) controller.getBaseStepDialog();
			textWriteActionDialog.updateDialog(stepAliasText, this.detectedElement, criteriaText, extras);
		}
	}

	/**
	 * Get steps name and actions related to selected element for populating list of steps and actions
	 */
	private void getWindowsSpyData() {

		try {
			// Both stay null when no element is detected, and that null pair is passed on to
			// Utils.
			String detectedSupportPatterns = null;
			String localisedControlType = null;
			if(detectedElement != null ) {
				detectedSupportPatterns = detectedElement.getSupportedPatterns();
				// The control type is lowercased, then the regex controltype. (the dot matches any
				// character) is removed. For example, ControlType.Button becomes button. A blank
				// type stays null.
				localisedControlType = StringUtils.isNoneBlank(detectedElement.getControlType()) ? detectedElement.getControlType().toLowerCase().replaceAll("controltype.", "") : null;
			}
			// Utils computes the steps for the element's patterns and type and keeps them
			// internally; getSteps then reads that result into actionList.
			utils.getStepActionByElementPatterns(detectedSupportPatterns, localisedControlType);
			actionList = utils.getSteps();
		} catch( IllegalArgumentException | SecurityException exception) {
			// Only these two exception types are caught and logged; actionList then keeps its
			// previous contents.
			logger.error(exception.getMessage());
		}
	}

	/**
	 * Populates the combo box with all the possible steps that could be drawn on the canvas for selected element
	 */
	private void populateStepsCombo() {
		// setItems replaces every entry, and select(0) makes the first offered step the default.
		// When actionList is empty nothing is selected.
		step.setItems( actionList.toArray( new String[0] ) );
		step.select( 0 );
	}

	/**
	 * Populate values of action combo box based upon selected step
	 */
	private void populateActionsCombo() {

		String stepText = step.getText();
		List<String> actions = null;
		// Exact string match on the step label. A label not listed here, such as Launch
		// Application, leaves actions null, and the action combo keeps its previous items.
		switch (stepText) {
			case "Element Action":
				actions = this.utils.getElementActions();
				// For Element Action the property combo is also refilled with the criteria for the
				// element's localized control type, with the first one preselected.
				List<String> elementPropertyList = this.utils.getElementCriteria(detectedElement.getLocalizedControlType());
				property.setItems(elementPropertyList.toArray(new String[0]) );
				property.select(0);
				break;
			case "Get Value":
				actions = this.utils.getReadActions();
				break;
			case "Mouse Action":
				actions = this.utils.getMouseActions();
				break;
			case "Set Value":
				actions = this.utils.getWriteActions();
				break;
			case "Window Action":
				actions = this.utils.getWindowActions();
				break;
			case "[B] Get Table Data":
				actions = this.utils.getTableActions();
				break;
			default:
				break;
		}

		// A null or empty action list does not clear the combo, so stale actions from the previous
		// step can remain.
		if (actions != null && (!actions.isEmpty())) {
			action.setItems( actions.toArray( new String[0] ) );
		}
		action.select( 0 );
		action.setSelection( action.getSelection() );
		// A Selection event is built by hand because select() does not notify selection listeners.
		// The event goes to any selection listener on the action combo.
		Event event = new Event();
		event.type = SWT.Selection;
		event.widget = action;
		// Notify the selection listeners of the action combo explicitly
		action.notifyListeners( SWT.Selection, event );


	}

	/**
	 * Populate values of scroll (horizontal and vertical) combo box based upon in built static data
	 */
	private void populateScrollCombo() {
		// Both scroll combos receive separate arrays of the same list and start at the first
		// amount.
		List<String> scrollAmountList = this.utils.getScrollList();
		hScrollAmount.setItems( scrollAmountList.toArray( new String[0] ) );
		hScrollAmount.select( 0 );
		vScrollAmount.setItems( scrollAmountList.toArray( new String[0] ) );
		vScrollAmount.select( 0 );

	}

	/**
	 * Populate values of toggle combo box based upon in built static data
	 */
	private void populateToggleCombo() {
		// The first toggle state is the default until the user or a restored step changes it.
		List<String> toggleList = this.utils.getToggleList();
		toggle.setItems( toggleList.toArray( new String[0] ) );
		toggle.select( 0 );
	}

	/**
	 * Create new steps on canvas
	 * @param stepId selected step id
	 * @param stepName name of the step where user generate on canvas, also used as its description
	 */
	private void createNewStep( String stepId, String stepName ) {
		WorkflowMeta wfMeta = processStudio.getActiveWorkflow();

		String stepText = step.getText();
		String actionText = action.getText();
		String criteriaText = criteria.getText();
		String stepAliasText = stepAlias.getText();
		// The spy shell is hidden while the step is added and is shown again at the end, so the
		// canvas update happens behind it.
		getShell().setVisible( false );
		// Names are lowercased to make the alias check case-insensitive, and the list is taken
		// before newStep adds the new step.
		List<StepMeta> listOfSteps = wfMeta.getSteps();
		List<String> stepNamesList = listOfSteps.stream().map(p -> p.getName().toLowerCase()).collect(Collectors.toList());
		// The step is first created with the step label as both name and description, and is
		// renamed below only when an alias is given.
		StepMeta stepMeta = processStudio.newStep( wfMeta, stepId, stepName, stepName, false, true );
		if( StringUtils.isNotBlank( stepAliasText ) ) {
			// When the alias is taken, a numeric suffix is tried from 2 upward. For example, with
			// Click and click 2 present, the alias Click tries Click 2, then Click 3, which is
			// free and becomes the name; the user is told about the rename.
			if( stepNamesList.contains( stepAliasText.toLowerCase() ) ) {
				int nr = 2;
				String newName;
				do {
					newName = stepAliasText + " " + nr; //$NON-NLS-1$
					nr++;
				}
				while( stepNamesList.contains( newName.toLowerCase() ) );//check if name already exist increment name if its exist
				if( nr > 2 ) {
					stepMeta.setName( newName );
					MessageBox mb = new MessageBox( getShell(), SWT.ICON_INFORMATION | SWT.OK );
					mb.setMessage( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.ChangeStepName.Message", newName ) ); //$NON-NLS-1$
					mb.setText( BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.ChangeStepName.Title" ) ); //$NON-NLS-1$
					mb.open();
				}
			}
			else
				stepMeta.setName( stepAliasText );
		}

		// Built after naming so the extras reflect the fields as they are when Generate is
		// pressed.
		HashMap<String, String> extras = getAdditionalInfo();
		
		// Branches test the step text by substring in this order, and each casts the step's meta
		// to the type expected for that step label, so the label and the meta type must agree.
		if (stepText.contains("Launch Application")) {
			LaunchApplicationMeta launchApplicationMeta = (LaunchApplicationMeta) stepMeta.getStepMetaInterface();
			launchApplicationMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("Element Action")) {
			ElementActionMeta elementActionMeta = (ElementActionMeta) stepMeta.getStepMetaInterface();
			elementActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("Mouse Action")) {
			MouseActionMeta mouseActionMeta = (MouseActionMeta) stepMeta.getStepMetaInterface();
			mouseActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("Get Value")) {
			TextReadActionMeta textActionMeta = (TextReadActionMeta) stepMeta.getStepMetaInterface();
			textActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("Set Value")) {
			TextWriteActionMeta textWriteActionMeta = (TextWriteActionMeta) stepMeta.getStepMetaInterface();
			textWriteActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("Window Action")) {
			WindowActionMeta windowActionMeta = (WindowActionMeta) stepMeta.getStepMetaInterface();
			windowActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		} else if (stepText.contains("[B] Get Table Data")) {
			TableActionMeta tableActionMeta = (TableActionMeta) stepMeta.getStepMetaInterface();
			tableActionMeta.setElementAttributes(this.detectedElement, actionText, criteriaText, extras);
		}

		// Selected steps are captured before drawing, so drawStep can chain the new step from them
		// and clearSelection can then unselect them.
		List<StepMeta> selectedSteps = wfMeta.getSelectedSteps();
		if( stepMeta != null ) {
			// Draws and connects the step, then shows a tray notification with the final step
			// name, which may carry a numeric suffix, and the workflow name.
			drawStep( stepMeta, listOfSteps, wfMeta, processStudio );
			controller.showTrayNotification(getShell(), BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.StepGenerated", stepMeta.getName(), wfMeta.getName() ) ); //$NON-NLS-1$
		}
		clearSelection(selectedSteps);
		// Showing the shell again ends the hidden phase started before the step was created.
		getShell().setVisible( true );
	}

	private HashMap<String, String> getAdditionalInfo() {

		// Window path, criteria value and element index are always present. Further keys depend on
		// the step and action, and updateStepForm reads the same keys back.
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put( "windowPath", windowPath.getText() ); //$NON-NLS-1$
		extras.put( "criteriaValue", criteriaValue.getText() ); //$NON-NLS-1$
		extras.put( "elementIndex", elementIndex.getText() );
		String stepText = step.getText();
		// Exact match on the step label. For example, Element Action adds propertyNames and
		// reverseCondition as Y or N, and Launch Application adds path and timeout.
		switch (stepText) {
			case "Launch Application":
				extras.put("path", pathText.getText()); //$NON-NLS-1$
				extras.put("timeout", timeout.getText()); //$NON-NLS-1$
				break;
			case "Get Value":
				extras.put("getAction", action.getText()); //$NON-NLS-1$
				extras.put("outVariable", value.getText()); //$NON-NLS-1$
				break;
			case "Set Value":
				extras.put("setAction", action.getText()); //$NON-NLS-1$
				extras.put("Value", value.getText()); //$NON-NLS-1$
				break;
			case "Element Action":
				extras.put("propertyNames", property.getText()); //$NON-NLS-1$
				extras.put("reverseCondition", (reverseCondition.getSelection()) ? "Y" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				break;
		}
		// Action-specific keys are added only for Mouse and Element steps. A Wait Until timeout is
		// stored as time here, while Launch Application stores it as timeout. For example, Element
		// Action with Toggle adds toggleState.
		if (stepText.contains("Mouse Action") || stepText.contains("Element Action")) {
			switch (action.getText()) {
				case "Get Property Value":
					extras.put("outVariable", value.getText()); //$NON-NLS-1$
					break;
				case "Wait Until":
					extras.put("time", timeout.getText()); //$NON-NLS-1$
					break;
				case "Scroll":
					extras.put("hScroll", hScrollAmount.getText()); //$NON-NLS-1$
					extras.put("vScroll", vScrollAmount.getText()); //$NON-NLS-1$
					break;
				case "Toggle":
					extras.put("toggleState", toggle.getText()); //$NON-NLS-1$
					break;
				default:
					break;
			}
		}
		return extras;
	}

	private void clearSelection( List<StepMeta> selectedSteps ) {
		// Unselecting the steps that were selected before generation leaves the canvas with no
		// carried-over selection for the next step.
		for( StepMeta selectedStepMeta : selectedSteps ) {
			selectedStepMeta.setSelected( false );
		}
	}

	private GridData getGridData(String controlType) {
		// Labels align right in one column. Every other type gets a field layout that fills two
		// columns and grabs extra width.
		if( controlType.equals( "LABEL" ) ) { //$NON-NLS-1$
			// A new GridData is returned on each call because toggleVisibility changes exclude per
			// control, and one instance shared by two controls would tie their visibility
			// together.
			return new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
		}
		return new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 );
	}

	/**
	 * The empty override skips SWT's subclass check for this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Method to update step form content as per selected elements
	 * @param currentElement selected element in the attribute table of {@link DetailsForm} 
	 */
	public void updateStepForm( ElementData currentElement ) {
		// Later generation and highlighting use this element, so it is stored before any field is
		// refilled.
		detectedElement = currentElement; // setting up selected element values for generating or updating step values.
		if (controller.getCurrentStepAlias() != null)
			stepAlias.setText( controller.getCurrentStepAlias() );
		// Recomputes the offered steps for the new element before the combo is refilled.
		getWindowsSpyData();
		populateStepsCombo();
		String restrictedStepName;
		// Restricted mode edits an existing step: the button reads as save, the step combo is
		// fixed to that step, and saved extras are restored once.
		if( controller.isSpyRestricted() ) {
			generate.setText( "&" + BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.SaveEditForm" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			restrictedStepName = controller.getCurrentStepName();
			if( restrictedStepName != null ) {
				step.setFocus();
				// When the edited step's name is not among the offered steps, it is appended and
				// the combo is refilled, so the step can still be selected and its actions loaded.
				if( actionList.contains( restrictedStepName ) ) {
					step.select( actionList.indexOf( restrictedStepName ) );
				} else {
					actionList.add( restrictedStepName );
					populateStepsCombo();
					step.select( actionList.indexOf( restrictedStepName ) );
					populateActionsCombo();
				}
				// Disabled so the user cannot switch to another step type while editing an
				// existing step.
				step.setEnabled( false );
			}
			HashMap<String, String> currentExtraInfo = controller.getCurrentAdditionalInfo();
			if( currentExtraInfo != null && !currentExtraInfo.isEmpty() ) {
				// Keys are applied in order, so the later setAction or getAction entries override
				// the action set from stepAction.
				if(currentExtraInfo.containsKey("stepAction") ) {//$NON-NLS-1$
					action.setText( currentExtraInfo.get( "stepAction" ) ); //$NON-NLS-1$
				}
				// Toggle and scroll values are restored only when the current action is exactly
				// Toggle or Scroll.
				if( action.getText().equals( "Toggle" ) ) { //$NON-NLS-1$
					if(currentExtraInfo.containsKey("toggleState") ) //$NON-NLS-1$
						toggle.setText( currentExtraInfo.get( "toggleState" ) ); //$NON-NLS-1$
				}
				if( action.getText().equals( "Scroll" ) ) { //$NON-NLS-1$
					if(currentExtraInfo.containsKey("hScroll" ) ) {//$NON-NLS-1$
						hScrollAmount.setText( currentExtraInfo.get( "hScroll" ) ); //$NON-NLS-1$
					}
					if(currentExtraInfo.containsKey("vScroll" ) )//$NON-NLS-1$
						vScrollAmount.setText( currentExtraInfo.get( "vScroll" ) ); //$NON-NLS-1$
				}
				if(currentExtraInfo.containsKey("outVariable" ) ) //$NON-NLS-1$
					value.setText( currentExtraInfo.get( "outVariable" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("time" ) ) //$NON-NLS-1$
					timeout.setText( currentExtraInfo.get( "time" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("propertyNames" ) ) //$NON-NLS-1$
					property.setText( currentExtraInfo.get( "propertyNames" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("reverseCondition" ) ) {
					// Only the exact string Y checks the box; any other stored value unchecks it.
					reverseCondition.setSelection( "Y".contentEquals( currentExtraInfo.get( "reverseCondition" ) ) ) ;
				}
				if(currentExtraInfo.containsKey("windowPath" ) ) //$NON-NLS-1$
					windowPath.setText( currentExtraInfo.get( "windowPath" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("path" ) ) //$NON-NLS-1$
					pathText.setText( currentExtraInfo.get( "path" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("timeout" ) ) //$NON-NLS-1$
					timeout.setText( currentExtraInfo.get( "timeout" ) ); //$NON-NLS-1$
				if(currentExtraInfo.containsKey("Value" ) ) //$NON-NLS-1$
					value.setText( currentExtraInfo.get( "Value" ) ); //$NON-NLS-1$
				
				if(currentExtraInfo.containsKey("setAction" ) ) //$NON-NLS-1$
					action.setText( currentExtraInfo.get( "setAction" ) ); //$NON-NLS-1$
			
				if(currentExtraInfo.containsKey("getAction" ) ) //$NON-NLS-1$
					action.setText( currentExtraInfo.get( "getAction" ) ); //$NON-NLS-1$
				
				if(currentExtraInfo.containsKey("criteria" ) ) { //$NON-NLS-1$
					criteria.setText( currentExtraInfo.get( "criteria" ) ); //$NON-NLS-1$
				}
				if(currentExtraInfo.containsKey("criteriaValue" ) ) { //$NON-NLS-1$
					criteriaValue.setText( currentExtraInfo.get("criteriaValue") );
				}
				if(currentExtraInfo.containsKey("elementIndex" ) ) { //$NON-NLS-1$
					elementIndex.setText( currentExtraInfo.get("elementIndex") );
				}
				// The restored action is remembered and the saved map is cleared, so the next call
				// takes the else branch and refills from the element instead of reapplying old
				// values.
				prevAction = action.getText();
				controller.setCurrentAdditionalInfo( null );
			} else {
				// Without saved values the fields come from the element, and the earlier action is
				// reselected only if the current step still offers it.
				windowPath.setText( detectedElement.getWindowPath() );
				criteriaValue.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), false));
				elementIndex.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), true));
				if( prevAction != null && Arrays.asList( action.getItems() ).contains( prevAction ) ) {
					action.setText( prevAction );
				}
			}
		} else {
			// Outside restricted mode the button returns to Generate, and the location fields
			// always follow the newly detected element.
			generate.setText( "&" + BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Generate" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			windowPath.setText( detectedElement.getWindowPath() );
			criteriaValue.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), false));
			elementIndex.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), true));
		}
		// Re-applies the enabled state of the value and index fields for the current criterion
		// after the fields may have changed.
		toggleCriteria();
		// update flushes pending paint events and redraw marks the whole form for repainting, so
		// the refilled values show at once.
		update();
		redraw();	
	}

	/**
	 * Put step in canvas for visual representation to users
	 * @param stepMeta
	 * @param listOfSteps
	 * @param wfMeta
	 * @param processStudio
	 */
	public void drawStep( StepMeta stepMeta, List<StepMeta> listOfSteps, WorkflowMeta wfMeta, ProcessStudio processStudio ) {
		// The step is drawn first; its position and its hop from an earlier step are set
		// afterwards.
		stepMeta.drawStep();

		// This is a new step, we connect it to a previously selected step
		// Otherwise, we just position it at a default location.
		if (listOfSteps.size() == 0) {
			PropsUI.setLocation(stepMeta, 100, 100);
		} else if (listOfSteps.size() > 1) {
			List<StepMeta> selectedSteps = wfMeta.getSelectedSteps();

			// The last selected step is preferred as the predecessor; otherwise the entry at size
			// minus 2 is taken, one before the list's last entry.
			StepMeta previousStep = (selectedSteps.size() > 0) ? selectedSteps.get(selectedSteps.size() - 1)
					: listOfSteps.get(listOfSteps.size() - 2);

			// A LoopContinue predecessor gets no hop; the step is positioned from the entry at
			// size minus 3 instead.
			if ("LoopContinue".equals(previousStep.getStepID())) {
				previousStep = listOfSteps.get(listOfSteps.size() - 3);
			} else {
				WorkflowHopMeta hi = new WorkflowHopMeta(previousStep, stepMeta);
				processStudio.newHop(wfMeta, hi);
			}

			Point lastStepLocation = previousStep.getLocation();
			// The step is placed 200 to the right of the predecessor, and 100 lower only when
			// steps were selected. For example, a predecessor at 300,100 with a selection gives
			// 500,200, and without one 500,100.
			PropsUI.setLocation(stepMeta, lastStepLocation.x + 200,
					(selectedSteps.size() > 0) ? lastStepLocation.y + 100 : lastStepLocation.y);
		} else {
			PropsUI.setLocation(stepMeta, 100, 100);
		}
		processStudio.refreshGraph();
	}

	/**
	 * Hides or shows a control together with its caption.
	 * Whatever visibility is applied should be applied to both the label and the field, and the field is excluded from the grid layout when hidden.
	 * @param label
	 * @param control
	 * @param visibility
	 */
	private void toggleVisibility(Label label, Control control, boolean visibility) {
		if (label != null ) {
			// The layout data must already be a GridData, which is why every add method sets
			// layout data before calling this.
			GridData captionData = (GridData) label.getLayoutData();
			label.setVisible(visibility);
			// Setting exclude removes the widget from the grid, so a hidden row leaves no gap;
			// visibility alone would still keep its space.
			captionData.exclude = !visibility;
		}
		// Null label or control is skipped, which lets the path button be toggled without a
		// caption.
		if (control != null) {
			GridData controlData = (GridData) control.getLayoutData();
			control.setVisible(visibility);
			controlData.exclude = !visibility;
		}
	}

	/**
	 * This method invoke {@link #toggleVisibility(Label, Control, boolean)} for doing operations on Labels and Fields
	 * @param controlLabel Contols level text description
	 * @param visible control visiblility
	 */
	private void setControlVisibility( String controlLabel, boolean visible ) {

		String stepText = step.getText();

		// Each case toggles one caption and field pair. The value, timeout and path text cases
		// also set the flags validateForm uses, so a visible field becomes required.
		switch (controlLabel) {
			case "action":
				toggleVisibility(actionCaption, action, visible);
				if (visible) {
					// Showing the action combo clears any text selection in it.
					action.clearSelection();
				}
				break;
			case "property":
				toggleVisibility(propertyCaption, property, visible);
				break;
			case "reverse condition":
				toggleVisibility(reverseCaption, reverseCondition, visible);
				break;
			case "value":
				toggleVisibility(valueCaption, value, visible);
				// Tracks visibility, so a hidden value field is never reported blank by
				// validateForm.
				validateValue = visible;
				if (visible) {
					if (stepText.contains("Get Value")) {
						valueCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.OutputField") );
					} else if (stepText.contains("getAction")) {
						valueCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.Value") );
					}

				}
				break;
			case "horizontal scroll":
				toggleVisibility(hScrollCaption, hScrollAmount, visible);
				if (visible) {
					// A newly shown scroll combo is reset to its first amount.
					hScrollAmount.select(0);
				}
				break;
			case "vertical scroll":
				toggleVisibility(vScrollCaption, vScrollAmount, visible);
				if (visible) {
					vScrollAmount.select(0);
				}
				break;
			case "toggle":
				toggleVisibility(toggleCaption, toggle, visible);
				break;
			case "timeout":
				toggleVisibility(timeoutCaption, timeout, visible);
				validateTimeout = visible;
				// Exact match here, while the action listener uses a substring test for the same
				// caption.
				if (stepText.equals("Launch Application") ) {
					timeoutCaption.setText(BaseMessages.getString( PKG, "ProcessStudio.WindowsSpy.WindowLoadTimeout") );
				}
				break;
			case "path text":
				validatePath = visible;
				toggleVisibility(pathCaption, pathText, visible);
				break;
			case "path button":
				toggleVisibility(null, pathButton, visible);
				break;
			default:
				break;
		}

		// Runs on every call whatever control is named: criteria, criteria value and element index
		// are hidden for Window Action and Launch Application, and shown for any other step.
		switch (stepText) {
			case "Window Action":
			case "Launch Application":
				toggleVisibility( criteriaLabel, criteria, false); //Hiding the criteria selection as for Window level Action, it is not required
				toggleVisibility( criteriaValueCaption, criteriaValue, false);//Hiding the Criteria value text field as for Window level Action, it is not required
				toggleVisibility( elementIndexCaption, elementIndex, false);//Hiding the element index text field as for Window level Action, it is not required
				break;
			default:
				toggleVisibility( criteriaLabel, criteria, true);
				toggleVisibility( criteriaValueCaption, criteriaValue, true);
				toggleVisibility( elementIndexCaption, elementIndex, true);
				break;
		}

	}

	/**
	 * This method will update step level UI control upon attribute value selection in attribute table 
	 */
	public void modifiedElementProperties() {
		// Each table row is read as attribute name in column 0, value in column 1 and index in
		// column 2; rows with any other name are ignored.
		TableItem[] items = attributeTable.getItems();
		TableItem tableItem;
		for( TableItem item : items ) {
			tableItem = item;
			switch(tableItem.getText( 0 )) {
				case "Window Path" :  //$NON-NLS-1$
					this.detectedElement.setWindowPath( tableItem.getText( 1 ) );
					break;
				case "Absolute XPath" : //$NON-NLS-1$
					this.detectedElement.setAbsolutePath( tableItem.getText( 1 ) );
					break;
				// Identifier rows carry both a value and an index, and both are copied into the
				// element; Window Path and Absolute XPath copy only their value.
				case "AutomationId" : //$NON-NLS-1$
					this.detectedElement.setAutomationId( tableItem.getText( 1 ) );
					this.detectedElement.setIndexForAutomationId( tableItem.getText( 2 ) );
					break;
				case "Name" : //$NON-NLS-1$
					this.detectedElement.setName( tableItem.getText( 1 ) );
					this.detectedElement.setIndexForName( tableItem.getText( 2 ) );
					break;
				case "Class Name" : //$NON-NLS-1$
					this.detectedElement.setClassName( tableItem.getText( 1 ) );
					this.detectedElement.setIndexForClassName( tableItem.getText( 2 ) );
					break;
				case "Control Type" : //$NON-NLS-1$
					this.detectedElement.setControlType( tableItem.getText( 1 ) );
					this.detectedElement.setIndexForControlType( tableItem.getText( 2 ) );
					break;
			}
		}

		// Once the element is updated, the window path, criteria value and index fields are
		// refilled from it for the chosen criterion.
		updateValueOfStepSection();
	}

	/**
	 * Method to highlight the element described by the selected criteria
	 * @param winController of {@link WinController}
	 */
	private void highlightElement(WinController winController) {
		// A fresh element holds only the window path and the one chosen identifier, so
		// highlighting reflects what the user typed rather than the detected values.
		ElementData elementData = new ElementData();
		elementData.setWindowPath(windowPath.getText());
		switch (criteria.getText()) {
			case "Absolute XPath":
				elementData.setAbsolutePath(criteriaValue.getText());
				// Absolute XPath is always highlighted with index 0, matching toggleCriteria,
				// which disables the index field for that criterion.
				winController.highlightElement(elementData, Criteria.ABSOLUTE_XPATH.toString(), "0");
				break;
			case "AutomationId":
				elementData.setAutomationId(criteriaValue.getText());
				winController.highlightElement(elementData, Criteria.AUTOMATION_ID.toString(), elementIndex.getText());
				break;
			case "Name":
				elementData.setName(criteriaValue.getText());
				winController.highlightElement(elementData, Criteria.NAME.toString(), elementIndex.getText());
				break;
			case "Class Name":
				elementData.setClassName(criteriaValue.getText());
				winController.highlightElement(elementData, Criteria.CLASS_NAME.toString(), elementIndex.getText());
				break;
			case "Control Type":
				elementData.setControlType(criteriaValue.getText());
				winController.highlightElement(elementData, Criteria.CONTROL_TYPE.toString(), elementIndex.getText());
				break;
			case "All":
				// The All criterion uses the whole detected element instead of typed values; an
				// unmatched criterion text highlights nothing.
				winController.highlightElement(detectedElement,Criteria.ALL.toString(), elementIndex.getText());
				break;
			default:
				break;
		}

	}

	/**
	 * This method will change background color for given Control (Combo/Textfield/Label)
	 * @param control of type {@link Control}
	 */
	private void setWhiteBackground( Control control ) {
		control.setBackground( getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
	}
	
	/**
	 * This method updates values of Step section
	 */
	private void updateValueOfStepSection(){
		// Must not run before an element is set, since it reads the window path and criteria
		// values from detectedElement.
		windowPath.setText(detectedElement.getWindowPath() );
		criteriaValue.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), false));
		elementIndex.setText(Utils.getCriteriaValue(detectedElement, criteria.getText(), true));
		toggleCriteria();
	}

	private void toggleCriteria() {
		// With All chosen no single value identifies the element, so the value field is disabled.
		if (criteria.getText().equals(Criteria.ALL.getDisplayName())) {
			criteriaValue.setEnabled(false);
		} else {
			criteriaValue.setEnabled(true);
		}

		if (criteria.getText().equals(Criteria.ABSOLUTE_XPATH.getDisplayName())) {
			// A blank index becomes 0 before the field is disabled, so XPath always has an index
			// to pass on.
			if( StringUtils.isBlank(elementIndex.getText()) ) {
				elementIndex.setText( "0" );
			}
			elementIndex.setEnabled(false);

		} else {
			elementIndex.setEnabled(true);
		}
	}

	private FocusListener getLsFocus() {
		return new org.eclipse.swt.events.FocusListener() {

			@Override
			public void focusLost( FocusEvent e ) {

			}

			@Override
			public void focusGained( FocusEvent e ) {
				// Each focus gain builds a new wait cursor and disposes it after use, since SWT
				// resources created with new must be freed.
				Cursor busy = new Cursor( getShell().getDisplay(), SWT.CURSOR_WAIT );
				getShell().setCursor( busy );
				// Load the previous step fields into the drop-down lists
				getFields( getShell() );
				getShell().setCursor( null );
				busy.dispose();
			}

		};
	}

	private void getFields( Shell shell ) {

		// The lookup runs only once; the flag is set after success or failure, so a failed load is
		// not retried on later focus events.
		if( !gotPreviousFields ) {
			try {
				// Current texts are read first and written back after the drop-down items are
				// replaced, so the user's entries survive the refill.
				String criteriaValue = this.criteriaValue.getText();
				String elementIndex = this.elementIndex.getText();
				// Field names come from the steps before the controller's current step in the
				// active workflow.
				RowMetaInterface r = ProcessStudio.getInstance().getActiveWorkflow().getPrevStepFields(controller.getCurrentStepName());
				if( r != null ) {
					// Both fields get the same field names, so either can be bound to an incoming
					// field.
					this.criteriaValue.setItems(r.getFieldNames());
					this.elementIndex.setItems(r.getFieldNames());
				}
				if( criteriaValue != null ) {
					this.criteriaValue.setText( criteriaValue );
				}
				if( elementIndex != null ) {
					this.elementIndex.setText( elementIndex );
				}

			} catch( ProcessStudioException ke ) {
				// A failure is shown in an error dialog; the values read before the lookup stay in
				// the fields.
				new ErrorDialog( shell, "Error", "Failed to get Fields", ke );
			}
			gotPreviousFields = true;
		}

	}
}
