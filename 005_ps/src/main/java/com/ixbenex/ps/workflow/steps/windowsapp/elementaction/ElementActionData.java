package com.ixbenex.ps.workflow.steps.windowsapp.elementaction;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class ElementActionData extends BaseStepData implements StepDataInterface
{
    public RowMetaInterface inputRowMeta;

    public RowMetaInterface outputRowMeta;
}
