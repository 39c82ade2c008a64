/*
 * Per-run state for the resume-service step; it adds nothing to the Windows base data.
 */
package com.ixbenex.ps.workflow.steps.windows.resumeservice;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

public class ResumeServiceData extends WindowsBaseData {

}
