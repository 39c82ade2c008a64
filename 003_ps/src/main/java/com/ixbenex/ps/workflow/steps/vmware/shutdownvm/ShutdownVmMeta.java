/*
 * Registers the guest shutdown step with the workflow engine and binds it to its runtime and data
 * classes. The engine calls getStep and getStepData to build a ShutdownVm and a fresh
 * ShutdownVmData for each copy of the step. Loading, saving and checking the settings are all
 * handed to the VMware base meta, each with the flags true, false, false, so these three calls
 * must change together to stay consistent.
 */
package com.ixbenex.ps.workflow.steps.vmware.shutdownvm;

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
 * The name, description and category values are message keys looked up in the package given as
 * i18nPackageName, not display text.
 */
@Step(id = "VMware_ShutdownVm",
    meteringUnits = 5,
    i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.shutdownvm",
    name = "VMware.ShutdownVM.StepName", description = "VMware.ShutdownVM.Description",
    categoryDescription = "VMware.ShutdownVM.Category",
    image = "com/ixbenex/ps/VMware_ShutdownVm.svg",
    documentationUrl = "www.vendor.example")
public class ShutdownVmMeta extends VMwareBaseMeta {

  /**
   * Each call builds a new step object, so the per-row fields held in ShutdownVm are never shared
   * between step copies.
   */
  @Override
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                               WorkflowMeta workflowMeta, Workflow workflow) {
    return new ShutdownVm(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  /**
   * A new data object per call keeps the row layouts of separate step copies apart.
   */
  @Override public StepDataInterface getStepData() {
    return new ShutdownVmData();
  }

  /**
   * Reads the base settings with the same flags that getXML writes with; changing one side alone
   * would make saved and loaded settings disagree.
   */
  @Override
  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws
                                                                                         ProcessStudioXMLException {
    super.loadXML(stepnode, databases, metaStore, true, false, false);

  }

  /**
   * No fields of its own are appended, so the XML is exactly the base output.
   */
  @Override public String getXML() throws ProcessStudioException {
    StringBuilder retval = new StringBuilder();
    retval.append(super.getXML(true, false, false));
    return retval.toString();
  }

  /**
   * Validation is the base check alone, with the same flag set used for loading and saving.
   */
  @Override public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta,
                              StepMeta stepMeta, RowMetaInterface prev, String[] input,
                              String[] output, RowMetaInterface info, VariableSpace space,
                              Repository repository, IMetaStore metaStore) {
    super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository,
        metaStore, true, false, false);
  }

}
