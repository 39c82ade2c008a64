package com.ixbenex.ps.workflow.steps.vmware.deletesnapshot;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

/**
 * This class acts as an interface between the StepMeta and Step classes. Any temporary data can be stored into this class.
 * 
 */
public class DeleteSnapshotData extends VMwareBaseData {

}
