/*
 * Per-run data holder for the service-status step; it adds nothing to the Windows base data.
 */
package com.ixbenex.ps.workflow.steps.windows.getservicestatus;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

public class GetServiceStatusData extends WindowsBaseData {

}
