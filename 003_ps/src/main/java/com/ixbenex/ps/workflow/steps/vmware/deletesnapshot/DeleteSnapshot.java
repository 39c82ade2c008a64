package com.ixbenex.ps.workflow.steps.vmware.deletesnapshot;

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

/**
 * This class performs Delete vm snapshot operation on given VM. This class depends on Meta class for the step settings and description.
 * 
 */
public class DeleteSnapshot extends BaseStep implements StepInterface {

    /**
     * Messages specific to snapshot deletion come from this package; shared messages use
     * CommonMethods.PKG_BASE.
     */
    private static Class<?> PKG = DeleteSnapshotMeta.class; // for i18n purpose

    private DeleteSnapshotMeta meta;
    private DeleteSnapshotData data;

    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private String virtualMachineName = null;
    /**
     * Unlike the VM name, these three fields are assigned only when their setting is not blank, so
     * a value stays in place for later rows when the setting is blank.
     */
    private String snapshotCreatedDate = null;
    private String snapshotName = null;
    private String deleteChildSnapshots = null;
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
    public DeleteSnapshot(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);

    }

    /**
     * This method stands for deletion of a snapshot of the specific VM
     * 
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        meta = (DeleteSnapshotMeta) smi;
        data = (DeleteSnapshotData) sdi;

        try {
            // get row
            row = getRow();

            // no more input to be expected...
            if (row == null) {
                setOutputDone();
                return false;
            }

            if (first) {
                first = false;

                // clone the input row structure and place it in our data object
                data.inputRowMeta = getInputRowMeta();
                // use meta.getFields() to change it, so it won't affect
                // downstream
                // steps in the flow.
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            // Validation of the input step fields
            validateStepFields();
            // Delete VM Snapshot
            deleteSnapshot();

            // The row has already been put inside deleteSnapshot; any failure throws before this
            // point.
            return true;
        } catch (Exception e) {
            // Error handling and step status
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
        }
    }

    /**
     * This method is used to read input fields values and validate them. If any of the mandatory values are missing, they will be added to a
     * String.
     * 
     * @throws ProcessStudioException
     */
    private void validateStepFields() throws ProcessStudioException {

        StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
        boolean isGetValueFromInput = false;

        // Reads the vCenter Connection Details
        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
                meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingOrInvalidValueErrorMessages);

        // Virtual Machine Name
        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
                missingOrInvalidValueErrorMessages, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName",
                        new String[0]),
                isGetValueFromInput);

        // snapshot created date
        if (StringUtils.isNotBlank(meta.getSnapshotCreatedDate())) {
            // The date and name settings are both optional here; validateSnapshotFields below
            // decides whether the pair is acceptable.
            snapshotCreatedDate = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getSnapshotCreatedDate());
        }

        // Snapshot name
        if (StringUtils.isNotBlank(meta.getSnapshotName())) {
            snapshotName = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getSnapshotName());
        }

        // Validating the snapshot data and time field and name field together
        CheckValidations.validateSnapshotFields(snapshotCreatedDate, snapshotName, missingOrInvalidValueErrorMessages);

        // The child-snapshot option may be blank, and then only the parent snapshot is removed.
        if (StringUtils.isNotBlank(meta.getDeleteChildSnapshots())) {
            deleteChildSnapshots = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getDeleteChildSnapshots());
        }
        if (StringUtils.isNotBlank(deleteChildSnapshots)) {
            // A value is accepted only if isValidInput accepts it; later only YES, ignoring case,
            // enables removal of child snapshots.
            if (!CheckValidations.isValidInput(deleteChildSnapshots)) {
                missingOrInvalidValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.DeleteSnapshot.Exception.Invalid.DeleteChildSnapshots",
                        new String[0])).append("<NEW_LINE>");
            }
        }

        if (missingOrInvalidValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
        }
    }

    /**
     * 
     * This method is used to Delete Virtual machine snapshot operation on a VM
     * 
     * @throws ProcessStudioException
     */
    private void deleteSnapshot() throws ProcessStudioException {
        Task task = null;
        VirtualMachine vmObject = null;

        try {
            // Getting the Object of the given virtual machine
            vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);

            VirtualMachineSnapshotInfo snapshotInfo = vmObject.getSnapshot();
            // If no snapshots are present on the given VM
            if (snapshotInfo == null) {
                throw new ProcessStudioException(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.VMSnapshot",
                        new String[] { virtualMachineName }));
            }
            // In some cases, multiple snapshots with the same name can be taken. Hence checking the snapshot created date first and if it is not
            // present, we are considering the snapshot name
            boolean isSnapCreatedDate = false;
            String snapCreatedDateOrName = null;
            // The date is preferred because several snapshots can share a name; the name is used
            // only when no date is given.
            if (StringUtils.isNotBlank(snapshotCreatedDate)) {
                isSnapCreatedDate = true;
                snapCreatedDateOrName = snapshotCreatedDate;
            } else {
                snapCreatedDateOrName = snapshotName;
            }

            // This flag will be set to true if the child snapshots needs to be removed along with the parent
            boolean isDeleteChildSnapshots = false;
            // Any accepted value other than YES, or a blank value, leaves child snapshots in
            // place.
            if (StringUtils.equalsIgnoreCase(deleteChildSnapshots, CheckValidations.ValidInput.YES.toString())) {
                isDeleteChildSnapshots = true;
            }

            VirtualMachineSnapshot vmSnapshot = CommonMethods.getVMSnapshotMOR(vmObject, snapshotInfo, snapCreatedDateOrName, virtualMachineName,
                    isSnapCreatedDate);

            // Removal runs as a server task; the step blocks on waitForTask until the task ends.
            task = vmSnapshot.removeSnapshot_Task(isDeleteChildSnapshots);

            // Waiting for the task completion and retrieving the status
            String status = task.waitForTask();

            // Only a "success" status, ignoring case, forwards the row; any other status becomes
            // an error carrying the task's own error message.
            if (StringUtils.isNotBlank(status) && StringUtils.equalsIgnoreCase(status, "success")) {
                putRow(data.outputRowMeta, row);

            } else {
                throw new ProcessStudioException(BaseMessages.getString(PKG, "VMware.DeleteSnapshot.Exception.FailedToDeleteSnaphot",
                        new String[] { task.getTaskInfo().getError().getLocalizedMessage() }));
            }
        } catch (Exception e) {
            // Every failure, including the ones thrown above, is rewrapped into one readable
            // description before it reaches processRow.
            throw new ProcessStudioException(CommonMethods.getExceptionDescription(e));
        } finally {
            // Releasing the connection objects
            if (task != null)
                task.getServerConnection().logout();
            // Both the task and the VM may hold a connection, so each one is logged out when
            // present.
            if (vmObject != null)
                vmObject.getServerConnection().logout();
        }
    }

}
