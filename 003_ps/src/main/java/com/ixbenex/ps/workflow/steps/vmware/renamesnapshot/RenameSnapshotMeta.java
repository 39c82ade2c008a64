/*
 * Holds the rename step's configuration on top of the shared VMware settings: the new snapshot
 * name and an optional description. It creates the runtime RenameSnapshot and RenameSnapshotData
 * objects, and it stores the two extra fields as XML tags next to the base fields. It also reports
 * a design-time error when no new name is set. loadXML, getXML and check all pass the same true,
 * false, true flags to the base class, so reading, writing and checking cover the same set of base
 * fields.
 */
package com.ixbenex.ps.workflow.steps.vmware.renamesnapshot;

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
import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step(id = "VMware_RenameSnapshot", i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.renamesnapshot", name = "VMware.RenameSnapshot.StepName", description = "VMware.RenameSnapshot.Description", image = "com/ixbenex/ps/VMware_RenameSnapshot.svg", categoryDescription = "VMware.RenameSnapshot.Category", documentationUrl = "www.ixbenex.com", meteringUnits = 5)
public class RenameSnapshotMeta extends VMwareBaseMeta
{
    /**
     * Raw configured value; RenameSnapshot resolves it for each row through
     * CheckValidations.getFieldValueForStep, which reports it as missing when it is absent.
     */
    private String newSnapshotName;
    /**
     * Optional; when it is blank, RenameSnapshot skips substitution for it.
     */
    private String snapshotDescription;
    
    public RenameSnapshotMeta()
    {
        super();
    }
    
    /**
     * @return the newSnapshotName
     */
    public String getNewSnapshotName()
    {
        return newSnapshotName;
    }
    
    /**
     * @param newSnapshotName to set
     */
    public void setNewSnapshotName(String newSnapshotName)
    {
        this.newSnapshotName = newSnapshotName;
    }
    
    /**
     * @return the snapshotDescription
     */
    public String getSnapshotDescription()
    {
        return snapshotDescription;
    }
    
    /**
     * @param snapshotDescription to set
     */
    public void setSnapshotDescription(String snapshotDescription)
    {
        this.snapshotDescription = snapshotDescription;
    }
    
    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow)
    {
        // Factory the framework uses to build the runtime step bound to this configuration.
        return new RenameSnapshot(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }
    
    @Override
    public StepDataInterface getStepData()
    {
        // Gives each step copy its own data object, which holds the input and output row layouts.
        return new RenameSnapshotData();
    }
    
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws ProcessStudioXMLException
    {
        // These flags must match the ones getXML passes to the base class, or base fields would be
        // written but not read back, or the reverse.
        super.loadXML(stepnode, databases, metaStore, true, false, true);
        newSnapshotName = XMLHandler.getTagValue(stepnode, "newSnapshotName");
        snapshotDescription = XMLHandler.getTagValue(stepnode, "snapshotDescription");
    }
    
    @Override
    public String getXML() throws ProcessStudioException
    {
        StringBuilder retval = new StringBuilder();
        
        retval.append(super.getXML(true, false, true));
        
        // The tag names here must match the ones loadXML reads, or the values are lost when the
        // step is saved and reloaded.
        retval.append("      ").append(XMLHandler.addTagValue("newSnapshotName", newSnapshotName));
        retval.append("      ").append(XMLHandler.addTagValue("snapshotDescription", snapshotDescription));
        return retval.toString();
    }
    
    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
            RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
            Repository repository, IMetaStore metaStore)
    {
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true,
                false, true);
        
        CheckResult checkResult = null;
        
        // Only the new name is checked at design time; the snapshot date and name are validated
        // per row when the step runs.
        if (StringUtils.isBlank(newSnapshotName))
        {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Missing.NewSnapshotName"),
                    stepMeta);
            remarks.add(checkResult);
        }
    }
}
