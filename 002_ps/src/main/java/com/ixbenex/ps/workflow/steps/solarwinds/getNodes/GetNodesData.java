/*
 * Per-copy working state for the node query step: the input and output row layouts built on the
 * first row, and scratch values reused while resolving settings.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.getNodes;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class GetNodesData extends BaseStepData implements StepDataInterface {

    public RowMetaInterface inputRowMeta;
    public RowMetaInterface outputRowMeta;
    int valueFieldIndex = -1;
    ValueMetaInterface valueMeta;
    String fieldValue;
}
