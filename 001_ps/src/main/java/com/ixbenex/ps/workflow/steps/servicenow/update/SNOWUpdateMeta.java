/*
 * Holds the settings of a step that updates ServiceNow records: a form name, a criteria field and
 * value that select the record, and the fields to write, either as a list of field entries or
 * through a named JSON field when JSON input is on. loadXML and getXML read and write these
 * settings as XML tags after the shared base settings, so both must use the same tag names in the
 * same order. check adds an error remark for each required setting that is blank or empty. getStep
 * and getStepData build the runtime step and its data object.
 */
package com.ixbenex.ps.workflow.steps.servicenow.update;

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
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step under the id ServiceNow_UpdateRecord; name, description and category are
 * message keys looked up in the named i18n package.
 */
@Step(
        id = "ServiceNow_UpdateRecord",
        i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.update",
        name = "ServiceNow.Update.StepName",
        description = "ServiceNow.Update.Description",
        categoryDescription = "ServiceNow.Category",
        image = "com/ixbenex/ps/ServiceNow_UpdateRecord.png",
        documentationUrl = "https://docs.example",
        meteringUnits = 5)

public class SNOWUpdateMeta extends ServiceNowBaseMeta {

    /**
     * Name of the ServiceNow form whose records are updated; check reports an error when it is
     * blank.
     */
    private String snFormName;
    /**
     * The criteria field and value together select the record to update; check tests each one for
     * blank on its own.
     */
    private String snCriteriaField;
    private String snCriteriaValue;
    /**
     * When true, the fields to write come from jsonField; loadXML treats only a Y value, in any
     * case, as true.
     */
    private boolean acceptFieldsAsJSON;
    private String jsonField;
    /**
     * Field entries to write; the list starts empty, and loadXML appends one entry per snformfield
     * node in document order.
     */
    private List<ServiceNowFields> inputFields = new ArrayList<ServiceNowFields>();

    /**
     * Message bundle class for keys shared by all ServiceNow steps.
     */
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

    public String getSnFormName() {
        return snFormName;
    }

    public void setSnFormName(String snFormName) {
        this.snFormName = snFormName;
    }

    public String getSnCriteriaField() {
        return snCriteriaField;
    }

    public void setSnCriteriaField(String snCriteriaField) {
        this.snCriteriaField = snCriteriaField;
    }

    public String getSnCriteriaValue() {
        return snCriteriaValue;
    }

    public void setSnCriteriaValue(String snCriteriaValue) {
        this.snCriteriaValue = snCriteriaValue;
    }

    public boolean isAcceptFieldsAsJSON() {
        return acceptFieldsAsJSON;
    }

    public void setAcceptFieldsAsJSON(boolean acceptFieldsAsJSON) {
        this.acceptFieldsAsJSON = acceptFieldsAsJSON;
    }

    public String getJSONField() {
        return jsonField;
    }

    public void setJSONField(String jsonField) {
        this.jsonField = jsonField;
    }

    public List<ServiceNowFields> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<ServiceNowFields> inputFields) {
        this.inputFields = inputFields;
    }

    /**
     * Factory that creates the runtime step which executes this configuration.
     */
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                                 Workflow workflow) {
        return new SNOWUpdate(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    /**
     * Creates a fresh data object for each runtime copy of the step.
     */
    public StepDataInterface getStepData() {
        return new SNOWUpdateData();
    }
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        // Base settings are read first from the same node; the tags below belong to this step
        // only.
        super.loadXML(stepnode, databases, metaStore);
        snFormName = XMLHandler.getTagValue(stepnode, "snFormName");
        snCriteriaField = XMLHandler.getTagValue(stepnode, "snCriteriaField");
        snCriteriaValue = XMLHandler.getTagValue(stepnode, "snCriteriaValue");
        // Only a Y value, in any case, turns JSON input on; equalsIgnoreCase also returns false
        // when given null.
        acceptFieldsAsJSON = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptFieldsAsJSON"));
        jsonField = XMLHandler.getTagValue(stepnode, "jsonField");

        // Field entries sit inside an inputFields wrapper, and each snformfield child is parsed by
        // ServiceNowFields; with two children, count is 2 and entries 0 and 1 are added in that
        // order.
        Node servicenowFieldNodes = XMLHandler.getSubNode(stepnode, "inputFields");
        int count = XMLHandler.countNodes(servicenowFieldNodes, "snformfield");
        for (int i = 0; i < count; i++) {
            Node snFieldsNode = XMLHandler.getSubNodeByNr(servicenowFieldNodes, "snformfield", i);
            ServiceNowFields snField = new ServiceNowFields(snFieldsNode);
            inputFields.add(snField);
        }
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        // Base settings come first, matching the order in which loadXML reads them.
        retval.append(super.getXML());
        retval.append("      ").append(XMLHandler.addTagValue("snFormName", snFormName));
        retval.append("      ").append(XMLHandler.addTagValue("snCriteriaField", snCriteriaField));
        retval.append("      ").append(XMLHandler.addTagValue("snCriteriaValue", snCriteriaValue));
        retval.append("      ").append(XMLHandler.addTagValue("acceptFieldsAsJSON", acceptFieldsAsJSON));
        retval.append("      ").append(XMLHandler.addTagValue("jsonField", jsonField));
        // Each entry writes its own XML between the inputFields tags; loadXML expects snformfield
        // children there.
        retval.append("      ").append("<inputFields>");
        for (ServiceNowFields snField : inputFields) {
            retval.append(snField.getXML());
        }
        retval.append("      ").append("</inputFields>");
        return retval.toString();
    }
    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
                      Repository repository, IMetaStore metaStore) {
        // Base checks run first, then one error remark is added for each blank required setting,
        // so several problems are reported together.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
        CheckResult checkResult = null;
        if (StringUtils.isBlank(snFormName)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.FormName"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(snCriteriaField)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.CriteriaField"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(snCriteriaValue)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.CriteriaValue"), stepMeta);
            remarks.add(checkResult);
        }
        // An empty field list is reported as an error; jsonField and acceptFieldsAsJSON are not
        // checked here.
        if (getInputFields().isEmpty()) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE,
                    "ServiceNowBaseMessages.Missing.TableFields.FieldNameAndFieldValue"), stepMeta);
            remarks.add(checkResult);
        }
    }
}
