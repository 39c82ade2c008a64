package com.ixbenex.ps.workflow.steps.windows.startservice;

import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;

/**
 * The class which stores Start Service step data.
 *
 */
public class StartServiceData extends WindowsBaseData {

}
