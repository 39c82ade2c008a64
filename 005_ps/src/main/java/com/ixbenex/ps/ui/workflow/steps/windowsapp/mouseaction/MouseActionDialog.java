/*
 * Builds and runs the SWT dialog that edits a mouse-action step. The dialog covers the action
 * type, the scroll or toggle options, how the source element is found (window path, criteria,
 * criteria value, index), a matching destination section used for "Drag Drop", and a timeout.
 * open() fills every widget from the MouseActionMeta, wires the listeners, lays out the rows that
 * suit the chosen action and then blocks in the SWT event loop. The Inspect button passes the
 * current values to the shared WindowsSpyController, which later calls updateDialog with the
 * element picked. ok() validates and copies the widgets, plus any spy-picked elements, back into
 * the meta; cancel() leaves the meta untouched. The fields isElementFromSpy, spyUpdatedElement,
 * spyUpdatedDestElement and isDestionationGroupSelected carry spy state between these calls.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.mouseaction;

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
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.BooleanEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.MouseEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ScrollEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.mouseaction.MouseActionMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MouseActionDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * Class whose package locates the message bundle for every BaseMessages.getString lookup in this
   * dialog.
   */
  private static Class<?> PKG = MouseActionMeta.class;

  /**
   * Step metadata being edited. open() reads it to fill the widgets, and ok() is the only place
   * that writes the user's values back into it.
   */
  private MouseActionMeta input;

  /**
   * Makes getFields load the previous step's field names at most once per dialog. It is set even
   * when the load fails, so a failure is not retried on the next focus event.
   */
  private boolean gotPreviousFields = false;

  /**
   * Labels are kept as fields, not locals, so resetControls and toggleControlVisibility can hide
   * and show them together with their combos.
   */
  private Label wlHorizontalScroll;
  private Label wlVerticalScroll;
  private Label wlToggle;

  /**
   * Items come either from MouseEvents or from the element-specific list in utils. Its display
   * text drives toggleControlVisibility, getAdditionInfoForSpy and the copying in ok().
   */
  private Combo wActionType;
  private Combo wHorizontalScroll;
  private Combo wVerticalScroll;
  private Combo wToggle;
  private ComboVar wSourceWindowPath;

  /**
   * Shared singleton spy controller. Its destElement flag tells updateDialog whether a picked
   * element belongs to the destination group or the source group.
   */
  private WindowsSpyController controller;

  /**
   * Created anew on each open(); it builds and lays out most widgets.
   */
  private UICommonControls commonControls;

  /**
   * Source element picked through the spy in this session. It is copied into input only when ok()
   * succeeds, so Cancel discards it.
   */
  private ElementData spyUpdatedElement;

  /**
   * Destination counterpart of spyUpdatedElement, filled by updateDialog when the controller's
   * destElement flag is set.
   */
  private ElementData spyUpdatedDestElement;

  /**
   * Set to true by updateDialog. The criteria listeners then read values from the spy-picked
   * elements, and ok() skips its empty-element checks and copies those elements into input.
   */
  private boolean isElementFromSpy;

  /**
   * The call order matters here: getStepActionByElementPatterns is called with its result ignored,
   * and getMouseActions is read right after to fill the action combo.
   */
  private Utils utils = Utils.getInstance();


  private Combo wSourceCriteria;

  private ComboVar wSourceValue;

  private ComboVar wDestinationWindowPath;

  private Combo wDestinationCriteria;

  private Group wSourceGroup;

  private Group wDestGroup;

  /**
   * Pixel spacing between rows; open() sets it to 4.
   */
  private int margin;

  /**
   * Kept so the top attachment of the source group can be moved below whichever control is visible
   * above it: the action type, vertical scroll or toggle row.
   */
  private FormData fSourceGroup;

  private ComboVar wDestinationValue;

  private ComboVar wSourceElementIndex;

  private ComboVar wDestinationElementIndex;

  private ComboVar wTimeout;

  private Button wInspect;

  /**
   * Set by the focus and mouse-up listeners of the two groups. It decides which element the
   * Inspect button sends to the spy and which group's values getAdditionInfoForSpy reports.
   */
  private boolean isDestionationGroupSelected;

  private Label wlTimeout;

  /**
   * Percentage from props at which label columns end and input columns begin.
   */
  private int middle;

  /**
   * in is cast both to BaseStepMeta and to MouseActionMeta, so anything other than a
   * MouseActionMeta fails here with a ClassCastException.
   */
  public MouseActionDialog(
      final Shell parent, final Object in, final WorkflowMeta workflowMeta, final String stepName) {
    super(parent, (BaseStepMeta) in, workflowMeta, stepName);
    this.input = (MouseActionMeta) in;
    this.controller = WindowsSpyController.getInstance();
  }

  /**
   * Returns the step name after OK, or null after Cancel (cancel() clears stepname), once the
   * shell has been disposed.
   */
  public String open() {
    // Every new open starts with the Inspect target on the source group.
    this.isDestionationGroupSelected = false;
    this.commonControls = new UICommonControls();

    this.shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);

    final Display display =
        this.commonControls.prepareDialog(
            getParent(),
            this.shell,
            this.props,
            BaseMessages.getString(PKG, "Windows.MouseAction.DialogTitle"));

    setShellImage(this.shell, this.input);

    // Saved so open() can restore it once setup is done and cancel() can restore it if the user
    // backs out.
    this.changed = this.input.hasChanged();

    this.middle = this.props.getMiddlePct();
    this.margin = 4;

    // ////////////////////////
    // START OF STEPNAME GROUP//
    // ////////////////////////
    final ModifyListener lsMod = e -> this.input.setChanged();
    // Default selection, for example pressing Enter in the step-name box, acts like clicking OK.
    this.lsDef = new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected( final SelectionEvent e ) {
        MouseActionDialog.this.ok();
      }
    };
    this.lsOK = e -> this.ok();
    this.lsCancel = e -> this.cancel();

    // Shared by every variable-capable field. The first focus loads the previous step's field
    // names under a wait cursor; after that getFields returns at once.
    FocusAdapter fieldsFocusListener = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // A new Cursor holds an OS resource, so it is disposed once the shell's cursor has been
        // reset to the default.
        Cursor busy = new Cursor(MouseActionDialog.this.shell.getDisplay(), SWT.CURSOR_WAIT);
        MouseActionDialog.this.shell.setCursor(busy);

        MouseActionDialog.this.getFields();

        MouseActionDialog.this.shell.setCursor(null);
        busy.dispose();
      }
    };

    // Acts only while the source group is visible. It points the Inspect button at the source
    // element and relabels it.
    FocusAdapter sourceFocusListener = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (null != wSourceGroup && wSourceGroup.isVisible()) {
          wInspect.setEnabled(true);
          wInspect.setText("   Edit Source Element  ");
          isDestionationGroupSelected = false;
        }
      }
    };
    // Destination counterpart. The destination group is visible only for "Drag Drop", so this does
    // nothing for other actions.
    FocusAdapter destFocusListener = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (null != wDestGroup && wDestGroup.isVisible()) {
          wInspect.setEnabled(true);
          wInspect.setText("Edit Destination Element");
          isDestionationGroupSelected = true;
        }
      }
    };

    // Reset so the criteria listeners read stored element data until the spy returns an element in
    // this session.
    this.isElementFromSpy = false;

    this.wlStepname =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "System.Label.StepName"),
            this.props);
    this.commonControls.setLayout(
        this.wlStepname, 0, 0, this.middle, -this.margin, 0, this.margin);

    this.wStepname =
        this.commonControls.createTextBox(
            SWT.SINGLE | SWT.LEFT | SWT.BORDER,
            this.shell,
            this.stepname,
            this.props,
            this.wlStepname);
    this.wStepname.addModifyListener(lsMod);
    this.wStepname.addSelectionListener(this.lsDef);
    this.commonControls.setLayout(this.wStepname, this.middle, 0, 100, 0, 0, this.margin);

    // ////////////////////
    // START OF ActionType//
    // ////////////////////

    final Label wlActionType =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "Windows.MouseAction.ActionType"),
            this.props);
    this.commonControls.setLayout(
        wlActionType, 0, 0, this.middle, -this.margin, this.wStepname, this.margin);
    // With no stored source element the combo offers every MouseEvents display name. Otherwise the
    // list is narrowed to the actions the element supports, keyed by its patterns and its
    // lowercased control type with "controltype." removed, for example "ControlType.Button"
    // becomes "button".
    if (this.input.getSourceElementData() == null) {
      this.wActionType =
          this.commonControls.createComboBox(
              SWT.READ_ONLY | SWT.BORDER,
              this.shell,
              MouseEvents.getEnumsForDisplay(),
              Objects.nonNull(input.getActionType()) ? input.getActionType().getDisplayName() : "",
              this.props,
              wlActionType);
    }
    else {
      utils.getStepActionByElementPatterns(input.getSourceElementData().getSupportedPatterns(),
          StringUtils.remove(StringUtils.lowerCase(input.getSourceElementData().getControlType()), "controltype."));
      this.wActionType =
          this.commonControls.createComboBox(
              SWT.READ_ONLY | SWT.BORDER,
              this.shell,
              new ArrayList<>(this.utils.getMouseActions()),
              Objects.nonNull(input.getActionType()) ? input.getActionType().getDisplayName() : "",
              this.props,
              wlActionType);
    }
    // The modify listener is added after creation, so the initial text set by createComboBox does
    // not mark the step changed.
    this.wActionType.addModifyListener(lsMod);
    this.commonControls.setLayout(this.wActionType, this.middle, 0, 100, 0, this.wStepname, this.margin);
    // Changing the action type rebuilds the layout so only the rows that suit that action are
    // visible.
    this.wActionType.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        toggleControlVisibility();
      }
    });

    // The scroll rows are created for every action but stay hidden unless the action type text is
    // "Scroll".
    this.wlHorizontalScroll =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "Windows.MouseAction.HorizontalScroll"),
            this.props);
    this.commonControls.setLayout(
        this.wlHorizontalScroll, 0, 0, this.middle, -this.margin, this.wActionType, this.margin);

    this.wHorizontalScroll =
        this.commonControls.createComboBox(
            SWT.READ_ONLY | SWT.BORDER,
            this.shell,
            ScrollEvents.getEnumsForDisplay(),
            Objects.nonNull(input.getHorizontalScroll())
                ? input.getHorizontalScroll().getDisplayName()
                : "",
            this.props,
            wlHorizontalScroll);
    this.wHorizontalScroll.addModifyListener(lsMod);
    this.commonControls.setLayout(
        this.wHorizontalScroll, this.middle, 0, 100, 0, this.wActionType, this.margin);

    this.wlVerticalScroll =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "Windows.MouseAction.VerticalScroll"),
            this.props);
    this.commonControls.setLayout(
        this.wlVerticalScroll, 0, 0, this.middle, -this.margin, this.wHorizontalScroll, this.margin);

    this.wVerticalScroll =
        this.commonControls.createComboBox(
            SWT.READ_ONLY | SWT.BORDER,
            this.shell,
            ScrollEvents.getEnumsForDisplay(),
            Objects.nonNull(input.getVerticalScroll()) ? input.getVerticalScroll().getDisplayName() : "",
            this.props,
            wlVerticalScroll);
    this.wVerticalScroll.addModifyListener(lsMod);
    this.commonControls.setLayout(
        this.wVerticalScroll, this.middle, 0, 100, 0, this.wHorizontalScroll, this.margin);

    this.wlToggle =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "Windows.MouseAction.ToggleState"),
            this.props);
    // Anchored below the action type, the same row as the horizontal scroll. The Scroll and Toggle
    // cases show only one of these rows at a time, so they never overlap visibly.
    this.commonControls.setLayout(
        this.wlToggle, 0, 0, this.middle, -this.margin, this.wActionType, this.margin);

    this.wToggle =
        this.commonControls.createComboBox(
            SWT.READ_ONLY | SWT.BORDER,
            this.shell,
            BooleanEvents.getEnumsForDisplay(),
            Objects.nonNull(input.getToggleState()) ? input.getToggleState().getDisplayName() : "",
            this.props,
            wlToggle);
    this.wToggle.addModifyListener(lsMod);
    this.commonControls.setLayout(
        this.wToggle, this.middle, 0, 100, 0, this.wActionType, this.margin);
    // ////////////////////
    // END OF ActionType//
    // ////////////////////

    // ////////////////////////////////
    // START OF Group for Source Data//
    // ///////////////////////////////
    this.wSourceGroup = new Group(this.shell, SWT.SHADOW_NONE);
    this.props.setLook(this.wSourceGroup);
    this.wSourceGroup.setText(BaseMessages.getString(PKG, "Windows.MouseAction.Source"));

    final FormLayout dSourcegroupLayout = new FormLayout();
    dSourcegroupLayout.marginWidth = 10;
    dSourcegroupLayout.marginHeight = 10;
    this.wSourceGroup.setLayout(dSourcegroupLayout);

    // The top attachment is rewritten later, so this FormData object is stored in a field instead
    // of a local.
    this.fSourceGroup = new FormData();
    this.fSourceGroup.left = new FormAttachment( 0, this.margin );
    this.fSourceGroup.top = new FormAttachment( this.wActionType, this.margin );
    this.fSourceGroup.right = new FormAttachment( 100, -this.margin );
    this.wSourceGroup.setLayoutData( this.fSourceGroup );

    ////////////////////////////////
    // START OF Group for Destination Data//
    ///////////////////////////////
    this.wDestGroup = new Group(this.shell, SWT.SHADOW_NONE);
    this.props.setLook(this.wDestGroup);
    this.wDestGroup.setText(BaseMessages.getString(PKG, "Windows.MouseAction.Destination"));

    final FormLayout dDestGroupLayout = new FormLayout();
    dDestGroupLayout.marginWidth = 10;
    dDestGroupLayout.marginHeight = 10;
    this.wDestGroup.setLayout(dDestGroupLayout);

    final FormData fdDestinationGroup = new FormData();
    fdDestinationGroup.left = new FormAttachment( 0, this.margin );
    fdDestinationGroup.top = new FormAttachment( this.wSourceGroup, this.margin );
    fdDestinationGroup.right = new FormAttachment( 100, -this.margin );
    this.wDestGroup.setLayoutData( fdDestinationGroup );
    ////////////////////////////////////////////
    // START OF SourceWindowPath Element//
    ///////////////////////////////////////////
    final Label wlSourceWindowPath =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.wSourceGroup,
            BaseMessages.getString(PKG, "Windows.MouseAction.WindowPath"),
            this.props);


    this.commonControls.setLayout(
        wlSourceWindowPath, 0, 0, this.middle, -this.margin, this.wActionType, this.margin);

    // A blank stored path shows as an empty string instead of null.
    this.wSourceWindowPath =
        this.commonControls.createComboVar(
            this.wSourceGroup,
            workflowMeta,
            StringUtils.isNotBlank(this.input.getSourceWindowPath())
                ? this.input.getSourceWindowPath()
                : "",
            BaseMessages.getString(PKG, "Windows.MouseAction.WindowPath"),
            this.props,
            wlSourceWindowPath);
    this.wSourceWindowPath.addModifyListener(lsMod);

    // The first listener loads previous-step field names; the second makes the source group the
    // Inspect target.
    this.wSourceWindowPath.addFocusListener(fieldsFocusListener);
    this.wSourceWindowPath.addFocusListener(sourceFocusListener);

    this.commonControls.setLayout(
        this.wSourceWindowPath, this.middle, 0, 100, 0, this.wActionType, this.margin);
    // ////////////////////////////////////////
    // END OF SourceWindowPath Element//
    // ////////////////////////////////////////

    // ////////////////
    // START OF Criteria//
    // ////////////////
    final Label wlSourceCriteria =
        this.commonControls
            .createLabel(SWT.RIGHT, this.wSourceGroup, BaseMessages.getString(PKG, "Windows.MouseAction.Criteria"),
                this.props);
    this.commonControls.setLayout(
        wlSourceCriteria, 0, 0, this.middle, -this.margin, this.wSourceWindowPath, this.margin);

    this.wSourceCriteria =
        this.commonControls.createComboBox(
            SWT.READ_ONLY | SWT.BORDER,
            this.wSourceGroup,
            Criteria.getEnumsForDisplay(),
            Objects.nonNull(input.getSourceCriteria()) ? input.getSourceCriteria().getDisplayName() : "",
            this.props,
            wlSourceCriteria);
    this.wSourceCriteria.addModifyListener(lsMod);
    this.commonControls.setLayout(
        this.wSourceCriteria, this.middle, 0, 100, 0, this.wSourceWindowPath, this.margin);
    // Choosing a criterion fills the value and index boxes from element data: the spy-picked
    // source element if one arrived in this session, otherwise the element stored in the meta. The
    // enable rules for the new criterion are then applied.
    this.wSourceCriteria.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        final String criteriaValue;
        final String sourceIndex;
        // The spy element is used only when both the flag is set and a source element was actually
        // picked, because the flag is also set by destination picks.
        if (MouseActionDialog.this.isElementFromSpy && MouseActionDialog.this.spyUpdatedElement != null) {
          criteriaValue = Utils.getCriteriaValue(
              MouseActionDialog.this.spyUpdatedElement,
              MouseActionDialog.this.wSourceCriteria.getText(), false);
          // The same lookup with its last argument set to true gives the index text instead of the
          // criteria value.
          sourceIndex = Utils.getCriteriaValue(MouseActionDialog.this.spyUpdatedElement, MouseActionDialog.this.wSourceCriteria
              .getText(), true);
        } else {
          criteriaValue = Utils.getCriteriaValue(
              MouseActionDialog.this.input.getSourceElementData(), MouseActionDialog.this.wSourceCriteria.getText(), false);
          sourceIndex = Utils.getCriteriaValue(
              MouseActionDialog.this.input.getSourceElementData(), MouseActionDialog.this.wSourceCriteria.getText(), true);
        }
        // Both boxes are overwritten, so anything the user typed there is replaced by the
        // element's value for the new criterion.
        MouseActionDialog.this.wSourceValue.setText(criteriaValue);
        MouseActionDialog.this.wSourceElementIndex.setText(sourceIndex);
        MouseActionDialog.this.toggleSourceCriteria();

      }

      ;
    });
    // Focusing the criteria combo also makes the source group the Inspect target.
    this.wSourceCriteria.addFocusListener(sourceFocusListener);
    // ////////////////
    // END OF Criteria//
    // ////////////////

    // ////////////////
    // START OF Criteria Value//
    // ////////////////
    final Label wlSourceValue =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.wSourceGroup,
            BaseMessages.getString(PKG, "Windows.MouseAction.CriteriaValue"),
            this.props);
    this.commonControls.setLayout(
        wlSourceValue, 0, 0, this.middle, -this.margin, this.wSourceCriteria, this.margin);

    // Holds either a literal or a previous-step field name, because the dropdown items are filled
    // by getFields.
    this.wSourceValue =
        this.commonControls.createComboVar(
            this.wSourceGroup,
            workflowMeta,
            StringUtils.isNotBlank(this.input.getSourceCriteriaValue())
                ? this.input.getSourceCriteriaValue()
                : "",
            BaseMessages.getString(PKG, "Windows.MouseAction.CriteriaValue"),
            this.props,
            wlSourceValue);
    this.commonControls.setLayout(
        this.wSourceValue, this.middle, 0, 100, 0, this.wSourceCriteria, this.margin);
    this.wSourceValue.addModifyListener(lsMod);
    this.wSourceValue.addFocusListener(fieldsFocusListener);
    this.wSourceValue.addFocusListener(sourceFocusListener);
    // ////////////////
    // END OF Criteria Value//
    // ////////////////

    // ///////////////////
    // START OF Element Index//
    // ///////////////////
    final Label wlSourceElementIndex =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.wSourceGroup,
            BaseMessages.getString(PKG, "Windows.MouseAction.Index"),
            this.props);
    this.commonControls.setLayout(
        wlSourceElementIndex, 0, 0, this.middle, -this.margin, this.wSourceValue, this.margin);

    // Index of the match among elements found by the criterion. toggleSourceCriteria forces it to
    // "0" for an absolute XPath.
    this.wSourceElementIndex =
        this.commonControls.createComboVar(
            this.wSourceGroup,
            workflowMeta,
            StringUtils.isNotBlank(this.input.getSourceElementIndex())
                ? this.input.getSourceElementIndex()
                : "",
            BaseMessages.getString(PKG, "Windows.MouseAction.Index"),
            this.props,
            wlSourceElementIndex);
    this.commonControls.setLayout(
            this.wSourceElementIndex, this.middle, 0, 100, 0, this.wSourceValue, this.margin);
    this.wSourceElementIndex.addModifyListener(lsMod);
    this.wSourceElementIndex.addFocusListener(fieldsFocusListener);
    this.wSourceElementIndex.addFocusListener(sourceFocusListener);
    // ///////////////////
    // END OF Element Index//
    // ///////////////////
    // /////////////////////////////
    // END OF Group for Source Data//
    // /////////////////////////////

    // ///////////////////////////////////////////
    // START OF DestinationWindowPath Element//
    // ///////////////////////////////////////////
    final Label wlDestinationWindowPath =
            this.commonControls.createLabel(
                    SWT.RIGHT,
                    this.wDestGroup,
                    BaseMessages.getString(PKG, "Windows.MouseAction.WindowPath"),
                    this.props);


    this.commonControls.setLayout(
            wlDestinationWindowPath, 0, 0, this.middle, -this.margin, this.wActionType, this.margin);

    // Destination window path. ok() validates and saves it only when the action is "Drag Drop".
    this.wDestinationWindowPath =
            this.commonControls.createComboVar(
                    this.wDestGroup,
                    workflowMeta,
                    StringUtils.isNotBlank(this.input.getDestinationWindowPath())
                            ? this.input.getDestinationWindowPath()
                            : "",
                    BaseMessages.getString(PKG, "Windows.MouseAction.WindowPath"),
                    this.props,
                    wlDestinationWindowPath);

    this.wDestinationWindowPath.addFocusListener(fieldsFocusListener);
    this.commonControls.setLayout(
            this.wDestinationWindowPath, this.middle, 0, 100, 0, this.wActionType, this.margin);
    this.wDestinationWindowPath.addFocusListener(destFocusListener);
    // ////////////////////////////////////////
    // END OF DestinationWindowPath Element//
    // ////////////////////////////////////////

    // ////////////////
    // START OF Criteria//
    // ////////////////
    final Label wlDestinationCriteria =
            this.commonControls
                    .createLabel(SWT.RIGHT, this.wDestGroup, BaseMessages.getString(PKG, "Windows.MouseAction.Criteria"),
                            this.props);
    this.commonControls.setLayout(
            wlDestinationCriteria, 0, 0, this.middle, -this.margin, this.wDestinationWindowPath, this.margin);

    this.wDestinationCriteria =
            this.commonControls.createComboBox(
                    SWT.READ_ONLY | SWT.BORDER,
                    this.wDestGroup,
                    Criteria.getEnumsForDisplay(),
                    Objects.nonNull(input.getDestinationCriteria()) ? input.getDestinationCriteria().getDisplayName()
                            : "",
                    this.props,
                    wlDestinationCriteria);
    this.wDestinationCriteria.addModifyListener(lsMod);
    this.commonControls.setLayout(
            this.wDestinationCriteria, this.middle, 0, 100, 0, this.wDestinationWindowPath, this.margin);
    // Mirrors the source criteria listener, but reads the spy-picked or stored destination element
    // and applies toggleDestinationCriteria.
    this.wDestinationCriteria.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        final String criteriaValue;
        final String sourceIndex;
        // spyUpdatedDestElement is set only when updateDialog receives a destination pick, so a
        // source-only spy session falls back to the stored destination data.
        if (MouseActionDialog.this.isElementFromSpy && MouseActionDialog.this.spyUpdatedDestElement != null) {
          criteriaValue = Utils.getCriteriaValue(
                  MouseActionDialog.this.spyUpdatedDestElement,
                  MouseActionDialog.this.wDestinationCriteria.getText(), false);
          sourceIndex = Utils.getCriteriaValue(MouseActionDialog.this.spyUpdatedDestElement, MouseActionDialog.this.wDestinationCriteria
                  .getText(), true);
        } else {
          criteriaValue = Utils.getCriteriaValue(
                  MouseActionDialog.this.input.getDestinationElementData(), MouseActionDialog.this.wDestinationCriteria.getText(), false);
          sourceIndex = Utils.getCriteriaValue(
                  MouseActionDialog.this.input.getDestinationElementData(), MouseActionDialog.this.wDestinationCriteria.getText(), true);
        }
        MouseActionDialog.this.wDestinationValue.setText(criteriaValue);
        MouseActionDialog.this.wDestinationElementIndex.setText(sourceIndex);
        MouseActionDialog.this.toggleDestinationCriteria();

      }

      ;
    });
    this.wDestinationCriteria.addFocusListener(destFocusListener);
    // ////////////////
    // END OF Criteria//
    // ////////////////

    // ////////////////
    // START OF Criteria Value//
    // ////////////////
    final Label wlDestinationValue =
            this.commonControls.createLabel(
                    SWT.RIGHT,
                    this.wDestGroup,
                    BaseMessages.getString(PKG, "Windows.MouseAction.CriteriaValue"),
                    this.props);
    this.commonControls.setLayout(
            wlDestinationValue, 0, 0, this.middle, -this.margin, this.wDestinationCriteria, this.margin);

    this.wDestinationValue =
            this.commonControls.createComboVar(
                    this.wDestGroup,
                    workflowMeta,
                    StringUtils.isNotBlank(this.input.getDestinationCriteriaValue())
                            ? this.input.getDestinationCriteriaValue()
                            : "",
                    BaseMessages.getString(PKG, "Windows.MouseAction.CriteriaValue"),
                    this.props,
                    wlDestinationValue);
    this.commonControls.setLayout(
            this.wDestinationValue, this.middle, 0, 100, 0, this.wDestinationCriteria, this.margin);
    this.wDestinationValue.addModifyListener(lsMod);
    this.wDestinationValue.addFocusListener(fieldsFocusListener);
    this.wDestinationValue.addFocusListener(destFocusListener);
    // ////////////////
    // END OF Criteria Value//
    // ////////////////

    // ///////////////////
    // START OF Element Index//
    // ///////////////////
    final Label wlDestinationElementIndex =
            this.commonControls.createLabel(
                    SWT.RIGHT,
                    this.wDestGroup,
                    BaseMessages.getString(PKG, "Windows.MouseAction.Index"),
                    this.props);
    this.commonControls.setLayout(
            wlDestinationElementIndex, 0, 0, this.middle, -this.margin, this.wDestinationValue, this.margin);

    // Required by ok() only when the action is "Drag Drop".
    this.wDestinationElementIndex =
            this.commonControls.createComboVar(
                    this.wDestGroup,
                    workflowMeta,
                    StringUtils.isNotBlank(this.input.getDestinationElementIndex())
                            ? this.input.getDestinationElementIndex()
                            : "",
                    BaseMessages.getString(PKG, "Windows.MouseAction.Index"),
                    this.props,
                    wlDestinationElementIndex);
    this.wDestinationElementIndex.addModifyListener(lsMod);
    this.wDestinationElementIndex.addFocusListener(fieldsFocusListener);
    this.commonControls.setLayout(
            this.wDestinationElementIndex, this.middle, 0, 100, 0, this.wDestinationValue, this.margin);
    this.wDestinationElementIndex.addFocusListener(destFocusListener);
    // /////////////////////////////////
    // END OF Group for Destination Data//
    // /////////////////////////////////

    this.wlTimeout =
        this.commonControls.createLabel(
            SWT.RIGHT,
            this.shell,
            BaseMessages.getString(PKG, "Windows.MouseAction.Timeout"),
            this.props);
    // Placed directly in the shell, outside both groups. Its row is attached later by
    // resetControls or toggleControlVisibility, below whichever group is lowest.
    this.wTimeout =
        this.commonControls.createComboVar(
            this.shell,
                workflowMeta,
            StringUtils.isNotBlank(this.input.getTimeout()) ? this.input.getTimeout() : "",
            BaseMessages.getString(PKG, "Windows.MouseAction.Timeout"),
            this.props,
            wlTimeout);
    this.wTimeout.addModifyListener(lsMod);
    this.wTimeout.addFocusListener(fieldsFocusListener);
    // Applies the enable rules to the criteria loaded from the meta before the dialog is shown.
    // The destination rules matter only when its group will be visible.
    this.toggleSourceCriteria();
    if (this.wActionType.getText().equals("Drag Drop")) {
      this.toggleDestinationCriteria();
    }
    // ****************************
    // START OF BUTTON WIDGETS//
    // ****************************
    this.wOK =
        this.commonControls.createButton(
            this.shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.OK"));
    this.wOK.addListener(SWT.Selection, this.lsOK);

    this.wCancel =
        this.commonControls.createButton(
            this.shell, SWT.PUSH, BaseMessages.getString(PKG, "System.Button.Cancel"));
    this.wCancel.addListener(SWT.Selection, this.lsCancel);

    // Stays disabled until a field inside a group gains focus or a group is clicked, because until
    // then the target element is not known.
    this.wInspect =
        this.commonControls.createButton(
            this.shell, SWT.PUSH, BaseMessages.getString(PKG, "Windows.MouseAction.EditElement"));
    this.wInspect.setToolTipText(
        BaseMessages.getString(PKG, "Windows.MouseAction.ButtonInspectTooltip"));
    this.wInspect.setEnabled( false );
    // Listens for MouseDown rather than Selection. It hands the step name and the current values
    // to the spy, then asks it to inspect the destination or source element. When inspectElement
    // returns true the dialog is minimized while the user picks, and the spy answers through
    // updateDialog.
    this.wInspect.addListener(
        SWT.MouseDown,
        event -> {
          this.controller.updateStepDataInSpy(
              "Mouse Action",
              MouseActionDialog.this.wStepname.getText(),
              this,
              this.getAdditionInfoForSpy());
          if (this.isDestionationGroupSelected) {
            // Flags the pick as a destination pick so updateDialog fills the destination group.
            // updateDialog clears the flag afterwards.
            this.controller.setDestElement( true );
            if (this.controller.inspectElement(
                    MouseActionDialog.this.input.getDestinationElementData(),
                    MouseActionDialog.this.shell, true)) {
              MouseActionDialog.this.shell.setMinimized(true);
            }
          } else {
            // Source inspection leaves the controller's destElement flag as it is; updateDialog
            // treats a false flag as a source pick.
            if (this.controller.inspectElement(
                    MouseActionDialog.this.input.getSourceElementData(), MouseActionDialog.this.shell, true)) {
              MouseActionDialog.this.shell.setMinimized(true);
            }
          }
        });

    // Clicking empty space inside a group selects it as the Inspect target without focusing any
    // field.
    wSourceGroup.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        wInspect.setEnabled(true);
        wInspect.setText("   Edit Source Element  ");
        isDestionationGroupSelected = false;
      }
    });
    wDestGroup.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        wInspect.setEnabled(true);
        wInspect.setText("Edit Destination Element");
        isDestionationGroupSelected = true;
      }
    });


    // With stored source element data the rows are laid out for the current action. Otherwise only
    // resetControls runs, which hides the scroll, toggle and destination rows until an action is
    // selected.
    if (this.input.getSourceElementData() != null) {
      this.toggleControlVisibility();
    } else {
      this.resetControls();
    }
    // Sizes the shell after the layout above has decided which rows are visible.
    this.setSize();

    // Restores the flag saved at the start, because setup steps such as toggleSourceCriteria
    // writing "0" into an index box fire the modify listeners and mark the step changed.
    this.input.setChanged( this.changed );

    this.shell.open();

    // Blocks until ok() or cancel() disposes the shell, sleeping whenever no SWT event is waiting.
    while (!this.shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Releases the spy tied to this step type once the dialog has closed.
    this.controller.disposeStepSpy("Mouse Action");
    return this.stepname;
  }

  /**
   * "All" disables the value box. An absolute XPath disables the index box and, when the index is
   * blank, fills it with "0", so it passes the required-index check in ok(). Example: switching
   * from "All" to an absolute XPath with an empty index enables the value box and leaves the index
   * set to "0" and disabled.
   */
  private void toggleDestinationCriteria() {
    if (this.wDestinationCriteria.getText().equals(Criteria.ALL.getDisplayName())) {
      this.wDestinationValue.setEnabled(false);
    } else {
      this.wDestinationValue.setEnabled(true);
    }

    if (this.wDestinationCriteria.getText().equals(Criteria.ABSOLUTE_XPATH.getDisplayName())) {
      if (StringUtils.isBlank(this.wDestinationElementIndex.getText())) {
        this.wDestinationElementIndex.setText("0");
      }
      this.wDestinationElementIndex.setEnabled(false);
    } else {
      this.wDestinationElementIndex.setEnabled(true);
    }
  }

  /**
   * Source counterpart of toggleDestinationCriteria, with the same two rules applied to the source
   * value and index boxes.
   */
  private void toggleSourceCriteria() {
    if (this.wSourceCriteria.getText().equals(Criteria.ALL.getDisplayName())) {
      this.wSourceValue.setEnabled(false);
    } else {
      this.wSourceValue.setEnabled(true);
    }

    if (this.wSourceCriteria.getText().equals(Criteria.ABSOLUTE_XPATH.getDisplayName())) {
      if (StringUtils.isBlank(this.wSourceElementIndex.getText())) {
        this.wSourceElementIndex.setText("0");
      }
      this.wSourceElementIndex.setEnabled(false);
    } else {
      this.wSourceElementIndex.setEnabled(true);
    }
  }

  /**
   * A null step name tells the caller of open() that the dialog was cancelled. The changed flag is
   * restored so nothing done in the dialog counts as an edit.
   */
  private void cancel() {
    this.stepname = null;
    this.input.setChanged( this.changed );
    this.controller.disposeStepSpy("Mouse Action");
    dispose();
  }

  /**
   * Collects every validation failure into one message, separated by blank lines. If any exist, a
   * message box is shown and the dialog stays open. Otherwise the widgets are copied into input
   * and the shell is disposed, which ends the event loop in open().
   */
  private void ok() {
    final StringBuilder errorMsg = new StringBuilder();
    // Two line separators give a blank line between messages.
    final String newLine = System.lineSeparator() + System.lineSeparator();
    if (StringUtils.isBlank(this.wStepname.getText())) {
      errorMsg.append(
          BaseMessages.getString(
              PKG, "Windows.MouseAction.FailedToGetStepName.ErrorDescription"));
      errorMsg.append(newLine);
    } else {
      // The step name is taken only when it is non-blank, so a failed check keeps the old name.
      this.stepname = this.wStepname.getText();
    }

    // A negative index means no item is selected in the read-only action combo.
    if (this.wActionType.getSelectionIndex() < 0) {
      errorMsg.append(
          BaseMessages.getString(PKG, "Windows.MouseAction.FailedToGetActionType.ErrorDescription"));
      errorMsg.append(newLine);
    }

    if (StringUtils.isBlank(this.wSourceWindowPath.getText())) {
      errorMsg.append(
          BaseMessages.getString(
              PKG, "Windows.MouseAction.FailedToGetWindowPath.ErrorDescription"));
      errorMsg.append(newLine);
    }

    // The source index is required for every action; toggleSourceCriteria fills it automatically
    // only for an absolute XPath.
    if (StringUtils.isBlank(this.wSourceElementIndex.getText())) {
      errorMsg.append(
          BaseMessages.getString(PKG, "Windows.MouseAction.FailedToGetSourceElementIndex.ErrorDescription"));
      errorMsg.append(newLine);
    }

    // Destination fields are required only for drag-and-drop, since other actions have no target
    // element.
    if (this.wActionType.getText().equalsIgnoreCase("Drag Drop")) {
      if (StringUtils.isBlank(this.wDestinationWindowPath.getText())) {
        errorMsg.append(
                BaseMessages.getString(
                        PKG, "Windows.MouseAction.FailedToGetDestWindowPath.ErrorDescription"));
        errorMsg.append(newLine);
      }

      if (StringUtils.isBlank(this.wDestinationElementIndex.getText())) {
        errorMsg.append(
                BaseMessages.getString(PKG, "Windows.MouseAction.FailedToGetDestElementIndex.ErrorDescription"));
        errorMsg.append(newLine);
      }
    }

    // When the spy supplied elements in this session these checks are skipped. Otherwise the "All"
    // criterion is rejected when no element data is stored, because the criteria listener would
    // have nothing to read.
    if (!this.isElementFromSpy) {
      if (this.wSourceCriteria.getText().equals(Criteria.ALL.getDisplayName())
          && Objects.isNull(this.input.getSourceElementData())) {
        errorMsg.append(
            BaseMessages.getString(
                PKG, "Windows.MouseAction.SourceElementEmpty.ErrorDescription"));
        errorMsg.append(newLine);
      }

      if (this.wActionType.getText().equals("Drag Drop")) {
        if (this.wDestinationCriteria.getText().equals(Criteria.ALL.getDisplayName())
                && Objects.isNull(this.input.getDestinationElementData())) {
          errorMsg.append(
                  BaseMessages.getString(
                          PKG, "Windows.MouseAction.DestElementEmpty.ErrorDescription"));
          errorMsg.append(newLine);
        }
      }
    }

    // The button pressed in the box is not read, so both OK and Cancel return the user to the
    // dialog.
    if (errorMsg.length() > 0) {
      this.commonControls.setMessageBox(
          this.shell,
          SWT.OK | SWT.CANCEL | SWT.ICON_ERROR,
          BaseMessages.getString(PKG, "Windows.MouseAction.Error.Title"),
          errorMsg.toString());
    } else {

      // Spy-picked elements replace the stored ones only here, after validation, so a cancelled
      // dialog leaves the meta's element data unchanged.
      if (this.isElementFromSpy) {
        if (this.spyUpdatedElement != null) {
          this.input.setSourceElementData(this.spyUpdatedElement);
        }
        if (this.spyUpdatedDestElement != null) {
            this.input.setDestinationElementData(this.spyUpdatedDestElement);
        }
      }
      // The selection index is non-negative here, because a negative one would have added an error
      // above. The item's display name is mapped back to the MouseEvents constant.
      this.input.setActionType(
          MouseEvents.mouseEventFromName(this.wActionType.getItem(this.wActionType.getSelectionIndex())));
      this.input.setSourceWindowPath(this.wSourceWindowPath.getText());
      // Keeps the stored element's own window path in step with the path the user typed.
      if (Objects.nonNull( this.input.getSourceElementData())) {
        this.input.getSourceElementData().setWindowPath(this.input.getSourceWindowPath());
      }
      this.input.setSourceCriteria(Criteria.criteriaFromName(this.wSourceCriteria.getText()));
      this.input.setSourceCriteriaValue(this.wSourceValue.getText());
      this.input.setSourceElementIndex(this.wSourceElementIndex.getText());
      this.input.setTimeout(this.wTimeout.getText());
      // Each case saves only the options its action uses and nulls the rest, so the meta never
      // keeps stale scroll or toggle values. Destination settings are written only for DRAG_DROP;
      // other actions leave the stored destination values as they were.
      switch (this.input.getActionType()) {
        case SCROLL:
          this.input.setHorizontalScroll(
              ScrollEvents.scrollEventFromName(this.wHorizontalScroll.getText()));
          this.input.setVerticalScroll(ScrollEvents.scrollEventFromName(this.wVerticalScroll.getText()));
          this.input.setToggleState(null);
          break;
        case TOGGLE_ITEM:
          this.input.setToggleState(BooleanEvents.booleanEventsFromName(this.wToggle.getText()));
          this.input.setHorizontalScroll(null);
          this.input.setVerticalScroll(null);
          break;
        case DRAG_DROP:
              this.input.setDestinationWindowPath(this.wDestinationWindowPath.getText());
              if (Objects.nonNull( this.input.getDestinationElementData())) {
                  this.input.getDestinationElementData().setWindowPath(this.input.getDestinationWindowPath());
              }
              this.input.setDestinationCriteria(Criteria.criteriaFromName(this.wDestinationCriteria.getText()));
              this.input.setDestinationCriteriaValue(this.wDestinationValue.getText());
              this.input.setDestinationElementIndex(this.wDestinationElementIndex.getText());
              this.input.setHorizontalScroll(null);
              this.input.setVerticalScroll(null);
              this.input.setToggleState(null);
              break;
      default:
        this.input.setHorizontalScroll(null);
        this.input.setVerticalScroll(null);
        this.input.setToggleState(null);
        break;
      }
      // Disposing the shell ends the event loop, and open() then returns the validated step name.
      this.dispose();
    }
  }

  /**
   * Callback from the spy with the element the user picked and its suggested action, criterion and
   * extra values. It rebuilds the action list for that element, applies the action, then fills the
   * destination or source group according to the controller's destElement flag. Scroll and toggle
   * values are copied if present, and finally the minimized shell is restored.
   */
  public void updateDialog(
      final String stepAliasName,
      final ElementData updatedElement,
      final String updatedAction,
      final String updatedCriteria,
      final Map<String, String> additionalData) {
    // From here on, the criteria listeners and ok() use the spy-picked elements instead of the
    // stored ones.
    this.isElementFromSpy = true;
    this.wStepname.setText(stepAliasName);
    this.utils.getStepActionByElementPatterns(
            updatedElement.getSupportedPatterns(),
            StringUtils.remove(StringUtils.lowerCase(updatedElement.getControlType()), "controltype."));

    // The items are replaced with the actions this element supports before updatedAction is
    // applied.
    this.wActionType.removeAll();
    for(String item : this.utils.getMouseActions()) {
      this.wActionType.add(item);
    }
    this.wActionType.setText(updatedAction);
    // Relayout runs before the groups are filled, so a "Drag Drop" action shows the destination
    // group that is about to receive values.
    toggleControlVisibility();
    if(controller.getDestElement()) {
      this.spyUpdatedDestElement = updatedElement;
      if(additionalData.containsKey("windowPath")) {
        this.wDestinationWindowPath.setText(additionalData.getOrDefault("windowPath", ""));
        // The picked element keeps the window path now shown in the box, so ok() saves matching
        // values.
        this.spyUpdatedDestElement.setWindowPath(this.wDestinationWindowPath.getText());
      }
      this.wDestinationCriteria.setText(updatedCriteria);
      if(additionalData.containsKey("criteriaValue")) {
        this.wDestinationValue.setText(additionalData.getOrDefault("criteriaValue", ""));
      }
      if(additionalData.containsKey("elementIndex")) {
        // The index is overwritten only when the spy sent one; otherwise the user's current index
        // stays.
        this.wDestinationElementIndex.setText(additionalData.getOrDefault("elementIndex", "0"));
      }
      toggleDestinationCriteria();
      // Cleared so the next pick goes to the source group unless Inspect sets the flag again.
      controller.setDestElement(false);
    }
    else{
      this.spyUpdatedElement = updatedElement;
      if(additionalData.containsKey("windowPath")) {
        this.wSourceWindowPath.setText(additionalData.getOrDefault("windowPath", ""));
        this.spyUpdatedElement.setWindowPath(this.wSourceWindowPath.getText());
      }
      this.wSourceCriteria.setText(updatedCriteria);
      if(additionalData.containsKey("criteriaValue")) {
        this.wSourceValue.setText(additionalData.getOrDefault("criteriaValue", ""));
      }
      if(additionalData.containsKey("elementIndex")) {
        this.wSourceElementIndex.setText(additionalData.getOrDefault("elementIndex", "0"));
      }
      toggleSourceCriteria();
    }
    // The keys match those written by getAdditionInfoForSpy; missing keys leave the widgets
    // unchanged.
    if (additionalData.size() > 0) {
      if(additionalData.containsKey("toggleState")){
        this.wToggle.setText(additionalData.get("toggleState"));
      }
      if(additionalData.containsKey("hScroll")){
        this.wHorizontalScroll.setText(additionalData.get("hScroll"));
      }
      if(additionalData.containsKey("vScroll")){
        this.wVerticalScroll.setText(additionalData.get("vScroll"));
      }
    }
    // Undoes the minimizing done by the Inspect button.
    this.shell.setMinimized(false);
  }

  /**
   * Baseline layout: the scroll, toggle and destination rows are hidden, the source group sits
   * directly below the action type, and the timeout row and buttons follow the source group.
   */
  private void resetControls() {
    this.wlHorizontalScroll.setVisible(false);
    this.wHorizontalScroll.setVisible(false);
    this.wlVerticalScroll.setVisible(false);
    this.wVerticalScroll.setVisible(false);
    this.wlToggle.setVisible(false);
    this.wToggle.setVisible(false);
    this.wDestGroup.setVisible(false);
    this.fSourceGroup.top = new FormAttachment(this.wActionType, this.margin);
    this.wSourceGroup.setLayoutData(this.fSourceGroup);

    this.commonControls.setLayout(
            this.wlTimeout, 0, 0, this.middle, -this.margin, this.wSourceGroup, this.margin);
    this.commonControls.setLayout(
            this.wTimeout, this.middle, 0, 100, 0, this.wSourceGroup, this.margin);
    // The buttons are re-anchored below the timeout row so they move with it when groups are shown
    // or hidden.
    this.setButtonPositions(new Button[] {this.wOK, this.wCancel, this.wInspect}, this.margin, wTimeout);
  }

  /**
   * Matches on the action's display text. "Scroll" and "Toggle" show their rows and push the
   * source group below them. "Drag Drop" shows the destination group and moves the timeout row and
   * buttons below it. The shell is then laid out again and shrunk or grown to its preferred size.
   */
  private void toggleControlVisibility() {
    this.resetControls();
    switch (this.wActionType.getText()) {
      case "Scroll":
        this.wlHorizontalScroll.setVisible(true);
        this.wHorizontalScroll.setVisible(true);
        this.wlVerticalScroll.setVisible(true);
        this.wVerticalScroll.setVisible(true);
        this.fSourceGroup.top = new FormAttachment(this.wVerticalScroll, this.margin);
        this.wSourceGroup.setLayoutData(this.fSourceGroup);
        break;
      case "Toggle":
        this.wlToggle.setVisible(true);
        this.wToggle.setVisible(true);
        this.fSourceGroup.top = new FormAttachment(this.wToggle, this.margin);
        this.wSourceGroup.setLayoutData(this.fSourceGroup);
        break;
      case "Drag Drop":
        this.wDestGroup.setVisible(true);
        // Applies the destination enable rules now that its group is visible.
        this.toggleDestinationCriteria();
        this.commonControls.setLayout(
                this.wlTimeout, 0, 0, this.middle, -this.margin, this.wDestGroup, this.margin);
        this.commonControls.setLayout(
                this.wTimeout, this.middle, 0, 100, 0, this.wDestGroup, this.margin);
        this.setButtonPositions(new Button[] {this.wOK, this.wCancel, this.wInspect}, this.margin, wTimeout);

        break;
      default:
        this.resetControls();
        break;
    }
    // Passing true twice flushes cached sizes in every descendant, so the changed FormData
    // attachments take effect.
    this.shell.layout(true, true);
    // -1 for width and height means SWT.DEFAULT, so the shell's preferred size is computed with no
    // hint.
    final Point newSize = this.shell.computeSize(-1, -1, true);
    this.shell.setSize(newSize);
    this.shell.pack();
  }

  /**
   * Builds the map sent to the spy with the Inspect request. It uses the keys that updateDialog
   * reads back (hScroll, vScroll, toggleState, windowPath, criteriaValue, elementIndex) plus
   * criteria and stepAction. Example: a Scroll action with the source group selected and an empty
   * value box yields hScroll, vScroll, windowPath, criteria, elementIndex and stepAction but no
   * criteriaValue.
   */
  private HashMap<String, String> getAdditionInfoForSpy() {
    final HashMap<String, String> extras = new HashMap<String, String>();
    if (this.wActionType.getText().equals("Scroll")) {
      extras.put("hScroll", this.wHorizontalScroll.getText());
      extras.put("vScroll", this.wVerticalScroll.getText());
    }
    if (this.wActionType.getText().equals("Toggle")) {
      extras.put("toggleState", this.wToggle.getText());
    }
    final String criteriaText, criteriaValue, elementIndexText;
    // Only the group currently targeted by Inspect is reported, so the spy receives one element's
    // locator.
    if(isDestionationGroupSelected) {
      criteriaText = this.wDestinationCriteria.getText();
      criteriaValue = this.wDestinationValue.getText();
      elementIndexText = this.wDestinationElementIndex.getText();
      if (StringUtils.isNotEmpty(this.wDestinationWindowPath.getText())) {
        extras.put("windowPath", this.wDestinationWindowPath.getText());
      }
    }
    else {
      criteriaText = this.wSourceCriteria.getText();
      criteriaValue = this.wSourceValue.getText();
      elementIndexText = this.wSourceElementIndex.getText();
      if (StringUtils.isNotEmpty(this.wSourceWindowPath.getText())) {
        extras.put("windowPath", this.wSourceWindowPath.getText());
      }
    }
    // Empty values are left out rather than sent as empty strings.
    if (StringUtils.isNotEmpty(criteriaText)) {
      extras.put("criteria", criteriaText);
    }

    if (StringUtils.isNotEmpty(criteriaValue)) {
      extras.put("criteriaValue", criteriaValue);
    }

    if (StringUtils.isNotEmpty(elementIndexText)) {
      extras.put("elementIndex", elementIndexText);
    }
    // stepAction is always present, even when the action combo is empty.
    extras.put("stepAction", this.wActionType.getText());
    return extras;
  }

  /**
   * Loads the previous step's output field names into all seven variable-capable fields, at most
   * once per dialog. The current texts are captured first and written back afterwards, so
   * replacing the dropdown items leaves entered values in place.
   */
  private void getFields() {
          if (!this.gotPreviousFields) {
            try {
              String sourceWindowPath = this.wSourceWindowPath.getText();
              String sourceCriteriaValue = this.wSourceValue.getText();
              String sourceElementIndex = this.wSourceElementIndex.getText();
              String destWindowPath = this.wDestinationWindowPath.getText();
              String destCriteriaValue = this.wDestinationValue.getText();
              String destElementIndex = this.wDestinationElementIndex.getText();
              String timeout = this.wTimeout.getText();
              // A null row meta leaves the item lists unchanged; the saved texts are still written
              // back.
              final RowMetaInterface r = this.workflowMeta.getPrevStepFields(this.stepname);
              if (r != null) {
                this.wSourceWindowPath.setItems(r.getFieldNames());
                this.wSourceValue.setItems(r.getFieldNames());
                this.wSourceElementIndex.setItems(r.getFieldNames());
                this.wDestinationWindowPath.setItems(r.getFieldNames());
                this.wDestinationValue.setItems(r.getFieldNames());
                this.wDestinationElementIndex.setItems(r.getFieldNames());
                this.wTimeout.setItems(r.getFieldNames());
              }
              if (sourceWindowPath != null) {
                this.wSourceWindowPath.setText(sourceWindowPath);
              }
              if (sourceCriteriaValue != null) {
                this.wSourceValue.setText(sourceCriteriaValue);
              }
              if (sourceElementIndex != null) {
                this.wSourceElementIndex.setText(sourceElementIndex);
              }
              if (destWindowPath != null) {
                this.wDestinationWindowPath.setText(destWindowPath);
              }
              if (destCriteriaValue != null) {
                this.wDestinationValue.setText(destCriteriaValue);
              }
              if (destElementIndex != null) {
                this.wDestinationElementIndex.setText(destElementIndex);
              }
              if (timeout != null) {
                this.wTimeout.setText(timeout);
              }
            } catch (final ProcessStudioException ke) {
              new ErrorDialog(
                      this.shell,
                      BaseMessages.getString(PKG, "Windows.MouseAction.FailedToGetFields"),
                      BaseMessages.getString(PKG, "Windows.MouseAction.FailedToGetFields"),
                      ke);
            }
            this.gotPreviousFields = true;
          }
  }

  /**
   * Brings the dialog back from a spy session: the step's spy is released and the minimized shell
   * is restored without applying any picked element.
   */
  public void bringDialogInFront() {
    this.controller.disposeStepSpy("Mouse Action");
    this.shell.setMinimized(false);
  }
}
