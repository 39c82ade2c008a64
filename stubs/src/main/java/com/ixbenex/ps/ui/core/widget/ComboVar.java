// Stand-in for the host's editable drop-down with variable support (com.ixbenex.ps.ui.core.widget.ComboVar):
// a CCombo in a Composite; values such as ${VAR} are kept as typed and substituted by the step.
package com.ixbenex.ps.ui.core.widget;

import com.ixbenex.ps.core.variables.VariableSpace;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ComboVar extends Composite {

	private final CCombo wCombo;

	public ComboVar(VariableSpace space, Composite composite, int flags) {
		super(composite, 0);
		setLayout(new FillLayout());
		wCombo = new CCombo(this, flags);
	}

	public void setEditable(boolean editable) {
		wCombo.setEditable(editable);
	}

	public void addModifyListener(ModifyListener listener) {
		wCombo.addModifyListener(listener);
	}

	/** The combo takes the focus, so its focus events are the widget's. */
	@Override
	public void addFocusListener(FocusListener listener) {
		wCombo.addFocusListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		wCombo.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		wCombo.setToolTipText(text);
	}

	public void setText(String text) {
		wCombo.setText(text);
	}

	public String getText() {
		return wCombo.getText();
	}

	public void setItems(String[] items) {
		String text = wCombo.getText();
		wCombo.setItems(items);
		if (!wCombo.getText().equals(text)) {
			wCombo.setText(text);
		}
	}
}
