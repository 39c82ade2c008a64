/*
 * Holds per-run row metadata for the conversion step, adding nothing to its base data class.
 */
package com.ixbenex.ps.workflow.steps.vmware.converttemplatetovm;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class ConvertTemplateToVmData extends VMwareBaseData {

}
