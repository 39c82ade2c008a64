package com.ixbenex.ps.workflow.steps.servicenow.input;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

/**
 * The ServiceNow step-data class.
 */
public class SNOWInputData extends ServiceNowBaseData {
}
