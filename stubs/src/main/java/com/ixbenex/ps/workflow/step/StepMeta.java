// Stand-in for the workflow host's StepMeta (the host is not in this repo): a step of a workflow, with its plug-in
// id, name, settings and place on the canvas.
package com.ixbenex.ps.workflow.step;

import com.ixbenex.ps.core.gui.Point;
import com.ixbenex.ps.workflow.WorkflowMeta;

public class StepMeta {
	private final String stepId;
	private String name;
	private final StepMetaInterface stepMetaInterface;
	private WorkflowMeta parentWorkflowMeta;
	private boolean selected;
	private final Point location = new Point(0, 0);

	public StepMeta(String stepId, String name, StepMetaInterface stepMetaInterface) {
		this.stepId = stepId;
		this.name = name;
		this.stepMetaInterface = stepMetaInterface;
	}

	public String getStepID() {
		return stepId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StepMetaInterface getStepMetaInterface() {
		return stepMetaInterface;
	}

	public WorkflowMeta getParentWorkflowMeta() {
		return parentWorkflowMeta;
	}

	public void setParentWorkflowMeta(WorkflowMeta parentWorkflowMeta) {
		this.parentWorkflowMeta = parentWorkflowMeta;
	}

	/** The step sends failed rows to its error output where its plug-in supports error handling. */
	public boolean isDoingErrorHandling() {
		return stepMetaInterface.isPropertySupported(StepMetaProperty.SUPPORTS_ERROR_HANDLING);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Point getLocation() {
		return location;
	}

	/** The stand-in host has no canvas to draw on. */
	public void drawStep() {
	}
}
