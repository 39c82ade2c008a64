// Stand-in for the host's studio (com.ixbenex.ps.ui.studio.ProcessStudio), which the Windows Spy plug-in adds
// steps to: the active workflow, the main shell, and new steps (of the Meta registered for a @Step id) and hops.
// There is no canvas, so nothing is drawn.
package com.ixbenex.ps.ui.studio;

import com.ixbenex.ps.workflow.WorkflowHopMeta;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import stubs.host.Runner;

public class ProcessStudio {

	private static ProcessStudio instance;

	private WorkflowMeta activeWorkflow;
	private Shell shell;
	private int nrWorkflows;

	public static synchronized ProcessStudio getInstance() {
		if (instance == null) {
			instance = new ProcessStudio();
		}
		return instance;
	}

	public WorkflowMeta getActiveWorkflow() {
		return activeWorkflow;
	}

	public Shell getShell() {
		if (shell == null || shell.isDisposed()) {
			shell = new Shell(Display.getDefault());
		}
		return shell;
	}

	public void newWorkflowFile() {
		activeWorkflow = new WorkflowMeta("Workflow " + ++nrWorkflows);
	}

	/**
	 * Adds a step of the plug-in registered under stepId, with its default settings, to the workflow; rename gives
	 * it a name not yet taken ("name 2", "name 3", ...). The stand-in has no canvas to open the step's dialog from.
	 */
	public StepMeta newStep(WorkflowMeta workflowMeta, String stepId, String name, String description, boolean openIt,
		boolean rename) {
		StepMetaInterface meta;
		try {
			meta = (StepMetaInterface) Runner.metaClass(stepId).getConstructor().newInstance();
		} catch (ReflectiveOperationException | java.io.IOException e) {
			throw new IllegalStateException("Cannot create step " + stepId, e);
		}
		meta.setDefault();
		String stepName = name;
		for (int nr = 2; rename && workflowMeta.findStep(stepName) != null; nr++) {
			stepName = name + " " + nr;
		}
		StepMeta stepMeta = new StepMeta(stepId, stepName, meta);
		stepMeta.setParentWorkflowMeta(workflowMeta);
		workflowMeta.addStep(stepMeta);
		return stepMeta;
	}

	public void newHop(WorkflowMeta workflowMeta, WorkflowHopMeta hop) {
		workflowMeta.addWorkflowHop(hop);
	}

	public void refreshGraph() {
	}
}
