// Stand-in for the workflow host's StepDataInterface (the host is not in this repo): a step's per-run state.
package com.ixbenex.ps.workflow.step;

public interface StepDataInterface {
}
