/*
 * Handles one incoming row per call for the suspend step. After resolving the connection details
 * and machine name from the row, step settings and variables, it fetches the machine's details and
 * asks whether the suspend power operation has completed. It forwards the row unchanged only when
 * that check is true. The fetch and the check run under one lock on the VirtualMachineDetails
 * class, so copies of this step cannot interleave between them. Exceptions go to the shared error
 * handler with the current row.
 */
package com.ixbenex.ps.workflow.steps.vmware.suspendvm;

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
import com.ixbenex.ps.workflow.steps.vmware.models.VirtualMachineDetails;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

public class SuspendVm extends BaseStep implements StepInterface {

  private static Class<?> PKG_BASE = VMwareBaseMeta.class;
  private SuspendVmMeta meta;
  private SuspendVmData data;
  private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
  private String virtualMachineName = null;
  /**
   * Kept in a field so that validateStepFields and the catch block both read the row being
   * processed.
   */
  Object[] row = null;

  public SuspendVm(StepMeta stepMeta,
                   StepDataInterface stepDataInterface,
                   int copyNr,
                   WorkflowMeta workflowMeta,
                   Workflow workflow) {
    super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  @Override public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws
                                                                                    ProcessStudioException {
    meta = (SuspendVmMeta) smi;
    data = (SuspendVmData) sdi;
    try {
      row = getRow();
      // A null row means no more input; returning false after marking output done stops further
      // calls.
      if (row == null) {
        setOutputDone();
        return false;
      }
      // Only the first row sets the layouts, and the output keeps the input's fields unchanged.
      if (first) {
        first = false;
        data.inputRowMeta = getInputRowMeta();
        data.outputRowMeta = data.inputRowMeta.clone();
      }
      validateStepFields();
      boolean isVMSuspended;
      // Holding the class lock across both calls keeps another thread from running its own fetch
      // between this fetch and the completion check.
      synchronized (VirtualMachineDetails.class) {
        CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, virtualMachineName);
        isVMSuspended = CommonMethods.isVMPowerOperationCompleted(vmwareConnectionValues, "suspend");
      }
      // When the check is false the row is dropped without an error and true is still returned, so
      // the step moves on to the next row.
      if (isVMSuspended) {
        putRow(data.outputRowMeta, row);
      }
      return true;
    } catch (Exception e) {
      // Unlike the shutdown step, the exception's localized message is passed directly, without
      // the description built by CommonMethods.
      return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
    }
  }

  /**
   * Collects every missing connection value and the machine name in one builder so one exception
   * reports them all.
   */
  private void validateStepFields() throws ProcessStudioException {
    StringBuilder missingValueErrorMessages = new StringBuilder("");

    vmwareConnectionValues = CheckValidations
        .getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
            meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(),
            missingValueErrorMessages);

    virtualMachineName = CheckValidations
        .getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
            missingValueErrorMessages,
            BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"),
            false);

    // A non-empty builder is formatted into a single exception that processRow's catch hands to
    // error handling.
    if (missingValueErrorMessages.length() > 0) {
      throw new ProcessStudioException(
          CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
    }
  }
}
