/*
 * Holds the settings of the attachment upload step: the target form name, the record sys id and
 * the path of the file to send. loadXML and getXML store these three values as tags after the
 * shared base settings. check reports an error for each one that is blank. getStep and getStepData
 * create the runtime step and its data object.
 */
package com.ixbenex.ps.workflow.steps.servicenow.uploadattachment;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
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
 * Registers the step under the id ServiceNow_UploadAttachment; the display texts are message keys
 * from the named i18n package.
 */
@Step(
        id = "ServiceNow_UploadAttachment",
        i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.uploadattachment",
        name = "ServiceNow.UploadAttachment.StepName",
        description = "ServiceNow.UploadAttachment.Description",
        categoryDescription = "ServiceNow.Category",
        image = "com/ixbenex/ps/ServiceNow_UploadAttachment.png",
        documentationUrl = "https://docs.example",
        meteringUnits = 5)
public class SNOWUploadAttachmentMeta extends ServiceNowBaseMeta {
    /**
     * Sent as the table_name part of the upload and checked against the server's form list at run
     * time.
     */
    private String serviceNowFormName;
    /**
     * Sys id of the record that receives the attachment; it is resolved for each row at run time.
     */
    private String serviceNowSysID;
    private String serviceNowFilePath;
    /**
     * PKG holds the messages for this step, and PKG_BASE holds those shared by all ServiceNow
     * steps.
     */
    private static Class<?> PKG = SNOWUploadAttachmentMeta.class;
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

    public String getServiceNowFormName() {
        return serviceNowFormName;
    }

    public void setServiceNowFormName(String snFormName) {
        this.serviceNowFormName = snFormName;
    }

    public String getServiceNowSysID() {
        return serviceNowSysID;
    }

    public void setServiceNowSysID(String snSysID) {
        this.serviceNowSysID = snSysID;
    }

    public String getServiceNowFilePath() {
        return serviceNowFilePath;
    }

    public void setServiceNowFilePath(String filePath) {
        this.serviceNowFilePath = filePath;
    }

    /**
     * Factory that builds the runtime upload step.
     */
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                                 Workflow workflow) {
        return new SNOWUploadAttachment(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    public StepDataInterface getStepData() {
        return new SNOWUploadAttachmentData();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        // Base settings are read first, and then this step's three tags.
        super.loadXML(stepnode, databases, metaStore);
        serviceNowFormName = XMLHandler.getTagValue(stepnode, "serviceNowFormName");
        serviceNowSysID = XMLHandler.getTagValue(stepnode, "serviceNowSysID");
        serviceNowFilePath = XMLHandler.getTagValue(stepnode, "serviceNowFilePath");
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        // Tag names here must match the ones read in loadXML.
        retval.append(super.getXML());
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowFormName", serviceNowFormName));
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowSysID", serviceNowSysID));
        retval.append("      ").append(XMLHandler.addTagValue("serviceNowFilePath", serviceNowFilePath));
        return retval.toString();
    }

    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
                      Repository repository, IMetaStore metaStore) {
        // Only blank configured text raises errors here, with one remark per setting; run-time
        // resolution can still find values missing.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
        CheckResult checkResult = null;
        if (StringUtils.isBlank(serviceNowFormName)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.FormName"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(serviceNowSysID)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.TableSysID"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(serviceNowFilePath)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG,
                    "ServiceNow.UploadAttachment.Missing.File"), stepMeta);
            remarks.add(checkResult);
        }
    }
}
