package com.ixbenex.ps.workflow.steps.vmware.poweroffvm;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

/**
 * Runtime data of the power off VM step.
 */
public class PowerOffVmData extends VMwareBaseData {

}
