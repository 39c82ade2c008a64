/*
 * Per-run step state; all of it, including row layouts, comes from VMwareBaseData.
 */
package com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class IncreaseHardDiskSizeData extends VMwareBaseData {

}
