package com.ixbenex.ps.workflow.steps.vmware.modifycpucount;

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
import com.ixbenex.util.AEHttpClient;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONObject;

/**
 * Step class that modifies CPU Count vm attribute.
 */

public class ModifyCpuCount extends BaseStep implements StepInterface {

	/**
	 * Message bundle for this step's own texts; PKG_BASE resolves texts shared by all VMware
	 * steps.
	 */
	private static Class<?> PKG = ModifyCpuCountMeta.class;
	private static Class<?> PKG_BASE = VMwareBaseMeta.class;

	/** Modify vm CPU Count meta object */
	private ModifyCpuCountMeta meta;

	/** Modify vm CPU Count data object */
	private ModifyCpuCountData data;

	/**
	 * Connection values are re-read from each row, so every row may target a different vCenter.
	 */
	private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
	/** To store virtual machine name for which cpu count to be modified */
	private String virtualMachineName = null;
	/** To store virtual machine new cpu count attribute value */
	private String newCpuCount = null;
	/** The instance of the row */
	Object[] row = null;

	/**
	 * Constructor.
	 * 
	 * @param stepMeta
	 *            Step metadata
	 * @param stepDataInterface
	 *            Step data
	 * @param copyNr
	 *            Copy number
	 * @param workflowMeta
	 *            Workflw metadata
	 * @param workflow
	 *            Workflw object
	 */
	public ModifyCpuCount(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	/**
	 * Entry point for step execution takes a row as input from the incoming
	 * data stream
	 * 
	 * @param smi
	 *            Step Metadata
	 * @param sdi
	 *            Step Data
	 * @return true while there is data in the buffer
	 * @throws com.ixbenex
	 *             .ps.core.exception.ProcessStudioException
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (ModifyCpuCountMeta) smi;
		data = (ModifyCpuCountData) sdi;
		try {
			// A null row means the input is exhausted; output is closed and false stops further
			// calls.
			row = getRow();
			if (row == null) {
				setOutputDone();
				return false;
			}
			// Row metadata is captured once, from the first row; output rows reuse the input
			// layout unchanged.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}
			validateStepFields();
			modifyCPUCount();
		} catch (Exception e) {
			// Any failure, validation included, is routed to the common error handler with the
			// current row, whose result decides whether processing continues.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
		}
		return true;
	}

	/**
	 * To validate step fields.
	 *
	 * @throws ProcessStudioException
	 */
	private void validateStepFields() throws ProcessStudioException {
		// All missing or invalid values are collected before throwing, so one error lists every
		// problem at once.
		StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
		vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(),
						meta.getvCenterPort(), meta.getvCenterUsername(),
						meta.getvCenterPassword(), variables, getInputRowMeta(), missingOrInvalidValueErrorMessages);
		virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
				missingOrInvalidValueErrorMessages, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);
		newCpuCount = CheckValidations.getFieldValueForStep(row, meta.getNewCPUCount(), variables, data.inputRowMeta,
				missingOrInvalidValueErrorMessages, BaseMessages.getString(PKG, "VMware.ModifyCpuCount.Missing.NewCPUCount"), false);
		// Validate cpu count
		if (StringUtils.isNotBlank(newCpuCount)
				&& (!StringUtils.isNumeric(newCpuCount) || StringUtils.containsOnly(newCpuCount, "0"))) {
			missingOrInvalidValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.ModifyCpuCount.Exception.Invalid.NewCPUCount"))
			.append("<NEW_LINE>");
		}
		// Messages are joined with the NEW_LINE marker and formatted into a single exception.
		if (missingOrInvalidValueErrorMessages.length() > 0) {
			throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
		}
	}

	/**
	 * Call VMware REST API to Modify VM Attribute CPU Count
	 * 
	 * @throws ProcessStudioException
	 */
	private void modifyCPUCount() throws ProcessStudioException {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		String vmwareApiSessionId = null;
		try {
			/** To fetch vm details */
			Object vmObject;
			synchronized (VirtualMachineDetails.class) {
				CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, virtualMachineName);
				/** To get VM details from the model class */
				vmObject = VirtualMachineDetails.getVmObject();
			}
			/** To get session identifier */
			vmwareApiSessionId = CommonMethods.getVMwareApiSessionId(vmwareConnectionValues);
			String COUNT = "count";
			// Validation guarantees digits only, but a value beyond the long range, such as twenty
			// digits, still throws here and is wrapped below.
			long newCPUCount = Long.parseLong(newCpuCount);
			/** To get JSON payload for the CPU count attribute */
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(COUNT, newCPUCount);
			JSONObject specObj = new JSONObject();
			// Body is nested under "spec", e.g. {"spec":{"count":4}} for a new count of 4.
			specObj.put("spec", jsonObj);
			StringEntity payloadEntity = new StringEntity(specObj.toString(), ContentType.APPLICATION_JSON);
			/** URL to update the count */
			String updateCPUDetailsURL = vmwareConnectionValues.vcenterServer + ":" + vmwareConnectionValues.vcenterPort
					+ "/rest/vcenter/vm/" + vmObject + "/hardware/cpu";
			URI uri = CommonMethods.getVMwareURI(updateCPUDetailsURL);
			HttpPatch updateRequest = new HttpPatch(uri);
			updateRequest.setEntity(payloadEntity);
			/** To get the http client instance to make the REST call */
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			CommonMethods.setHeaders(updateRequest, vmwareApiSessionId);
			/** Http client execution */
			httpResponse = httpClient.execute(updateRequest);
			// Only 200 counts as success and forwards the row; any other status, including other
			// 2xx codes, goes to the response error handler.
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				putRow(data.outputRowMeta, row);
			} else {
				CommonMethods.throwHTTPResponseError(httpResponse);
			}
		} catch (Exception e) {
			// Every failure is rethrown with only its localized message; the original exception
			// and stack are not kept.
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// Close failures are logged, not thrown, so they never hide the outcome of the
			// request.
			try {
				if (httpClient != null) {
					httpClient.close();
				}
				if (httpResponse != null) {
					httpResponse.close();
				}
			} catch (IOException e) {
				logError(e.getLocalizedMessage(), e);
			}
			CommonMethods.deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
		}
	}
}
