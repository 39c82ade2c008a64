// Stand-in for the workflow host's StepMetaProperty (the host is not in this repo).
package com.ixbenex.ps.workflow.step;

public enum StepMetaProperty {
	SUPPORTS_LOOP, SUPPORTS_ERROR_HANDLING, SUPPORTS_DEBUG
}
