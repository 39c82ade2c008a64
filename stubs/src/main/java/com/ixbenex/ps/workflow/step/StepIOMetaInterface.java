// Stand-in for the workflow host's StepIOMetaInterface (the host is not in this repo).
package com.ixbenex.ps.workflow.step;

public interface StepIOMetaInterface {
}
