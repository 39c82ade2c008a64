/*
 * Renames one VM snapshot for each input row and passes the row on unchanged. processRow reads a
 * row, validateStepFields resolves the connection details, VM name, snapshot selector, new name
 * and optional description into instance fields, and renameSnapshot then reads those fields.
 * Because of that, validation must run before the rename on every row. Any exception, whether from
 * validation or from the vSphere call, goes to CommonUtil.errorHandling together with the current
 * row, and its boolean result becomes processRow's result. When the VM lookup succeeded, the
 * server connection it opened is logged out in a finally block after each row.
 */
package com.ixbenex.ps.workflow.steps.vmware.renamesnapshot;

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
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import org.apache.commons.lang3.StringUtils;

/**
 * Renames the specified snapshot.
 */
public class RenameSnapshot extends BaseStep implements StepInterface
{
    /**
     * Both are recast from the processRow arguments on every call, so they always match the
     * objects the framework passes in.
     */
    private RenameSnapshotMeta meta;
    private RenameSnapshotData data;
    
    /**
     * Per-row values that validateStepFields fills in and renameSnapshot reads, which is why
     * validation has to come first.
     */
    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private String virtualMachineName = null;
    private String snapshotCreatedDate = null;
    private String snapshotName = null;
    private String newSnapshotName = null;
    private String snapshotDescription = null;
    /**
     * Kept in a field rather than a local so that the catch block in processRow can pass the
     * failing row to error handling.
     */
    Object[] row = null;
    
    public RenameSnapshot(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow)
    {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }
    
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException
    {
        meta = (RenameSnapshotMeta) smi;
        data = (RenameSnapshotData) sdi;
        
        try
        {
            // getRow returns null once input is exhausted; the step then signals output done and
            // returns false so the framework stops calling it.
            row = getRow();
            if (row == null)
            {
                setOutputDone();
                return false;
            }
            
            // Runs only for the first row: it captures the input layout and clones it as the
            // output layout, since rows are emitted with the same fields.
            if (first)
            {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            
            validateStepFields();
            
            renameSnapshot();
            
            return true;
        }
        catch (Exception e)
        {
            // Every failure is reported with reason UNKNOWN; the value errorHandling returns
            // decides whether the step keeps processing rows.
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
        // Every check appends to this one buffer, so a single exception at the end reports all
        // missing values together instead of stopping at the first one.
        StringBuilder missingValueErrorMessages = new StringBuilder("");
        
        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(),
                meta.getvCenterPort(), meta.getvCenterUsername(), meta.getvCenterPassword(), variables,
                getInputRowMeta(), missingValueErrorMessages);
        
        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables,
                data.inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);
        
        // The created date and the name are each optional and are substituted only when
        // configured; validateSnapshotFields then judges the pair together.
        if (StringUtils.isNotBlank(meta.getSnapshotCreatedDate()))
        {
            snapshotCreatedDate = CommonUtil.substitute(variables, data.inputRowMeta, row,
                    meta.getSnapshotCreatedDate());
        }
        
        if (StringUtils.isNotBlank(meta.getSnapshotName()))
        {
            snapshotName = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getSnapshotName());
        }
        
        CheckValidations.validateSnapshotFields(snapshotCreatedDate, snapshotName, missingValueErrorMessages);
        
        newSnapshotName = CheckValidations.getFieldValueForStep(row, meta.getNewSnapshotName(), variables,
                data.inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.NewSnapshotName"), false);
        
        // The description is optional; when it is blank it is not substituted and the field keeps
        // its earlier value.
        if (StringUtils.isNotBlank(meta.getSnapshotDescription()))
        {
            snapshotDescription = CommonUtil.substitute(variables, data.inputRowMeta, row,
                    meta.getSnapshotDescription());
        }
        
        // A non-empty buffer means at least one check recorded a problem, so the rename is never
        // attempted.
        if (missingValueErrorMessages.length() > 0)
        {
            throw new ProcessStudioException(
                    CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
        }
    }
    
    /**
     * Renames the specified snapshot.
     * 
     * @throws ProcessStudioException 
     */
    private void renameSnapshot() throws ProcessStudioException
    {
        VirtualMachine vmObject = null;
        try
        {
            vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);
            
            VirtualMachineSnapshotInfo snapshotInfo = vmObject.getSnapshot();
            // A VM with no snapshot tree has nothing to rename, so the step fails with a message
            // that names the VM.
            if (snapshotInfo == null)
            {
                throw new ProcessStudioException(BaseMessages.getString(CommonMethods.PKG_BASE,
                        "VMwareBaseMessages.Exception.NotExist.VMSnapshot", virtualMachineName));
            }
            
            boolean isSnapCreatedDate = false;
            String snapCreatedDateOrName = null;
            // The created date takes precedence: if both a date and a name are set, the lookup
            // uses the date with isSnapCreatedDate true and ignores the name.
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
            
            // Rename snapshot with new name and description
            vmSnapshot.renameSnapshot(newSnapshotName, snapshotDescription);
            // The row is forwarded unchanged, and only after the rename call has returned without
            // an exception.
            putRow(data.outputRowMeta, row);
        }
        catch (Exception e)
        {
            // All exceptions, including the no-snapshot one thrown above, are rewrapped with the
            // text from getExceptionDescription.
            throw new ProcessStudioException(CommonMethods.getExceptionDescription(e));
        }
        finally
        {
            // Skipped when getVMOrTemplateObject threw, because no VM object, and so no
            // connection, was obtained.
            if (vmObject != null)
            {
                vmObject.getServerConnection().logout();
            }
        }
    }
}
