// Stand-in for the workflow host's CheckResult (the host is not in this repo): one remark of a step check.
package com.ixbenex.ps.core;

import com.ixbenex.ps.workflow.step.StepMeta;

public class CheckResult implements CheckResultInterface {
	private final int type;
	private final String text;

	public CheckResult(int type, String text, StepMeta sourceStep) {
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
