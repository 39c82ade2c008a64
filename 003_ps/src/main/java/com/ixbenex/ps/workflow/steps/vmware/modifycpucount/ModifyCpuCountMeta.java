package com.ixbenex.ps.workflow.steps.vmware.modifycpucount;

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
 * Step UI related metadata.
 */

@Step(id = "VMware_ModifyCpuCount", meteringUnits = 5, i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.modifycpucount",
		name = "VMware.ModifyCpuCount.StepName", description = "VMware.ModifyCpuCount.Description",
		categoryDescription = "VMware.ModifyCpuCount.Category", image = "com/ixbenex/ps/VMware_ModifyCpuCount.svg", documentationUrl = "www.docs.example")
public class ModifyCpuCountMeta extends VMwareBaseMeta {

	/**
	 * To store the new CPU count value, while modifying.
	 */
	private String newCPUCount;

	/**
	 * Bundle used to resolve this step's message keys in check().
	 */
	private static Class<?> PKG = ModifyCpuCountMeta.class;

	/**
	 * This will return VM CPU count attribute value.
	 *
	 * @return Modified VM CPU count attribute value for which VM attribute to be updated.
	 */
	public String getNewCPUCount() {
		return newCPUCount;
	}

	/**
	 * To set VM CPU count attribute value which to be updated.
	 *
	 * @param newCPUCount
	 */
	public void setNewCPUCount(String newCPUCount) {
		this.newCPUCount = newCPUCount;
	}

	/**
	 * This method creates a new instance of the StepInterface class
	 * 
	 * @see com.ixbenex.ps.workflow.step.StepMetaInterface#getStep(com.ixbenex.ps.workflow.step.StepMeta,
	 *      com.ixbenex.ps.workflow.step.StepDataInterface, int,
	 *      com.ixbenex.ps.workflow.WorkflowMeta,
	 *      com.ixbenex.ps.workflow.Workflow)
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		// Called by the framework to create the runtime step for each copy.
		return new ModifyCpuCount(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	/**
	 * This method returns a new instance of the StepDataInterface class
	 * 
	 * @see com.ixbenex.ps.workflow.step.StepMetaInterface#getStepData()
	 * @return ModifyCpuCountData Instance of ModifyCpuCountData
	 */
	@Override
	public StepDataInterface getStepData() {
		// ModifyCpuCountData adds nothing to VMwareBaseData; a fresh instance is returned per
		// call.
		return new ModifyCpuCountData();
	}

	/**
	 * This method is used to load metadata from XML.
	 * 
	 * @param stepnode
	 *            Step Node
	 * @param databases
	 *            Database metadata objects
	 * @param metaStore
	 *            IMetaStore instance
	 * @throws com.ixbenex.ps.core.exception.ProcessStudioXMLException
	 */
	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
		// The three flags tell the base class which shared fields to read; they must match those
		// passed to getXML and check so the saved and loaded fields agree.
		super.loadXML(stepnode, databases, metaStore, true, false, false);
		// A missing tag leaves the count null, which check reports as missing.
		newCPUCount = XMLHandler.getTagValue(stepnode, "newCPUCount");
	}

	/**
	 * This method is used to get XML string.
	 * 
	 * @throws com.ixbenex.ps.core.exception.ProcessStudioException
	 */
	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		// Base XML first, then this step's tag; the tag name must match the one read in loadXML.
		retval.append(super.getXML(true, false, false));
		// The stored value may be a field name or variable reference, so it is saved as text and
		// only resolved and validated at run time.
		retval.append("      ").append(XMLHandler.addTagValue("newCPUCount", newCPUCount));
		return retval.toString();
	}

	/**
	 * This method checks all the values (typed in by the user) in the meta-data
	 * dialog.
	 * 
	 * @param remarks
	 *            is the list of CheckResult remarks.
	 * @param workflowMeta
	 *            is the meta-data of the workflow (transformation) to optionally
	 *            reference in the remarks.
	 * @param stepMeta
	 *            is the stepMeta to help checking.
	 * @param prev
	 *            is the fields coming from a previous step.
	 * @param input
	 *            is the input step's names.
	 * @param output
	 *            is the output step's names
	 * @param info
	 *            the fields that are used as information by the step from infoSteps.
	 * @param space
	 *            the space to use
	 * @param repository
	 *            the repository to verify repository connections with
	 * @param metaStore
	 *            the metastore to load external metadata with
	 */
	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		// Same base flags as loadXML and getXML, so the shared connection fields get the matching
		// checks.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false);
		CheckResult checkResult = null;
		// Only emptiness can be checked at design time; numeric and non-zero rules are applied per
		// row once the value is resolved.
		if (StringUtils.isBlank(newCPUCount)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "VMware.ModifyCpuCount.Missing.NewCPUCount"), stepMeta);
			remarks.add(checkResult);
		}
	}
}
