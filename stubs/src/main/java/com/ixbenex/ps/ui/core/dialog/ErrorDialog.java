// Stand-in for the host's error dialog (com.ixbenex.ps.ui.core.dialog.ErrorDialog): a modal SWT Shell,
// shown from the constructor, with the message, the exception's text and an OK button.
package com.ixbenex.ps.ui.core.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ErrorDialog {

	public ErrorDialog(Shell parent, String title, String message) {
		this(parent, title, message, null, false, false);
	}

	public ErrorDialog(Shell parent, String title, String message, Throwable throwable) {
		this(parent, title, message, throwable, true, true);
	}

	public ErrorDialog(Shell parent, String title, String message, Exception exception, boolean showDetails,
		boolean showStack) {
		this(parent, title, message, (Throwable) exception, showDetails, showStack);
	}

	private ErrorDialog(Shell parent, String title, String message, Throwable throwable, boolean showDetails,
		boolean showStack) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(title == null ? "" : title);
		shell.setLayout(new GridLayout(1, false));
		if (message != null && !message.isEmpty()) {
			new Label(shell, SWT.WRAP).setText(message);
		}
		StringBuilder details = new StringBuilder();
		if (throwable != null) {
			details.append(throwable.getMessage() == null ? throwable.toString() : throwable.getMessage());
			if (showStack) {
				StringWriter stack = new StringWriter();
				throwable.printStackTrace(new PrintWriter(stack));
				details.append("\n\n").append(stack);
			}
		}
		if (details.length() > 0) {
			Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
			text.setText(details.toString());
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = 500;
			gd.heightHint = showStack ? 250 : 120;
			text.setLayoutData(gd);
		}
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		ok.addListener(SWT.Selection, e -> shell.dispose());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
