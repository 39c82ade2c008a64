// Stand-in for the host's step dialog base (com.ixbenex.ps.ui.workflow.step.BaseStepDialog): the fields and
// helpers the step dialogs share; each dialog builds its own shell and runs its own modal loop.
package com.ixbenex.ps.ui.workflow.step;

import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BaseStepDialog extends Dialog {

	protected Shell shell;
	protected PropsUI props;
	protected WorkflowMeta workflowMeta;
	protected String stepname;
	protected boolean changed;

	protected Label wlStepname;
	protected Text wStepname;
	protected FormData fdlStepname;
	protected FormData fdStepname;

	protected Button wOK;
	protected Button wCancel;
	protected Listener lsOK;
	protected Listener lsCancel;
	protected SelectionAdapter lsDef;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, WorkflowMeta workflowMeta, String stepname) {
		super(parent, SWT.NONE);
		this.props = new PropsUI();
		this.workflowMeta = workflowMeta;
		this.stepname = stepname;
	}

	/** Step icons are not shipped: the shell keeps the default image. */
	protected void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
	}

	/** Lays the buttons out side by side, centred, under lastControl. */
	protected void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
		int total = 0;
		for (Button button : buttons) {
			total += button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + margin;
		}
		int offset = -(total - margin) / 2;
		for (Button button : buttons) {
			FormData fd = new FormData();
			fd.left = new FormAttachment(50, offset);
			fd.top = lastControl == null ? new FormAttachment(0, margin) : new FormAttachment(lastControl, margin * 3);
			button.setLayoutData(fd);
			offset += button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + margin;
		}
	}

	/** Packs the shell, keeps it on the screen and centres it on its parent. */
	protected void setSize() {
		Rectangle screen = shell.getDisplay().getPrimaryMonitor().getClientArea();
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int width = Math.min(Math.max(size.x, 400), screen.width * 9 / 10);
		int height = Math.min(Math.max(size.y, 300), screen.height * 9 / 10);
		Rectangle parent = getParent().getBounds();
		shell.setBounds(Math.max(0, parent.x + (parent.width - width) / 2),
			Math.max(0, parent.y + (parent.height - height) / 2), width, height);
	}

	public void dispose() {
		shell.dispose();
	}

	protected void logError(String message) {
		System.err.println(stepname + " - " + message);
	}

	protected void logError(String message, Throwable e) {
		logError(message);
		e.printStackTrace();
	}
}
