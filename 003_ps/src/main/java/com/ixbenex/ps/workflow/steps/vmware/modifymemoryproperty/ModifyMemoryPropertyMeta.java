/*
 * Holds the settings of the memory hot-add step and registers the step with the workflow engine
 * through the Step annotation. Besides the vCenter fields inherited from VMwareBaseMeta, it stores
 * one setting of its own, the hot-add value. It saves that value to the step XML, loads it back,
 * and checks at design time that it is not blank. It also acts as the factory for the step's
 * runtime object and for its per-run data.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemoryproperty;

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
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step under this id; the name, description and category are message keys resolved
 * in the given i18n package.
 */
@Step( id = "VMware_ModifyMemoryProperty", meteringUnits = 5,
	    i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.modifymemoryproperty",
	    name = "VMware.ModifyMemoryProperty.StepName",
	    description = "VMware.ModifyMemoryProperty.Description",
	    categoryDescription = "VMware.ModifyMemoryProperty.Category",
	    image = "com/ixbenex/ps/VMware_ModifyMemoryProperty.svg",
	    documentationUrl = "www.vendor.example")
public class ModifyMemoryPropertyMeta extends VMwareBaseMeta{

	/**
	 * Raw configured text, which getFieldValueForStep resolves against each row and the variables
	 * at run time.
	 */
	private String enableMemoryHotAdd;

	private static Class<?> PKG = ModifyMemoryPropertyMeta.class;

    public String getEnableMemoryHotAdd() {
		return enableMemoryHotAdd;
	}

	public void setEnableMemoryHotAdd(String enableMemoryHotAdd) {
		this.enableMemoryHotAdd = enableMemoryHotAdd;
	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new ModifyMemoryProperty(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new ModifyMemoryPropertyData();
	}

	@Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
		// The same three flags are passed to getXML and check, so the base fields that are read,
		// written and checked stay the same set.
		super.loadXML(stepnode, databases, metaStore, true, false, false);
		// The tag name must match the one written by getXML, or a saved value is not read back.
		enableMemoryHotAdd = XMLHandler.getTagValue(stepnode, "enableMemoryHotAdd");
	}

    @Override
    public String getXML() throws ProcessStudioException{
        StringBuilder retval = new StringBuilder();

        retval.append(super.getXML(true, false, false));

		// Appended after the base XML, under the tag that loadXML reads back.
		retval.append("      ").append(XMLHandler.addTagValue("enableMemoryHotAdd",enableMemoryHotAdd));

		return retval.toString();
    }


    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev,
                      String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
                      IMetaStore metaStore) {
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false);

        // Only blankness is checked at design time; whether the value passes isValidInput is
        // checked for each row at run time by the step.
        CheckResult checkResult = null;

        // check enableMemoryHotAdd
        if (StringUtils.isBlank(enableMemoryHotAdd)) {
            checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages
                    .getString( PKG, "VMware.ModifyMemoryProperty.Missing.EnableMemoryHotAdd"), stepMeta);
            remarks.add(checkResult);
        }

    }

}
