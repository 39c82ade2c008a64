package com.ixbenex.ps.workflow.steps.vmware.convertvmtotemplate;

import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseData;

/**
 * This class acts as an interface between the StepMeta and Step classes. Any temporary data can be stored into this class.
 * 
 */
public class ConvertVmToTemplateData extends VMwareBaseData {

}
