/*
 * Opens a modal message box at once from the constructor, with OK and on-top styles always added
 * and "ERROR" used when the caption is null.
 */
package com.ixbenex.ps.ui.windowsapp.spy.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MessageDialog {
    public MessageDialog(Shell parent, String caption, String message, int flags) {
        if (caption == null) {
            caption = "ERROR";
        }
        MessageBox mb = new MessageBox(parent, SWT.OK | flags | SWT.ON_TOP);
        mb.setText(caption);
        mb.setMessage(message);
        mb.open();
    }
}
