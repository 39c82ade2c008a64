/*
 * Registers the suspend step with the workflow engine and links it to its runtime and data
 * classes. The engine calls getStep and getStepData for a SuspendVm and a fresh SuspendVmData per
 * step copy. Loading, saving and checking all go to the VMware base meta, each with the flags
 * true, false, false, so the three calls have to be kept in step with one another.
 */
package com.ixbenex.ps.workflow.steps.vmware.suspendvm;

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
 * The name, description and category entries are message keys resolved from the i18nPackageName
 * package.
 */
@Step(id = "VMware_SuspendVm",
    meteringUnits = 5,
    i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.suspendvm",
    name = "VMware.SuspendVM.StepName", description = "VMware.SuspendVM.Description",
    categoryDescription = "VMware.SuspendVM.Category",
    image = "com/ixbenex/ps/VMware_SuspendVm.svg",
    documentationUrl = "www.vendor.example")
public class SuspendVmMeta extends VMwareBaseMeta {

  /**
   * A new step object per call means no per-row field of SuspendVm is shared across copies.
   */
  @Override
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                               WorkflowMeta workflowMeta, Workflow workflow) {
    return new SuspendVm(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  /**
   * A fresh data object per call keeps each copy's row layouts separate.
   */
  @Override public StepDataInterface getStepData() {
    return new SuspendVmData();
  }

  /**
   * Uses the same flags as getXML, so the settings that are read match the settings that are
   * written.
   */
  @Override
  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws
                                                                                         ProcessStudioXMLException {
    super.loadXML(stepnode, databases, metaStore, true, false, false);

  }

  /**
   * Nothing is appended beyond the base output.
   */
  @Override public String getXML() throws ProcessStudioException {
    StringBuilder retval = new StringBuilder();
    retval.append(super.getXML(true, false, false));
    return retval.toString();
  }

  /**
   * Validation is only the base check, with the flags used for loading and saving.
   */
  @Override public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta,
                              StepMeta stepMeta, RowMetaInterface prev, String[] input,
                              String[] output, RowMetaInterface info, VariableSpace space,
                              Repository repository, IMetaStore metaStore) {
    super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository,
        metaStore, true, false, false);
  }

}
