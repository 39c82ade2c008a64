/*
 * Runs the SWT editor for a Windows-app table step: it builds a form bound to a TableActionMeta,
 * fills the field-name drop-downs from the previous step's output, and on OK checks every input
 * and writes it back to the meta. The form also works with the shared WindowsSpyController.
 * Inspect hands the current values to the spy and minimizes the dialog, and the spy later calls
 * updateDialog, which sets isElementFromSpy and spyUpdatedElement. ok() then stores that element
 * in place of the saved one. open() runs its own event loop and returns only after ok() or
 * cancel() disposes the shell.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.tableaction;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ColumnInfo;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TableEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.tableaction.TableActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.tableaction.TableLoopFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class TableActionDialog extends BaseStepDialog implements StepDialogInterface {
  private static Class<?> PKG = TableActionMeta.class;
  /**
   * Key under which this dialog registers with the spy controller; the same string is passed to
   * updateStepDataInSpy and to every disposeStepSpy call, so they must stay equal.
   */
  private final String stepDialogName = "[B] Get Table Data";
  /**
   * Set to true only by updateDialog; it decides whether ok() stores spyUpdatedElement and which
   * element the criteria listener reads from.
   */
  private boolean isElementFromSpy;
  /**
   * Makes getFields do its work once per dialog; it is set even when loading fails, so a failure
   * is not retried on later focus events.
   */
  private boolean gotPreviousFields = false;
  private TableActionMeta input;
  private Combo wActionType;
  private ComboVar wWindowPath;
  private ComboVar wRowIndex;
  private WindowsSpyController controller;

  private UICommonControls commonControls = new UICommonControls();
  private ElementData spyUpdatedElement;
  /**
   * Filled by the background thread in open() with each previous-step field name mapped to its
   * position in that row.
   */
  private Map<String, Integer> inputFields;
  private TableView wTableFields;
  /**
   * Column 0 is the combo of previous-step field names and column 1 is the output field name;
   * getFields and the background thread both replace column 0's combo values.
   */
  private ColumnInfo[] columnInfo;
  private Combo wCriteria;
  private ComboVar wCriteriaValue;
  private ComboVar wElementIndex;
  private ComboVar wTimeOut;

  /**
   * The meta object must be a TableActionMeta, or the cast throws ClassCastException; the
   * controller is a shared instance reached through getInstance().
   */
  public TableActionDialog( Shell parent, Object in, WorkflowMeta workflowMeta, String stepname ) {
    super( parent, (BaseStepMeta) in, workflowMeta, stepname );
    input = (TableActionMeta) in;
    inputFields = new HashMap<>();
    controller = WindowsSpyController.getInstance();
  }

  public String open() {
    shell = new Shell( getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX );
    Display display = commonControls.prepareDialog( getParent(), shell, props,
            BaseMessages.getString( PKG, "Windows.TableAction.DialogTitle" ) );
    setShellImage( shell, input );
    // The changed flag is captured before widgets are filled and restored after layout and on
    // cancel, so filling the form, which can fire lsMod, does not by itself mark the step as
    // changed.
    changed = input.hasChanged();

    int middle = props.getMiddlePct();
    int margin = 4;
    ModifyListener lsMod = e -> input.setChanged();

    // Pressing Enter in the step-name box (default selection) acts like OK.
    lsDef = new SelectionAdapter() {
      public void widgetDefaultSelected( SelectionEvent e ) {
        ok();
      }
    };
    lsOK = e -> ok();
    lsCancel = e -> cancel();

    // The first focus on any input combo loads the previous-step field names through getFields,
    // with a wait cursor shown while it runs.
    FocusListener lsFcs = new FocusListener() {
      public void focusLost( FocusEvent e ) {
      }

      public void focusGained( FocusEvent e ) {
        // A Cursor holds a native resource, so it is disposed once the cursor is reset; after the
        // first load getFields returns at once, so later focus events only flash the cursor.
        Cursor busy = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );
        shell.setCursor( busy );
        getFields();
        shell.setCursor( null );
        busy.dispose();
      }
    };
    isElementFromSpy = false;
    // Each row pairs a right-aligned label, ending at the middle percentage, with a control
    // running from middle to the right edge; both are attached below the control of the row above.
    wlStepname =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "System.Label.StepName" ), props );
    commonControls.setLayout( wlStepname, 0, 0, middle, -margin, 0, margin );
    wStepname = commonControls.createTextBox( SWT.SINGLE | SWT.LEFT | SWT.BORDER, shell, stepname, props, wlStepname );
    wStepname.addModifyListener( lsMod );
    wStepname.addSelectionListener( lsDef );
    commonControls.setLayout( wStepname, middle, 0, 100, 0, 0, margin );

    Label wlActionType = commonControls
            .createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.ActionType" ), props );
    commonControls.setLayout( wlActionType, 0, 0, middle, -margin, wStepname, margin );
    // The action combo preselects the stored action's display name, or nothing when no action is
    // stored.
    wActionType = commonControls
            .createComboBox( SWT.READ_ONLY | SWT.BORDER, shell, TableEvents.getEnumsForDisplay(),
                    Objects.nonNull( input.getActionType() ) ? input.getActionType().getDisplayName() : "", props,
                    wlActionType );
    wActionType.addModifyListener( lsMod );
    commonControls.setLayout( wActionType, middle, 0, 100, 0, wStepname, margin );

    // A row index has no meaning when the whole table is read, so the field is disabled for
    // ENTIRE_TABLE and enabled for every other action.
    wActionType.addListener( SWT.Modify, event -> {
      if ( TableEvents.ENTIRE_TABLE.getDisplayName().equals( wActionType.getText() ) ) {
        wRowIndex.setEnabled( false );
      } else {
        wRowIndex.setEnabled( true );
      }
    } );

    Label wlWindowName =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.WindowPath" ), props );
    commonControls.setLayout( wlWindowName, 0, 0, middle, -margin, wActionType, margin );
    wWindowPath =
            commonControls.createComboVar( shell, workflowMeta,
                    StringUtils.isNotBlank( input.getWindowPath() ) ? input.getWindowPath() : "",
                    BaseMessages.getString( PKG, "Windows.TableAction.WindowPath" ), props, wlWindowName );
    wWindowPath.addModifyListener( lsMod );
    wWindowPath.addFocusListener( lsFcs );
    commonControls.setLayout( wWindowPath, middle, 0, 100, 0, wActionType, margin );

    Label wlCriteria =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.Criteria" ), props );
    commonControls.setLayout( wlCriteria, 0, 0, middle, -margin, wWindowPath, margin );
    wCriteria =
            commonControls.createComboBox( SWT.READ_ONLY | SWT.BORDER, shell, Criteria.getEnumsForDisplay(),
                    Objects.nonNull( input.getCriteria() ) ? input.getCriteria().getDisplayName() : "", props, wlCriteria );
    wCriteria.addModifyListener( lsMod );
    commonControls.setLayout( wCriteria, middle, 0, 100, 0, wWindowPath, margin );
    // Choosing a criterion fills the criteria value (flag false) and the element index (flag true)
    // from element data, then re-applies toggleCriteria's enable rules.
    wCriteria.addSelectionListener( new SelectionAdapter() {

      @Override
      public void widgetSelected( SelectionEvent selectionEvent ) {
        String criteriaValue;
        String elementIndex;
        // The spy-picked element is used only when the flag is set and the element is non-null;
        // otherwise the element saved in the meta is read.
        if ( isElementFromSpy && spyUpdatedElement != null ) {
          criteriaValue = Utils.getCriteriaValue( spyUpdatedElement, wCriteria.getText(), false );
          elementIndex = Utils.getCriteriaValue( spyUpdatedElement, wCriteria.getText(), true );
        } else {
          criteriaValue = Utils.getCriteriaValue( input.getElementData(), wCriteria.getText(), false );
          elementIndex = Utils.getCriteriaValue( input.getElementData(), wCriteria.getText(), true );
        }

        wCriteriaValue.setText( criteriaValue );
        wElementIndex.setText( elementIndex );
        toggleCriteria();

      }
    } );

    Label wlCriteriaValue =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.CriteriaValue" ),
                    props );
    commonControls.setLayout( wlCriteriaValue, 0, 0, middle, -margin, wCriteria, margin );
    wCriteriaValue =
            commonControls.createComboVar( shell, workflowMeta,
                    StringUtils.isNotBlank( input.getCriteriaValue() ) ? input.getCriteriaValue() : "",
                    BaseMessages.getString( PKG, "Windows.TableAction.CriteriaValue" ), props, wlCriteriaValue );
    commonControls.setLayout(wCriteriaValue, middle, 0, 100, 0, wCriteria, margin );
    wCriteriaValue.addModifyListener( lsMod );
    wCriteriaValue.addFocusListener( lsFcs );

    Label wlElementIndex =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.ElementIndex" ),
                    props );
    commonControls.setLayout( wlElementIndex, 0, 0, middle, -margin, wCriteriaValue, margin );
    wElementIndex =
            commonControls.createComboVar( shell, workflowMeta,
                    StringUtils.isNotBlank( input.getElementIndex() ) ? input.getElementIndex() : "",
                    BaseMessages.getString( PKG, "Windows.TableAction.ElementIndex" ), props, wlElementIndex );
    commonControls.setLayout( wElementIndex, middle, 0, 100, 0, wCriteriaValue, margin );
    wElementIndex.addModifyListener( lsMod );
    wElementIndex.addFocusListener( lsFcs );

    Label wlRowIndex = commonControls.createLabel( SWT.RIGHT, shell,
            BaseMessages.getString( PKG, "Windows.TableAction.RowIndex" ), props );
    commonControls.setLayout( wlRowIndex, 0, 0, middle, -margin, wElementIndex, margin );
    wRowIndex = commonControls.createComboVar( shell, workflowMeta,
            StringUtils.isNotBlank( input.getRowIndex() ) ? input.getRowIndex() : "",
            BaseMessages.getString( PKG, "Windows.TableAction.RowIndex" ), props, wlRowIndex );
    wRowIndex.addModifyListener( lsMod );
    wRowIndex.addFocusListener( lsFcs );
    commonControls.setLayout( wRowIndex, middle, 0, 100, 0, wElementIndex, margin );

    // Applies the same rule as the Modify listener for the stored action, since that listener only
    // reacts to later changes.
    if ( TableEvents.ENTIRE_TABLE.getDisplayName().equals( wActionType.getText() ) ) {
      wRowIndex.setEnabled( false );
    } else {
      wRowIndex.setEnabled( true );
    }

    Label wlGetValue = commonControls.createLabel( SWT.RIGHT, shell,
            BaseMessages.getString( PKG, "Windows.TableAction.GetValue" ), props );
    commonControls.setLayout( wlGetValue, 0, 0, middle, -margin, wRowIndex, margin );

    columnInfo = new ColumnInfo[ 2 ];
    columnInfo[ 0 ] =
        new ColumnInfo( BaseMessages.getString( PKG, "Windows.TableAction.ColumnHeader" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" } );

    columnInfo[ 1 ] =
            new ColumnInfo( BaseMessages.getString( PKG, "Windows.TableAction.OutputHeader" ),
                    ColumnInfo.COLUMN_TYPE_TEXT, new String[] { "" } );

    // The table starts with one row; each stored mapping adds an item whose text columns 1 and 2
    // hold the column and the output field, because item column 0 holds the row number written by
    // setRowNums.
    wTableFields =
        new TableView( workflowMeta, shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI,
                columnInfo, 1, lsMod, props );
    if ( ! input.getTableLoopFields().isEmpty() ) {
      for ( TableLoopFields field : input.getTableLoopFields() ) {
        TableItem item = new TableItem( wTableFields.table, SWT.NONE );

        // A null column or output name is shown as "NA".
        item.setText( 1, field.getLoopColumn() == null ? "NA" : field.getLoopColumn() );
        item.setText( 2, field.getLoopOutputField() == null ? "NA" : field.getLoopOutputField() );
      }
    }
    // Blank rows, such as the initial one left over when stored mappings were appended, are
    // dropped before the rows are renumbered.
    wTableFields.removeEmptyRows();
    wTableFields.setRowNums();
    wTableFields.optWidth( true );
    props.setLook( wTableFields );
    // Previous-step fields are read off the UI thread. Every widget update goes back through
    // display.asyncExec, because SWT widgets may only be touched on the UI thread. The error
    // dialog checks that the shell still exists, since the dialog may already be closed when that
    // code runs.
    Runnable runnable = () -> {
      StepMeta stepMeta = workflowMeta.findStep( stepname );
      if ( stepMeta != null ) {
        try {
          RowMetaInterface row = workflowMeta.getPrevStepFields( stepMeta );

          for ( int i = 0; i < row.size(); i++ ) {
            inputFields.put( row.getValueMeta( i ).getName(), i );
          }

          // Fields are fetched again by step name for the combo; r must be effectively final to be
          // captured by the asyncExec lambda.
          RowMetaInterface r = workflowMeta.getPrevStepFields( stepname );
          display.asyncExec( () -> columnInfo[ 0 ].setComboValues( r.getFieldNames() ) );
        } catch ( ProcessStudioException e ) {
          display.asyncExec( () -> {
            if ( !shell.isDisposed() ) {
              new ErrorDialog( shell, BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetFields" ),
                      BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetFields" ), e );
            }
          } );
        }
      }
    };
    // The thread starts before the rest of the form is built, so column 0's combo values may
    // appear after the dialog is already showing.
    new Thread( runnable ).start();

    commonControls.setLayout( wTableFields, middle, 0, 100, 0, wRowIndex, margin );

    wTableFields.setEnabled(true);
    Label wlTimeout =
            commonControls.createLabel( SWT.RIGHT, shell, BaseMessages.getString( PKG, "Windows.TableAction.Timeout" ),
                    props );
    commonControls.setLayout( wlTimeout, 0, 0, middle, -margin, wTableFields, margin );
    wTimeOut =
            commonControls.createComboVar( shell, workflowMeta,
                    StringUtils.isNotBlank( input.getTimeout() ) ? input.getTimeout() : "",
                    BaseMessages.getString( PKG, "Windows.TableAction.Timeout" ), props, wlTimeout );
    commonControls.setLayout( wTimeOut, middle, 0, 100, 0, wTableFields, margin );
    wTimeOut.addFocusListener( lsFcs );

    // Applies the enable rules once for the stored criterion before the dialog is shown.
    toggleCriteria();
    wOK = commonControls.createButton( shell, SWT.PUSH, BaseMessages.getString( PKG, "System.Button.OK" ) );
    wOK.addListener( SWT.Selection, lsOK );
    wCancel = commonControls.createButton( shell, SWT.PUSH, BaseMessages.getString( PKG, "System.Button.Cancel" ) );
    wCancel.addListener( SWT.Selection, lsCancel );
    Button wInspect =
            commonControls.createButton( shell, SWT.PUSH, BaseMessages.getString( PKG, "Windows.TableAction.EditButton" ) );
    wInspect.setToolTipText( BaseMessages.getString( PKG, "Windows.TableAction.ButtonInspectTooltip" ) );

    // Inspect passes the step name and getAdditionInfoForSpy's values to the spy, then minimizes
    // the dialog only if inspectElement returns true; the spy answers later through updateDialog.
    wInspect.addListener( SWT.MouseDown, event -> {
      controller.updateStepDataInSpy( stepDialogName, wStepname.getText(), this, getAdditionInfoForSpy() );
      if ( controller.inspectElement( input.getElementData(), shell, true ) ) {
        shell.setMinimized( true );
      }

    } );

    setButtonPositions( new Button[] { wOK, wCancel, wInspect }, margin, wTimeOut );
    // Closing the window from its frame takes the same path as Cancel.
    shell.addShellListener( new ShellAdapter() {
      public void shellClosed( ShellEvent e ) {
        cancel();
      }
    } );
    setSize();
    input.setChanged( changed );
    shell.open();
    // Blocks here, dispatching events, until ok() or a successful cancel() disposes the shell.
    while ( !shell.isDisposed() ) {
      if ( !display.readAndDispatch() ) {
        display.sleep();
      }
    }
    // Releases the spy registration after the loop ends; cancel() has already made this call once
    // by then.
    controller.disposeStepSpy( stepDialogName );
    // Holds the step name text after OK, or null after cancel.
    return stepname;
  }

  /**
   * ALL needs no criteria value, so that field is disabled. ABSOLUTE_XPATH disables the element
   * index and puts "0" in it when it is blank; for example, switching to it with an empty index
   * leaves "0", which also passes ok()'s non-blank index check.
   */
  private void toggleCriteria() {
    if ( wCriteria.getText().equals( Criteria.ALL.getDisplayName() ) ) {
      wCriteriaValue.setEnabled( false );
    } else {
      wCriteriaValue.setEnabled( true );
    }
    if ( wCriteria.getText().equals( Criteria.ABSOLUTE_XPATH.getDisplayName() ) ) {
      if ( StringUtils.isBlank( wElementIndex.getText() ) ) {
        wElementIndex.setText( "0" );
      }
      wElementIndex.setEnabled( false );
    } else {
      wElementIndex.setEnabled( true );
    }
  }

  /**
   * The step name is nulled so open() reports a cancel, and the changed flag captured in open() is
   * put back.
   */
  private void cancel() {
    stepname = null;
    input.setChanged( changed );
    controller.disposeStepSpy( stepDialogName );
    dispose();
  }

  /**
   * Collects every failed check into one message, each entry followed by two line separators; if
   * any check fails, ok() shows the message and returns, leaving the dialog open with its values.
   */
  private void ok() {
    StringBuilder errorMsg = new StringBuilder();
    String newLine = System.lineSeparator() + System.lineSeparator();
    // The spy-picked element replaces the saved one before any check runs.
    if ( isElementFromSpy ) { // use the element picked in the spy
      input.setElementData( spyUpdatedElement );
    }

    if ( StringUtils.isBlank( wStepname.getText() ) ) {
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetStepName.ErrorDescription" ) );
      errorMsg.append( newLine );
    }
    if ( StringUtil.isEmpty( wWindowPath.getText() ) ) {
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetWindowPath.ErrorDescription" ) );
      errorMsg.append( newLine );
    }
    if ( StringUtils.isBlank( wElementIndex.getText() ) ) {
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetElementIndex.ErrorDescription" ) );
      errorMsg.append( newLine );
    }
    // A row index is required for every action except ENTIRE_TABLE, which matches the field being
    // disabled for that action.
    if ( ! TableEvents.ENTIRE_TABLE.getDisplayName().equals( wActionType.getText() ) && StringUtils.isBlank( wRowIndex.getText() ) ) {
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetRowIndex.ErrorDescription" ) );
      errorMsg.append( newLine );
    }


    List<TableLoopFields> tableFieldList = new ArrayList<>();
    int nonEmptyFields = wTableFields.nrNonEmpty();
    TableItem item;

    // SPECIFIC_ROW allows at most one non-empty mapping; for example, two filled rows give an
    // error whose text names SPECIFIC_COLUMN.
    if ( TableEvents.SPECIFIC_ROW.getDisplayName().equals( wActionType.getText() ) && nonEmptyFields > 1 ) {
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.MultipleColumnIndexForCell.ErrorDescription",
              new String[] { TableEvents.SPECIFIC_COLUMN.getDisplayName() } ) );
      errorMsg.append( newLine );
    }

    ArrayList<String> outputFieldNames = new ArrayList<>();

    // Each non-empty row needs a non-blank column (j = 1) and a non-blank output name (j = 2) that
    // is unique. For example, outputs "a", "a" flag the second row; two blank outputs also count
    // as duplicates, since blanks are added to the list too.
    if ( nonEmptyFields > 0 ) {
      for ( int i = 0; i < nonEmptyFields; i++ ) {
        item = wTableFields.getNonEmpty( i );

        int colnr = 1;
        for ( int j = 1; j <= 2; j++ ) {
          if ( j == 1 ) {
            if ( StringUtils.isBlank( item.getText( j ) ) ) {
              errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.InvalidIndex" ) );
              errorMsg.append( newLine );
            }

          }

          if ( j == 2 ) {
            if ( StringUtils.isBlank( item.getText( j ) ) ) {
              errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetOutputVariable.ErrorDescription" ) );
              errorMsg.append( newLine );
            }
            if ( outputFieldNames.contains( item.getText( j ) ) ) {
              errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.DuplicateFieldOutput.ErrorDescription" ) );
              errorMsg.append( newLine );
            }
            outputFieldNames.add( item.getText( j ) );
          }
        }
        TableLoopFields tableLoopField = new TableLoopFields();
        // colnr reads column 1 and then column 2 into the mapping, so rows are collected even when
        // they failed a check; they are only stored if the whole form passes.
        tableLoopField.setLoopColumn( item.getText( colnr++ ) );
        tableLoopField.setLoopOutputField( item.getText( colnr ) );
        tableFieldList.add( tableLoopField );
      }
    } else {
      // At least one mapping row is required; an empty table gives the same InvalidIndex message
      // as a blank column.
      errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.InvalidIndex" ) );
      errorMsg.append( newLine );
    }
    // The ALL criterion needs element data to match on; without a spy pick, the meta must already
    // hold some.
    if ( ! isElementFromSpy && wCriteria.getText().equals( Criteria.ALL.getDisplayName() ) ) {
      if ( Objects.isNull( input.getElementData() ) ) {
        errorMsg.append( BaseMessages.getString( PKG, "Windows.TableAction.ElementDataEmpty.ErrorDescription" ) );
        errorMsg.append( newLine );
      }
    }
    if ( errorMsg.length() > 0 ) {
      commonControls.setMessageBox( shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL,
              BaseMessages.getString( PKG, "Windows.TableAction.Error.Title" ), errorMsg.toString() );
      return;
    }
    stepname = wStepname.getText(); // return value

    // The display text chosen in each combo is turned back into its enum through
    // tableEventFromName and criteriaFromName.
    input.setActionType( TableEvents.tableEventFromName( wActionType.getText() ) );
    input.setWindowPath( wWindowPath.getText() );
    // Keeps the element's window path equal to the path just saved on the meta.
    if ( Objects.nonNull( input.getElementData() ) ) {
      input.getElementData().setWindowPath( input.getWindowPath() );
    }
    input.setCriteria( Criteria.criteriaFromName( wCriteria.getText() ) );
    input.setCriteriaValue( wCriteriaValue.getText() );
    input.setElementIndex( wElementIndex.getText() );
    input.setRowIndex( wRowIndex.getText() );
    input.setTimeout( wTimeOut.getText() );
    input.setTableLoopFields( tableFieldList );
    wTableFields.removeEmptyRows();
    wTableFields.setRowNums();


    dispose();
  }


  /**
   * Loads the previous-step field names into every input combo and the mapping column once.
   * Current texts are read first and written back after setItems, so replacing the item lists does
   * not lose what was typed.
   */
  private void getFields() {

    if ( !gotPreviousFields ) {
      try {

        String windowPath = wWindowPath.getText();
        String criteriaValue = wCriteriaValue.getText();
        String elementIndex = wElementIndex.getText();
        String timeout = wTimeOut.getText();
        String rowIndex = wRowIndex.getText();

        RowMetaInterface r = workflowMeta.getPrevStepFields( stepname );
        // When there is no previous-step row, the item lists stay as they were and only the texts
        // are written back.
        if ( r != null ) {
          wWindowPath.setItems( r.getFieldNames() );
          wCriteriaValue.setItems( r.getFieldNames() );
          wElementIndex.setItems( r.getFieldNames() );
          wTimeOut.setItems( r.getFieldNames() );
          wRowIndex.setItems( r.getFieldNames() );
          columnInfo[ 0 ].setComboValues( r.getFieldNames() );
        }
        if ( windowPath != null ) {
          wWindowPath.setText( windowPath );
        }

        if ( criteriaValue != null ) {
          wCriteriaValue.setText( criteriaValue );
        }
        if ( elementIndex != null ) {
          wElementIndex.setText( elementIndex );
        }
        if ( timeout != null ) {
          wTimeOut.setText( timeout );
        }
        if ( rowIndex != null ) {
          wRowIndex.setText( rowIndex );
        }
      } catch ( ProcessStudioException ke ) {
        // The failure is shown in an error dialog, and the flag below still marks the load as
        // done.
        new ErrorDialog( shell, BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetFields" ),
                BaseMessages.getString( PKG, "Windows.TableAction.FailedToGetFields" ), ke );
      }
      gotPreviousFields = true;
    }

  }

  /**
   * Callback from the spy with the user's pick. The additionalData keys match those written by
   * getAdditionInfoForSpy, while the action and criterion arrive as separate arguments. Setting
   * isElementFromSpy makes ok() store updatedElement.
   */
  public void updateDialog( String stepAliasName, ElementData updatedElement, String updatedAction, String updatedCriteria,
                            Map<String, String> additionalData ) {
    isElementFromSpy = true;
    spyUpdatedElement = updatedElement;
    wStepname.setText( stepAliasName );

    wActionType.setText( updatedAction );
    wCriteria.setText( updatedCriteria );
    if ( additionalData.size() > 0 ) {
      if ( additionalData.containsKey( "windowPath" ) ) {
        wWindowPath.setText( additionalData.get( "windowPath" ) );
        // The picked element takes the window path now shown in the form, so updatedElement must
        // be non-null whenever a windowPath entry is sent.
        spyUpdatedElement.setWindowPath( wWindowPath.getText() );
      }
      if ( additionalData.containsKey( "criteriaValue" ) ) {
        wCriteriaValue.setText( additionalData.getOrDefault( "criteriaValue", "" ) );
      }
      if ( additionalData.containsKey( "elementIndex" ) ) {
        wElementIndex.setText( additionalData.getOrDefault( "elementIndex", "0" ) );
      }
    }
    // Re-applies the enable rules, since the criterion text was set directly here and not through
    // the criteria listener.
    toggleCriteria();

    // Restores and focuses the dialog that Inspect minimized.
    shell.setMinimized( false );
    shell.update();
    shell.redraw();
    shell.forceActive();
  }

  /**
   * Builds the values handed to the spy, but only when the meta already holds element data;
   * otherwise the map is empty. Empty texts are skipped, while stepAction is always included when
   * element data exists.
   */
  private HashMap<String, String> getAdditionInfoForSpy() {
    HashMap<String, String> extras = new HashMap<>();

    if ( Objects.nonNull( input.getElementData() ) ) {
      String criteriaText = wCriteria.getText();
      String criteriaValue = wCriteriaValue.getText();
      String elementIndexText = wElementIndex.getText();

      if ( StringUtils.isNotEmpty( wWindowPath.getText() ) ) {
        extras.put( "windowPath", wWindowPath.getText() );
      }

      if ( StringUtils.isNotEmpty( criteriaText ) ) {
        extras.put( "criteria", criteriaText );
      }

      if ( StringUtils.isNotEmpty( criteriaValue ) ) {
        extras.put( "criteriaValue", criteriaValue );
      }

      if ( StringUtils.isNotEmpty( elementIndexText ) ) {
        extras.put( "elementIndex", elementIndexText );
      }

      extras.put( "stepAction", wActionType.getText() );
    }
    return extras;
  }

  /**
   * Ends the spy session for this dialog and restores the window without applying any spy result.
   */
  public void bringDialogInFront() {
    controller.disposeStepSpy( stepDialogName );
    shell.setMinimized( false );
  }
}
