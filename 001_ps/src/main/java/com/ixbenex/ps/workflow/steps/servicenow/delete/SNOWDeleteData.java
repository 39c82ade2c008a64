package com.ixbenex.ps.workflow.steps.servicenow.delete;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

/**
 * 
 * Data part of step which contain the data/output of the step.
 * 
 *
 */
public class SNOWDeleteData extends ServiceNowBaseData {

}
