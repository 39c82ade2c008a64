/*
 * Adds no state; the step uses the inherited input and output row layouts.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifycpuproperties;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

public class ModifyCpuPropertiesData extends VMwareBaseData {

}
