// Stand-in for the workflow host's StepIOMeta (the host is not in this repo): whether a step takes input rows.
package com.ixbenex.ps.workflow.step;

public class StepIOMeta implements StepIOMetaInterface {
	private final boolean inputAcceptor;

	public StepIOMeta(boolean inputAcceptor, boolean outputProducer, boolean inputOptional, boolean sortedDataRequired,
			boolean inputDynamic, boolean outputDynamic) {
		this.inputAcceptor = inputAcceptor;
	}

	@Override
	public boolean isInputAcceptor() {
		return inputAcceptor;
	}
}
