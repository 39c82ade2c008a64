/*
 * Per-copy runtime state: the input and output row layouts built on the first row, and the element
 * of the current read row.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textreadaction;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class TextReadActionData extends BaseStepData implements StepDataInterface {
    RowMetaInterface inputRowMeta;
    RowMetaInterface outputRowMeta;
    ElementData elementData;
}
