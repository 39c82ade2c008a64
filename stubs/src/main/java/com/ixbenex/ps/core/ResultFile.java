// Stand-in for the workflow host's ResultFile (the host is not in this repo): a file a step hands to the workflow's result.
package com.ixbenex.ps.core;

import org.apache.commons.vfs2.FileObject;

public class ResultFile {
	private final FileObject file;
	private String comment;

	public ResultFile(int type, FileObject file, String workflowName, String origin) {
		this.file = file;
	}

	public FileObject getFile() {
		return file;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}
}
