/*
 * Describes the step that turns a virtual machine into a template: the @Step annotation registers
 * it, getStep and getStepData build the ConvertVmToTemplate worker and its data holder, and that
 * worker casts them back when it processes rows. The class adds no settings of its own, so every
 * value the step reads, the vCenter server, port, username, password and VM name, comes from
 * VMwareBaseMeta. loadXML, getXML and check all hand the same flag triple true,false,false to the
 * base class, which keeps saving, loading and checking in agreement.
 */
package com.ixbenex.ps.workflow.steps.vmware.convertvmtotemplate;

import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;

import java.util.List;

import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * This class is responsible for implementing all the step settings. It also describes a few general step methods...
 * 
 */
@Step(id = "VMware_ConvertVmToTemplate", image = "com/ixbenex/ps/VMware_ConvertVmToTemplate.svg", name = "VMware.ConvertVmToTemplate.StepName", description = "VMware.ConvertVmToTemplate.Description", categoryDescription = "VMware.ConvertVmToTemplate.Category", i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.convertvmtotemplate", documentationUrl = "www.stepdocs.example", meteringUnits = 5)
public class ConvertVmToTemplateMeta extends VMwareBaseMeta {

    /**
     * This method will instantiate objects of the ConvertVmToTemplateMeta meta data and of step class and return instance of it.
     * 
     */
    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        // The returned step casts whatever meta and data it receives to ConvertVmToTemplateMeta
        // and ConvertVmToTemplateData, so this factory must stay paired with getStepData below.
        return new ConvertVmToTemplate(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    /**
     * This method has the implementation of step data class and return its instance.
     */
    @Override
    public StepDataInterface getStepData() {
        // Each step copy gets its own data object; processRow fills its inputRowMeta and
        // outputRowMeta on the first row only.
        return new ConvertVmToTemplateData();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {

        // These three flags must match the ones in getXML and check, or a saved step would reload
        // with different base fields than were written.
        super.loadXML(stepnode, databases, metaStore, true, false, false);

    }

    @Override
    public String getXML() throws ProcessStudioException {

        StringBuilder retval = new StringBuilder();

        // The XML holds only base-class tags, because this step has no settings of its own to
        // append.
        retval.append(super.getXML(true, false, false));

        return retval.toString();
    }

    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
            String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {

        // Validation is left entirely to the base class, with the same flag triple used for
        // persistence.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false);
    }
}
