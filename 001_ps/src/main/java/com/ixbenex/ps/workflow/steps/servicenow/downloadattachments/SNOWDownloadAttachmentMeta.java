package com.ixbenex.ps.workflow.steps.servicenow.downloadattachments;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Step plugin metadata for downloading ServiceNow attachments. The step id and the i18n keys must
 * match the bundled resources and saved workflows, so renaming them breaks loading of existing
 * steps.
 */
@Step(id = "ServiceNow_DownloadAttachments", image = "com/ixbenex/ps/ServiceNow_DownloadAttachments.png", i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.downloadattachments", //$NON-NLS-1$
        name = "ServiceNow.DownloadAttachments.StepName", //$NON-NLS-1$
        description = "ServiceNow.DownloadAttachments.Description", //$NON-NLS-1$
        categoryDescription = "ServiceNow.Category", //$NON-NLS-1$
        documentationUrl = "https://docs.example", meteringUnits = 5)
public class SNOWDownloadAttachmentMeta extends ServiceNowBaseMeta {

    /**
     * Every setting is held as a String, even the flag-like ones, so that it round-trips through
     * XML unchanged and can carry variable expressions.
     */
    private String serviceNowFormName;

    private String serviceNowSysID;

    private String serviceNowOutputFolderPath;

    /**
     * Only checked for being non-blank at design time; its values are read by the step, not by
     * this class.
     */
    private String serviceNowEmptyOutputFolder;

    private String serviceNowDuplicateDateTimeStamp;

    private String addFileToResult;

    /**
     * The next three fields are output field names, not counts; getFields adds one String column
     * for each one that is not blank.
     */
    private String serviceNowTotalFiles;

    private String serviceNowDownloadedFiles;

    private String serviceNowOverWrittenFiles;

    private static Class<?> PKG = SNOWDownloadAttachmentMeta.class; // for i18n
    // purposes

    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class; // for i18n purposes

    /**
     * @return the serviceNowFormName
     */
    public String getServiceNowFormName() {
        return serviceNowFormName;
    }

    /**
     * @param snFormName the serviceNowFormName to set
     */
    public void setServiceNowFormName(String snFormName) {
        this.serviceNowFormName = snFormName;
    }

    /**
     * @return the serviceNowSysID
     */
    public String getServiceNowSysID() {
        return serviceNowSysID;
    }

    /**
     * @param snSysID the serviceNowSysID to set
     */
    public void setServiceNowSysID(String snSysID) {
        this.serviceNowSysID = snSysID;
    }

    /**
     * @return the serviceNowOutputFolderPath
     */
    public String getServiceNowOutputFolderPath() {
        return serviceNowOutputFolderPath;
    }

    /**
     * @param outputFolderPath the serviceNowOutputFolderPath to set
     */
    public void setServiceNowOutputFolderPath(String outputFolderPath) {
        this.serviceNowOutputFolderPath = outputFolderPath;
    }

    /**
     * @return the serviceNowEmptyOutputFolder
     */
    public String getServiceNowEmptyOutputFolder() {
        return serviceNowEmptyOutputFolder;
    }

    /**
     * @param emptyOutputFolder the serviceNowEmptyOutputFolder to set
     */
    public void setServiceNowEmptyOutputFolder(String emptyOutputFolder) {
        this.serviceNowEmptyOutputFolder = emptyOutputFolder;
    }

    /**
     * @return the serviceNowDuplicateDateTimeStamp
     */
    public String getServiceNowDuplicateDateTimeStamp() {
        return serviceNowDuplicateDateTimeStamp;
    }

    /**
     * @param duplicateDateTimeStamp the serviceNowDuplicateDateTimeStamp to set
     */
    public void setServiceNowDuplicateDateTimeStamp(String duplicateDateTimeStamp) {
        this.serviceNowDuplicateDateTimeStamp = duplicateDateTimeStamp;
    }

    /**
     * @return the addFileToResult
     */
    public String getAddFileToResult() {
        return addFileToResult;
    }

    /**
     * @param addFileToResult the addFileToResult to set
     */
    public void setAddFileToResult(String addFileToResult) {
        this.addFileToResult = addFileToResult;
    }

    /**
     * @return the serviceNowTotalFiles
     */
    public String getServiceNowTotalFiles() {
        return serviceNowTotalFiles;
    }

    /**
     * @param totalFiles the serviceNowTotalFiles to set
     */
    public void setServiceNowTotalFiles(String totalFiles) {
        this.serviceNowTotalFiles = totalFiles;
    }

    /**
     * @return the serviceNowDownloadedFiles
     */
    public String getServiceNowDownloadedFiles() {
        return serviceNowDownloadedFiles;
    }

    /**
     * @param downloadedFiles the serviceNowDownloadedFiles to set
     */
    public void setServiceNowDownloadedFiles(String downloadedFiles) {
        this.serviceNowDownloadedFiles = downloadedFiles;
    }

    /**
     * @return the serviceNowOverWrittenFiles
     */
    public String getServiceNowOverWrittenFiles() {
        return serviceNowOverWrittenFiles;
    }

    /**
     * @param overWrittenFiles the serviceNowOverWrittenFiles to set
     */
    public void setServiceNowOverWrittenFiles(String overWrittenFiles) {
        this.serviceNowOverWrittenFiles = overWrittenFiles;
    }

    /**
     * Sets the default.
     */
    @Override
    public void setDefault() {
        // Only the three output column names get defaults. Form name, sys_id, folder and flags
        // stay null, so check reports them until they are set.
        serviceNowTotalFiles = BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.TotalFiles"); //$NON-NLS-1$
        serviceNowDownloadedFiles = BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.DownloadedFiles"); //$NON-NLS-1$
        serviceNowOverWrittenFiles = BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.DefaultValue.OverwrittenFiles"); //$NON-NLS-1$
    }

    /**
     * Gets the step.
     *
     * @param stepMeta the step meta
     * @param stepDataInterface the step data interface
     * @param cnr the cnr
     * @param workflowMeta the workflow meta
     * @param workflow the workflow
     * @return the step
     */
    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr,
                                 WorkflowMeta workflowMeta, Workflow workflow) {
        // Builds a fresh runtime step from this metadata for each copy number cnr.
        return new SNOWDownloadAttachment(stepMeta, stepDataInterface, cnr, workflowMeta, workflow);
    }

    @Override
    public StepDataInterface getStepData() {
        // Each step copy gets its own data object, so no runtime state is shared between copies.
        return new SNOWDownloadAttachmentData();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ixbenex.ps.workflow.step.BaseStepMeta#loadXML(org.w3c.dom.Node, java.util.List,
     * org.pentaho.metastore.api.IMetaStore)
     */
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws ProcessStudioXMLException {
        // The base class reads the shared settings first; the tags below are this step's own.
        super.loadXML(stepnode, databases, metaStore);
        // A missing tag gives null rather than a default, so a step saved without a value fails
        // check instead of quietly taking one. The tag names must stay the same as in getXML or
        // values are lost on reload.
        serviceNowFormName = XMLHandler.getTagValue(stepnode, "serviceNowFormName"); //$NON-NLS-1$
        serviceNowSysID = XMLHandler.getTagValue(stepnode, "serviceNowSysID"); //$NON-NLS-1$
        serviceNowOutputFolderPath = XMLHandler.getTagValue(stepnode, "serviceNowOutputFolderPath"); //$NON-NLS-1$
        serviceNowEmptyOutputFolder = XMLHandler.getTagValue(stepnode, "serviceNowEmptyOutputFolder"); //$NON-NLS-1$
        serviceNowDuplicateDateTimeStamp = XMLHandler.getTagValue(stepnode, "serviceNowDuplicateDateTimeStamp"); //$NON-NLS-1$
        addFileToResult = XMLHandler.getTagValue(stepnode, "addFileToResult"); //$NON-NLS-1$
        serviceNowTotalFiles = XMLHandler.getTagValue(stepnode, "serviceNowTotalFiles"); //$NON-NLS-1$
        serviceNowDownloadedFiles = XMLHandler.getTagValue(stepnode, "serviceNowDownloadedFiles"); //$NON-NLS-1$
        serviceNowOverWrittenFiles = XMLHandler.getTagValue(stepnode, "serviceNowOverWrittenFiles"); //$NON-NLS-1$

    }

    /**
     * @see com.ixbenex.ps.workflow.step.BaseStepMeta#getXML()
     */
    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();

        // Base settings are written before this step's tags, matching the read order in loadXML.
        retval.append(super.getXML());
        // Null fields are still written through addTagValue, and loadXML reads them back as
        // missing.
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowFormName", serviceNowFormName)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowSysID", serviceNowSysID)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowOutputFolderPath", serviceNowOutputFolderPath)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowEmptyOutputFolder", serviceNowEmptyOutputFolder)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ")
                .append(XMLHandler.addTagValue("serviceNowDuplicateDateTimeStamp", serviceNowDuplicateDateTimeStamp)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("addFileToResult", addFileToResult)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowTotalFiles", serviceNowTotalFiles)); //$NON-NLS-1$ //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowDownloadedFiles", serviceNowDownloadedFiles)); //$NON-NLS-1$  //$NON-NLS-2$
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowOverWrittenFiles", serviceNowOverWrittenFiles)); //$NON-NLS-1$  //$NON-NLS-2$

        return retval.toString();
    }

    /**
     * Check.
     *
     * @param remarks the remarks
     * @param workflowMeta the workflow meta
     * @param stepMeta the step meta
     * @param prev the prev
     * @param input the input
     * @param output the output
     * @param info the info
     * @param space the space
     * @param repository the repository
     * @param metaStore the meta store
     */
    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
                      Repository repository, IMetaStore metaStore) {
        // Base class checks run first, so remarks from this step follow the shared connection
        // remarks.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
        // One remark is added per blank field, so a step can report several errors at once rather
        // than stopping at the first.
        CheckResult checkResult = null;

        // 4 marks an error result
        if (StringUtils.isBlank(serviceNowFormName)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
        // Whitespace-only values count as blank, so "  " is reported the same as null.
        if (StringUtils.isBlank(serviceNowSysID)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableSysID"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
        // Output column names are not checked here because getFields skips any that are blank.
        if (StringUtils.isBlank(serviceNowOutputFolderPath)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.OutputFolderPath"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(serviceNowEmptyOutputFolder)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.DeleteOutputFolderContents"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(serviceNowDuplicateDateTimeStamp)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.DuplicateDateTimeStamp"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(addFileToResult)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "ServiceNow.DownloadAttachments.Missing.AddFileToResult"), stepMeta); //$NON-NLS-1$
            remarks.add(checkResult);
        }
    }

    /**
     * Gets the fields.
     *
     * @param rowMetaInterface the row meta interface
     * @param origin the origin
     * @param info the info
     * @param nextStep the next step
     * @param variable the variable
     * @param repository the repository
     * @param metaStore the meta store
     * @throws ProcessStudioStepException the process studio step exception
     */
    @Override
    public void getFields(RowMetaInterface rowMetaInterface, String origin, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace variable, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {

        // The same variable is reused for each column; each one is added to the row before it is
        // replaced.
        ValueMetaInterface outputVMRestResponse = null;

        // Columns are added in a fixed order: total, downloaded, overwritten. A blank name leaves
        // that column out, so with only the first two names set the row gains two columns, not
        // three.
        if (StringUtils.isNotBlank(serviceNowTotalFiles)) {
            outputVMRestResponse = new ValueMetaString(serviceNowTotalFiles);
            // Setting the origin lets later steps trace each column back to this step.
            outputVMRestResponse.setOrigin(origin);
            rowMetaInterface.addValueMeta(outputVMRestResponse);
        }
        if (StringUtils.isNotBlank(serviceNowDownloadedFiles)) {
            outputVMRestResponse = new ValueMetaString(serviceNowDownloadedFiles);
            outputVMRestResponse.setOrigin(origin);
            rowMetaInterface.addValueMeta(outputVMRestResponse);
        }
        if (StringUtils.isNotBlank(serviceNowOverWrittenFiles)) {
            outputVMRestResponse = new ValueMetaString(serviceNowOverWrittenFiles);
            outputVMRestResponse.setOrigin(origin);
            rowMetaInterface.addValueMeta(outputVMRestResponse);
        }
    }

}
