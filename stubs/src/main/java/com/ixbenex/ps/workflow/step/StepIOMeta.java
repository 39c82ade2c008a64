// Stand-in for the workflow host's StepIOMeta (the host is not in this repo): whether a step takes input rows. The
// runner needs no flag: a step that takes no input never asks for a row.
package com.ixbenex.ps.workflow.step;

public class StepIOMeta implements StepIOMetaInterface {
	public StepIOMeta(boolean inputAcceptor, boolean outputProducer, boolean inputOptional, boolean sortedDataRequired,
			boolean inputDynamic, boolean outputDynamic) {
	}
}
