// Stand-in for the workflow host's StepMetaInterface (the host is not in this repo): a step's settings.
package com.ixbenex.ps.workflow.step;

import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;

import java.util.List;

import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public interface StepMetaInterface {
	void setDefault();

	StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow);

	StepDataInterface getStepData();

	String getDialogClassName();

	void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException;

	String getXML() throws ProcessStudioException;

	void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev,
			String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
			IMetaStore metaStore);

	void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException;

	boolean isPropertySupported(StepMetaProperty property);
}
