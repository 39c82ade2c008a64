/*
 * Defines a power-on step with no settings of its own; the connection and VM name fields come from
 * VMwareBaseMeta. getStep and getStepData pair a PowerOnVm with a PowerOnVmData for the framework.
 * loadXML, getXML and check just delegate, each passing the base class the same flags (true,
 * false, false), so saved XML reloads and checks the same fields.
 */
package com.ixbenex.ps.workflow.steps.vmware.poweronvm;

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
 * Registers id VMware_PowerOnVm. The name, description and category values are message keys
 * resolved in the i18nPackageName bundle.
 */
@Step(
	id  = "VMware_PowerOnVm", meteringUnits = 5,
	i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.poweronvm",
	name = "VMware.PowerOnVM.StepName",
	description = "VMware.PowerOnVM.Description",
	categoryDescription = "VMware.PowerOnVM.Category",
	image = "com/ixbenex/ps/VMware_PowerOnVm.svg",
	documentationUrl = "www.vendor.example")
public class PowerOnVmMeta extends VMwareBaseMeta {

	@Override
	public StepInterface getStep(	StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
									WorkflowMeta workflowMeta, Workflow workflow ) {
		// Returns a new step instance on each call. The step reads its settings from the meta
		// object that the framework passes into processRow.
		return new PowerOnVm( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
	}

	@Override
	public StepDataInterface getStepData() {
		return new PowerOnVmData();
	}

	@Override
	public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore )
		throws ProcessStudioXMLException {
		super.loadXML( stepnode, databases, metaStore, true, false, false );
  	}

	@Override
	public String getXML() throws ProcessStudioException  {
		StringBuilder retval = new StringBuilder();
		// The output is only the base class XML. A setting added to this class would need both a
		// tag here and a matching read in loadXML.
		retval.append( super.getXML( true, false, false ) );
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
					  RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
					  Repository repository, IMetaStore metaStore ) {
		// Adds no remarks of its own; validation of the inherited fields is left to the base
		// class.
		super.check( remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false );
	}
}
