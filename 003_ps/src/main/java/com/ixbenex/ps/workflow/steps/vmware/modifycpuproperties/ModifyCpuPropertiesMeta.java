/*
 * Configuration for the CPU modification step. It holds three optional settings as raw strings,
 * which may contain variables, and saves them to and loads them from XML next to the shared VMware
 * connection fields. It also creates the step and its data object for the engine. The base
 * loadXML, getXML and check calls all get the same true/false/false flags, so the same set of base
 * fields is read, written and checked. check reports an error only when all three CPU settings are
 * blank, which is the same rule the step applies at run time.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifycpuproperties;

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
 * Registers the step under the id VMware_ModifyCpuProperties; the name, description and category
 * are message keys looked up in the given i18n package.
 */
@Step(id = "VMware_ModifyCpuProperties", meteringUnits = 5, i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.modifycpuproperties", name = "VMware.ModifyCpuProperties.StepName", description = "VMware.ModifyCpuProperties.Description", categoryDescription = "VMware.ModifyCpuProperties.Category", image = "com/ixbenex/ps/VMware_ModifyCpuProperties.svg", documentationUrl = "www.ixbenex.com")
public class ModifyCpuPropertiesMeta extends VMwareBaseMeta {

	/**
	 * Raw configured values, resolved per row by the step; a blank value means that setting is
	 * left out of the request.
	 */
	private String coresPerSocket, enableCPUHotAdd, enableCPUHotRemove;

	private static Class<?> PKG = ModifyCpuPropertiesMeta.class;

	public String getCoresPerSocket() {
		return coresPerSocket;
	}

	public void setCoresPerSocket(String coresPerSocket) {
		this.coresPerSocket = coresPerSocket;
	}

	public String getEnableCPUHotAdd() {
		return enableCPUHotAdd;
	}

	public void setEnableCPUHotAdd(String enableCPUHotAdd) {
		this.enableCPUHotAdd = enableCPUHotAdd;
	}

	public String getEnableCPUHotRemove() {
		return enableCPUHotRemove;
	}

	public void setEnableCPUHotRemove(String enableCPUHotRemove) {
		this.enableCPUHotRemove = enableCPUHotRemove;
	}

	/**
	 * Called by the engine to create each running copy of the step from this configuration.
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow) {
		return new ModifyCpuProperties(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new ModifyCpuPropertiesData();
	}

	/**
	 * The tag names read here must match the ones getXML writes, or saved settings will not
	 * survive a reload.
	 */
	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
		super.loadXML(stepnode, databases, metaStore, true, false, false);
		coresPerSocket = XMLHandler.getTagValue(stepnode, "coresPerSocket");
		enableCPUHotAdd = XMLHandler.getTagValue(stepnode, "enableCPUHotAdd");
		enableCPUHotRemove = XMLHandler.getTagValue(stepnode, "enableCPUHotRemove");
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();

		retval.append(super.getXML(true, false, false));

		// Each setting is written as its own tag, indented six spaces, after the base connection
		// fields.
		retval.append("      ").append(XMLHandler.addTagValue("coresPerSocket", coresPerSocket));
		retval.append("      ").append(XMLHandler.addTagValue("enableCPUHotAdd", enableCPUHotAdd));
		retval.append("      ").append(XMLHandler.addTagValue("enableCPUHotRemove", enableCPUHotRemove));
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {

		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false);

		CheckResult checkResult = null;
		// Only the raw values are tested here, so a variable that resolves to blank passes this
		// check and is caught later by validateStepFields.
		if (StringUtils.isBlank(coresPerSocket) && StringUtils.isBlank(enableCPUHotAdd) && StringUtils.isBlank(enableCPUHotRemove)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "VMware.ModifyCpuProperties.Exception.EmptyFields"), stepMeta);
			remarks.add(checkResult);
		}
	}
}
