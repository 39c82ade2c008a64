// Stand-in for the workflow host's running Workflow (the host is not in this repo); only passed to the steps.
package com.ixbenex.ps.workflow;

public class Workflow {
}
