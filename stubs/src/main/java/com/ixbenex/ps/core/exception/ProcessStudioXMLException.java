// Stand-in for the workflow host's ProcessStudioXMLException (the host is not in this repo).
package com.ixbenex.ps.core.exception;

public class ProcessStudioXMLException extends ProcessStudioException {
	private static final long serialVersionUID = 1L;

	public ProcessStudioXMLException(String message) {
		super(message);
	}
}
