/*
 * Sends a guest shutdown request for the virtual machine named by each incoming row and passes the
 * row on unchanged. processRow reads a row and, on the first row, takes the input row layout as
 * the output layout. It then calls validateStepFields, which resolves the vCenter connection
 * details and machine name from the row, step settings and variables into fields that processRow
 * reads right after to look up the machine and request the shutdown. Any exception goes to the
 * shared error handler with the current row, and the session of a found machine is logged out in
 * the finally block.
 */
package com.ixbenex.ps.workflow.steps.vmware.shutdownvm;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;
import com.vmware.vim25.mo.VirtualMachine;

public class ShutdownVm extends BaseStep implements StepInterface {

  /**
   * Messages for missing values are read through the VMware base meta class, not through this
   * step's own class.
   */
  private static Class<?> PKG_BASE = VMwareBaseMeta.class;
  private ShutdownVmMeta meta;
  private ShutdownVmData data;
  /**
   * These fields are overwritten by validateStepFields on every row and read straight after it in
   * processRow, so they only ever describe the current row.
   */
  private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
  private String virtualMachineName = null;
  private VirtualMachine vmObject = null;
  Object[] row = null;

  public ShutdownVm(StepMeta stepMeta,
                    StepDataInterface stepDataInterface,
                    int copyNr,
                    WorkflowMeta workflowMeta,
                    Workflow workflow) {
    super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  @Override public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws
                                                                                    ProcessStudioException {
    meta = (ShutdownVmMeta) smi;
    data = (ShutdownVmData) sdi;
    try {
      vmObject = null;
      row = getRow();
      // A null row means the input is exhausted; marking output done and returning false ends the
      // row loop for this step.
      if (row == null) {
        setOutputDone();
        return false;
      }
      // The layout is captured once; rows leave with the same fields they arrived with, so a clone
      // of the input layout serves as the output layout.
      if (first) {
        first = false;
        data.inputRowMeta = getInputRowMeta();
        data.outputRowMeta = data.inputRowMeta.clone();
      }
      validateStepFields();
      // An exception from the lookup or from the shutdown request skips putRow, so a row is
      // forwarded only when both calls return normally.
      vmObject =
          CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);
      vmObject.shutdownGuest();
      putRow(data.outputRowMeta, row);
    } catch (Exception e) {
      // The handler's boolean result is returned as is, so it decides whether the step keeps
      // processing after a failed row.
      return CommonUtil.errorHandling(CommonMethods.getExceptionDescription(e),
          WorkflowFailureReason.UNKNOWN, row, this, null);
    } finally {
      // The session opened by the lookup is logged out on success and on failure alike. vmObject
      // is cleared at the start of every call, so only the current row's machine connection is
      // logged out.
      if (vmObject != null) {
        vmObject.getServerConnection().logout();
      }
    }
    return true;
  }

  /**
   * Missing values are gathered into one builder instead of failing at the first, so a single
   * exception can report every missing connection field together with the machine name.
   */
  private void validateStepFields() throws ProcessStudioException {
    StringBuilder missingValueErrorMessages = new StringBuilder("");

    // getInputRowMeta() here and data.inputRowMeta below are the same layout, since the first row
    // assigns it before this method runs.
    vmwareConnectionValues = CheckValidations
        .getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
            meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(),
            missingValueErrorMessages);

    // The shared builder and the localized missing-name text are passed in together; only a
    // non-empty builder afterwards leads to the throw below.
    virtualMachineName = CheckValidations
        .getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
            missingValueErrorMessages,
            BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"),
            false);

    // An empty builder means every value resolved; otherwise the collected text is formatted and
    // thrown, and processRow's catch routes it to error handling for this row.
    if (missingValueErrorMessages.length() > 0) {
      throw new ProcessStudioException(
          CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
    }
  }
}
