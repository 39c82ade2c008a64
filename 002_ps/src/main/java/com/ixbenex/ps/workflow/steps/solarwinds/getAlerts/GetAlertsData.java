package com.ixbenex.ps.workflow.steps.solarwinds.getAlerts;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class GetAlertsData extends BaseStepData implements  StepDataInterface {

	public RowMetaInterface inputRowMeta;
	public RowMetaInterface outputRowMeta;
	/**
	 * The index of the input field that holds a setting value.
	 */
	int valueFieldIndex = -1;
	/**
	 * This contains the metadata of the current input value
	 */
	ValueMetaInterface valueMeta;
    String fieldValue;
	public GetAlertsData() {
		super();
	}
}
