/*
 * Describes the resume-service step for the engine. It creates the step for each copy along with
 * its data object, and it relies on the Windows base class for reading and writing settings. Its
 * design check runs the base checks, then reports an error when the service name is blank. There
 * is no force flag, so the service name is the only setting checked here.
 */
package com.ixbenex.ps.workflow.steps.windows.resumeservice;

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
 * Registers the step under the id Windows_ResumeService; name, description and category are
 * message keys in the given i18n package.
 */
@Step(id = "Windows_ResumeService", i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.resumeservice", name = "ResumeService.StepName", description = "ResumeService.Description", categoryDescription = "ResumeService.Category", image = "com/ixbenex/ps/Windows_ResumeService.svg", documentationUrl = "www.ixbenex.com", meteringUnits = 5)
public class ResumeServiceMeta extends WindowsBaseMeta {

	/**
	 * All messages here come from the bundle shared by the Windows steps.
	 */
	private static Class<?> PKG_BASE = WindowsBaseMeta.class;

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new ResumeServiceStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new ResumeServiceData();
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
		// Nothing step-specific is stored, so reading XML and writing it in getXML both defer to
		// the base class.
		super.loadXML(stepnode, databases, metaStore);
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();

		retval.append(super.getXML());

		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev,
			String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
			IMetaStore metaStore) {
		CheckResult checkResult = null;
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		// isBlank treats null, empty and whitespace-only names alike.
		if (StringUtils.isBlank(serviceName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), stepMeta);
			remarks.add(checkResult);
		}
	}

}
