/*
 * Holds per-run state for the Windows steps: metadata for incoming and outgoing rows, one value's
 * metadata, and an index field that starts at -1.
 */
package com.ixbenex.ps.workflow.steps.windows;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class WindowsBaseData extends BaseStepData implements StepDataInterface {
    /**
     * Contains the row meta
     */
    public RowMetaInterface inputRowMeta;
    public RowMetaInterface outputRowMeta;
    public ValueMetaInterface valueMeta;

    int valueFieldIndex = -1;
}
