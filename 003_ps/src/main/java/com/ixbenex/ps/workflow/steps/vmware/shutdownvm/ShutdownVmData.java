/*
 * Per-run state for the shutdown step, inherited whole from VMware base data.
 */
package com.ixbenex.ps.workflow.steps.vmware.shutdownvm;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class ShutdownVmData extends VMwareBaseData {

}
