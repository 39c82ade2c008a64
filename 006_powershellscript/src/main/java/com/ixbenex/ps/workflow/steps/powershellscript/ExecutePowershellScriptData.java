/*
 * Keeps state across processRow calls for one step copy: the input row layout, and the output
 * layout that gains the script's output fields.
 */
package com.ixbenex.ps.workflow.steps.powershellscript;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class ExecutePowershellScriptData extends BaseStepData implements StepDataInterface {
	
	public RowMetaInterface inputRowMeta;
	public RowMetaInterface outputRowMeta;
	int fieldIndex=-1;
	ValueMetaInterface valueMeta;
	String fieldText;
	
}
