/*
 * Per-run state for the memory size step, all inherited from VMwareBaseData.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemorysize;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class ModifyMemorySizeData extends VMwareBaseData {

}
