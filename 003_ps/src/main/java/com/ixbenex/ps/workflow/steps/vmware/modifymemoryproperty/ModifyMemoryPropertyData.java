/*
 * Per-run state for the memory hot-add step, all inherited from VMwareBaseData.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemoryproperty;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class ModifyMemoryPropertyData extends VMwareBaseData {

}
