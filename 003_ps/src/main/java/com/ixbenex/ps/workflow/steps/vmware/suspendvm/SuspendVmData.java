/*
 * Per-run state for the suspend step, inherited whole from VMware base data.
 */
package com.ixbenex.ps.workflow.steps.vmware.suspendvm;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class SuspendVmData extends VMwareBaseData {

}
