/*
 * Holds the revert step's configuration on top of the shared VMware settings, adding one flag that
 * asks for a revert to the current snapshot. It creates the runtime RevertVmToSnapshot and
 * RevertVmToSnapshotData objects and stores the flag as an XML tag next to the base fields. At
 * design time it reports an error when the snapshot date, the snapshot name and the flag are all
 * blank, because at least one of them is needed to choose a snapshot. loadXML and getXML pass the
 * same true, false, true flags to the base class, while check passes false as its last flag.
 */
package com.ixbenex.ps.workflow.steps.vmware.revertvmtosnapshot;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step(id = "VMware_RevertVmToSnapshot", i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.revertvmtosnapshot", name = "VMware.RevertToSnapshot.StepName", description = "VMware.RevertToSnapshot.Description", image = "com/ixbenex/ps/VMware_RevertVmToSnapshot.svg", categoryDescription = "VMware.RevertToSnapshot.Category", documentationUrl = "www.ixbenex.com", meteringUnits = 5)
public class RevertVmToSnapshotMeta extends VMwareBaseMeta
{
    /**
     * Raw configured text; RevertVmToSnapshot substitutes it for each row and accepts only YES,
     * ignoring case, when it is not blank.
     */
    private String revertVMToLatestSnapshot;
    
    /**
     * Bundle anchor for the step-specific input-entry message that check reports.
     */
    private static Class<?> PKG = RevertVmToSnapshotMeta.class;
    
    public RevertVmToSnapshotMeta()
    {
        super();
    }
    
    /**
     * @return the revertVMToLatestSnapshot
     */
    public String getRevertVMToLatestSnapshot()
    {
        return revertVMToLatestSnapshot;
    }
    
    /**
     * @param revertVMToLatestSnapshot value to set
     */
    public void setRevertVMToLatestSnapshot(String revertVMToLatestSnapshot)
    {
        this.revertVMToLatestSnapshot = revertVMToLatestSnapshot;
    }
    
    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow)
    {
        // Factory the framework uses to build the runtime step bound to this configuration.
        return new RevertVmToSnapshot(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }
    
    @Override
    public StepDataInterface getStepData()
    {
        // Gives each step copy its own data object, which holds the input and output row layouts.
        return new RevertVmToSnapshotData();
    }
    
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws ProcessStudioXMLException
    {
        // These flags match the ones getXML passes, so the same base fields are read back as were
        // written.
        super.loadXML(stepnode, databases, metaStore, true, false, true);
        // The tag name must match the one getXML writes, or the flag is lost when the step is
        // saved and reloaded.
        revertVMToLatestSnapshot = XMLHandler.getTagValue(stepnode, "revertVMToLatestSnapshot");
    }
    
    @Override
    public String getXML() throws ProcessStudioException
    {
        StringBuilder retval = new StringBuilder();
        
        retval.append(super.getXML(true, false, true));
        
        retval.append("      ").append(XMLHandler.addTagValue("revertVMToLatestSnapshot", revertVMToLatestSnapshot));
        return retval.toString();
    }
    
    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
            RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
            Repository repository, IMetaStore metaStore)
    {
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true,
                false, false);
        
        CheckResult checkResult = null;
        // One error is added only when all three selectors are blank; for example, a snapshot name
        // alone adds no remark, and its value is checked per row at runtime.
        if (StringUtils.isBlank(getSnapshotCreatedDate()) && StringUtils.isBlank(getSnapshotName())
                && StringUtils.isBlank(revertVMToLatestSnapshot))
        {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString(PKG, "VMware.RevertToSnapshot.Exception.InputEntry"), stepMeta);
            remarks.add(checkResult);
        }
    }
}
