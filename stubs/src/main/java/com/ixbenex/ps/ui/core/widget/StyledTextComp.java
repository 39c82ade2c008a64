// Stand-in for the host's multi-line editor (com.ixbenex.ps.ui.core.widget.StyledTextComp): a StyledText
// in a Composite.
package com.ixbenex.ps.ui.core.widget;

import com.ixbenex.ps.core.variables.VariableSpace;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class StyledTextComp extends Composite {

	private final StyledText styledText;

	public StyledTextComp(VariableSpace space, Composite parent, int style, String toolTipText) {
		super(parent, 0);
		setLayout(new FillLayout());
		styledText = new StyledText(this, style);
		styledText.setToolTipText(toolTipText);
	}

	public void addModifyListener(ModifyListener listener) {
		styledText.addModifyListener(listener);
	}

	public void setEditable(boolean editable) {
		styledText.setEditable(editable);
	}

	public void setText(String text) {
		styledText.setText(text);
	}

	public String getText() {
		return styledText.getText();
	}
}
