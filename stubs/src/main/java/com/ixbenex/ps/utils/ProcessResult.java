// Stand-in for the workflow host's ProcessResult (the host is not in this repo): what an external process printed
// and its exit status.
package com.ixbenex.ps.utils;

public class ProcessResult {
	private final String outputStream;
	private final String errorStream;
	private final int existStatus;

	public ProcessResult(String outputStream, String errorStream, int existStatus) {
		this.outputStream = outputStream;
		this.errorStream = errorStream;
		this.existStatus = existStatus;
	}

	public String getOutputStream() {
		return outputStream;
	}

	public String getErrorStream() {
		return errorStream;
	}

	public int getExistStatus() {
		return existStatus;
	}
}
