// Stand-in for the workflow host's BaseStepMeta (the host is not in this repo): the defaults step settings inherit.
package com.ixbenex.ps.workflow.step;

import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.WorkflowMeta;

import java.util.List;

import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public abstract class BaseStepMeta {
	private boolean changed;

	public void setChanged() {
		changed = true;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean hasChanged() {
		return changed;
	}

	/** By the host's convention com.ixbenex.ps.X.YMeta is edited by com.ixbenex.ps.ui.X.YDialog. */
	public String getDialogClassName() {
		String name = getClass().getName();
		return name.replaceFirst("^com\\.ixbenex\\.ps\\.", "com.ixbenex.ps.ui.").replaceFirst("Meta$", "Dialog");
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
	}

	public String getXML() throws ProcessStudioException {
		return "";
	}

	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
	}

	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {
	}

	public boolean isPropertySupported(StepMetaProperty property) {
		return false;
	}

	public StepIOMetaInterface getStepIOMeta() {
		return new StepIOMeta(true, true, false, false, false, false);
	}
}
