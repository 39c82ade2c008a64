/*
 * Describes the disk utilization step. It extends the shared Windows connection settings with two
 * lists of form fields, saves and loads them as inputFields and outputFields sections, and creates
 * the step and its data object. The inputFields list drives the run: each entry becomes one String
 * output field in getFields and one column in the step's rows. check adds an error when nothing is
 * selected, and isPropertySupported turns off loop, error handling and debug support.
 */
package com.ixbenex.ps.workflow.steps.windows.getdiskutilization;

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
import com.ixbenex.ps.workflow.step.StepIOMeta;
import com.ixbenex.ps.workflow.step.StepIOMetaInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaProperty;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;
import com.ixbenex.ps.workflow.steps.windows.util.Windows_FormFields;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step under the id Windows_GetDiskUtilization; its name, description and category
 * are message keys resolved in the given i18n package.
 */
@Step(id = "Windows_GetDiskUtilization", i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.getdiskutilization", name = "GetDiskUtilization.StepName", description = "GetDiskUtilization.Description", categoryDescription = "GetDiskUtilization.Category", image = "com/ixbenex/ps/Windows_GetDiskUtilization.svg", documentationUrl = "www.ixbenex.com", meteringUnits = 5)
public class GetDiskUtilizationMeta extends WindowsBaseMeta {

    /**
     * Selected fields: fieldName must equal one of the step's column labels, and fieldValue names
     * the resulting output field.
     */
    private List<Windows_FormFields> inputFields = new ArrayList<Windows_FormFields>();
    /**
     * Only stored and read back through loadXML and getXML in this class.
     */
    private List<Windows_FormFields> outputFields = new ArrayList<Windows_FormFields>();

    private static Class<?> PKG = GetDiskUtilizationMeta.class;


    public void setInputFields(List<Windows_FormFields> inputFields) {
        this.inputFields = inputFields;
    }

    public List<Windows_FormFields> getInputFields() {
        return inputFields;
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        return new GetDiskUtilization(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    @Override
    public StepDataInterface getStepData() {
        return new GetDiskUtilizationData();
    }

    public StepIOMetaInterface getStepIOMeta() {
        return new StepIOMeta(false, true, false, false, false, false);
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws ProcessStudioXMLException {
        // The parent reads the connection settings first; field entries are then appended to the
        // current lists, which are not cleared first.
        super.loadXML(stepnode, databases, metaStore);
        Node windowsFieldNodes = XMLHandler.getSubNode(stepnode, "inputFields");
        int count = XMLHandler.countNodes(windowsFieldNodes, "windowsformfield");
        for (int i = 0; i < count; i++) {
            Node windowsFieldsNode = XMLHandler.getSubNodeByNr(windowsFieldNodes, "windowsformfield", i);
            Windows_FormFields windowsField = new Windows_FormFields(windowsFieldsNode);
            inputFields.add(windowsField);
        }
        windowsFieldNodes = XMLHandler.getSubNode(stepnode, "outputFields");
        count = XMLHandler.countNodes(windowsFieldNodes, "windowsformfield");
        for (int i = 0; i < count; i++) {
            Node windowsFieldsNode = XMLHandler.getSubNodeByNr(windowsFieldNodes, "windowsformfield", i);
            Windows_FormFields windowsField = new Windows_FormFields(windowsFieldsNode);
            outputFields.add(windowsField);
        }
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        // Entries go inside inputFields and outputFields wrapper tags, which loadXML looks up by
        // the same names; each entry's own XML is appended as is.
        retval.append("      ").append("<inputFields>");
        for (Windows_FormFields windowsField : inputFields) {
            retval.append(windowsField.getXML());
        }
        retval.append("      ").append("</inputFields>");
        retval.append("      ").append("<outputFields>");
        for (Windows_FormFields windowsField : outputFields) {
            retval.append(windowsField.getXML());
        }
        retval.append("      ").append("</outputFields>");
        return retval.toString();
    }


    @Override
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {
        // Appends one String field per selected entry to the row metadata passed in, named by its
        // field value and tagged with this step's name as origin; the step builds the same names
        // in addOutputMeta.
        for (int i = 0; i < inputFields.size(); i++) {
            ValueMetaInterface v = new ValueMetaString(getInputFields().get(i).getFieldValue());
            v.setOrigin(name);
            inputRowMeta.addValueMeta(v);
        }
    }


    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
                      IMetaStore metaStore) {
        // Runs the base host, user and password checks, then adds an error for an empty field
        // selection, which the step also rejects at run time.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
        CheckResult checkResult;
        if (this.getInputFields().isEmpty()) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG,
                    "GetDiskUtilization.Empty.FailedToSelectAtleasetOneOutputField.ErrorDescription"), stepMeta);
            remarks.add(checkResult);
        }
    }

    @Override
    public boolean isPropertySupported(StepMetaProperty property) {
        // Unlike the base class, loop, error handling and debug all report unsupported; other
        // properties fall through to WindowsBaseMeta, which hands them to its parent.
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return false;
            case SUPPORTS_DEBUG:
                return false;
        }
        return super.isPropertySupported(property);
    }

}
