/*
 * Holds the per-step runtime data for the attachment download step and adds nothing to
 * ServiceNowBaseData.
 */
package com.ixbenex.ps.workflow.steps.servicenow.downloadattachments;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

public class SNOWDownloadAttachmentData extends ServiceNowBaseData{
}
