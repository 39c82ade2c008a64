/*
 * Holds the settings of the snapshot-deletion step and builds its DeleteSnapshot worker and
 * DeleteSnapshotData holder. Beyond the base VMware fields, including the snapshot created date
 * and name the step reads, it stores one setting of its own, deleteChildSnapshots, as raw text. At
 * run time the step substitutes variables and row fields into that text, rejects it if
 * CheckValidations.isValidInput fails, and removes child snapshots too only when it equals
 * ValidInput.YES ignoring case. loadXML and getXML round-trip the value under the
 * "deleteChildSnapshots" tag, and all three of loadXML, getXML and check pass the flag triple
 * true,false,true to the base class.
 */
package com.ixbenex.ps.workflow.steps.vmware.deletesnapshot;

import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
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
 * This class is responsible for implementing all the step settings. It also describes a few general step methods...
 * 
 */
@Step(id = "VMware_DeleteSnapshot", image = "com/ixbenex/ps/VMware_DeleteSnapshot.svg", name = "VMware.DeleteSnapshot.StepName", description = "VMware.DeleteSnapshot.Description", categoryDescription = "VMware.DeleteSnapshot.Category", i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.deletesnapshot", documentationUrl = "www.stepdocs.example", meteringUnits = 5)
public class DeleteSnapshotMeta extends VMwareBaseMeta {

    // Delete child snapshots
    private String deleteChildSnapshots;

    public String getDeleteChildSnapshots() {
        // Returns the unsubstituted text; when it is blank the step skips substitution and
        // validation and keeps child snapshots.
        return deleteChildSnapshots;
    }

    public void setDeleteChildSnapshots(String deleteChildSnapshots) {
        // No check happens here; an invalid value is only reported when
        // DeleteSnapshot.validateStepFields runs for a row.
        this.deleteChildSnapshots = deleteChildSnapshots;
    }

    /**
     * This method will instantiate objects of the DeleteSnapshotMeta meta data and of step class and return instance of it.
     * 
     */
    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        // The step casts its meta and data to DeleteSnapshotMeta and DeleteSnapshotData, so this
        // factory and getStepData must stay paired.
        return new DeleteSnapshot(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    /**
     * This method has the implementation of step data class and return its instance.
     */
    @Override
    public StepDataInterface getStepData() {
        return new DeleteSnapshotData();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {

        // Base fields are read first with the same flags as getXML and check; the own tag name
        // must match the one written in getXML.
        super.loadXML(stepnode, databases, metaStore, true, false, true);
        // Delete child snapshots
        deleteChildSnapshots = XMLHandler.getTagValue(stepnode, "deleteChildSnapshots");
    }

    @Override
    public String getXML() throws ProcessStudioException {

        StringBuilder retval = new StringBuilder();

        // Base tags come first, then the own tag, mirroring the order loadXML reads them in.
        retval.append(super.getXML(true, false, true));
        // Delete child snapshots
        retval.append("      ").append(XMLHandler.addTagValue("deleteChildSnapshots", deleteChildSnapshots));

        return retval.toString();
    }

    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
            String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
        // Only base-class checks run; deleteChildSnapshots is validated at run time, not here.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, true);
    }
}
