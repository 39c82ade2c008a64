// Stand-in for the workflow host's ProcessStudioException (the host is not in this repo).
package com.ixbenex.ps.core.exception;

public class ProcessStudioException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessStudioException(String message) {
		super(message);
	}
}
