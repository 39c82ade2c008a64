// Stand-in for the host's text field with variable support (com.ixbenex.ps.ui.core.widget.TextVar):
// a Text in a Composite; values such as ${VAR} are kept as typed and substituted by the step.
package com.ixbenex.ps.ui.core.widget;

import com.ixbenex.ps.core.variables.VariableSpace;

import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextVar extends Composite {

	private final Text wText;

	public TextVar(VariableSpace space, Composite composite, int flags) {
		super(composite, 0);
		setLayout(new FillLayout());
		wText = new Text(this, flags);
	}

	public void setEditable(boolean editable) {
		wText.setEditable(editable);
	}

	public void addModifyListener(ModifyListener listener) {
		wText.addModifyListener(listener);
	}

	/** The text takes the focus, so its focus events are the widget's. */
	@Override
	public void addFocusListener(FocusListener listener) {
		wText.addFocusListener(listener);
	}

	public void setText(String text) {
		wText.setText(text);
	}

	public String getText() {
		return wText.getText();
	}
}
