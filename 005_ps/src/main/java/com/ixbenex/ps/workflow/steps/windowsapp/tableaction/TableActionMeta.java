/*
 * Holds the settings of a step that acts on a table control in a Windows application: the action
 * type, the target element, how the element is matched, indices, a timeout and per-column loop
 * outputs. loadXML and getXML move these settings to and from step XML, and loadXML looks tags up
 * by name, so the written order does not have to match the read order. getStep and getStepData
 * create the runtime step and its data object. getFields declares the String columns the step adds
 * to each row. setElementAttributes fills the same fields from an element chosen elsewhere and
 * supplies defaults for missing entries.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.tableaction;

import com.ixbenex.ps.core.Const;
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
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.windows.TableListData;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TableEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step(id = "Windows-App-GUI-TableAction", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.tableaction", name = "Windows.TableAction.StepName", description = "Windows.TableAction.Description", categoryDescription = "Windows.Category", image = "com/ixbenex/ps/loopTable.svg", documentationUrl = "https://vendor.example")
public class TableActionMeta extends BaseStepMeta implements StepMetaInterface {
    /**
     * Written with toString() in getXML and read back with TableEvents.getEnum in loadXML, so
     * those two must agree on the text form.
     */
    private TableEvents actionType;
    /**
     * Descriptor of the target element; loadXML and setElementAttributes copy windowPath into it.
     * It stays null when the XML has no elementData node, and getXML then writes no elementData
     * block.
     */
    ElementData elementData;
    private String windowPath;
    private Criteria criteria;
    private String criteriaValue;
    /**
     * Kept as text; setElementAttributes defaults it to "0" when additionalData has no entry for
     * it.
     */
    private String elementIndex;
    private String rowIndex;
    TableListData tld;
    private String value;
    /**
     * One entry per column to read; getFields adds a String field for each entry whose output name
     * is not blank.
     */
    private List<TableLoopFields> tableLoopFields;
    private String timeout;
    /**
     * Name of an extra String output field; getFields adds it only when the name is not blank.
     */
    private String output;

    public TableActionMeta() {
        // Created here so loadXML can append to the list, and getXML and getFields can iterate it,
        // without null checks.
        tableLoopFields = new ArrayList();
        Utils.getInstance();
    }

    public String getWindowPath() {
        return this.windowPath;
    }

    public void setWindowPath(String windowPath) {
        this.windowPath = windowPath;
    }

    public TableEvents getActionType() {
        return this.actionType;
    }

    public void setActionType(TableEvents actionType) {
        this.actionType = actionType;
    }

    public ElementData getElementData() {
        return this.elementData;
    }

    public void setElementData(ElementData elementData) {
        this.elementData = elementData;
    }

    public TableListData getTld() {
        return this.tld;
    }

    public void setTld(TableListData tld) {
        this.tld = tld;
    }

    public String getCriteriaValue() {
        return this.criteriaValue;
    }

    public void setCriteriaValue(String criteriaValue) {
        this.criteriaValue = criteriaValue;
    }

    public Criteria getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getElementIndex() {
        return this.elementIndex;
    }

    public void setElementIndex(String elementIndex) {
        this.elementIndex = elementIndex;
    }

    public String getTimeout() {
        return this.timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getOutput() {
        return this.output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public List<TableLoopFields> getTableLoopFields() {
        return this.tableLoopFields;
    }

    public void setTableLoopFields(List<TableLoopFields> tableLoopFields) {
        this.tableLoopFields = tableLoopFields;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Changes nothing, so a new step starts with null settings and an empty loop-field list.
     */
    public void setDefault() {
    }

    /**
     * Builds the runtime step that performs the table action with these settings.
     */
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        return new TableAction(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    /**
     * Supplies the per-copy runtime data object that goes with TableAction.
     */
    public StepDataInterface getStepData() {
        return new LoopTableStepData();
    }

    public String getRowIndex() {
        return this.rowIndex;
    }

    public void setRowIndex(String rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Reads the settings tag by tag. windowPath must be read before elementData is built, because
     * the element copies it.
     */
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        this.actionType = TableEvents.getEnum(XMLHandler.getTagValue(stepnode, "actionType"));
        this.windowPath = XMLHandler.getTagValue(stepnode, "windowPath");
        Node elementData = XMLHandler.getSubNode(stepnode, "elementData");
        // elementData is optional: without the node, the field keeps whatever value it already
        // had, which is null on a fresh instance.
        if (null != elementData) {
            this.elementData = new ElementData();
            this.elementData.setWindowPath(this.getWindowPath());
            // Each sub-tag is read with the DOM getTextContent, so its text is taken as written,
            // and an empty tag gives an empty string.
            this.elementData.setAbsolutePath(XMLHandler.getSubNode(elementData, "absolutePath").getTextContent());
            this.elementData.setXPath(XMLHandler.getSubNode(elementData, "XPath").getTextContent());
            this.elementData.setAutomationId(XMLHandler.getSubNode(elementData, "automationId").getTextContent());
            this.elementData.setIndexForAutomationId(XMLHandler.getSubNode(elementData, "indexForAutomationId").getTextContent());
            this.elementData.setName(XMLHandler.getSubNode(elementData, "name").getTextContent());
            this.elementData.setIndexForName(XMLHandler.getSubNode(elementData, "indexForName").getTextContent());
            this.elementData.setClassName(XMLHandler.getSubNode(elementData, "className").getTextContent());
            this.elementData.setIndexForClassName(XMLHandler.getSubNode(elementData, "indexForClassName").getTextContent());
            this.elementData.setControlType(XMLHandler.getSubNode(elementData, "controlType").getTextContent());
            this.elementData.setIndexForControlType(XMLHandler.getSubNode(elementData, "indexForControlType").getTextContent());
            this.elementData.setAcceleratorKey(XMLHandler.getSubNode(elementData, "acceleratorKey").getTextContent());
            this.elementData.setAccessKey(XMLHandler.getSubNode(elementData, "accessKey").getTextContent());
            this.elementData.setHelpText(XMLHandler.getSubNode(elementData, "helpText").getTextContent());
            this.elementData.setLocalizedControlType(XMLHandler.getSubNode(elementData, "localizedControlType").getTextContent());
            this.elementData.setProcessInfo(XMLHandler.getSubNode(elementData, "processInfo").getTextContent());
            this.elementData.setSupportedPatterns(XMLHandler.getSubNode(elementData, "supportedPatterns").getTextContent());
            this.elementData.setFrameworkId(XMLHandler.getSubNode(elementData, "frameworkId").getTextContent());
        }

        this.criteria = Criteria.getEnum(XMLHandler.getTagValue(stepnode, "criteria"));
        this.criteriaValue = XMLHandler.getTagValue(stepnode, "criteriaValue");
        this.elementIndex = XMLHandler.getTagValue(stepnode, "elementIndex");
        this.rowIndex = XMLHandler.getTagValue(stepnode, "rowIndex");
        this.timeout = XMLHandler.getTagValue(stepnode, "timeout");
        Node tableLoopNodes = XMLHandler.getSubNode(stepnode, "tableLoopFields");
        // Counts the field children of tableLoopFields; each one becomes a TableLoopFields parsed
        // from its column and outputField tags.
        int count = XMLHandler.countNodes(tableLoopNodes, "field");

        for(int i = 0; i < count; ++i) {
            Node tableLoopNode = XMLHandler.getSubNodeByNr(tableLoopNodes, "field", i);
            TableLoopFields tableLoopField = new TableLoopFields(tableLoopNode);
            // Appended to the current list, so any entries already there stay ahead of the loaded
            // ones.
            this.tableLoopFields.add(tableLoopField);
        }

    }

    /**
     * Builds the step XML with the same tag names that loadXML looks up. Because loading goes by
     * name, the order of tags written here does not matter to loadXML.
     */
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        retval.append("        ").append(XMLHandler.addTagValue("windowPath", this.getWindowPath())).append(Const.CR);
        // The elementData block is written only when an element is set, which matches the optional
        // read in loadXML.
        if (this.elementData != null) {
            retval.append("      ").append("<elementData>");
            retval.append("        ").append(XMLHandler.addTagValue("absolutePath", this.elementData.getAbsolutePath())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("XPath", this.elementData.getXPath())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("automationId", this.elementData.getAutomationId())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("indexForAutomationId", this.elementData.getIndexForAutomationId())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("name", this.elementData.getName())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("indexForName", this.elementData.getIndexForName())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("className", this.elementData.getClassName())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("indexForClassName", this.elementData.getIndexForClassName())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("controlType", this.elementData.getControlType())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("indexForControlType", this.elementData.getIndexForControlType())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("acceleratorKey", this.elementData.getAcceleratorKey())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("accessKey", this.elementData.getAccessKey())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("helpText", this.elementData.getHelpText())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("localizedControlType", this.elementData.getLocalizedControlType())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("processInfo", this.elementData.getProcessInfo())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("supportedPatterns", this.elementData.getSupportedPatterns())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("frameworkId", this.elementData.getFrameworkId())).append(Const.CR);
            retval.append("      ").append("</elementData>");
        }

        // A null enum is written as a null tag value rather than calling toString on it.
        retval.append("      ").append(XMLHandler.addTagValue("actionType", Objects.nonNull(this.getActionType()) ? this.getActionType().toString() : null));
        retval.append(XMLHandler.addTagValue("criteria", Objects.nonNull(this.getCriteria()) ? this.getCriteria().toString() : null)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("criteriaValue", this.criteriaValue)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("elementIndex", this.elementIndex)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("timeout", this.timeout)).append(Const.CR);
        retval.append("      ").append(XMLHandler.addTagValue("rowIndex", this.rowIndex));
        retval.append("      ").append("<tableLoopFields>");
        // Each loop field writes its own field element inside the tableLoopFields wrapper.
        Iterator fieldIterator = this.tableLoopFields.iterator();

        while(fieldIterator.hasNext()) {
            TableLoopFields field = (TableLoopFields)fieldIterator.next();
            retval.append(field.getXML());
        }

        retval.append("      ").append("</tableLoopFields>");
        retval.append(super.getXML());
        return retval.toString();
    }

    /**
     * Appends String fields to the incoming row layout: first one per loop field with a non-blank
     * output name, in list order, then the output field. Example: loop outputs "Name" and "" with
     * output "Status" add Name and then Status, and the blank entry is skipped.
     */
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {
        Iterator fieldIterator = this.tableLoopFields.iterator();

        while(fieldIterator.hasNext()) {
            TableLoopFields fields = (TableLoopFields)fieldIterator.next();
            if (StringUtils.isNotBlank(fields.getLoopOutputField())) {
                ValueMetaInterface v = new ValueMetaString(fields.getLoopOutputField());
                // Marks the new field as produced by this step.
                v.setOrigin(name);
                inputRowMeta.addValueMeta(v);
            }
        }

        if (StringUtils.isNotBlank(this.output)) {
            ValueMetaInterface v = new ValueMetaString(this.output);
            v.setOrigin(name);
            inputRowMeta.addValueMeta(v);
        }

    }

    /**
     * Fills the settings from a chosen element, an action name and a criteria name, and takes
     * optional values from additionalData with these defaults: an empty string for windowPath,
     * criteriaValue and timeout, and "0" for elementIndex. elementData and additionalData must be
     * non-null, because the map is read and the stored element's window path is set right away.
     * rowIndex, tableLoopFields, value and output are left as they are.
     */
    public void setElementAttributes(ElementData elementData, String action, String criteria, Map<String, String> additionalData) {
        // Looks up by name through tableEventFromName and criteriaFromName, not through the
        // getEnum lookups that loadXML uses.
        this.setActionType(TableEvents.tableEventFromName(action));
        this.setElementData(elementData);
        this.windowPath = additionalData.getOrDefault("windowPath", "");
        this.getElementData().setWindowPath(this.getWindowPath());
        this.criteria = Criteria.criteriaFromName(criteria);
        this.criteriaValue = additionalData.getOrDefault("criteriaValue", "");
        this.elementIndex = additionalData.getOrDefault("elementIndex", "0");
        this.setTimeout(additionalData.getOrDefault("timeout", ""));
    }

    /**
     * Turns on error handling support for this step; every other property falls back to the base
     * class answer.
     */
    public boolean isPropertySupported(StepMetaProperty property) {
        switch (property) {
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported(property);
        }
    }
}
