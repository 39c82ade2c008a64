// Stand-in for the workflow host's WorkflowFailureReason (the host is not in this repo).
package com.ixbenex.enums;

public enum WorkflowFailureReason {
	UNKNOWN
}
