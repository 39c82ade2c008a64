/*
 * Runs once per input row to power off a named virtual machine. It resolves the vCenter connection
 * values and the VM name from the row and variables, fetches the VM's details and checks the stop
 * operation. The row is passed on only when that check reports success. Missing values are
 * gathered into one exception, and any exception is handed to CommonUtil.errorHandling.
 */
package com.ixbenex.ps.workflow.steps.vmware.poweroffvm;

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

public class PowerOffVm extends BaseStep implements StepInterface {

	private static Class<?> PKG_BASE = VMwareBaseMeta.class;
	private PowerOffVmMeta meta;
	private PowerOffVmData data;

	private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
	private String virtualMachineName = null;

	/**
	 * The current row is kept in a field so that validateStepFields and the error handler see the
	 * row processRow read.
	 */
	Object[] row = null;

	public PowerOffVm( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow ) {
		super( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
	}

	@Override
	public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws ProcessStudioException {

		meta = (PowerOffVmMeta) smi;
		data = (PowerOffVmData) sdi;

		try {
			row = getRow();
			// A null row means the input is exhausted; signalling output done and returning false
			// ends the step.
			if ( row == null ) {
				setOutputDone();
				return false;
			}

			// Row metadata is captured once. The output layout is a copy of the input layout
			// because rows pass through unchanged.
			if ( first ) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}

			validateStepFields();
			boolean isVMPoweredOff;
			// The fetch and the check run under one class-wide lock, so no other thread locking
			// VirtualMachineDetails.class can run between them.
			synchronized ( VirtualMachineDetails.class ) {
				CommonMethods.fetchVirtualMachineDetails( vmwareConnectionValues, virtualMachineName );
				isVMPoweredOff = CommonMethods.isVMPowerOperationCompleted( vmwareConnectionValues, "stop" );
			}
			// A row whose VM does not report powered off is dropped, but true is still returned so
			// later rows are processed.
			if ( isVMPoweredOff ) {
				putRow( data.outputRowMeta, row );
			}
			return true;
		} catch ( Exception e ) {
			return CommonUtil.errorHandling( e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null );
		}
	}


	private void validateStepFields() throws ProcessStudioException {

		// Both lookups append to this one builder. A row missing a connection value and the VM
		// name fails with a single message covering both.
		StringBuilder missingValueErrorMessages = new StringBuilder( "" );
		vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep( row, meta.getvCenterServer(), meta.getvCenterPort(), meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingValueErrorMessages );
		virtualMachineName = CheckValidations.getFieldValueForStep( row, meta.getVirtualMachineName(), variables, data.inputRowMeta, missingValueErrorMessages, BaseMessages.getString( PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName" ), false );

		if ( missingValueErrorMessages.length() > 0 ) {
			throw new ProcessStudioException( CommonMethods.getFormattedErrorMessages( missingValueErrorMessages.toString() ) );
		}
	}
}
