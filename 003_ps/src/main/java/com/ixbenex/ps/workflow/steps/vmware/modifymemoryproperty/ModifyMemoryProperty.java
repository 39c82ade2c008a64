/*
 * Sets a VMware virtual machine's memory hot-add flag through the vCenter REST API, once for each
 * incoming row. processRow pulls a row and records the row layout on the first call. It then calls
 * validateStepFields, which resolves the connection details, VM name and hot-add value from the
 * row and variables, and throws one combined error if any of them are missing or invalid.
 * modifyMemoryProperty then looks up the VM identifier, opens an API session and sends a PATCH to
 * the VM's hardware memory resource, forwarding the row unchanged on HTTP 200. Both helpers share
 * the resolved values and the current row through fields, so validation has to run before the
 * modify call.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemoryproperty;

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

public class ModifyMemoryProperty extends BaseStep implements StepInterface {

    private static Class<?> PKG = ModifyMemoryPropertyMeta.class;
    private static Class<?> PKG_BASE = VMwareBaseMeta.class;
    /**
     * Resolved again for every row by validateStepFields, then read by modifyMemoryProperty to
     * build the URL and to open and delete the API session.
     */
    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private ModifyMemoryPropertyMeta meta;
    private ModifyMemoryPropertyData data;
    private String  virtualMachineName = null;
    private String  enableMemoryHotAdd = null;
    /**
     * The current input row, shared by processRow and both helpers; it is also passed to the error
     * handler, so it holds the failing row when an exception occurs.
     */
    Object[] row = null;

    public ModifyMemoryProperty(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
    					      WorkflowMeta workflowMeta, Workflow workflow) {
        super( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {

        meta = (ModifyMemoryPropertyMeta) smi;
        data = (ModifyMemoryPropertyData) sdi;

        try{

            row = getRow();

            // A null row means the input is exhausted; returning false tells the framework this
            // step has finished.
            if (row == null) {
                setOutputDone();
                return false;
            }

            // Row metadata is captured once; the output layout is a copy of the input layout
            // because the row is passed on with no added fields.
            if (first) {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
            }

            validateStepFields();

            modifyMemoryProperty();

            return true;
        } catch (Exception e) {
            // Any failure for this row, whether from validation or from the REST call, ends up
            // here, and the handler's result becomes processRow's return value.
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, ModifyMemoryProperty.this, null);
        }
    }

    /**
     * This method validates and gets all fields of the step which are to be initialized
     *
     * @throws ProcessStudioException
     */

    private void validateStepFields() throws ProcessStudioException {

        // Each check appends its message here instead of throwing, so a single exception can
        // report every problem with the row at once.
        StringBuilder missingValueErrorMessages = new StringBuilder("");

        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
                meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingValueErrorMessages);

        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta, missingValueErrorMessages, BaseMessages
                .getString( PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);

        enableMemoryHotAdd = CheckValidations.getFieldValueForStep(row, meta.getEnableMemoryHotAdd(), variables, data.inputRowMeta, missingValueErrorMessages,BaseMessages
                .getString( PKG, "VMware.ModifyMemoryProperty.Missing.EnableMemoryHotAdd"),false);

        // The format check runs only on a non-blank value. Each message ends with the <NEW_LINE>
        // marker, and the joined text goes to getFormattedErrorMessages.
        if (StringUtils.isNotBlank(enableMemoryHotAdd) && !CheckValidations.isValidInput(enableMemoryHotAdd))
            missingValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.ModifyMemoryProperty.Exception.Invalid.EnableMemoryHotAdd")).append("<NEW_LINE>");

        if (missingValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
        }

    }

    /**
     * This method modifies the memory property of the virtual machines
     *
     * @throws ProcessStudioException
     */
    private void modifyMemoryProperty() throws ProcessStudioException {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse httpResponse = null;
        String vmwareApiSessionId = null;

        try {
            Object vmObject;
            // getVmObject is a static read, so the fetch and the read share one class-wide lock.
            // This stops another step copy's fetch from replacing the identifier between the two
            // calls.
            synchronized (VirtualMachineDetails.class) {
                // get VM details to retrieve the VM identifier
                CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, virtualMachineName);
                vmObject = VirtualMachineDetails.getVmObject();
            }

            vmwareApiSessionId = CommonMethods.getVMwareApiSessionId(vmwareConnectionValues);

            boolean enableHotAdd = false;

            // Only a case-insensitive match of YES turns hot-add on; every other value that passed
            // isValidInput sends false.
            if (StringUtils.equalsIgnoreCase(enableMemoryHotAdd, CheckValidations.ValidInput.YES.toString())){
                 enableHotAdd = true;
            }
            else{
                 enableHotAdd = false;
            }

            // prepare spec object
            JSONObject jsonObj = new JSONObject();
            jsonObj.put( "hot_add_enabled", enableHotAdd );

            // Wraps the flag so that, when hot-add is requested, the body reads
            // {"spec":{"hot_add_enabled":true}}.
            JSONObject specObj = new JSONObject();
            specObj.put( "spec", jsonObj );

            StringEntity payloadEntity = new StringEntity( specObj.toString(), ContentType.APPLICATION_JSON );

            // RestAPI Operation
            String modifyMemorySizeURL = vmwareConnectionValues.vcenterServer + ":" + vmwareConnectionValues.vcenterPort + "/rest/vcenter/vm/" + vmObject + "/hardware/memory";

            URI uri = CommonMethods.getVMwareURI(modifyMemorySizeURL);
            HttpPatch updateRequest = new HttpPatch( uri );
            updateRequest.setEntity( payloadEntity );
            httpClient = AEHttpClient.getHttpClient( uri.toString() );

            CommonMethods.setHeaders(updateRequest, vmwareApiSessionId);

            httpResponse = httpClient.execute( updateRequest );

            // Only status 200 counts as success, and the row is then passed on unchanged; any
            // other status goes to throwHTTPResponseError.
            if (200 == httpResponse.getStatusLine().getStatusCode())
                putRow(data.outputRowMeta, row);
            else
               CommonMethods.throwHTTPResponseError(httpResponse);

        } catch (Exception e) {
            // Only the message is carried into the new exception, not the original exception as
            // its cause.
            throw new ProcessStudioException(e.getLocalizedMessage());
        } finally {
            // Runs after both success and failure. Close errors are logged rather than thrown, so
            // the API session is still deleted afterwards.
            try {
                if(httpClient!=null)
                    httpClient.close();
                if(httpResponse!=null)
                    httpResponse.close();
            } catch (IOException e) {
                logError(e.getLocalizedMessage(), e);
            }
            CommonMethods.deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
        }

    }
}
