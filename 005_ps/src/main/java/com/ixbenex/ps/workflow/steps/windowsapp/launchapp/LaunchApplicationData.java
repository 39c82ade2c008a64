/*
 * Holds LaunchApplication's working state: the row metadata captured on the first row and the
 * values resolved for the current row.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.launchapp;

import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStepData;
import com.ixbenex.ps.workflow.step.StepDataInterface;

public class LaunchApplicationData extends BaseStepData implements StepDataInterface {

	public RowMetaInterface inputRowMeta;

	public RowMetaInterface outputRowMeta;

	public String windowPathORName_fieldValue;

	String path_fieldValue;

	int windowLoadTimeout_fieldValue;

}
