/*
 * Runtime data holder for the rename step, with no fields beyond the shared VMware data.
 */
package com.ixbenex.ps.workflow.steps.vmware.renamesnapshot;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class RenameSnapshotData extends VMwareBaseData
{
    // Nothing additional
}
