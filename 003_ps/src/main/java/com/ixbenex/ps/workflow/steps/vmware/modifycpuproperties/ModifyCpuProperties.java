/*
 * Changes the CPU settings of one vCenter virtual machine for each incoming row, and forwards the
 * row only once the change succeeds. processRow takes a row, sets up the row layout on the first
 * call, then calls validateStepFields and only after it modifyCPUProperties. validateStepFields
 * resolves the connection details, the machine name and the three optional CPU values into
 * instance fields, and modifyCPUProperties reads those fields. modifyCPUProperties looks up the
 * machine, opens an API session, sends a PATCH whose spec holds only the settings that were
 * supplied, and ends the session in its finally block. Any exception from either method goes to
 * the shared error handler together with the current row.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifycpuproperties;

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
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONObject;

public class ModifyCpuProperties extends BaseStep implements StepInterface {

	/**
	 * PKG resolves this step's own message keys, while PKG_BASE resolves the messages shared by
	 * the VMware steps.
	 */
	private static Class<?> PKG = ModifyCpuPropertiesMeta.class;
	private static Class<?> PKG_BASE = VMwareBaseMeta.class;
	private ModifyCpuPropertiesMeta meta;
	private ModifyCpuPropertiesData data;

	/**
	 * Per-row state: validateStepFields writes these fields and modifyCPUProperties reads them, so
	 * the two must run in that order for the same row.
	 */
	private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
	private String virtualMachineName = null, coresPerSocket = null, enableCPUHotAdd = null, enableCPUHotRemove = null;
	/**
	 * Holds the current row so that the catch in processRow can hand it to the error handler.
	 */
	Object[] row = null;

	public ModifyCpuProperties(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		this.meta = (ModifyCpuPropertiesMeta) smi;
		this.data = (ModifyCpuPropertiesData) sdi;
		try {
			row = getRow();
			// A null row means the input is used up; setOutputDone tells downstream steps, and
			// returning false stops the loop.
			if (row == null) {
				setOutputDone();
				return false;
			}
			// The output layout is a clone of the input layout, because the row is passed on
			// unchanged.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}
			validateStepFields();
			modifyCPUProperties();
			return true;
		} catch (Exception e) {
			// Validation failures and API failures both land here with reason UNKNOWN; the
			// handler's return value decides whether the step keeps going.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
		}
	}

	/**
	 * Gathers every missing or invalid value into one buffer before throwing, so a single failure
	 * reports all problems at once.
	 */
	private void validateStepFields() throws ProcessStudioException {
		StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");

		vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
				meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingOrInvalidValueErrorMessages);
		virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta,
				missingOrInvalidValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);

		// First test the configured raw values: if all three CPU settings are blank there is
		// nothing to change.
		if (StringUtils.isBlank(meta.getCoresPerSocket()) && StringUtils.isBlank(meta.getEnableCPUHotAdd())
				&& StringUtils.isBlank(meta.getEnableCPUHotRemove())) {
			missingOrInvalidValueErrorMessages
					.append(BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.EmptyFields")).append("<NEW_LINE>");
		}

		else {
			if (StringUtils.isNotBlank(meta.getCoresPerSocket())) {
				coresPerSocket = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getCoresPerSocket());
			}
			if (StringUtils.isNotBlank(meta.getEnableCPUHotAdd())) {
				enableCPUHotAdd = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getEnableCPUHotAdd());
			}
			if (StringUtils.isNotBlank(meta.getEnableCPUHotRemove())) {
				enableCPUHotRemove = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getEnableCPUHotRemove());
			}

			// Checked again after substitution, because a configured variable or field can resolve
			// to a blank string.
			if (StringUtils.isBlank(coresPerSocket) && StringUtils.isBlank(enableCPUHotAdd) && StringUtils.isBlank(enableCPUHotRemove)) {
				missingOrInvalidValueErrorMessages
						.append(BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.EmptyFields")).append("<NEW_LINE>");
			}
		}

		// Cores must be digits only and not all zeros, so "4" passes, while "0", "00", "-2" and
		// "2.5" fail.
		if (StringUtils.isNotBlank(coresPerSocket) && (!StringUtils.isNumeric(coresPerSocket) || StringUtils.containsOnly(coresPerSocket, "0"))) {
			missingOrInvalidValueErrorMessages
					.append(BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.Invalid.CoresPerSocket"))
					.append("<NEW_LINE>");
		}

		if (StringUtils.isNotBlank(enableCPUHotAdd) && !CheckValidations.isValidInput(enableCPUHotAdd)) {
			missingOrInvalidValueErrorMessages
					.append(BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.Invalid.EnableCPUHotAdd"))
					.append("<NEW_LINE>");
		}

		if (StringUtils.isNotBlank(enableCPUHotRemove) && !CheckValidations.isValidInput(enableCPUHotRemove)) {
			missingOrInvalidValueErrorMessages
					.append(BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.Invalid.EnableCPUHotRemove"))
					.append("<NEW_LINE>");
		}
		// Messages are joined with the "<NEW_LINE>" marker, which getFormattedErrorMessages turns
		// into the final text.
		if (missingOrInvalidValueErrorMessages.length() > 0) {
			throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
		}
	}

	@SuppressWarnings("unchecked")
	private void modifyCPUProperties() throws ProcessStudioException {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		String vmwareApiSessionId = null;
		try {
			Object vmObject;
			// The lookup and the static getVmObject read happen under one lock on
			// VirtualMachineDetails.class, so another thread holding the same lock cannot replace
			// the value between them.
			synchronized (VirtualMachineDetails.class) {
				CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, virtualMachineName);

				vmObject = VirtualMachineDetails.getVmObject();
			}
			vmwareApiSessionId = CommonMethods.getVMwareApiSessionId(vmwareConnectionValues);

			String CORES_PER_SOCKET = "cores_per_socket", HOT_REMOVE_ENABLED = "hot_remove_enabled";
			boolean enableHotAdd = false, enableHotRemove = false;
			JSONObject jsonObj = new JSONObject();

			// validateStepFields has already limited this value to digits, but a number beyond the
			// long range would still throw here and be rewrapped by the catch below.
			if (StringUtils.isNotBlank(coresPerSocket)) {
				long newCoresPerSocket  = Long.parseLong(coresPerSocket);
				jsonObj.put(CORES_PER_SOCKET, newCoresPerSocket);
			}

			// Any accepted value other than YES (case ignored) turns the setting off. The key is
			// added only when a value was supplied, so an omitted setting stays unchanged on the
			// machine.
			if (StringUtils.isNotBlank(enableCPUHotAdd)) {
				if (StringUtils.equalsIgnoreCase(enableCPUHotAdd, CheckValidations.ValidInput.YES.toString())) {
					enableHotAdd = true;
				}
				jsonObj.put("hot_add_enabled", enableHotAdd);
			}

			if (StringUtils.isNotBlank(enableCPUHotRemove)) {
				if (StringUtils.equalsIgnoreCase(enableCPUHotRemove, CheckValidations.ValidInput.YES.toString())) {
					enableHotRemove = true;
				}
				jsonObj.put(HOT_REMOVE_ENABLED, enableHotRemove);
			}

			// The body wraps the settings in "spec". For example, cores "2" with hot add "yes"
			// gives {"spec":{"cores_per_socket":2,"hot_add_enabled":true}}.
			JSONObject specObj = new JSONObject();
			specObj.put("spec", jsonObj);

			StringEntity payloadEntity = new StringEntity(specObj.toString(), ContentType.APPLICATION_JSON);
			// Builds the URL server:port/rest/vcenter/vm/<vm id>/hardware/cpu from the resolved
			// connection values and the looked-up machine id.
			String updateCPUDetailsURL = vmwareConnectionValues.vcenterServer + ":" + vmwareConnectionValues.vcenterPort
					+ "/rest/vcenter/vm/" + vmObject + "/hardware/cpu";

			URI uri = CommonMethods.getVMwareURI(updateCPUDetailsURL);

			HttpPatch updateRequest = new HttpPatch(uri);
			updateRequest.setEntity(payloadEntity);
			httpClient = AEHttpClient.getHttpClient(uri.toString());

			CommonMethods.setHeaders(updateRequest, vmwareApiSessionId);
			httpResponse = httpClient.execute(updateRequest);

			// Only status 200 counts as success, and the row is forwarded only then; any other
			// status goes to throwHTTPResponseError.
			if (200 == httpResponse.getStatusLine().getStatusCode()) {
				putRow(data.outputRowMeta, row);
			} else {
				CommonMethods.throwHTTPResponseError(httpResponse);
			}
		} catch (Exception e) {
			// Keeps only the message, which processRow then passes to the error handler.
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// A failure while closing is logged rather than thrown, so the session delete below
			// still runs.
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
