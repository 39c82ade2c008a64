/*
 * Per-run state for the restart-service step; it adds nothing to the Windows base data.
 */
package com.ixbenex.ps.workflow.steps.windows.restartservice;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

public class RestartServiceData extends WindowsBaseData {

}
