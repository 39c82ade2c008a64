package com.ixbenex.ps.workflow.steps.vmware.converttemplatetovm;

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
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step with the platform; the name, description and category values are message keys
 * resolved from the given i18n package.
 */
@Step(
		id = "VMware_ConvertTemplateToVm",
		meteringUnits = 5,
		i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.converttemplatetovm",
		name = "VMware.ConvertTemplateToVm.StepName",
		description = "VMware.ConvertTemplateToVm.Description",
		categoryDescription = "VMware.ConvertTemplateToVm.Category",
		image = "com/ixbenex/ps/VMware_ConvertTemplateToVm.svg",
		documentationUrl = "www.docs.example"
)
public class ConvertTemplateToVmMeta extends VMwareBaseMeta {

	/**
	 * Stored raw as entered; may be a literal, a variable or a row field name, and is resolved per
	 * row at run time.
	 */
	private String computeResourceType;
	private String computeResourceName;

	public String getComputeResourceType() {
		return computeResourceType;
	}

	public void setComputeResourceType(String computeResourceType) {
		this.computeResourceType = computeResourceType;
	}

	public String getComputeResourceName() {
		return computeResourceName;
	}

	public void setComputeResourceName(String computeResourceName) {
		this.computeResourceName = computeResourceName;
	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		return new ConvertTemplateToVm(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new ConvertTemplateToVmData();
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
		// The boolean flags choose which shared VMware fields the base class loads; they must
		// match those passed to getXML and check, or settings would be lost or checked wrongly.
		super.loadXML(stepnode, databases, metaStore, false, true, false);
		// A tag absent from older saved steps leaves the field unset, which check then reports as
		// missing.
		computeResourceType = XMLHandler.getTagValue(stepnode, "computeResourceType");
		computeResourceName = XMLHandler.getTagValue(stepnode, "computeResourceName");
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();

		// The base fields are written first with the same flags as loadXML, keeping save and load
		// symmetric.
		retval.append(super.getXML(false, true, false));
		retval.append("      ").append(XMLHandler.addTagValue("computeResourceType", computeResourceType));
		retval.append("      ").append(XMLHandler.addTagValue("computeResourceName", computeResourceName));

		return retval.toString();
	}

	/**
	 * Checks the base step fields and that the compute resource fields are not blank after loading the step
	 * 
	 * @param remarks This used to export the CheckResult into check dialog.
	 * @param workflowMeta The object is represents the workflow.
	 * @param stepMeta The object is represent the step.
	 * @param prev It contains the row meta information.
	 * @param input It contains the input row fields.
	 * @param output It contains the output row fields.
	 * @param info This is the object of RowMetaInterface.
	 * @param space This is the object of VariableSpace.
	 * @param metaStore The object is represent the metastore.
	 */
	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		// Shared connection and template fields are checked by the base class with the same flags
		// used for XML handling.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, false, true, false);

		CheckResult checkResult = null;

		// Only blankness is checked here; whether the type is one of the accepted values is
		// verified at run time, after variables and row fields are resolved.
		if (StringUtils.isBlank(this.computeResourceType)) {
			// Severity 4 marks the remark as an error in the check results.
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.ComputeResourceType"), stepMeta);
			remarks.add(checkResult);
		}

		if (StringUtils.isBlank(this.computeResourceName)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.ComputeResourceName"), stepMeta);
			remarks.add(checkResult);
		}
	}
}
