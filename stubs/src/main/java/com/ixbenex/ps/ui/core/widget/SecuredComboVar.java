// Stand-in for the host's password widget (com.ixbenex.ps.ui.core.widget.SecuredComboVar): its own label,
// a drop-down to pick a previous-step field or variable, and a checkbox "accept value as text" that swaps
// the drop-down for a masked text field where the password is typed.
package com.ixbenex.ps.ui.core.widget;

import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.ui.core.PropsUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SecuredComboVar extends Composite {

	private final CCombo wCombo;
	private final Text wText;
	private final Button wAcceptAsText;

	public SecuredComboVar(VariableSpace space, Composite parent, String labelText) {
		super(parent, 0);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 4;
		setLayout(layout);
		int middle = new PropsUI().getMiddlePct();
		Label label = new Label(this, SWT.RIGHT);
		label.setText(labelText);
		FormData fdLabel = new FormData();
		fdLabel.left = new FormAttachment(0, 0);
		fdLabel.right = new FormAttachment(middle, -4);
		fdLabel.top = new FormAttachment(0, 4);
		label.setLayoutData(fdLabel);
		wAcceptAsText = new Button(this, SWT.CHECK);
		wAcceptAsText.setText("Accept value as text");
		FormData fdCheck = new FormData();
		fdCheck.right = new FormAttachment(100, 0);
		fdCheck.top = new FormAttachment(0, 0);
		wAcceptAsText.setLayoutData(fdCheck);
		wCombo = new CCombo(this, SWT.BORDER);
		wText = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		for (Control value : new Control[] { wCombo, wText }) {
			FormData fd = new FormData();
			fd.left = new FormAttachment(middle, 0);
			fd.right = new FormAttachment(wAcceptAsText, -4);
			fd.top = new FormAttachment(0, 0);
			value.setLayoutData(fd);
		}
		wAcceptAsText.addListener(SWT.Selection, e -> showMode(true));
		showMode(false);
	}

	/** Shows the field for the checkbox's mode, taking over the value when the user switches. */
	private void showMode(boolean carryValue) {
		boolean asText = wAcceptAsText.getSelection();
		if (carryValue) {
			setValue(asText ? wCombo.getText() : wText.getText());
		}
		wText.setVisible(asText);
		wCombo.setVisible(!asText);
	}

	public void addModifyListenerToSecuredComboVar(ModifyListener listener) {
		wCombo.addModifyListener(listener);
		wText.addModifyListener(listener);
	}

	public void addFocusListenerToCombo(FocusListener listener) {
		wCombo.addFocusListener(listener);
	}

	public void setCheckBoxSelection(boolean selected) {
		wAcceptAsText.setSelection(selected);
		showMode(false);
	}

	public boolean getCheckBoxSelection() {
		return wAcceptAsText.getSelection();
	}

	public String getValue() {
		return wAcceptAsText.getSelection() ? wText.getText() : wCombo.getText();
	}

	/** Both fields take the value, so it shows whichever mode the checkbox is in. */
	public void setValue(String value) {
		wText.setText(value);
		wCombo.setText(value);
	}

	public void setComboItems(String[] items) {
		String text = wCombo.getText();
		wCombo.setItems(items);
		if (!wCombo.getText().equals(text)) {
			wCombo.setText(text);
		}
	}
}
