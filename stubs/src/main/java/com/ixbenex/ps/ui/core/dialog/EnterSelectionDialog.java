// Stand-in for the host's chooser (com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog): a modal SWT Shell
// listing the choices; open() returns the chosen one, or null on Cancel or close.
package com.ixbenex.ps.ui.core.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class EnterSelectionDialog {

	private final Shell parent;
	private final String[] choices;
	private final String title;
	private final String message;
	private String selection;

	public EnterSelectionDialog(Shell parent, String[] choices, String title, String message) {
		this.parent = parent;
		this.choices = choices;
		this.title = title;
		this.message = message;
	}

	public String open() {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(title == null ? "" : title);
		shell.setLayout(new GridLayout(2, true));
		Label label = new Label(shell, SWT.WRAP);
		label.setText(message == null ? "" : message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		List list = new List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		list.setItems(choices);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 250;
		gd.widthHint = 300;
		list.setLayoutData(gd);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		ok.addListener(SWT.Selection, e -> {
			selection = list.getSelectionCount() == 1 ? list.getSelection()[0] : null;
			shell.dispose();
		});
		list.addListener(SWT.DefaultSelection, e -> ok.notifyListeners(SWT.Selection, null));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return selection;
	}
}
