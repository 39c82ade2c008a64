// Stand-in for the host's UI look-and-feel settings (com.ixbenex.ps.ui.core.PropsUI): plain SWT look,
// the middle percentage the dialogs lay their label/field split on, and a step's place on the canvas.
package com.ixbenex.ps.ui.core;

import com.ixbenex.ps.workflow.step.StepMeta;

import org.eclipse.swt.widgets.Control;

public class PropsUI {

	private static final int MIDDLE_PCT = 35;

	/** The stand-in keeps SWT's own look. */
	public void setLook(Control control) {
	}

	public void setLook(Control control, int style) {
	}

	public int getMiddlePct() {
		return MIDDLE_PCT;
	}

	public static void setLocation(StepMeta stepMeta, int x, int y) {
		stepMeta.getLocation().x = x;
		stepMeta.getLocation().y = y;
	}
}
