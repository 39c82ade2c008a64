/*
 * Per-copy runtime data for the upload step, adding nothing to the shared ServiceNow data.
 */
package com.ixbenex.ps.workflow.steps.servicenow.uploadattachment;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

public class SNOWUploadAttachmentData extends ServiceNowBaseData {
	public SNOWUploadAttachmentData() {
		super();
	}
}
