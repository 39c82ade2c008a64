/*
 * Holds the run state of the write step: the input row metadata captured on the first row, and the
 * element and text of the field that processRow is currently writing.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class TextWriteActionData extends BaseStepData implements StepDataInterface {

    public RowMetaInterface inputRowMeta;

    ElementData elementData;

    String textToWrite;

}
