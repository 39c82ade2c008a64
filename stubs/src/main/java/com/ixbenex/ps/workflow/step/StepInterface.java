// Stand-in for the workflow host's StepInterface (the host is not in this repo): init, then processRow while it
// returns true, then dispose.
package com.ixbenex.ps.workflow.step;

import com.ixbenex.ps.core.exception.ProcessStudioException;

public interface StepInterface {
	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException;

	void dispose(StepMetaInterface smi, StepDataInterface sdi);
}
