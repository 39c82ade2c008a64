package com.ixbenex.ps.workflow.steps.vmware.poweronvm;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

/**
 * Runtime data of the power on VM step.
 */
public class PowerOnVmData extends VMwareBaseData {

}
