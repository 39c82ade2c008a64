/*
 * Per-copy state for the table step: row layouts set on the first row, plus window path, criteria,
 * element index and timeout resolved from each row.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.tableaction;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class LoopTableStepData extends BaseStepData implements StepDataInterface {

  public RowMetaInterface inputRowMeta;
  public RowMetaInterface outputRowMeta;
  String windowPath_fieldValue;
  String criteria_fieldValue;
  String criteriaValue_fieldValue;
  int elementIndex_fieldValue;
  int timeout_fieldValue;
}
