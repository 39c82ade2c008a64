package com.ixbenex.ps.workflow.steps.vmware.modifycpucount;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

/**
 * Step data.
 */

public class ModifyCpuCountData extends VMwareBaseData {

}
