package com.ixbenex.ps.workflow.steps.servicenow.common;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

/**
 * 
 * Data class which extends {@link BaseStepData} and implements
 * {@link StepDataInterface} to hold the input row meta and output row meta.
 *
 */
public class ServiceNowBaseData extends BaseStepData implements StepDataInterface {

	/**
	 * Set once on the first row; every later row is read against this meta.
	 */
	public RowMetaInterface inputRowMeta;
	/**
	 * A clone of the input meta, since the delete step passes rows through unchanged.
	 */
	public RowMetaInterface outputRowMeta;
}
