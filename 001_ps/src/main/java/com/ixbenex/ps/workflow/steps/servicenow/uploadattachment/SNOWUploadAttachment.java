/*
 * Runs a step that uploads a local file as an attachment to a ServiceNow record, once for each
 * incoming row. processRow resolves the server, credentials, record sys id and file path for the
 * row through validateStepFields. It then confirms that the configured form name is in the
 * server's form list and calls uploadAttachment with the server URL plus the upload API path.
 * uploadAttachment posts a multipart request and forwards the row unchanged on a 201 reply. The
 * per-row values are kept in instance fields, so validateStepFields must run before
 * uploadAttachment for each row.
 */
package com.ixbenex.ps.workflow.steps.servicenow.uploadattachment;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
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
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;
import com.ixbenex.util.AEHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;

public class SNOWUploadAttachment extends BaseStep implements StepInterface {
    private static Class<?> PKG = SNOWUploadAttachmentMeta.class;
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
    /**
     * Multipart part names sent with the upload: the target table name, the record sys id and the
     * file itself.
     */
    private static final String TABLE_NAME = "table_name";
    private static final String TABLE_SYS_ID = "table_sys_id";
    private static final String UPLOAD_FILE = "uploadFile";
    /**
     * Path appended to the ServiceNow base URL to form the upload endpoint.
     */
    private static final String FILE_UPLOAD_API = "/api/now/attachment/upload";
    SNOWUploadAttachmentMeta meta;
    SNOWUploadAttachmentData data;
    /**
     * Current row, set by processRow and read by validateStepFields and by uploadAttachment when
     * it forwards the row.
     */
    Object[] row = null;
    /**
     * Per-row values filled by validateStepFields and overwritten for every row.
     */
    private String snowBaseUrl = null;
    private String snowUsername = null;
    private String snowPassword = null;
    private String snowformName = null;
    private String sysID = null;
    private String filePath = null;

    public SNOWUploadAttachment(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                          Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    /**
     * Handles one row per call and returns false only when the input is exhausted, after marking
     * output as done.
     */
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        meta = (SNOWUploadAttachmentMeta) smi;
        data = (SNOWUploadAttachmentData) sdi;
        row = getRow();
        try {
            if (row == null) {
                setOutputDone();
                return false;
            }
            // On the first row only, the output layout is copied from the input layout, since rows
            // pass through unchanged.
            if (first) {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            validateStepFields();
            // The form list is fetched from the server for every row, and the name must match an
            // entry exactly, including case.
            String[] snowForms = CommonMethods.getServiceNowForms(snowBaseUrl, snowUsername, snowPassword);
            boolean formNameExist = Arrays.asList(snowForms).contains(snowformName);
            if (!formNameExist) {
                throw new ProcessStudioException(BaseMessages.getString(PKG_BASE,
                        "ServiceNowBaseMessages.Exception.Invalid.FormName", new String[] {snowformName}));
            } else {
                if (snowBaseUrl.contains("http://")) {
                    String redirectServer = snowBaseUrl.replace("http://", "https://");
                    String baseUrl = redirectServer + FILE_UPLOAD_API;
                    uploadAttachment(baseUrl, snowUsername, snowPassword, snowformName, filePath, sysID);
                } else {
                    String baseurl = snowBaseUrl + FILE_UPLOAD_API;
                    uploadAttachment(baseurl, snowUsername, snowPassword, snowformName, filePath, sysID);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a missing value or an unknown form, is passed with the row to
            // CommonUtil.errorHandling, and its result becomes the return value of this call.
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
        }
    }

    /**
     * Resolves each setting for the current row and collects every missing-value message in one
     * builder. A single exception is thrown at the end, so all missing values are reported at
     * once.
     */
    public void validateStepFields() throws ProcessStudioException {
        StringBuilder missingValueErrorMessages = new StringBuilder("");
        snowBaseUrl = CheckValidations.getFieldValueForStep(row, meta.getSnServer(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(PKG_BASE,
                        "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"));
        snowUsername = CheckValidations.getFieldValueForStep(row, meta.getSnUserName(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(PKG_BASE,
                        "ServiceNowBaseMessages.Missing.Username"));
        // The password is resolved through its own helper instead of the plain field lookup.
        snowPassword = CheckValidations.getPasswordFieldValueForStep(row, meta.getSnPassword(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(PKG_BASE,
                        "ServiceNowBaseMessages.Missing.Password"));
        // The form name is taken as configured, without resolving row fields or variables; a blank
        // name adds its message followed by the <NEW_LINE> separator.
        snowformName = meta.getServiceNowFormName();
        if(StringUtils.isBlank(snowformName)) {
            missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.FormName")).append("<NEW_LINE>");
        }
        sysID = CheckValidations.getFieldValueForStep(row, meta.getServiceNowSysID(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(PKG_BASE,
                        "ServiceNowBaseMessages.Missing.TableSysID"));
        filePath = CheckValidations.getFieldValueForStep(row, meta.getServiceNowFilePath(), variables, data.inputRowMeta,
                missingValueErrorMessages, BaseMessages.getString(PKG,
                        "ServiceNow.UploadAttachment.Missing.File"));
        // The path is normalised only when it is not blank.
        if(StringUtils.isNotBlank(filePath)){
            if (filePath.startsWith("file:///")) {
                // Strip the file URI prefix, e.g. file:///d:/file.txt
                filePath = filePath.replace("file:///", "");
            }
            if (! (System.getProperty("os.name").toLowerCase().contains("win")) && ! filePath.startsWith(File.separator)) {
                // Make the path absolute on non-Windows systems
                filePath = File.separator + filePath;
            }
        }
        // The collected messages are formatted and ended with Const.CR before they are thrown.
        if (missingValueErrorMessages.length() > 0) {
            String errorMessages = "";
            errorMessages = CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()) + Const.CR;
            throw new ProcessStudioException(errorMessages);
        }
    }

    /**
     * Sends one multipart POST to the upload endpoint and forwards the current row on HTTP 201.
     * Any other status is passed to CommonMethods.throwHTTPResponseError. Every exception is
     * rethrown as a ProcessStudioException that carries its message.
     */
    private boolean uploadAttachment(String attachmentRestAPIURL, String username, String password, String formname,
                                     String wFile, String recordSysid) throws ProcessStudioException {
        CloseableHttpClient httpclient = null;
        CloseableHttpResponse httpResponse = null;
        HttpPost httpPost = null;
        try {
            URI uri = CommonMethods.getSnowURI(attachmentRestAPIURL);
            httpPost = new HttpPost(uri);
            // A client is obtained for this URI on each call and closed in the finally block.
            httpclient = AEHttpClient.getHttpClient(uri.toString());
            CommonMethods.setHeaders(httpPost, new Authenticator(username, password).getEncodedCredentials(), true);
            File file = new File(wFile);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Uses browser-compatible multipart mode; the two text parts carry the table name and
            // the record sys id, and the file is sent as binary content.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
            StringBody stringBodyTabName = new StringBody(formname, ContentType.MULTIPART_FORM_DATA);
            StringBody stringBodyRecSysID = new StringBody(recordSysid, ContentType.MULTIPART_FORM_DATA);
            builder.addPart(TABLE_NAME, stringBodyTabName);
            builder.addPart(TABLE_SYS_ID, stringBodyRecSysID);
            builder.addPart(UPLOAD_FILE, fileBody);
            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            httpResponse = httpclient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 201) {
                putRow(data.outputRowMeta, row);
            } else {
                CommonMethods.throwHTTPResponseError(httpResponse);
            }
            return true;
        } catch (Exception e) {
            throw new ProcessStudioException(e.getLocalizedMessage());
        } finally {
            // Close errors are only logged, so they do not replace the upload result or its
            // exception.
            try {
                if (httpclient != null) {
                    httpclient.close();
                }
                if (httpResponse != null) {
                    httpResponse.close();
                }
            } catch (IOException e) {
                logError(e.getLocalizedMessage());
            }
        }
    }
}
