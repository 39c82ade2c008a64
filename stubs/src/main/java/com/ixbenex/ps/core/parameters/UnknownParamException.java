// Stand-in for the workflow host's UnknownParamException (the host is not in this repo).
package com.ixbenex.ps.core.parameters;

import com.ixbenex.ps.core.exception.ProcessStudioException;

public class UnknownParamException extends ProcessStudioException {
	private static final long serialVersionUID = 1L;

	public UnknownParamException(String message) {
		super(message);
	}
}
