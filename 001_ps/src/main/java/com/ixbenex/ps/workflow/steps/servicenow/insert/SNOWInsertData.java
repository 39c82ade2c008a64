package com.ixbenex.ps.workflow.steps.servicenow.insert;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

/**
 * Manages the step data for the Servicenow - Insert step
 */
public class SNOWInsertData extends ServiceNowBaseData {
}
