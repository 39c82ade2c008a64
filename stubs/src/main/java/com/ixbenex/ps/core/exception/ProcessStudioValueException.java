// Stand-in for the workflow host's ProcessStudioValueException (the host is not in this repo).
package com.ixbenex.ps.core.exception;

public class ProcessStudioValueException extends ProcessStudioException {
	private static final long serialVersionUID = 1L;

	public ProcessStudioValueException(String message) {
		super(message);
	}
}
