package com.ixbenex.ps.workflow.steps.windows.stopservice;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

/**
 * The class which stores Stop Service step data.
 *
 */
public class StopServiceData extends WindowsBaseData{

}
