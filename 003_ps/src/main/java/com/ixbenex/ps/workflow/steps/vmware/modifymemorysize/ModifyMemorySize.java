/*
 * Sets a VMware virtual machine's memory size through the vCenter REST API, once for each incoming
 * row. processRow pulls a row and records the row layout on the first call. It then calls
 * validateStepFields, which resolves the connection details, VM name, size and unit, and throws
 * one combined error if any of them are missing or invalid. modifyMemorySize looks up the VM
 * identifier, opens an API session, converts the size to mebibytes and sends it in a PATCH to the
 * VM's hardware memory resource, forwarding the row unchanged on HTTP 200. The helpers read the
 * current row and the resolved values from fields, so validation must run first.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemorysize;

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

public class ModifyMemorySize extends BaseStep implements StepInterface {

    private static Class<?> PKG = ModifyMemorySizeMeta.class;
    private static Class<?> PKG_BASE = VMwareBaseMeta.class;
    private CheckValidations.VMwareConnectionDetails vmwareConnectionValues = null;
    private ModifyMemorySizeMeta meta;
    private ModifyMemorySizeData data;
    private String  virtualMachineName = null;
    private String newMemorySize = null;
    /**
     * The unit text as entered, for example "gb"; the checks ignore case, so any capitalisation is
     * accepted.
     */
    private String modifyMemorySizeUnit = null;
    /**
     * The current input row, shared with both helpers and handed to the error handler when this
     * row fails.
     */
    Object[] row = null;

    public ModifyMemorySize(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
    					      WorkflowMeta workflowMeta, Workflow workflow) {
        super( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {

        meta = (ModifyMemorySizeMeta) smi;
        data = (ModifyMemorySizeData) sdi;

        try{

			row = getRow();

            // A null row means the input is exhausted; returning false ends the step.
            if (row == null) {
                setOutputDone();
                return false;
            }

            // Captured once; the output layout copies the input layout because rows pass through
            // with no added fields.
            if (first) {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
            }

			validateStepFields();

            modifyMemorySize();

            return true;
        } catch (Exception e) {
            // Validation errors, number parsing errors and REST failures for this row all end
            // here, and the handler's result becomes processRow's return value.
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, ModifyMemorySize.this, null);
        }
    }

    /**
     * This method does unit validation for memory to be added
     * @param inputString contains unit of memory to be added
     */
    private static boolean isValidUnit(String inputString) {

        // Compares the input against each enum name ignoring case, so "mb" and "Gb" pass, while
        // "KB" or a null input returns false.
        for (DiskSizeUnit validUnit : DiskSizeUnit.values()) {
            if(StringUtils.equalsIgnoreCase(validUnit.toString() ,inputString))
                return true;
        }
        return false;
    }

    /**
     * This method validates and gets all fields of the step which are to be initialized
     *
     * @throws ProcessStudioException
     */

    private void validateStepFields() throws ProcessStudioException {

        // Messages accumulate here instead of throwing, so every problem with the row is reported
        // in one exception.
        StringBuilder missingValueErrorMessages = new StringBuilder("");

        vmwareConnectionValues = CheckValidations.getVMwareConnectionFieldValuesForStep(row, meta.getvCenterServer(), meta.getvCenterPort(),
                meta.getvCenterUsername(), meta.getvCenterPassword(), variables, getInputRowMeta(), missingValueErrorMessages);

        virtualMachineName = CheckValidations.getFieldValueForStep(row, meta.getVirtualMachineName(), variables, data.inputRowMeta, missingValueErrorMessages, BaseMessages
                .getString( PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), false);

        newMemorySize = CheckValidations.getFieldValueForStep(row, meta.getNewMemorySize(), variables, data.inputRowMeta, missingValueErrorMessages,BaseMessages
                .getString( PKG, "VMware.ModifyMemorySize.Missing.NewMemorySize"),false);

        // isNumeric accepts only digits, so "-2", "1.5" and " 4" fail. containsOnly rejects an
        // all-zero value such as "0" or "000", which leaves only positive whole numbers.
        if (StringUtils.isNotBlank(newMemorySize) && (!StringUtils.isNumeric(newMemorySize) || StringUtils.containsOnly(newMemorySize,"0")))
            missingValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.ModifyMemorySize.Exception.Invalid.NewMemorySize")).append("<NEW_LINE>");

        modifyMemorySizeUnit = CheckValidations.getFieldValueForStep(row, meta.getModifyMemorySizeUnit(), variables, data.inputRowMeta, missingValueErrorMessages, BaseMessages
                .getString( PKG, "VMware.ModifyMemorySize.Missing.ModifyMemorySizeByUnit"),false);

        // A blank unit skips this check; a non-blank unit must name a DiskSizeUnit constant.
        if (StringUtils.isNotBlank(modifyMemorySizeUnit) && !isValidUnit(modifyMemorySizeUnit))
            missingValueErrorMessages.append(BaseMessages.getString(PKG, "VMware.ModifyMemorySize.Exception.Invalid.ModifyMemorySizeByUnit")).append("<NEW_LINE>");

        if (missingValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
        }

    }

    /**
     * This method modifies the memory size of the virtual machines
     *
     * @throws ProcessStudioException
     */
    private void modifyMemorySize() throws ProcessStudioException {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse httpResponse = null;
        String vmwareApiSessionId = null;

        try {
            Object vmObject;
            // getVmObject is a static read, so the fetch and the read share a class-wide lock.
            // This keeps another step copy's fetch from replacing the identifier between them.
            synchronized (VirtualMachineDetails.class) {
                // get VM details to retrieve the VM identifier
                CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, virtualMachineName);
                vmObject = VirtualMachineDetails.getVmObject();
            }

            vmwareApiSessionId = CommonMethods.getVMwareApiSessionId(vmwareConnectionValues);

            // A digit string too long for a long passes validation but makes parseLong throw here;
            // the catch below reports it as a step error.
            long newMemorySizeUpdated;

            // The API field is in MiB. An MB value is sent as it is, while the other accepted
            // unit, GB, is multiplied by 1024, so "4" GB becomes 4096.
            if (StringUtils.equalsIgnoreCase(modifyMemorySizeUnit, DiskSizeUnit.MB.toString()))
                newMemorySizeUpdated = Long.parseLong(newMemorySize);
            else
                newMemorySizeUpdated = Long.parseLong(newMemorySize) *1024;

            final String SIZE_MB = "size_MiB";

            // prepare spec object
            JSONObject jsonObj = new JSONObject();
            jsonObj.put( SIZE_MB, newMemorySizeUpdated );

            // For the 4 GB example the body reads {"spec":{"size_MiB":4096}}.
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

            // Only status 200 counts as success, and the row is then forwarded unchanged; any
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
            // Runs after both success and failure. Close errors are logged, not thrown, so the API
            // session is still deleted.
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
