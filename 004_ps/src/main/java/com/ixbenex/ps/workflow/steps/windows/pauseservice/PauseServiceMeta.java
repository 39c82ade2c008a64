/*
 * Holds the settings of the Windows pause-service step and creates the step and its data object
 * for the workflow engine. Every setting comes from WindowsBaseMeta: the connection details and
 * serviceName. So loadXML and getXML only pass through to the base class, and getFields is not
 * overridden, which means no output column is declared. check adds one error remark on top of the
 * base checks when the service name is blank.
 */
package com.ixbenex.ps.workflow.steps.windows.pauseservice;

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

@Step(id = "Windows_PauseService",
      i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.pauseservice",
      name = "PauseService.StepName",
      description = "PauseService.Description",
      categoryDescription = "PauseService.Category",
      image = "com/ixbenex/ps/Windows_PauseService.svg",
      documentationUrl = "www.ixbenex.com",
      meteringUnits = 5)
public class PauseServiceMeta extends WindowsBaseMeta {

  /**
   * Message keys come from the shared Windows base bundle.
   */
  private static Class<?> PKG_BASE = WindowsBaseMeta.class;

  @Override
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
	// Each call returns a new step instance bound to the given copy number.
	return new PauseServiceStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  @Override
  public StepDataInterface getStepData() {
	return new PauseServiceData();
  }

  @Override
  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
	// Nothing beyond the base settings is stored, so there is no extra tag to read.
	super.loadXML(stepnode, databases, metaStore);
  }

  @Override
  public String getXML() throws ProcessStudioException {
	// Only the base XML is returned; any new setting would need a matching tag both here and in
	// loadXML.
	StringBuilder retval = new StringBuilder();
	retval.append(super.getXML());
	return retval.toString();
  }

  @Override
  public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
	CheckResult checkResult = null;
	super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
	// A whitespace-only service name counts as missing, in the same way as in the status step.
	if (StringUtils.isBlank(serviceName))
	{
	  // 4 is the error result type
	  checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), stepMeta);
	  remarks.add(checkResult);
	}

  }

}
