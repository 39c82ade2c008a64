package com.ixbenex.ps.workflow.steps.vmware.convertvmtotemplate;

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
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * This class performs Convert VM to Template operation on the given VM. This class depends on Meta class for the step settings and
 * description.
 * 
 */
public class ConvertVmToTemplate extends BaseStep implements StepInterface {

    private ConvertVmToTemplateMeta meta;
    private ConvertVmToTemplateData data;

    /**
     * These fields are refilled for every row by validateStepFields, so values from one row never
     * carry over to the next.
     */
    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private String virtualMachineName = null;
    private VirtualMachine vmObject = null;

    /**
     * Kept as a field so the catch block can hand the failing row to error handling even when the
     * exception came from a helper method.
     */
    Object[] row = null;

    /**
     * This is the base step that forms that basis for all steps. You can derive from this class to implement your own steps.
     * 
     * @param stepMeta The StepMeta object to run.
     * @param stepDataInterface the data object to store temporary data, database connections, caches, result sets, hashtables etc.
     * @param copyNr The copy nr to get
     * @param workflowMeta The WorkflowMeta of the workflow
     * @param workflow The workflow
     */
    public ConvertVmToTemplate(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);

    }

    /**
     * This method converts the given VM into a template
     * 
     */
    @SuppressWarnings("static-access")
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        // The casts run on every call because the framework passes meta and data to processRow
        // each time rather than once.
        meta = (ConvertVmToTemplateMeta) smi;
        data = (ConvertVmToTemplateData) sdi;

        try {
            vmObject = null;
            // get row
            row = getRow();

            // no more input to be expected...
            if (row == null) {
                // Signals downstream steps that this step will emit no more rows; returning false
                // stops the framework from calling processRow again.
                setOutputDone();
                return false;
            }

            // Row metadata is captured only once, on the first row, because every row in the
            // stream shares the same layout.
            if (first) {
                first = false;

                // clone the input row structure and place it in our data object
                data.inputRowMeta = getInputRowMeta();
                // use meta.getFields() to change it, so it won't affect
                // downstream
                // steps in the flow.
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            // Read and Validate the input step fields
            validateStepFields();
            // Retrieve the given vm object
            vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);

            // getConfig can be read only after the lookup succeeded; a failed lookup throws before
            // this and vmObject stays null, so the finally block skips logout.
            VirtualMachineConfigInfo templateConfig = vmObject.getConfig();
            boolean isVMTemplate = templateConfig.isTemplate();

            // A VM that is already a template is rejected with the not-exist message rather than
            // marked again, so the row goes to error handling and is not passed on.
            if (isVMTemplate) {
                throw new ProcessStudioException(BaseMessages.getString(CommonMethods.PKG_BASE,
                        "VMwareBaseMessages.Exception.NotExist.VirtualMachineName", new String[] { virtualMachineName }));
            } else {
                // Convert VM to Template operation. This method accepts only VM name as an input parameter. No further inputs are required
                vmObject.markAsTemplate();

                // put the row
                putRow(data.outputRowMeta, row);
            }

        } catch (Exception e) {
            // Error handling and step status
            return CommonUtil.errorHandling(CommonMethods.getExceptionDescription(e), WorkflowFailureReason.UNKNOWN, row, this, null);
        } finally {
            // Releasing the connection object
            if (vmObject != null)
                vmObject.getServerConnection().logout();
        }
        // Reached only after the row has been put, since every failure path returns from the catch
        // block instead.
        return true;
    }

    /**
     * This method is used to read input fields values and validate them. If any of the mandatory values are missing, they will be added to a
     * String.
     * 
     * @throws ProcessStudioException
     */
    private void validateStepFields() throws ProcessStudioException {
        // All missing values are collected first and reported together in a single exception, not
        // one at a time.
        StringBuilder missingValueErrorMessages = new StringBuilder("");
        // Always false here, so the VM name is read through the step setting rather than taken
        // straight from an input field.
        boolean isGetValueFromInput = false;

        // Reads the vCenter Connection Details
        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
                meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingValueErrorMessages);

        // Virtual Machine Name
        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName",
                        new String[0]),
                isGetValueFromInput);

        // Any message at all, even from the connection details alone, stops the row before a
        // connection to vCenter is made.
        if (missingValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
        }
    }
}
