/*
 * Holds the per-run working state of the acknowledge-alerts step: the input and output row
 * layouts, plus a field index, value metadata and field value that start unset.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.acknowledgeAlerts;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class AcknowledgeAlertsData extends BaseStepData implements StepDataInterface
{

    public RowMetaInterface inputRowMeta;
    public RowMetaInterface outputRowMeta;

    int valueFieldIndex;

    ValueMetaInterface valueMeta;

    String fieldValue;

    public AcknowledgeAlertsData()
    {
        super();
        // Starts at -1, so no column position is assumed until one is assigned.
        valueFieldIndex = -1;
    }
}
