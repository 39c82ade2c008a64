// Stand-in for the workflow host's StepDialogInterface (the host is not in this repo): open() gives the step's
// (possibly new) name, or null when cancelled.
package com.ixbenex.ps.workflow.step;

public interface StepDialogInterface {
	String open();
}
