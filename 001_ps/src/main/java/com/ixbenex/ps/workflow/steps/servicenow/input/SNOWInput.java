package com.ixbenex.ps.workflow.steps.servicenow.input;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMeta;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;
import com.ixbenex.util.AEHttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The Class SNOWInput.
 *
 * ServiceNow Input - Reads data from ServiceNow using REST API Call GET Method and converts JSON data to Workflow Fields/Columns values
 */
public class SNOWInput extends BaseStep implements StepInterface {
    /**
     * Class reference for translations.
     */
    private static Class<?> PKG = SNOWInputMeta.class;

    /**
     * Class reference for translations.
     */
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

    // records are fetched page by page using limit and offset
    private static final String SYSPARM_LIMIT = "&sysparm_limit=";

    private static final String SYSPARM_OFFSET = "&sysparm_offset=";

    private String snowBaseUrl = null;

    private String snowUsername = null;

    private String snowPassword = null;

    private String snowCriteriaField = null;

    private String snowformName = null;

    private String batchSize = null;

    /** The meta data. */
    SNOWInputMeta meta;

    /** The data object for the current used step. */
    SNOWInputData data;

    private int lastIndex;

    /**
     * The output fields.
     */
    RowMetaInterface outputRowMeta = new RowMeta();

    /**
     * Instantiates a new SN input.
     *
     * @param stepMeta the step meta
     * @param stepDataInterface the step data interface
     * @param cnr the cnr
     * @param workflowMeta the workflow meta
     * @param workflow the workflow
     */
    public SNOWInput(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, WorkflowMeta workflowMeta,
                     Workflow workflow) {
        // All per-run state such as URL, credentials and paging is set later in processRow, not
        // here.
        super(stepMeta, stepDataInterface, cnr, workflowMeta, workflow);
    }

    /**
     * Process row.
     *
     * @param smi the smi
     * @param sdi the sdi
     * @return true, if successful
     * @throws ProcessStudioException the process studio exception
     */
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {

        meta = (SNOWInputMeta) smi;
        data = (SNOWInputData) sdi;

        try {
            // The output layout is built once, on the first call. lastIndex then equals the full
            // row width, so with 3 configured fields each row array has length 3.
            if (first) {
                first = false;
                createFields(meta.getOutputFields());
                data.outputRowMeta = outputRowMeta;
                lastIndex = data.outputRowMeta.size();
            }
            // Settings are substituted and validated on every call, before any request is sent.
            // All problems are collected into one exception.
            validateStepFields();
            // Appending REST API Path for all hits to SN
            if (snowBaseUrl.contains("http://")) {
                String redirectServer = snowBaseUrl.replace("http://", "https://");
                String baseurl = redirectServer + "/api/now/table/" + snowformName + "?sysparm_query=" + snowCriteriaField;
                searchRecords(baseurl, snowUsername, snowPassword, batchSize);
            } else {
                String baseurl = snowBaseUrl + "/api/now/table/" + snowformName + "?sysparm_query=" + snowCriteriaField;
                searchRecords(baseurl, snowUsername, snowPassword, batchSize);
            }
            // The whole table is read in this single call. It returns false to show there are no
            // more rows to come.
            setOutputDone();
            return false;
        } catch (Exception exception) {
            // Any failure, including validation errors, goes to the shared error handler, whose
            // return value becomes this step's result.
            return CommonUtil.errorHandling(exception.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, null, this, null);
        }
    }

    /**
     * <p>
     * Field providing the functionality for the Field validations.
     * </p>
     *
     * @param fieldValue the field value
     * @param updatedFieldValue the updated field value
     * @param blankValueErrorMessage the blank value error message
     * @param errorMessages the error messages
     */
    private void doFieldValidationForInputStep(String fieldValue, String updatedFieldValue, String blankValueErrorMessage,
                                               StringBuilder errorMessages) {
        // Reports the field when its substituted value is blank, or when substitution left a
        // variable expression unchanged, which means the variable was not resolved.
        if (StringUtils.isBlank(updatedFieldValue) || (StringUtils.isNotBlank(updatedFieldValue) && fieldValue.equals(updatedFieldValue)
                && StringUtil.isVariable(fieldValue))) {
            errorMessages.append(blankValueErrorMessage).append("<NEW_LINE>");
        }
    }

    /**
     * <p>
     * Field providing the functionality for the Field validations.
     * </p>
     *
     * @throws ProcessStudioException the process studio exception
     */
    public void validateStepFields() throws ProcessStudioException {
        // Messages are joined with a <NEW_LINE> marker, which the common formatter turns into the
        // final exception text.
        StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
        String snowPasswordValue;

        snowBaseUrl = environmentSubstitute(meta.getSnServer());
        doFieldValidationForInputStep(meta.getSnServer(), snowBaseUrl,
                BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"), missingOrInvalidValueErrorMessages);

        snowUsername = environmentSubstitute(meta.getSnUserName());
        doFieldValidationForInputStep(meta.getSnUserName(), snowUsername,
                BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username"), missingOrInvalidValueErrorMessages);

        snowPasswordValue = environmentSubstitute(meta.getSnPassword());
        // Uses isEmpty rather than isBlank, so a password of spaces is accepted.
        if (StringUtils.isEmpty(snowPasswordValue)) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"))
                    .append("<NEW_LINE>");
        }

        // A password given as a variable that did not resolve is reported as missing, in the same
        // way as the other fields.
        if (StringUtils.isNotEmpty(snowPasswordValue) && meta.getSnPassword().equals(snowPasswordValue) && StringUtil.isVariable(meta.getSnPassword())) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"))
                    .append("<NEW_LINE>");
        }

        // Decryption happens only when all three hold: the password comes from a variable, the
        // resolved value starts with "Encrypted ", and that workflow parameter is marked secret. A
        // literal encrypted value is sent as is.
        if (StringUtil.isVariable(meta.getSnPassword()) && snowPasswordValue.startsWith("Encrypted ")
                && getWorkflowMeta().getParameterSecret(StringUtil.getVariableName(meta.getSnPassword()))) {
            snowPasswordValue = Encr.decryptPasswordOptionallyEncrypted(snowPasswordValue);
        }
        snowPassword = snowPasswordValue;

        snowformName = environmentSubstitute(meta.getSnFormName());
        doFieldValidationForInputStep(meta.getSnFormName(), snowformName,
                BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"), missingOrInvalidValueErrorMessages);

        snowCriteriaField = environmentSubstitute(meta.getCriteriaField());
        doFieldValidationForInputStep(meta.getCriteriaField(), snowCriteriaField,
                BaseMessages.getString(PKG, "ServiceNow.Input.Missing.CriteriaQuery"), missingOrInvalidValueErrorMessages);
        // Any '#' in the resolved criteria drops the whole filter, so the request goes out with an
        // empty sysparm_query.
        if (StringUtils.isNotBlank(snowCriteriaField) && snowCriteriaField.contains("#")) {
            snowCriteriaField = "";
        }

        batchSize = environmentSubstitute(meta.getFetchRecordsBatchSize());
        doFieldValidationForInputStep(meta.getFetchRecordsBatchSize(), batchSize,
                BaseMessages.getString(PKG, "ServiceNow.Input.Missing.FetchRecordsBatchSize"), missingOrInvalidValueErrorMessages);
        // isNumeric accepts digits only, so "-5" and "10.5" are rejected while "0" passes.
        if (StringUtils.isNotBlank(batchSize) && !StringUtils.isNumeric(batchSize)) {
            missingOrInvalidValueErrorMessages = missingOrInvalidValueErrorMessages
                    .append(BaseMessages.getString(PKG, "ServiceNow.Input.Exception.Invalid.FetchRecordsBatchSize")).append("<NEW_LINE>");
        }

        // Without mapped fields there would be no output columns, so this is treated as an error.
        if (meta.getOutputFields().isEmpty()) {
            missingOrInvalidValueErrorMessages = missingOrInvalidValueErrorMessages
                    .append(BaseMessages.getString(PKG, "ServiceNow.Input.Missing.TableFields.FieldNameAndOutputField"))
                    .append("<NEW_LINE>");
        }
        if (missingOrInvalidValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()));
        }

    }

    /**
     * <p>
     * READ Records providing the functionality for the operation.
     * </p>
     *
     * @param getbaseurl the baseurl
     * @param username the user name
     * @param password the password
     * @param batchSize the batch size
     * @throws ProcessStudioException the process studio exception
     */
    private void searchRecords(String getbaseurl, String username, String password, String batchSize) throws ProcessStudioException {
        // Client and response hold the latest page only; each loop pass closes the previous pair
        // before fetching the next, and the finally block closes the last ones.
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient httpclient = null;
        int offset = 0;

        try {
            int numberOfRecords;
            do {
                // Reset before each request so that a failed or non-JSON page ends the loop,
                // unless the error handler throws first.
                numberOfRecords = 0;
                StringBuilder limitOffset = new StringBuilder("");
                // Example: with batch size 100, the offsets go 0, 100, 200 and so on. Each step
                // moves forward by the number of records actually returned.
                limitOffset = limitOffset.append(getbaseurl).append(SYSPARM_LIMIT).append(batchSize).append(SYSPARM_OFFSET).append(offset);
                String baseurl = limitOffset.toString();
                // Call ServiceNow REST service
                URI uri = CommonMethods.getSnowURI(baseurl);
                HttpGet httpGet = new HttpGet(uri);
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpclient != null) {
                    httpclient.close();
                }
                httpclient = AEHttpClient.getHttpClient(uri.toString());
                CommonMethods.setHeaders(httpGet, new Authenticator(username, password).getEncodedCredentials(), false);
                httpResponse = httpclient.execute(httpGet);
                String fieldsToDisplay = null;
                // The content type is read before the status check; a response with no entity or
                // no content type gives an empty value and is reported as an HTTP error.
                String contentType = CommonMethods.getContentType(httpResponse);
                if (httpResponse.getStatusLine().getStatusCode() == 200 && contentType.contains("application/json")) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode rootData = objectMapper.readTree(httpResponse.getEntity().getContent()).path("result");
                    // A "result" that is missing or empty gives size 0, which ends paging after
                    // this page.
                    numberOfRecords = rootData.size();

                    // Set outputQueue with SN response and other fields if required
                    for (int totalRecords = 0; totalRecords < numberOfRecords; totalRecords++) {
                        // Columns are filled by position in the field list, so the order of output
                        // fields must match the order of columns made in createFields.
                        Object[] newRow = new Object[lastIndex];
                        List<ServiceNowFields> list = meta.getOutputFields();
                        for (int i = 0; i < list.size(); i++) {
                            ServiceNowFields row = list.get(i);
                            JsonNode jn = rootData.get(totalRecords).path(row.getStaticFieldName());
                            // Objects and arrays that have children are kept as JSON text.
                            // Scalars, missing keys and empty containers become their plain text,
                            // which is "" for a missing key.
                            if (jn.size() != 0) {
                                fieldsToDisplay = jn.toString();
                            } else {
                                fieldsToDisplay = jn.asText();
                            }
                            newRow[i] = fieldsToDisplay;
                        }
                        putRow(data.outputRowMeta, newRow);
                    }
                } else {
                    CommonMethods.throwHTTPResponseError(httpResponse);
                }
                // Paging stops only when a page returns no records, so a table of 250 rows with
                // batch 100 needs four requests.
                offset = offset + numberOfRecords;
            } while (numberOfRecords > 0);
        } catch (Exception exception) {
            // Only the message is kept, so the original exception type and stack trace are lost
            // here.
            throw new ProcessStudioException(exception.getLocalizedMessage());
        } finally {
            try {
                // Close errors are logged, not thrown, so they never hide the result or an
                // exception from the try block.
                if (httpclient != null) {
                    httpclient.close();
                }
                if (httpResponse != null) {
                    httpResponse.close();
                }
            } catch (IOException ioException) {
                logError(ioException.getLocalizedMessage());
            }
        }
    }

    /**
     * Each column is named after the field's output name and typed as String, matching the text
     * values that searchRecords writes.
     */
    private void createFields(List<ServiceNowFields> list) {
        for (int i = 0; i < list.size(); i++) {
            ValueMetaInterface metaInt = new ValueMetaString();
            metaInt.setName(list.get(i).getFieldValue());
            outputRowMeta.addValueMeta(metaInt);
            lastIndex++;
        }
    }

}
