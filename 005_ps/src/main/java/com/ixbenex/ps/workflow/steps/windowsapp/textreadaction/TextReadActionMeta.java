/*
 * Configuration for the Windows read step: an ordered list of read rows, a timeout string and an
 * output string. It creates the runtime step and its data holder, and saves and loads itself as
 * XML. At design time it also declares the output fields and validates the read rows.
 * setElementAttributes adds one read row from a recorded element and a map of settings, so a step
 * can be built up one element at a time.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textreadaction;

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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextReadEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step with its id, message package, category and icon; name and description are
 * message keys resolved in that package.
 */
@Step(id = "Windows-App-GUI-Read", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.textreadaction", name = "Windows.TextAction.Read.StepName", description = "Windows.TextAction.Read.Description", categoryDescription = "Windows.Category", image = "com/ixbenex/ps/read.svg", documentationUrl = "https://docs.example")
public class TextReadActionMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {
    private static Class<?> PKG = TextReadActionMeta.class;
    /**
     * One entry per element read; list order decides output field order and where each result
     * lands in the row.
     */
    private List<TextReadRowAction> textRow;
    /**
     * Kept as text so it can hold variables; processRow substitutes and parses it per read row,
     * and uses 10 when it is blank.
     */
    private String timeout;
    private String output;

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    /**
     * Starts with an empty, mutable list because loadXML and setElementAttributes append to it.
     */
    public TextReadActionMeta() {
        textRow = new ArrayList<>();
        Utils.getInstance();
    }

    public List<TextReadRowAction> getTextRow() {
        return textRow;
    }

    public void setGetTextRow(List<TextReadRowAction> getTextRow) {
        this.textRow = getTextRow;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    /**
     * Nothing to set: a new step has no read rows and a null timeout.
     */
    public void setDefault() {

    }

    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                 WorkflowMeta workflowMeta, Workflow workflow) {
        return new TextReadAction(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    public StepDataInterface getStepData() {
        return new TextReadActionData();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        // Each "field" node under getTextRow becomes one read row, parsed by TextReadRowAction's
        // constructor and appended in document order.
        Node getTextRowNode = XMLHandler.getSubNode(stepnode, "getTextRow");
        int count = XMLHandler.countNodes(getTextRowNode, "field");
        for (int i = 0; i < count; i++) {
            Node getTextNode = XMLHandler.getSubNodeByNr(getTextRowNode, "field", i);
            TextReadRowAction getTextField = new TextReadRowAction(getTextNode);
            textRow.add(getTextField);
        }
        timeout = XMLHandler.getTagValue(stepnode, "timeout");
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        retval.append("      ").append("<getTextRow>");
        for (TextReadRowAction field : textRow) {
            retval.append(field.getXML());
        }
        retval.append("      ").append("</getTextRow>");
        retval.append(XMLHandler.addTagValue("timeout", getTimeout()));
        retval.append(super.getXML());
        return retval.toString();
    }

    /**
     * Design-time layout: adds one string field, whose origin is this step, for each read row with
     * a non-blank output name.
     */
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {
        for (TextReadRowAction fields : textRow) {
            if (StringUtils.isNotBlank(fields.getOutputField())) {
                ValueMetaInterface v = new ValueMetaString(fields.getOutputField());
                v.setOrigin(name);
                inputRowMeta.addValueMeta(v);
            }
        }
    }

    /**
     * An empty list gives one error and stops. Otherwise each read row is checked for a blank
     * action display name, a blank output name and a repeated output name, numbered from 1. For
     * example, outputs "a", "b", "a" flag row 3 as a duplicate. Two rows with a null output both
     * get a missing-output error, and the second is also flagged as a duplicate, because null is
     * stored in the list too.
     */
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
                      Repository repository, IMetaStore metaStore) {
        CheckResultInterface checkResult;
        ArrayList<String> outputFieldNames = new ArrayList<>();
        if (getTextRow().isEmpty()) {
            checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
                    BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetReadParameters.ErrorDescription"),
                    stepMeta);
            remarks.add(checkResult);
            return;
        }
        for (int i = 0; i < getTextRow().size(); i++) {
            TextReadRowAction fields = getTextRow().get(i);
            int rowNumber = i + 1;
            if (StringUtils.isBlank(fields.getActionType().getDisplayName())) {
                checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
                        BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetReadType.ErrorDescription",
                                rowNumber),
                        stepMeta);
                remarks.add(checkResult);
            }
            if (StringUtils.isBlank(fields.getOutputField())) {
                checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
                        BaseMessages.getString(PKG, "Windows.TextAction.Read.FailedToGetOutput.ErrorDescription",
                                rowNumber),
                        stepMeta);
                remarks.add(checkResult);
            }
            if (outputFieldNames.contains(fields.getOutputField())) {
                checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
                        BaseMessages.getString(PKG, "Windows.TextAction.Read.DuplicateFieldOutput.ErrorDescription",
                                rowNumber),
                        stepMeta);
                remarks.add(checkResult);
            } else {
                outputFieldNames.add(fields.getOutputField());
            }
        }
    }

    @Override
    public void setElementAttributes(ElementData elementData, String action, String criteria,
                                     Map<String, String> additionalData) {
        // Missing windowPath, criteriaValue and elementIndex become empty strings, while missing
        // getAction and outVariable stay null. Each call appends a new read row, and the step
        // timeout is replaced, so the last call's timeout wins.
        TextReadRowAction tRowAction = new TextReadRowAction();
        tRowAction.setElementData(elementData);
        tRowAction.setWindowPath(additionalData.getOrDefault("windowPath", ""));
        tRowAction.setCriteria(Criteria.criteriaFromName(criteria));
        tRowAction.setCriteriaValue(additionalData.getOrDefault("criteriaValue", ""));
        tRowAction.setElementIndex(additionalData.getOrDefault("elementIndex", ""));
        tRowAction.setActionType(TextReadEvents.textReadEventFromName(additionalData.get("getAction")));
        tRowAction.setOutputField(additionalData.get("outVariable"));
        tRowAction.setElementString(elementData.toString());
        getTextRow().add(tRowAction);
        this.setTimeout(additionalData.getOrDefault("timeout", ""));
    }

    @Override
    public boolean isPropertySupported(StepMetaProperty property) {
        // Lets the step run inside loops and use error handling; all other properties follow the
        // base class.
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported(property);
        }
    }
}
