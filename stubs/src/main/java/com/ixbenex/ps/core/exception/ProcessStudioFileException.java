// Stand-in for the workflow host's ProcessStudioFileException (the host is not in this repo).
package com.ixbenex.ps.core.exception;

public class ProcessStudioFileException extends ProcessStudioException {
	private static final long serialVersionUID = 1L;

	public ProcessStudioFileException(String message) {
		super(message);
	}
}
