/*
 * Runtime data holder for the revert step, with no fields beyond the shared VMware data.
 */
package com.ixbenex.ps.workflow.steps.vmware.revertvmtosnapshot;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class RevertVmToSnapshotData extends VMwareBaseData
{
    // Nothing additional
}
