/*
 * Holds the Window Action step's input and output row layouts in two public fields; getStepData
 * creates a fresh one each call.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.windowaction;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class WindowActionData extends BaseStepData implements StepDataInterface {

    public RowMetaInterface inputRowMeta;

    public RowMetaInterface outputRowMeta;
}
