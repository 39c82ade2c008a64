/*
 * Per-run state for the disk utilization step, adding nothing to WindowsBaseData.
 */
package com.ixbenex.ps.workflow.steps.windows.getdiskutilization;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

public class GetDiskUtilizationData extends WindowsBaseData {
}
