/*
 * Describes a Windows text-write step as a list of TextWriteFieldsAction entries plus a step-level
 * timeout string. loadXML fills the list from the setTextFields block and getXML writes it back in
 * the same layout, while setElementAttributes appends one entry built from recorded element data.
 * check flags an empty list and, for each entry, a missing action type or text. getStep and
 * getStepData create the TextWriteAction that runs these entries and the TextWriteActionData it
 * uses.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction;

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
import com.ixbenex.ps.windows.ElementData;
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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextWriteEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * This is an Annotative Support to set the Step description to your Custom Step
 */
@Step(id = "Windows-App-GUI-Write", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction",
    name = "Windows.TextAction.Write.StepName", description = "Windows.TextAction.Write.Description",
    categoryDescription = "Windows.Category",
    image = "com/ixbenex/ps/write.svg", documentationUrl = "https://vendor.example")

public class TextWriteActionMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {
    private static Class<?> PKG = TextWriteActionMeta.class;
    /**
     * Kept as text so it can hold a variable; TextWriteAction substitutes and parses it for each
     * row, falling back to 10 when it is blank.
     */
    private String timeout;

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public TextWriteActionMeta() {
        Utils.getInstance();
    }

    /**
     * Starts empty; loadXML and setElementAttributes append to it, and neither clears it.
     */
    private List<TextWriteFieldsAction> setTextFields = new ArrayList<>();

    public List<TextWriteFieldsAction> getSetTextFields() {
        return setTextFields;
    }

    public void setSetTextFields(List<TextWriteFieldsAction> setTextFields) {
        this.setTextFields = setTextFields;
    }

    /**
     * Does nothing, so a new step starts with no fields and a null timeout.
     */
    public void setDefault() {
    }

    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                 WorkflowMeta workflowMeta, Workflow workflow) {
        return new TextWriteAction(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    public StepDataInterface getStepData() {
        return new TextWriteActionData();
    }

    /**
     * Reads every `field` child of setTextFields in document order, so the entry order, and with
     * it the write order at run time, follows the XML. The timeout tag is read directly under
     * stepNode.
     */
    public void loadXML(Node stepNode, List<DatabaseMeta> databases, IMetaStore iMetaStore)
            throws ProcessStudioXMLException {
        Node setTextNodes = XMLHandler.getSubNode(stepNode, "setTextFields");
        int count = XMLHandler.countNodes(setTextNodes, "field");
        for (int i = 0; i < count; i++) {

            Node setTextNode = XMLHandler.getSubNodeByNr(setTextNodes, "field", i);
            TextWriteFieldsAction fileInputFiled = new TextWriteFieldsAction(setTextNode);
            setTextFields.add(fileInputFiled);

        }

        this.timeout = XMLHandler.getTagValue(stepNode, "timeout");

    }

    /**
     * Each entry supplies its own `field` element inside the setTextFields wrapper, followed by
     * the timeout tag, matching the names loadXML reads.
     */
    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());

        retval.append("      ").append("<setTextFields>");
        for (TextWriteFieldsAction field : setTextFields) {

            retval.append(field.getXML());
        }

        retval.append("      ").append("</setTextFields>");
        retval.append(XMLHandler.addTagValue("timeout", this.getTimeout()));
        retval.append(super.getXML());
        return retval.toString();
    }

    /**
     * Stops after one error when the list is empty. Otherwise every entry is checked and each
     * problem is reported with its 1-based row number, so entry 2 missing both action type and
     * text gives two errors. Window path, criteria and index are not checked here; they are
     * validated after substitution in TextWriteAction.
     */
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface rowMetaInterface, String[] strings, String[] strings2,
                      RowMetaInterface rowMetaInterface2, VariableSpace variableSpace, Repository repository,
                      IMetaStore iMetaStore) {

        if (getSetTextFields().isEmpty()) {

            CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString(PKG, "Windows.TextAction.Write.FailedToGetWriteParameters.ErrorDescription"),
                    stepMeta);
            remarks.add(checkResult);

            return;// no point in continuing

        }

        for (int i = 0; i < getSetTextFields().size(); i++) {
            TextWriteFieldsAction fields = getSetTextFields().get(i);

            int rowNumber = i + 1;
            if (fields.getActionType() == null || StringUtils.isBlank(fields.getActionType().getDisplayName())) {
                CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                        BaseMessages.getString(PKG,
                                "Windows.TextAction.Write.FailedToGetWriteType.ErrorDescription",
                                (rowNumber)),
                        stepMeta);
                remarks.add(checkResult);
            }

            if (StringUtils.isBlank(fields.getText())) {
                CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                        BaseMessages.getString(PKG,
                                "Windows.TextAction.Write.FailedToGetInput.ErrorDescription",
                                (rowNumber)),
                        stepMeta);
                remarks.add(checkResult);
            }

        }

    }

    /**
     * Builds a new entry from a recorded element and appends it; elementData must be non-null
     * because its toString is taken. Missing map keys default to an empty string, except setAction
     * and Value, which become null. Because the timeout belongs to the step, each call replaces it
     * with the latest value, or with an empty string, which TextWriteAction treats as the default.
     */
    @Override
    public void setElementAttributes(ElementData elementData, String action, String criteria, Map<String, String> additionalData) {
        TextWriteFieldsAction tRowAction = new TextWriteFieldsAction();
        tRowAction.setElementData(elementData);
        tRowAction.setWindowPath(additionalData.getOrDefault("windowPath", ""));
        tRowAction.setActionType(TextWriteEvents.writeEventFromName(additionalData.get("setAction")));
        tRowAction.setCriteria(Criteria.criteriaFromName(criteria));
        tRowAction.setCriteriaValue(additionalData.getOrDefault("criteriaValue", ""));
        tRowAction.setElementIndex(additionalData.getOrDefault("elementIndex", ""));
        tRowAction.setText(additionalData.get("Value"));
        tRowAction.setElementString(elementData.toString());
        getSetTextFields().add(tRowAction);
        setTimeout(additionalData.getOrDefault("timeout", ""));
    }

    /**
     * Loop and error handling are reported as supported; every other property is answered by
     * BaseStepMeta.
     */
    @Override
    public boolean isPropertySupported(StepMetaProperty property){
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported(property);
        }
    }
}
