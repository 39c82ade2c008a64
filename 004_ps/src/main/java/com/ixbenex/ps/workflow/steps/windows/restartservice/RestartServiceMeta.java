/*
 * Describes the restart-service step for the engine. It creates the step for each copy along with
 * its data object, and it leaves reading and writing settings entirely to the Windows base class.
 * Its design check runs the base checks first, then adds an error for each of two settings left
 * blank: the service name and the force-restart flag. No extra XML is handled here, so a new
 * setting would need both loadXML and getXML extended.
 */
package com.ixbenex.ps.workflow.steps.windows.restartservice;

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
 * Registers the step under the id Windows_RestartService; name, description and category are
 * message keys looked up in the given i18n package.
 */
@Step(id = "Windows_RestartService", i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.restartservice", name = "RestartService.StepName", description = "RestartService.Description", categoryDescription = "RestartService.Category", image = "com/ixbenex/ps/Windows_RestartService.svg", documentationUrl = "www.ixbenex.com", meteringUnits = 5)
public class RestartServiceMeta extends WindowsBaseMeta {

	/**
	 * Bundle for messages specific to restarting; PKG_BASE below points at the messages shared by
	 * the Windows steps.
	 */
	private static Class<?> PKG = RestartServiceMeta.class;

	private static Class<?> PKG_BASE = WindowsBaseMeta.class;

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new RestartServiceStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new RestartServiceData();
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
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
		// isBlank treats null, empty and whitespace-only names alike, so a name of only spaces is
		// reported as missing.
		if (StringUtils.isBlank(serviceName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), stepMeta);
			remarks.add(checkResult);
		}
		// The flag is only checked for presence here; the step checks its allowed values per row
		// at run time.
		if (StringUtils.isBlank(forceRestart)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "RestartService.Empty.ForceStop"), stepMeta);
			remarks.add(checkResult);
		}
	}

}
