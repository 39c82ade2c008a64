/*
 * Holds the per-run state of the query step: the input and output row layouts, the column names
 * taken from result objects, and the index and metadata of the most recently looked-up input
 * field.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.executeSWQLquery;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Execute SWQLQuery data
 * 
 *
 */
public class ExecuteSWQLQueryData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface inputRowMeta;
	public RowMetaInterface outputRowMeta;
	String fieldValue;
	List<String> Outputlist = new ArrayList<>();
    boolean outputRowMetaInitialised;
    int valueFieldIndex = -1;
	ValueMetaInterface valueMeta;

	public ExecuteSWQLQueryData() {
		super();
		this.outputRowMetaInitialised = false;
	}

}
