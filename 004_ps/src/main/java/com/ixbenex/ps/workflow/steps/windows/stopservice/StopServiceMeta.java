/*
 * Describes the Stop Service workflow step. The @Step annotation registers it, and getStep and
 * getStepData supply the StopServiceStep runner and an empty StopServiceData. Host, credentials,
 * service name and the force-stop setting all live in inherited WindowsBaseMeta fields, so XML
 * loading and writing delegate fully to the base class. check adds an error remark when the
 * service name is blank; force stop is checked later, per row, by the step.
 */
package com.ixbenex.ps.workflow.steps.windows.stopservice;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * The class which returns instances of all classes required for the step. It also checks the serviceName
 * which is required to stop a service on remote Windows machine. 
 */
@Step(id = "Windows_StopService", i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.stopservice",
		name = "StopService.StepName", description = "StopService.Description", categoryDescription = "StopService.Category", 
		image = "com/ixbenex/ps/Windows_StopService.svg", 
		documentationUrl = "www.ixbenex.com", 
		meteringUnits = 5)
public class StopServiceMeta extends WindowsBaseMeta{
	
	/**
	 * Messages resolve through WindowsBaseMeta, so both Windows service steps share one message
	 * bundle.
	 */
	private static Class<?> PKG_BASE = WindowsBaseMeta.class;

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		// Each step copy gets its own runner, and copyNr is passed through.
		return new StopServiceStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new StopServiceData();
	}
	
	@Override
	public void loadXML( Node stepnode, List<DatabaseMeta> databases,
			IMetaStore metaStore ) throws ProcessStudioXMLException {
		// The inherited loader reads every setting, because this class declares no fields of its
		// own.
		super.loadXML(stepnode, databases, metaStore);
	}
	
	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		// Serialization is exactly the base class output, which keeps it matched with loadXML.
		retval.append( super.getXML() );
		return retval.toString();
	}
	
	@Override
	public void check( List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore ) {
		CheckResult checkResult = null;
		// Base remarks are added first, and the service-name remark follows them.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		// Null, empty and whitespace-only names all count as blank and add one error remark each
		// time check runs.
		if (StringUtils.isBlank(serviceName)) {
			// 4 = error result type
			checkResult = new CheckResult( CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), stepMeta );
			remarks.add( checkResult );
		}
	}
}
