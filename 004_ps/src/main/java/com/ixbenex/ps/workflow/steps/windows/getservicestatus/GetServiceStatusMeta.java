/*
 * Holds the settings of the Windows service-status step and is what the workflow engine uses to
 * create the step and its data object. The connection fields and serviceName come from
 * WindowsBaseMeta, and the only setting added here is the output field name held in result.
 * loadXML and getXML call the base class first and then handle the extra "result" tag, so both
 * methods must keep that same order. getFields adds the result column to the row layout only when
 * a name is set. check adds an error remark when the service name is blank.
 */
package com.ixbenex.ps.workflow.steps.windows.getservicestatus;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.util.Utils;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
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

@Step(id = "Windows_GetServiceStatus",
      i18nPackageName = "com.ixbenex.ps.workflow.steps.windows.getservicestatus",
      name = "GetServiceStatus.StepName",
      description = "GetServiceStatus.Description",
      categoryDescription = "GetServiceStatus.Category",
      image = "com/ixbenex/ps/Windows_GetServiceStatus.svg",
      documentationUrl = "www.ixbenex.com",
      meteringUnits = 5)
public class GetServiceStatusMeta extends WindowsBaseMeta {

  /**
   * Name of the string column that GetServiceStatusStep appends to each output row; the step reads
   * it through getResult when it builds the output layout.
   */
  private String result;

  /**
   * Message keys are looked up in the bundle of the shared Windows base class, so every Windows
   * step uses the same texts.
   */
  private static Class<?> PKG_BASE = WindowsBaseMeta.class;

  public String getResult() {
	return result;
  }

  public void setResult(String result) {
	this.result = result;
  }

  @Override
  public void setDefault() {
	// New steps name the output column "Result" unless the user changes it.
	this.result = "Result";
  }

  @Override
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
	return new GetServiceStatusStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  @Override
  public StepDataInterface getStepData() {
	return new GetServiceStatusData();
  }

  @Override
  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
	super.loadXML(stepnode, databases, metaStore);
	// Reads the tag that getXML writes, after the base class has loaded the connection and service
	// settings from the same node.
	this.result = XMLHandler.getTagValue(stepnode, "result");
  }

  @Override
  public String getXML() throws ProcessStudioException {
	StringBuilder retval = new StringBuilder();
	retval.append(super.getXML());
	// The leading spaces only indent the tag inside the step's XML block.
	retval.append("      ").append(XMLHandler.addTagValue("result", this.result));
	return retval.toString();
  }

  public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore)
		  throws ProcessStudioStepException {
	// With an empty name, no column is declared, and the input layout passes through unchanged.
	if (!Utils.isEmpty(this.result))
	{
	  ValueMetaInterface v = new ValueMetaString(this.result);
	  v.setOrigin(name);
	  inputRowMeta.addValueMeta(v);
	}
  }



  @Override
  public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
		  Repository repository, IMetaStore metaStore) {
	CheckResult checkResult = null;
	super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
	// serviceName is inherited from WindowsBaseMeta, and isBlank also rejects names made only of
	// whitespace.
	if (StringUtils.isBlank(this.serviceName))
	{
	  // 4 is the error result type
	  checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), stepMeta);
	  remarks.add(checkResult);
	}
  }

}
