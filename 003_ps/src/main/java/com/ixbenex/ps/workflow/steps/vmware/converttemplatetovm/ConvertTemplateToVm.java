/*
 * Converts a vCenter template named in each input row into an ordinary virtual machine placed in a
 * chosen compute resource, then passes the row on unchanged. processRow reads one row at a time
 * and calls validateStepFields, then convertTemplateToVirtualMachine. validateStepFields resolves
 * the connection details, template name, resource type and resource name from the row, step
 * settings and variables into instance fields. It gathers every problem into one exception, and
 * the conversion reads those fields, so the two calls must stay in this order. Any failure from
 * either stage reaches CommonUtil.errorHandling together with the row being processed.
 */
package com.ixbenex.ps.workflow.steps.vmware.converttemplatetovm;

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
import com.ixbenex.ps.workflow.steps.vmware.utils.TargetLocationMethods;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import org.apache.commons.lang3.StringUtils;

/**
 * This step converts the template into a virtual machine.
 */
public class ConvertTemplateToVm extends BaseStep implements StepInterface {

	private ConvertTemplateToVmMeta meta;
	private ConvertTemplateToVmData data;
	/**
	 * Filled by validateStepFields for each row and read by convertTemplateToVirtualMachine, so
	 * these fields always hold values from the current row.
	 */
	private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
	private String templateName = null;
	private String computeResourceType = null;
	private String computeResourceName = null;

	/**
	 * Kept as a field so that the catch block in processRow can hand the failing row to error
	 * handling.
	 */
	Object[] currentRow = null;

	public ConvertTemplateToVm(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (ConvertTemplateToVmMeta) smi;
		data = (ConvertTemplateToVmData) sdi;

		try {
			currentRow = getRow();

			// A null row means the input is exhausted, so the step marks its output done and
			// returns false to stop being called.
			if (currentRow == null) {
				setOutputDone();
				return false;
			}

			// Only on the first row, the output metadata is cloned from the input because this
			// step adds no fields to the row.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}

			validateStepFields();
			convertTemplateToVirtualMachine();
			return true;
		} catch (Exception e) {
			// Validation and conversion errors both end here, and the return value of
			// errorHandling decides whether row processing continues.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, currentRow, this, null);
		}
	}

	/**
	 * Validates the step field values
	 * 
	 * @throws ProcessStudioException
	 */
	private void validateStepFields() throws ProcessStudioException {
		// Messages accumulate here so that the user sees every missing or invalid value in a
		// single exception, not only the first one.
		StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
		vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(currentRow, meta.getvCenterServer(),
				meta.getvCenterPort(), meta.getvCenterUsername(), meta.getvCenterPassword(), variables,
				getInputRowMeta(), missingOrInvalidValueErrorMessages);

		templateName = CheckValidations.getFieldValueForStep(currentRow, meta.getTemplateName(), variables, data.inputRowMeta,
				missingOrInvalidValueErrorMessages, BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.TemplateName"), false);

		computeResourceType = CheckValidations.getFieldValueForStep(currentRow, meta.getComputeResourceType(), variables,
				data.inputRowMeta, missingOrInvalidValueErrorMessages,
				BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.ComputeResourceType"), false);
		if (StringUtils.isNotBlank(computeResourceType)) {
			// A blank type skips this check, while a non-blank type outside the four names is
			// rejected case-insensitively; for example "host" passes and "Datacenter" adds the
			// invalid-type message.
			if (!StringUtils.equalsAnyIgnoreCase(computeResourceType, "Cluster", "Host", "vApp", "ResourcePool")) {
				missingOrInvalidValueErrorMessages
						.append(BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Invalid.ComputeResourceType"))
						.append("<NEW_LINE>");
			}
		}

		computeResourceName = CheckValidations.getFieldValueForStep(currentRow, meta.getComputeResourceName(), variables,
				data.inputRowMeta, missingOrInvalidValueErrorMessages,
				BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.ComputeResourceName"), false);

		// The exception is thrown only if at least one message was appended above.
		if (missingOrInvalidValueErrorMessages.length() > 0) {
			throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
		}
	}

	/**
	 * This function converts the template into a virtual machine.
	 * 
	 * @throws ProcessStudioException
	 */
	private void convertTemplateToVirtualMachine() throws ProcessStudioException {
		VirtualMachine templateObject = null;
		ServiceInstance serviceInstanceObject = null;

		try {
			serviceInstanceObject = CommonMethods.getServiceInstanceObject(vmwareConnectionValues);
			templateObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, templateName, true);

			VirtualMachineConfigInfo templateConfig = templateObject.getConfig();
			// An object found under the name that is a regular virtual machine rather than a
			// template is reported as a missing template.
			if (!templateConfig.isTemplate()) {
				throw new ProcessStudioException(
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.TemplateName", templateName));
			}

			Folder rootFolder = serviceInstanceObject.getRootFolder();
			ResourcePool resourcePool = null;
			HostSystem hostSystem = null;
			// Validation leaves four possible types, so the final else branch handles
			// "ResourcePool". Only the Host branch sets hostSystem; every other branch leaves it
			// null and supplies only a pool.
			if (StringUtils.equalsIgnoreCase(computeResourceType, "Cluster")) {
				ClusterComputeResource clusterComputeResource = (ClusterComputeResource) TargetLocationMethods.getResourceObject(rootFolder,
						"ClusterComputeResource", computeResourceName,
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Cluster"),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Multiple.ClusterName", computeResourceName),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.ClusterName", computeResourceName));
				resourcePool = clusterComputeResource.getResourcePool();
			} else if (StringUtils.equalsIgnoreCase(computeResourceType, "Host")) {
				hostSystem = (HostSystem) TargetLocationMethods.getResourceObject(rootFolder, "HostSystem", computeResourceName,
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.HostList"),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Multiple.HostName", computeResourceName),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.HostName", computeResourceName));
				// A host's parent is cast to ComputeResource so that the new machine can use that
				// resource's root pool together with the host itself.
				ComputeResource hostComputeResource = (ComputeResource) hostSystem.getParent();
				resourcePool = hostComputeResource.getResourcePool();
			} else if (StringUtils.equalsIgnoreCase(computeResourceType, "vApp")) {
				// The vApp is assigned straight to resourcePool, which the vim25 VirtualApp type
				// permits because it extends ResourcePool.
				resourcePool = (VirtualApp) TargetLocationMethods.getResourceObject(rootFolder, "VirtualApp", computeResourceName,
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.VirtualApp"),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Multiple.VirtualAppName", computeResourceName),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.VirtualAppName", computeResourceName));
			} else {
				resourcePool = (ResourcePool) TargetLocationMethods.getResourceObject(rootFolder, "ResourcePool", computeResourceName,
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.ResourcePool"),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Multiple.ResourcePoolName", computeResourceName),
						BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.NotExist.ResourcePoolName", computeResourceName));
			}

			// The pool is set in every branch, while hostSystem is non-null only for the Host
			// type.
			templateObject.markAsVirtualMachine(resourcePool, hostSystem);
			// The row is forwarded only after the conversion call succeeds.
			putRow(data.outputRowMeta, currentRow);
		} catch (Exception e) {
			// Every failure is rewrapped, including the not-a-template exception above, using the
			// description produced by CommonMethods.
			throw new ProcessStudioException(CommonMethods.getExceptionDescription(e));
		} finally {
			// Both connections are logged out on success and on failure alike, each only if its
			// object was obtained.
			if (templateObject != null) {
				templateObject.getServerConnection().logout();
			}
			if (serviceInstanceObject != null) {
				serviceInstanceObject.getServerConnection().logout();
			}
		}
	}
}
