/*
 * Per-run data holder for the pause-service step; it adds nothing to the Windows base data.
 */
package com.ixbenex.ps.workflow.steps.windows.pauseservice;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

public class PauseServiceData extends WindowsBaseData {

}
