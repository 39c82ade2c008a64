package com.ixbenex.ps.workflow.steps.vmware;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

/**
 * The Class VMwareBaseData.
 */
public class VMwareBaseData extends BaseStepData implements StepDataInterface {

	/**
	 * The input row metadata.
	 */
	public RowMetaInterface inputRowMeta;

	/**
	 * The output row metadata.
	 */
	public RowMetaInterface outputRowMeta;

}
