/*
 * Grows one named hard disk of a VMware virtual machine to a new, larger size, once per input row.
 * processRow takes each row, resolves the connection, VM, disk, size and unit values from it in
 * validateStepFields, then increaseHardDiskSize looks up the disk and submits a reconfigure task
 * that edits its capacity. The resolved values and the current row live in instance fields, so
 * validation must run before the resize for every row. The input row is forwarded only after the
 * task reports success; otherwise the error goes to the shared row error handling.
 */
package com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize;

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
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IncreaseHardDiskSize extends BaseStep implements StepInterface {

	private static Class<?> PKG = IncreaseHardDiskSizeMeta.class; // Messages

	private IncreaseHardDiskSizeMeta meta;

	private IncreaseHardDiskSizeData data;

	/**
	 * Filled per row by validateStepFields and read by increaseHardDiskSize, so each row's values
	 * replace the previous row's.
	 */
	private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;

	private String virtualMachineName = null;

	private String hardDiskName = null;

	private String newHardDiskSize = null;

	private String increaseDiskSizeUnit = null;

	/**
	 * Current input row, set in processRow, read by both helpers and forwarded unchanged by
	 * putRow.
	 */
	Object[] r = null;

	public IncreaseHardDiskSize(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {

		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {

		this.meta = (IncreaseHardDiskSizeMeta) smi;
		this.data = (IncreaseHardDiskSizeData) sdi;

		try {

			r = this.getRow(); // Get row from input rowset

			// A null row means the input is exhausted, so returning false ends the step.
			if (r == null) { // no more input to be expected...

				setOutputDone();

				return false;

			}

			// Only on the first row is the output layout copied from the input layout, because
			// rows pass through without new fields.
			if (this.first) {

				this.first = false;

				this.data.inputRowMeta = this.getInputRowMeta();

				this.data.outputRowMeta = this.data.inputRowMeta.clone();

			}

			validateStepFields();

			increaseHardDiskSize();

			return true;

		} catch (Exception e) {

			// Any failure, whether validation or VMware, is handed to the common error handler
			// with the current row, and its result decides whether processing continues.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);

		}

	}

	/**
	 * Compares against every DiskSizeUnit name ignoring case, so "gb" and "GB" both pass and null
	 * or "KB" fail.
	 */
	private static boolean isValidUnit(String inputString) {

		for (DiskSizeUnit validUnit : DiskSizeUnit.values()) {

			if (StringUtils.equalsIgnoreCase(validUnit.toString(), inputString)) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Collects every missing or invalid value into one builder, separated by "<NEW_LINE>", and
	 * throws once at the end so all problems are reported together.
	 */
	private void validateStepFields() throws ProcessStudioException {

		StringBuilder missingValueErrorMessages = new StringBuilder("");

		vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(r, meta.getvCenterServer(),
				meta.getvCenterPort(), meta.getvCenterUsername(), meta.getvCenterPassword(), variables,
				getInputRowMeta(), missingValueErrorMessages);

		virtualMachineName = CheckValidations.getFieldValueForStep(r, meta.getVirtualMachineName(), variables, data.inputRowMeta,
				missingValueErrorMessages, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);

		hardDiskName = CheckValidations.getFieldValueForStep(r, meta.getHardDiskName(), variables, data.inputRowMeta,
				missingValueErrorMessages, BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.HardDiskName"), false);

		newHardDiskSize = CheckValidations.getFieldValueForStep(r, meta.getNewHardDiskSize(), variables, data.inputRowMeta,
				missingValueErrorMessages, BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.NewHardDiskSize"), false);

		if (StringUtils.isNotBlank(newHardDiskSize)) {

			// isNumeric accepts digits only, so negative, decimal or signed sizes such as "-5" or
			// "1.5" are rejected, as is "0".
			if (!(StringUtils.isNumeric(newHardDiskSize)) || (StringUtils.equals(newHardDiskSize, "0"))) {
				missingValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.IncreaseDisk.Exception.Invalid.NewHardDiskSize"))
						.append("<NEW_LINE>");

			}

		}

		increaseDiskSizeUnit = CheckValidations.getFieldValueForStep(r, meta.getIncreaseDiskSizeUnit(), variables, data.inputRowMeta,
				missingValueErrorMessages, BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.IncreaseSizeByUnit"), false);

		if (StringUtils.isNotBlank(increaseDiskSizeUnit) && !isValidUnit(increaseDiskSizeUnit)) {

			missingValueErrorMessages
					.append(BaseMessages.getString(PKG, "VMware.IncreaseDisk.Exception.Invalid.IncreaseSizeByUnit"))
					.append("<NEW_LINE>");

		}

		// One exception carries all collected messages; nothing reaches vCenter when any check
		// failed.
		if (missingValueErrorMessages.length() > 0) {

			throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));

		}

	}

	private void increaseHardDiskSize() throws ProcessStudioException {

		VirtualMachine vmObject = null;

		Task task = null;

		long newDiskSizeInKB = 0;

		String UNITREGEX = ",|\\s|KB";

		try {
			
			// A digit string too long for a long throws NumberFormatException here, which the
			// catch below rewraps.
			long newDiskSize = Long.parseLong(newHardDiskSize);

			// Converts to KB in double arithmetic, so a cast of an oversized product clamps at
			// Long.MAX_VALUE; for example 2 GB gives 2 * 1048576 = 2097152 KB.
			if (StringUtils.equalsIgnoreCase(increaseDiskSizeUnit, DiskSizeUnit.MB.toString())) {

				newDiskSizeInKB = (long) (newDiskSize * 1024.0);

			} else if (StringUtils.equalsIgnoreCase(increaseDiskSizeUnit, DiskSizeUnit.GB.toString())) {

				newDiskSizeInKB = (long) (newDiskSize * 1048576.0D);

			} else {

				// Any unit other than MB or GB is scaled as TB, 1073741824 KB per unit.
				newDiskSizeInKB = (long) (newDiskSize * 1073741824.0D);

			}

			vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, virtualMachineName, false);

			List<VirtualDevice> diskList = CommonMethods.getHardDiskListBySDK(vmObject);

			// The disk is picked by its device label, compared ignoring case with the requested
			// name.
			VirtualDevice vDevice = diskList.stream().filter(predicateDevice -> predicateDevice.getDeviceInfo().getLabel().equalsIgnoreCase(hardDiskName)).findAny().orElse(null);

			if (vDevice == null) {

				throw new ProcessStudioException(BaseMessages.getString(PKG,
						"VMware.IncreaseDisk.Exception.NotExist.HardDiskName", hardDiskName));

			}

			// The device summary holds the current capacity, e.g. "1,048,576 KB"
			long currentDiskSizeInKB = Long.parseLong(vDevice.getDeviceInfo().getSummary().replaceAll(UNITREGEX, ""));

			// The size may only grow: with a current summary of "20,971,520 KB", a request of 20
			// GB gives 20971520 KB, which is equal and therefore rejected.
			if (newDiskSizeInKB <= currentDiskSizeInKB) {

				throw new ProcessStudioException(BaseMessages.getString(PKG,
						"VMware.IncreaseDisk.Exception.Invalid.DiskSize"));

			}
			
			VirtualDisk vDisk = new VirtualDisk();

			VirtualDeviceBackingInfo vDeviceBackingInfo = vDevice.getBacking();

			// Only flat version 2 backings are handled; any other backing type fails this cast and
			// ends in the catch below.
			VirtualDiskFlatVer2BackingInfo vDiskVer2BackingInfo = (VirtualDiskFlatVer2BackingInfo) vDeviceBackingInfo;
			
			vDisk.setControllerKey(vDevice.getControllerKey());
			
			vDisk.setUnitNumber(vDevice.getUnitNumber());
			
			vDisk.setBacking(vDiskVer2BackingInfo);
			
			vDisk.setCapacityInKB(newDiskSizeInKB);
			
			// Reusing the existing device key, controller and unit number makes the edit operation
			// target the existing disk instead of describing a new one.
			vDisk.setKey(vDevice.getKey());

			VirtualDeviceConfigSpec vDeviceConfigSpec = new VirtualDeviceConfigSpec();

			vDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
			
			vDeviceConfigSpec.setDevice(vDisk);
			
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

			vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] {vDeviceConfigSpec});

			task = vmObject.reconfigVM_Task(vmConfigSpec);

			// waitForTask blocks until vCenter finishes the task; only a status equal to
			// "success", ignoring case, counts, and anything else raises the task's own error
			// message.
			String status = task.waitForTask();

			if (!(StringUtils.isNotBlank(status) && StringUtils.equalsIgnoreCase(status, "success"))) {

				throw new ProcessStudioException(task.getTaskInfo().getError().getLocalizedMessage());

			}
			
			// The row is forwarded only after a successful resize, so failed rows never reach the
			// output.
			this.putRow(data.outputRowMeta, r);

		} catch (Exception e) {

			throw new ProcessStudioException(CommonMethods.getExceptionDescription(e));

		} finally {

			// Both connections are logged out whether the resize succeeded or failed.
			if (vmObject != null) {

				vmObject.getServerConnection().logout();

			}

			if (task != null) {

				task.getServerConnection().logout();

			}

		}

	}
	
}
