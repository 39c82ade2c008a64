/*
 * Reverts a VM for each input row, either to its current snapshot or to a snapshot chosen by
 * creation date or name, and passes the row on once the revert succeeds. validateStepFields
 * resolves the connection, VM name and the three optional selectors into instance fields, rejects
 * a latest-snapshot flag other than YES, and throws all collected messages at once.
 * revertToSnapshot then reads those fields, starts a vSphere task, blocks until it finishes and
 * forwards the row only when the task reports success. Any exception goes to
 * CommonUtil.errorHandling with the current row. The connections held by the task and by the VM
 * object are logged out in a finally block.
 */
package com.ixbenex.ps.workflow.steps.vmware.revertvmtosnapshot;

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
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import org.apache.commons.lang3.StringUtils;

public class RevertVmToSnapshot extends BaseStep implements StepInterface
{
    /**
     * Bundle anchor for messages specific to this step; messages shared by the VMware steps come
     * from CommonMethods.PKG_BASE.
     */
    private static Class<?> PKG = RevertVmToSnapshotMeta.class;
    
    private RevertVmToSnapshotMeta meta;
    private RevertVmToSnapshotData data;
    
    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private String virtualMachineName = null;
    private String snapshotCreatedDate = null;
    private String snapshotName = null;
    /**
     * Resolved flag text; when it is set, only YES in any letter case is accepted, and it then
     * overrides the date and the name.
     */
    private String revertVMToLatestSnapshot = null;
    /**
     * Kept in a field so the catch block in processRow can hand the failing row to error handling.
     */
    Object[] row = null;
    
    public RevertVmToSnapshot(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow)
    {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }
    
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException
    {
        meta = (RevertVmToSnapshotMeta) smi;
        data = (RevertVmToSnapshotData) sdi;
        
        try
        {
            // A null row means input is exhausted; output is marked done and false ends
            // processing.
            row = getRow();
            if (row == null)
            {
                setOutputDone();
                return false;
            }
            
            // Only for the first row: the input layout is captured and cloned as the output
            // layout, because rows pass through unchanged.
            if (first)
            {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            
            validateStepFields();
            
            revertToSnapshot();
            
            return true;
        }
        catch (Exception e)
        {
            // Every failure is reported as UNKNOWN; errorHandling's result decides whether
            // processing continues.
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
        }
        
    }
    
    /**
     * Checks for valid entries.
     * 
     * @throws ProcessStudioException
     */
    private void validateStepFields() throws ProcessStudioException
    {
        // One buffer gathers both missing and invalid values, so a single exception at the end
        // lists every problem.
        StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
        
        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(),
                meta.getvCenterPort(), meta.getvCenterUsername(), meta.getvCenterPassword(), variables,
                getInputRowMeta(), missingOrInvalidValueErrorMessages);
        
        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables,
                data.inputRowMeta, missingOrInvalidValueErrorMessages,
                BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);
        
        if (StringUtils.isNotBlank(meta.getSnapshotCreatedDate()))
        {
            snapshotCreatedDate = CommonUtil.substitute(variables, data.inputRowMeta, row,
                    meta.getSnapshotCreatedDate());
        }
        
        if (StringUtils.isNotBlank(meta.getSnapshotName()))
        {
            snapshotName = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getSnapshotName());
        }
        
        if (StringUtils.isNotBlank(meta.getRevertVMToLatestSnapshot()))
        {
            revertVMToLatestSnapshot = CommonUtil.substitute(variables, data.inputRowMeta, row,
                    meta.getRevertVMToLatestSnapshot());
        }
        // A blank flag passes this check; "yes" or "YES" pass too, while a value such as "no" or
        // "true" adds the invalid-value message followed by the <NEW_LINE> marker used between
        // entries.
        if (StringUtils.isNotBlank(revertVMToLatestSnapshot) && !StringUtils
                .equalsIgnoreCase(CheckValidations.ValidInput.YES.toString(), revertVMToLatestSnapshot))
        {
            missingOrInvalidValueErrorMessages.append(
                    BaseMessages.getString(PKG, "VMware.RevertToSnapshot.Exception.Invalid.RevertToLatestSnapshot"))
                    .append("<NEW_LINE>");
        }
        // The three selectors are passed together with the input-entry message, which is the same
        // message the meta's check reports when all three are blank.
        CheckValidations.validateRevertVMOptionalFields(revertVMToLatestSnapshot, snapshotCreatedDate, snapshotName,
                missingOrInvalidValueErrorMessages,
                BaseMessages.getString(PKG, "VMware.RevertToSnapshot.Exception.InputEntry"));
        
        // A non-empty buffer stops the row before any vSphere call is made.
        if (missingOrInvalidValueErrorMessages.length() > 0)
        {
            throw new ProcessStudioException(
                    CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
        }
    }
    
    /**
     * Reverts the VM to specified snapshot.
     * 
     * @throws ProcessStudioException 
     */
    private void revertToSnapshot() throws ProcessStudioException
    {
        VirtualMachine vmObject = null;
        Task task = null;
        try
        {
            vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);
            
            VirtualMachineSnapshotInfo snapshotInfo = vmObject.getSnapshot();
            // A VM without snapshots cannot be reverted, so the step fails with a message naming
            // the VM.
            if (snapshotInfo == null)
            {
                throw new ProcessStudioException(BaseMessages.getString(CommonMethods.PKG_BASE,
                        "VMwareBaseMessages.Exception.NotExist.VMSnapshot", virtualMachineName));
            }
            // The latest flag wins over the other selectors: with YES and a snapshot name both
            // set, the VM reverts to its current snapshot and the name is ignored.
            if (StringUtils.equalsIgnoreCase(revertVMToLatestSnapshot, CheckValidations.ValidInput.YES.toString()))
            {
                // Called with a null host and suppressPowerOn set to false.
                task = vmObject.revertToCurrentSnapshot_Task(null, false);
            }
            else
            {
                boolean isSnapCreatedDate = false;
                String snapCreatedDateOrName = null;
                // The created date takes precedence over the name when both are set, and
                // isSnapCreatedDate tells getVMSnapshotMOR which of the two it is given.
                if (StringUtils.isNotBlank(snapshotCreatedDate))
                {
                    isSnapCreatedDate = true;
                    snapCreatedDateOrName = snapshotCreatedDate;
                }
                else
                {
                    snapCreatedDateOrName = snapshotName;
                }
                VirtualMachineSnapshot vmSnapshot = CommonMethods.getVMSnapshotMOR(vmObject, snapshotInfo,
                        snapCreatedDateOrName, virtualMachineName, isSnapCreatedDate);
                task = vmSnapshot.revertToSnapshot_Task(null, false);
            }
            // waitForTask blocks until the task ends; only a status equal to success, in any
            // letter case, lets the row through.
            String status = task.waitForTask();
            if (StringUtils.isNotBlank(status) && StringUtils.equalsIgnoreCase(status, "success"))
            {
                putRow(data.outputRowMeta, row);
            }
            else
            {
                // Any other outcome throws the task's own error text, which the catch below then
                // rewraps with getExceptionDescription.
                throw new ProcessStudioException(task.getTaskInfo().getError().getLocalizedMessage());
            }
            
        }
        catch (Exception e)
        {
            throw new ProcessStudioException(CommonMethods.getExceptionDescription(e));
        }
        finally
        {
            // Logs out through the task and then through the VM object; each is skipped when that
            // object was never obtained.
            if (task != null)
            {
                task.getServerConnection().logout();
            }
            
            if (vmObject != null)
            {
                vmObject.getServerConnection().logout();
            }
        }
    }
}
