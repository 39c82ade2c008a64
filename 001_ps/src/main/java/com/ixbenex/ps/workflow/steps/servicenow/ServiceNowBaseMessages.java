/*
 * Empty class passed to BaseMessages.getString to locate ServiceNow message texts.
 */
package com.ixbenex.ps.workflow.steps.servicenow;

public class ServiceNowBaseMessages {
}
