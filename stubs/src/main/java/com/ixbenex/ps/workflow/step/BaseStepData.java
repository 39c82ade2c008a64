// Stand-in for the workflow host's BaseStepData (the host is not in this repo).
package com.ixbenex.ps.workflow.step;

public class BaseStepData implements StepDataInterface {
}
