// Stand-in for the workflow host's WorkflowHopMeta (the host is not in this repo): a hop between two steps.
package com.ixbenex.ps.workflow;

import com.ixbenex.ps.workflow.step.StepMeta;

public class WorkflowHopMeta {
	private final StepMeta from;
	private final StepMeta to;

	public WorkflowHopMeta(StepMeta from, StepMeta to) {
		this.from = from;
		this.to = to;
	}

	public StepMeta getFromStep() {
		return from;
	}

	public StepMeta getToStep() {
		return to;
	}
}
