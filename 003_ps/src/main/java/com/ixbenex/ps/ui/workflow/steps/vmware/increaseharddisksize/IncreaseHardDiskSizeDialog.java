/*
 * Builds and runs the settings dialog for a VMware step that grows a virtual machine's hard disk.
 * It collects the step name, the connection and virtual machine fields through shared VMware
 * widget groups, and three step-specific values: hard disk name, new size and size unit. open()
 * lays out the widgets, loads the current values from the step meta and blocks in the SWT event
 * loop until ok() or cancel() disposes the shell. The step meta's changed flag is saved before the
 * widgets are filled and restored afterwards. gotPreviousFields makes the lookup of upstream field
 * names in getFields() run at most once per dialog.
 */
package com.ixbenex.ps.ui.workflow.steps.vmware.increaseharddisksize;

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
import com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize.IncreaseHardDiskSizeMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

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

public class IncreaseHardDiskSizeDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * Anchors the message bundle for the step-specific keys; keys shared by all VMware steps are
   * looked up through CommonMethods.PKG_BASE instead.
   */
  private static Class<?> PKG = IncreaseHardDiskSizeMeta.class;

  /**
   * Step meta being edited; the modify listener only flags it changed, and its disk values are
   * written only in ok().
   */
  private IncreaseHardDiskSizeMeta input;

  private VMwareConnection vmwareConnection;
  private VMwareInputGroupField vmwareInputField;

  /**
   * Set after the first getFields() call, even when that call failed, so previous-step fields are
   * fetched and any error is shown only once.
   */
  private boolean gotPreviousFields = false;
  /**
   * Editable combos: the user can type a value or pick one of the upstream field names that
   * getFields() loads as items.
   */
  private ComboVar wHardDiskName;
  private ComboVar wNewHardDiskSize;
  private ComboVar wIncreaseDiskSizeUnit;

  /**
   * The same object is cast both to BaseStepMeta and to IncreaseHardDiskSizeMeta, so a meta of any
   * other type fails here with a ClassCastException.
   */
  public IncreaseHardDiskSizeDialog(Shell parent, Object in, WorkflowMeta workflowMeta,
      String stepName) {
    super(parent, (BaseStepMeta) in, workflowMeta, stepName);
    input = (IncreaseHardDiskSizeMeta) in;
  }

  @Override
  public String open() {
    Shell parent = getParent();
    Display display = parent.getDisplay();

    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
    props.setLook(shell);
    setShellImage(shell, input);

    // Attached to every editable widget and handed to the shared groups, so any edit marks the
    // step meta as changed.
    ModifyListener lsMod = new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        input.setChanged();
      }
    };
    // Saved before the widgets are filled, because setText on a widget that already carries lsMod
    // marks the meta changed; restoring it before shell.open() keeps a merely opened dialog from
    // counting as an edit.
    changed = input.hasChanged();

    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 10;
    formLayout.marginHeight = 10;
    shell.setLayout(formLayout);
    shell.setText(
        BaseMessages.getString(PKG, "VMware.IncreaseDisk.DialogTitle"));

    // Percentage of the width that separates the right-aligned labels from their inputs.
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

    vmwareConnection =
        new VMwareConnection(shell, input, lsMod, wStepname, workflowMeta, props, stepname, shell,
            true, false);

    // Connection Settings Group
    FormData fdlcc = new FormData();
    fdlcc.left = new FormAttachment(0, 0);
    fdlcc.right = new FormAttachment(0, margin);
    fdlcc.top = new FormAttachment(wStepname, margin);
    vmwareConnection.setLayoutData(fdlcc);
    // The connection group's bottom control is passed to the input group, which places itself
    // beneath it so the two stack vertically.
    Control testConnectionGroup = vmwareConnection.getBottomUIControl();

    vmwareInputField =
        new VMwareInputGroupField(shell, input, lsMod, workflowMeta, props, stepname, shell,
            testConnectionGroup, vmwareConnection, true, false, false, true,
            BaseMessages.getString(CommonMethods.PKG_BASE,
                "VMwareBaseMessages.Group.Input.Multiple"));

    // Virtual Machine Selection
    Control virtualMachineName = vmwareInputField.getVirtualMachineNameUIControl();
    Group inputFieldGroup = vmwareInputField.getInputFieldGroupUIControl();

    // hardDiskName Label
    Label wlHardDiskName = new Label(inputFieldGroup, SWT.RIGHT);
    wlHardDiskName
        .setText(BaseMessages.getString(PKG, "VMware.IncreaseDisk.Label.HardDiskName"));
    props.setLook(wlHardDiskName);
    FormData fdlHardDiskName = new FormData();
    fdlHardDiskName.left = new FormAttachment(0, 0);
    fdlHardDiskName.right = new FormAttachment(middle, -margin);
    fdlHardDiskName.top = new FormAttachment(virtualMachineName, margin);
    wlHardDiskName.setLayoutData(fdlHardDiskName);

    // wHardDiskName
    wHardDiskName = new ComboVar(workflowMeta, inputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wHardDiskName);
    wHardDiskName.addModifyListener(lsMod);
    wHardDiskName.setEditable(true);
    FormData fdHardDiskName = new FormData();
    fdHardDiskName.left = new FormAttachment(middle, 0);
    fdHardDiskName.top = new FormAttachment(virtualMachineName, margin);
    // Stops the combo at 92% so the Get button can occupy 93% to 100% on the same row.
    fdHardDiskName.right = new FormAttachment(92, 0);
    wHardDiskName.setLayoutData(fdHardDiskName);
    // The first focus on any of the three combos fills the items of all three; the wait cursor is
    // an OS resource, so it is disposed right after the lookup.
    wHardDiskName.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
        shell.setCursor(busy);
        getFields();
        shell.setCursor(null);
        busy.dispose();
      }

      public void focusLost(FocusEvent e) {}

    });
    // Only a non-blank saved value is loaded, so a blank one leaves the combo empty rather than
    // showing a blank entry.
    if (StringUtils.isNotBlank(input.getHardDiskName())) {
      wHardDiskName.setText(input.getHardDiskName());
    }

    // Button to get hardDiskName values
    Button wGetHardDisks = new Button(inputFieldGroup, SWT.PUSH);
    wGetHardDisks.setText(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Button.Get"));
    props.setLook(wGetHardDisks);
    FormData fdGetHardDisksButton = new FormData();
    fdGetHardDisksButton.left = new FormAttachment(93, 0);
    fdGetHardDisksButton.top = new FormAttachment(virtualMachineName, margin);
    fdGetHardDisksButton.right = new FormAttachment(100, 0);
    wGetHardDisks.setLayoutData(fdGetHardDisksButton);
    // Asks CommonMethods for a disk name using the current connection and the selected virtual
    // machine; a blank result keeps whatever text the combo already holds.
    Listener lsGetHardDisks = new Listener() {
      @Override
      public void handleEvent(Event e) {
        String hardDiskName =
            CommonMethods.getHardDiskName(vmwareConnection, vmwareInputField.getVirtualMachineName(),
                workflowMeta, shell, stepname);
        if (StringUtils.isNotBlank(hardDiskName)) {
          wHardDiskName.setText(hardDiskName);
        }
      }
    };
    wGetHardDisks.addListener(SWT.Selection, lsGetHardDisks);

    // newHardDiskSize Label
    Label wlNewHardDiskSize = new Label(inputFieldGroup, SWT.RIGHT);
    wlNewHardDiskSize
        .setText(BaseMessages.getString(PKG, "VMware.IncreaseDisk.Label.NewHardDiskSize"));
    props.setLook(wlNewHardDiskSize);
    FormData fdlNewHardDiskSize = new FormData();
    fdlNewHardDiskSize.left = new FormAttachment(0, 0);
    fdlNewHardDiskSize.right = new FormAttachment(middle, -margin);
    fdlNewHardDiskSize.top = new FormAttachment(wHardDiskName, margin);
    wlNewHardDiskSize.setLayoutData(fdlNewHardDiskSize);

    // wNewHardDiskSize
    wNewHardDiskSize = new ComboVar(workflowMeta, inputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wNewHardDiskSize);
    wNewHardDiskSize.addModifyListener(lsMod);
    wNewHardDiskSize.setEditable(true);
    FormData fdNewHardDiskSize = new FormData();
    fdNewHardDiskSize.left = new FormAttachment(middle, 0);
    fdNewHardDiskSize.top = new FormAttachment(wHardDiskName, margin);
    fdNewHardDiskSize.right = new FormAttachment(100, 0);
    wNewHardDiskSize.setLayoutData(fdNewHardDiskSize);
    // Same once-only lookup as for the disk name combo; whichever combo gains focus first triggers
    // it.
    wNewHardDiskSize.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
        shell.setCursor(busy);
        getFields();
        shell.setCursor(null);
        busy.dispose();
      }

      public void focusLost(FocusEvent e) {}

    });
    if (StringUtils.isNotBlank(input.getNewHardDiskSize())) {
      wNewHardDiskSize.setText(input.getNewHardDiskSize());
    }

    // Increase Disk Size Unit Label
    Label wlIncreaseDiskSizeUnit = new Label(inputFieldGroup, SWT.RIGHT);
    wlIncreaseDiskSizeUnit.setText(
        BaseMessages.getString(PKG, "VMware.IncreaseDisk.Label.IncreaseSizeByUnit"));
    props.setLook(wlIncreaseDiskSizeUnit);
    FormData fdlIncreaseDiskSizeUnit = new FormData();
    fdlIncreaseDiskSizeUnit.left = new FormAttachment(0, 0);
    fdlIncreaseDiskSizeUnit.right = new FormAttachment(middle, -margin);
    fdlIncreaseDiskSizeUnit.top = new FormAttachment(wNewHardDiskSize, margin);
    wlIncreaseDiskSizeUnit.setLayoutData(fdlIncreaseDiskSizeUnit);

    // wIncreaseDiskSizeUnit Settings
    wIncreaseDiskSizeUnit =
        new ComboVar(workflowMeta, inputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    props.setLook(wIncreaseDiskSizeUnit);
    wIncreaseDiskSizeUnit.addModifyListener(lsMod);
    wIncreaseDiskSizeUnit.setEditable(true);
    // The tooltip only describes the allowed unit values; the editable combo itself accepts any
    // text.
    wIncreaseDiskSizeUnit.setToolTipText(BaseMessages.getString(PKG,
        "VMware.IncreaseDisk.ToolTip.Values.Allowed"));
    FormData fdIncreaseDiskSizeUnit = new FormData();
    fdIncreaseDiskSizeUnit.left = new FormAttachment(middle, 0);
    fdIncreaseDiskSizeUnit.top = new FormAttachment(wNewHardDiskSize, margin);
    fdIncreaseDiskSizeUnit.right = new FormAttachment(100, 0);
    wIncreaseDiskSizeUnit.setLayoutData(fdIncreaseDiskSizeUnit);
    wIncreaseDiskSizeUnit.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
        shell.setCursor(busy);
        getFields();
        shell.setCursor(null);
        busy.dispose();
      }

      public void focusLost(FocusEvent e) {}

    });
    if (StringUtils.isNotBlank(input.getIncreaseDiskSizeUnit())) {
      wIncreaseDiskSizeUnit.setText(input.getIncreaseDiskSizeUnit());
    }

    // THE BUTTONS
    wOK = new Button(shell, SWT.PUSH);
    wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
    wCancel = new Button(shell, SWT.PUSH);
    wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
    // OK and Cancel are positioned below the input group's tab folder, the lowest shared control.
    setButtonPositions(new Button[] {wOK, wCancel}, margin, vmwareInputField.getTabFolderUIControl());

    // Add listeners
    lsCancel = new Listener() {
      @Override
      public void handleEvent(Event e) {
        cancel();
      }
    };
    wCancel.addListener(SWT.Selection, lsCancel);

    lsOK = new Listener() {
      @Override
      public void handleEvent(Event e) {
        ok();
      }
    };
    wOK.addListener(SWT.Selection, lsOK);

    // Pressing Enter in the step name field runs the same validation and save as OK.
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

    input.setChanged(changed);
    shell.open();
    // Blocks until ok() or cancel() disposes the shell; stepname is then the new name after OK or
    // null after cancel.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return stepname;
  }

  /**
   * A null step name tells the caller nothing was applied, and restoring the saved flag undoes the
   * changed marks made by edits in this dialog.
   */
  private void cancel() {
    stepname = null;
    input.setChanged(changed);
    dispose();
  }

  private void ok() {
    // Collects every missing-value message into one builder, so the user sees all problems in a
    // single error dialog instead of one at a time.
    StringBuilder missingValueErrorMessages = new StringBuilder("");
    CheckValidations.validateBlankFieldsOnOkButton(wStepname.getText(), vmwareConnection,
        true, false, false, vmwareInputField, missingValueErrorMessages);
    CheckValidations.checkMissingValue(wHardDiskName.getText(),
        BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.HardDiskName"),
        missingValueErrorMessages, false);
    CheckValidations.checkMissingValue(wNewHardDiskSize.getText(),
        BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.NewHardDiskSize"),
        missingValueErrorMessages, false);
    CheckValidations.checkMissingValue(wIncreaseDiskSizeUnit.getText(),
        BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.IncreaseSizeByUnit"),
        missingValueErrorMessages, false);

    // On any missing value the method returns without disposing, leaving the dialog open and the
    // meta unchanged so the user can correct the entries.
    if (missingValueErrorMessages.length() > 0) {
      new ErrorDialog(shell,
          BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"),
          CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
      return;
    }
    // Set only after validation passes, so a rejected OK never changes the name returned from
    // open().
    stepname = wStepname.getText(); // return value

    // Shared connection and virtual machine values are copied first, then the three disk values,
    // stored exactly as typed in their combos.
    CommonMethods.setFieldValuesOnOkButton(input, vmwareConnection,
        true, false, false, vmwareInputField);
    input.setHardDiskName(wHardDiskName.getText());
    input.setNewHardDiskSize(wNewHardDiskSize.getText());
    input.setIncreaseDiskSizeUnit(wIncreaseDiskSizeUnit.getText());
    dispose();
  }

  /**
   * Fills all three combos with the names of fields arriving from previous steps, so each value
   * can be taken from an upstream field instead of being typed.
   */
  private void getFields() {
    if (!gotPreviousFields) {
      try {
        // The current texts are captured before the items are replaced and put back afterwards, so
        // text typed so far survives even if replacing the items resets it.
        String hardDiskName = wHardDiskName.getText();
        String newHardDiskSize = wNewHardDiskSize.getText();
        String increaseDiskSizeUnit = wIncreaseDiskSizeUnit.getText();

        // A null row layout leaves the existing items as they are; otherwise all three combos get
        // the same list of field names.
        RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
        if (r != null) {
          wHardDiskName.setItems(r.getFieldNames());
          wNewHardDiskSize.setItems(r.getFieldNames());
          wIncreaseDiskSizeUnit.setItems(r.getFieldNames());
        }

        if (StringUtils.isNotBlank(hardDiskName)) {
          wHardDiskName.setText(hardDiskName);
        }

        if (StringUtils.isNotBlank(newHardDiskSize)) {
          wNewHardDiskSize.setText(newHardDiskSize);
        }

        if (StringUtils.isNotBlank(increaseDiskSizeUnit)) {
          wIncreaseDiskSizeUnit.setText(increaseDiskSizeUnit);
        }
      } catch (ProcessStudioException pse) {
        new ErrorDialog(shell,
            BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"),
            BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepFields"),
            pse);
      }
      gotPreviousFields = true;
    }
  }

}
