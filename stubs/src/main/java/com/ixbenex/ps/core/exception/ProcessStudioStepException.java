// Stand-in for the workflow host's ProcessStudioStepException (the host is not in this repo).
package com.ixbenex.ps.core.exception;

public class ProcessStudioStepException extends ProcessStudioException {
	private static final long serialVersionUID = 1L;

	public ProcessStudioStepException(String message) {
		super(message);
	}
}
