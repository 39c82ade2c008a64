/*
 * Runs a workflow step that takes each incoming row, resolves the ServiceNow connection settings,
 * a table (form) name and a record sys_id, lists that record's attachments through the attachment
 * REST API, and downloads each one into a local output folder. processRow drives the flow. On the
 * first row it builds the output row layout with createFields, and for every row
 * validateStepFields fills the instance fields that downloadAttachments and its helpers read.
 * downloadAttachments fetches the listing and streams each attachment to disk through
 * isAttachmentDownloaded, renaming clashing files with getFileWithDateTimeStamp when asked. It
 * then emits one output row with three counts appended after the input fields. resolveInFolder
 * rejects any target path that would fall outside the output folder.
 */
package com.ixbenex.ps.workflow.steps.servicenow.downloadattachments;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.ResultFile;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioFileException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.vfs.KettleVFS;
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
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-row state lives in instance fields: the resolved settings, the current row and the widened
 * output row. validateStepFields must therefore run before downloadAttachments on each row, and
 * the helpers read addFileToResult directly rather than taking it as a parameter.
 */
public class SNOWDownloadAttachment extends BaseStep implements StepInterface {
    /**
     * PKG resolves the message keys specific to this step, and PKG_BASE resolves the keys shared
     * by the ServiceNow steps.
     */
    private static Class<?> PKG = SNOWDownloadAttachmentMeta.class;
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
    private static final String EMPTY_STRING = "";
    private static final String YES = "Yes";
    private static final String DOWNLOAD_LINK = "download_link";
    private static final String SIZE_BYTES = "size_bytes";
    private static final String API_VERSION = "/api/now/attachment?sysparm_query=table_name=";
    private static final String TABLE_SYSID = "^table_sys_id=";
    private static final String ATTACHED_FILENAME = "attachment;filename=";
    private static final String CONTENT_DISPOSITION_HEADER = "content-disposition";
    private static final String DATETIMESTAMP = "yyyyMMdd_HHmmss";
    private static final String UNDER_SCORE = "_";
    private static final String DOT = ".";
    /**
     * These settings are overwritten by validateStepFields on every row. The three flag fields
     * hold text that is compared case-insensitively with "Yes", so any other accepted value means
     * no.
     */
    private String snowBaseUrl = null;
    private String snowUsername = null;
    private String snowPassword = null;
    private String snowformName = null;
    private String sysID = null;
    private String outputFolderPath = null;
    private String emptyFolder = null;
    private String addDateTimeStamp = null;
    private String addFileToResult = null;
    /**
     * Reassigned from the arguments at the start of every processRow call.
     */
    SNOWDownloadAttachmentMeta meta;
    SNOWDownloadAttachmentData data;
    /**
     * The current input row widened to make room for the count columns; downloadAttachments writes
     * the counts into it and passes it to putRow.
     */
    Object[] newRow = null;
    Object[] currentRow = null;

    public SNOWDownloadAttachment(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        return super.init(smi, sdi);
    }

    /**
     * Returns false once getRow yields null, which marks output done and ends the step, and true
     * after a row has been handled. Any exception, including validation errors, an unknown form
     * name and HTTP failures, is handed to CommonUtil.errorHandling with the original row, and its
     * return value becomes the result.
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        this.meta = (SNOWDownloadAttachmentMeta) smi;
        this.data = (SNOWDownloadAttachmentData) sdi;
        this.currentRow = this.getRow();
        try {
            if (this.currentRow == null) {
                this.setOutputDone();
                return false;
            }
            // The output layout is computed once, from the first row's metadata, and reused for
            // all later rows.
            if (this.first) {
                this.first = false;
                this.data.inputRowMeta = this.getInputRowMeta();
                this.data.outputRowMeta = this.data.inputRowMeta.clone();
                this.createFields(this.meta, this.data);
            }
            // Example: with 4 input fields, the output meta has 7 entries and newRow gets 8 slots;
            // downloadAttachments fills indices 4, 5 and 6.
            int newSize = this.data.outputRowMeta.size();
            this.newRow = RowDataUtil.resizeArray(this.currentRow, newSize + 1);
            // Validation runs per row because each setting may be resolved against fields of the
            // current row.
            this.validateStepFields();
            // The form name must appear in the table list the instance returns. This check happens
            // before the folder is cleared or anything is downloaded, so an unknown name leaves
            // the folder untouched.
            String[] strForms = CommonMethods.getServiceNowForms(this.snowBaseUrl, this.snowUsername, this.snowPassword);
            boolean formNameExist = Arrays.asList(strForms).contains(this.snowformName);
            if (!formNameExist) {
                throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Invalid.FormName", new String[]{this.snowformName}));
            }
            // With the flag set, clearing runs on every row, so files that earlier rows wrote into
            // the same folder are removed before this row's downloads.
            if (this.emptyFolder.equalsIgnoreCase("Yes")) {
                this.clearDirectoryContents(this.outputFolderPath);
            }
            if (this.snowBaseUrl.contains("http://")) {
                String redirectServer = this.snowBaseUrl.replace("http://", "https://");
                String baseurl = redirectServer + "/api/now/attachment?sysparm_query=table_name=" + this.snowformName + "^table_sys_id=" + this.sysID;
                this.downloadAttachments(baseurl, this.snowUsername, this.snowPassword, this.outputFolderPath, this.addDateTimeStamp);
            } else {
                String baseurl = this.snowBaseUrl + "/api/now/attachment?sysparm_query=table_name=" + this.snowformName + "^table_sys_id=" + this.sysID;
                this.downloadAttachments(baseurl, this.snowUsername, this.snowPassword, this.outputFolderPath, this.addDateTimeStamp);
            }
            return true;
        } catch (Exception e) {
            return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, this.currentRow, this, null);
        }
    }

    /**
     * Collects every missing or invalid setting into one buffer and throws a single exception at
     * the end, so all problems are reported together. Messages appended here end with the
     * <NEW_LINE> marker, which getFormattedErrorMessages receives along with the rest of the
     * buffer.
     */
    public void validateStepFields() throws ProcessStudioException {
        StringBuilder missingOrInvalidValueErrorMessages = new StringBuilder("");
        // Each lookup is given the current row, its metadata, the variable space, the configured
        // setting, the shared error buffer and the message for a missing value.
        this.snowBaseUrl = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getSnServer(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL", new String[0]));

        this.snowUsername = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getSnUserName(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG_BASE, "ServiceNowBaseMessages.Missing.Username", new String[0]));

        // The password goes through a separate resolver from the plain text settings.
        this.snowPassword = CheckValidations.getPasswordFieldValueForStep(
                this.currentRow, this.meta.getSnPassword(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG_BASE, "ServiceNowBaseMessages.Missing.Password", new String[0]));

        // The form name is taken from the step settings as it stands, without a row or variable
        // lookup; a blank value only adds a message here.
        this.snowformName = this.meta.getServiceNowFormName();
        if (StringUtils.isBlank(this.snowformName)) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(
                    PKG_BASE, "ServiceNowBaseMessages.Missing.FormName", new String[0])).append("<NEW_LINE>");
        }

        this.sysID = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getServiceNowSysID(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG_BASE, "ServiceNowBaseMessages.Missing.TableSysID", new String[0]));

        this.outputFolderPath = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getServiceNowOutputFolderPath(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG, "ServiceNow.DownloadAttachments.Missing.OutputFolderPath", new String[0]));
        if (StringUtils.isNotBlank(this.outputFolderPath) && this.outputFolderPath.startsWith("file:///")) {
            this.outputFolderPath = this.outputFolderPath.replace("file:///", "");
            if (!System.getProperty("os.name").toLowerCase().contains("win") && !this.outputFolderPath.startsWith(File.separator)) {
                this.outputFolderPath = File.separator + this.outputFolderPath;
            }
        }

        this.emptyFolder = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getServiceNowEmptyOutputFolder(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG, "ServiceNow.DownloadAttachments.Missing.DeleteOutputFolderContents", new String[0]));
        // The three flag settings are checked with isValidInput only when non-blank, so a blank
        // value skips this extra message.
        if (StringUtils.isNotBlank(this.emptyFolder) && !CheckValidations.isValidInput(this.emptyFolder)) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(
                    PKG, "ServiceNow.DownloadAttachments.Exception.Invalid.DeleteOutputFolderContents", new String[0]))
                    .append("<NEW_LINE>");
        }

        this.addDateTimeStamp = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getServiceNowDuplicateDateTimeStamp(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG, "ServiceNow.DownloadAttachments.Missing.DuplicateDateTimeStamp", new String[0]));
        if (StringUtils.isNotBlank(this.addDateTimeStamp) && !CheckValidations.isValidInput(this.addDateTimeStamp)) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(
                    PKG, "ServiceNow.DownloadAttachments.Exception.DuplicateDateTimeStamp", new String[0]))
                    .append("<NEW_LINE>");
        }

        this.addFileToResult = CheckValidations.getFieldValueForStep(
                this.currentRow, this.meta.getAddFileToResult(), this.variables, this.data.inputRowMeta, 
                missingOrInvalidValueErrorMessages, BaseMessages.getString(
                        PKG, "ServiceNow.DownloadAttachments.Missing.AddFileToResult", new String[0]));
        if (StringUtils.isNotBlank(this.addFileToResult) && !CheckValidations.isValidInput(this.addFileToResult)) {
            missingOrInvalidValueErrorMessages.append(BaseMessages.getString(
                    PKG, "ServiceNow.DownloadAttachments.Exception.AddFileToResult", new String[0]))
                    .append("<NEW_LINE>");
        }

        // Throws only after every setting has been examined; CR is appended to the formatted text.
        if (missingOrInvalidValueErrorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(missingOrInvalidValueErrorMessages.toString()) + Const.CR);
        }
    }

    /**
     * Uses one client and response pair for the listing and a second pair reused across
     * attachments. The previous download pair is closed before each new request, and finally
     * closes whatever is still open. A non-200 or non-JSON listing goes to throwHTTPResponseError.
     * Every exception is rethrown as a ProcessStudioException carrying only its message, and no
     * output row is written in that case.
     */
    private boolean downloadAttachments(String baseurl, String username, String password, String directoryPath, String addDateTimeStamp) throws ProcessStudioException {
        CloseableHttpClient httpclient = null;
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient downloadHttpclient = null;
        CloseableHttpResponse downloadHttpResponse = null;
        try {
            URI uri = CommonMethods.getSnowURI(baseurl);
            HttpGet httpGet = new HttpGet(uri);
            httpclient = AEHttpClient.getHttpClient(uri.toString());
            // Both requests send the same encoded credentials; only the last setHeaders argument
            // differs between the listing request and the download requests.
            CommonMethods.setHeaders(httpGet, (new Authenticator(username, password)).getEncodedCredentials(), false);
            httpResponse = httpclient.execute(httpGet);
            ObjectMapper objectMapper = new ObjectMapper();
            String contentType = CommonMethods.getContentType(httpResponse);
            // The body is parsed with Jackson and then re-read as an org.json object so its
            // "result" array can be walked.
            if (httpResponse.getStatusLine().getStatusCode() == 200 && contentType.contains("application/json")) {
                JsonNode resultData = objectMapper.readTree(httpResponse.getEntity().getContent());
                JSONObject resultJsonObj = new JSONObject(resultData.toString());
                JSONArray array = resultJsonObj.getJSONArray("result");
                int totalDownloadedFiles = 0;
                int totalOverwrittenFiles = 0;
                if (array.length() > 0) {
                    // Each entry must carry size_bytes and download_link as strings. getString
                    // throws otherwise, which aborts the whole row, including attachments not yet
                    // fetched.
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jObject = array.getJSONObject(i);
                        String fileSizeBYtes = jObject.getString("size_bytes");
                        String downloadLink = jObject.getString("download_link");
                        URI downloadUri = CommonMethods.getSnowURI(downloadLink);
                        HttpGet downloadHttpGet = new HttpGet(downloadUri);
                        if (downloadHttpResponse != null) {
                            downloadHttpResponse.close();
                        }
                        if (downloadHttpclient != null) {
                            downloadHttpclient.close();
                        }
                        downloadHttpclient = AEHttpClient.getHttpClient(downloadUri.toString());
                        CommonMethods.setHeaders(downloadHttpGet, (new Authenticator(username, password)).getEncodedCredentials(), true);
                        downloadHttpResponse = downloadHttpclient.execute(downloadHttpGet);
                        if (downloadHttpResponse.getStatusLine().getStatusCode() == 200) {
                            HttpEntity entity = downloadHttpResponse.getEntity();
                            // The file name is the content-disposition value with the
                            // "attachment;filename=" prefix removed, so
                            // "attachment;filename=report.pdf" yields "report.pdf". If the header
                            // is absent, getFirstHeader returns null and the resulting exception
                            // fails the row.
                            String getDownloadedFileName = downloadHttpResponse.getFirstHeader("content-disposition").getValue();
                            String downloadedFileName = getDownloadedFileName.replaceAll("attachment;filename=", "");
                            if (entity != null) {
                                File outputFilePath = this.resolveInFolder(directoryPath, downloadedFileName);
                                // On a name clash, a Yes stamp flag picks a new timestamped name;
                                // otherwise the existing file is written over and counted. That
                                // count is made before the download and size check run.
                                if (outputFilePath.exists()) {
                                    if (addDateTimeStamp.equalsIgnoreCase("Yes")) {
                                        outputFilePath = this.getFileWithDateTimeStamp(directoryPath, downloadedFileName);
                                    } else {
                                        ++totalOverwrittenFiles;
                                    }
                                }
                                // A file counts as downloaded only when its size on disk matches
                                // the reported size_bytes.
                                if (this.isAttachmentDownloaded(directoryPath, fileSizeBYtes, entity, outputFilePath)) {
                                    ++totalDownloadedFiles;
                                }
                            }
                        } else {
                            // A failed download stops the loop, so later attachments are skipped
                            // and no counts are emitted.
                            CommonMethods.throwHTTPResponseError(downloadHttpResponse);
                        }
                    }
                }
                // The counts are written as strings right after the input fields, in the order
                // createFields declared them: attachments listed, downloaded and overwritten. An
                // empty result array gives "0", "0", "0".
                this.newRow[this.data.inputRowMeta.size()] = String.valueOf(array.length());
                this.newRow[this.data.inputRowMeta.size() + 1] = String.valueOf(totalDownloadedFiles);
                this.newRow[this.data.inputRowMeta.size() + 2] = String.valueOf(totalOverwrittenFiles);
                this.putRow(this.data.outputRowMeta, this.newRow);
                return true;
            }
            CommonMethods.throwHTTPResponseError(httpResponse);
        } catch (Exception e) {
            throw new ProcessStudioException(e.getLocalizedMessage());
        } finally {
            try {
                if (httpclient != null) {
                    httpclient.close();
                }
                if (downloadHttpclient != null) {
                    downloadHttpclient.close();
                }
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (downloadHttpResponse != null) {
                    downloadHttpResponse.close();
                }
            } catch (IOException e) {
                logError(e.getLocalizedMessage());
            }
        }
        return true;
    }

    /**
     * Inserts a yyyyMMdd_HHmmss stamp before the extension, so "report.pdf" becomes
     * "report_<stamp>.pdf" and "README" becomes "README_<stamp>". The name is then passed through
     * resolveInFolder. Any failure, including the interrupted sleep, is rethrown as a
     * ProcessStudioException.
     */
    public File getFileWithDateTimeStamp(String directoryPath, String downloadedFileName) throws InterruptedException, ProcessStudioException {
        String renamedFileName = "";
        String fileExtension = "";
        try {
            fileExtension = FilenameUtils.getExtension(downloadedFileName);
            if (StringUtils.isNotBlank(fileExtension)) {
                fileExtension = "." + fileExtension;
                String nameWithoutEextension = FilenameUtils.getBaseName(downloadedFileName);
                renamedFileName = nameWithoutEextension + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            } else {
                renamedFileName = downloadedFileName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            }

            File renamedFile = this.resolveInFolder(directoryPath, renamedFileName + fileExtension);
            // Wait a second so the next timestamped name differs
            Thread.sleep(1000L);
            return renamedFile;
        } catch (Exception e) {
            throw new ProcessStudioException(e.getLocalizedMessage());
        }
    }

    /**
     * Copies the entity stream into outputFile in 8 KB chunks, then compares the file length on
     * disk with the reported size. The result is true only when the folder is a directory and the
     * sizes match. A non-numeric size surfaces as a ProcessStudioException after the output stream
     * is already open.
     */
    public boolean isAttachmentDownloaded(String directoryPath, String fileSizeBYtes, HttpEntity entity, File outputFile) throws ProcessStudioException {
        boolean isFileDownloaded = false;
        InputStream inStream = null;
        FileOutputStream foStream = null;
        try {
            inStream = entity.getContent();
            foStream = new FileOutputStream(outputFile);
            int filesizeByte = Integer.parseInt(fileSizeBYtes);
            byte[] buffer = new byte[8192];

            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) > 0) {
                foStream.write(buffer, 0, bytesRead);
            }

            // If directoryPath is not a directory, the size check and result registration are
            // skipped and false is returned.
            File targetFolder = new File(directoryPath);
            if (targetFolder.isDirectory()) {
                File[] downloadedFileList = { outputFile };
                for (File downloadedFile : downloadedFileList) {
                    if (downloadedFile.exists()) {
                        // The file length is narrowed to int before being compared with the parsed
                        // size.
                        int downloadedFileSizeBytes = (int) downloadedFile.length();
                        if (filesizeByte == downloadedFileSizeBytes) {
                            isFileDownloaded = true;
                            // With the flag set, each verified file is registered as a result file
                            // of the workflow, named by the workflow and this step.
                            if (this.addFileToResult.equalsIgnoreCase("Yes")) {
                                String filePath = outputFile.toString();
                                ResultFile resultFile = new ResultFile(0, this.getFileObject(filePath, this.getWorkflowMeta()), this.getWorkflowMeta().getName(), this.getStepname());
                                if (resultFile != null) {
                                    resultFile.setComment(BaseMessages.getString(PKG, "TextFileOutput.AddResultFile", new String[0]));
                                    this.addResultFile(resultFile);
                                }
                            }
                        }
                    }
                }
            }

            return isFileDownloaded;
        } catch (Exception e) {
            throw new ProcessStudioException(e.getLocalizedMessage());
        } finally {
            // Both streams are closed whether or not the copy succeeded; a close failure is only
            // logged.
            try {
                if (inStream != null) {
                    inStream.close();
                }

                if (foStream != null) {
                    foStream.close();
                }
            } catch (IOException e) {
                logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Canonicalizes both the folder and the candidate path and throws when the candidate does not
     * start with the folder prefix. For example, "../x.txt" resolves above the folder and is
     * rejected. The added trailing separator keeps a sibling such as "/out2" from matching the
     * prefix "/out". The returned File keeps the uncanonicalized path.
     */
    private File resolveInFolder(String directoryPath, String fileName) throws IOException, ProcessStudioException {
        String folderPath = new File(directoryPath + File.separator).getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        File file = new File(directoryPath + File.separator + fileName);
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new ProcessStudioException("Attachment file name resolves outside the output folder: " + fileName);
        }
        return file;
    }

    private FileObject getFileObject(String vfsFilename, VariableSpace space) throws ProcessStudioFileException {
        return KettleVFS.getFileObject(vfsFilename, space);
    }

    /**
     * Deletes everything inside the folder but keeps the folder itself. A missing or non-directory
     * path throws, which fails the row before any download.
     */
    private void clearDirectoryContents(String outputFolderPath) throws ProcessStudioException, IOException {
        File directory = new File(outputFolderPath);
        if (directory.isDirectory()) {
            FileUtils.cleanDirectory(directory);
        } else {
            throw new ProcessStudioException(BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Exception.DirectoryNotFound", new String[0]));
        }
    }

    /**
     * Appends three String columns, named from the step settings, right after the input fields.
     * Their order (total, downloaded, overwritten) matches the indices downloadAttachments writes.
     */
    private void createFields(SNOWDownloadAttachmentMeta meta, SNOWDownloadAttachmentData data) {
        ValueMetaInterface metaIntTotal = new ValueMetaString();
        int index = data.inputRowMeta.size();
        metaIntTotal.setName(meta.getServiceNowTotalFiles());
        data.outputRowMeta.addValueMeta(index, metaIntTotal);
        ++index;
        ValueMetaInterface metaIntDownloaded = new ValueMetaString();
        metaIntDownloaded.setName(meta.getServiceNowDownloadedFiles());
        data.outputRowMeta.addValueMeta(index, metaIntDownloaded);
        ++index;
        ValueMetaInterface metaIntOverwritten = new ValueMetaString();
        metaIntOverwritten.setName(meta.getServiceNowOverWrittenFiles());
        data.outputRowMeta.addValueMeta(index, metaIntOverwritten);
    }
}
