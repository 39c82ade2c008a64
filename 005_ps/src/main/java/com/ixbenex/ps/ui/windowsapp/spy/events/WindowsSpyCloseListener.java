/*
 * Display-wide key filter that tears down the spy tool through the WindowsSpyController singleton
 * when Ctrl+Q is pressed.
 */
package com.ixbenex.ps.ui.windowsapp.spy.events;

import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class WindowsSpyCloseListener implements Listener {
    private Shell shell;
    private WindowsSpyController controller;

    public WindowsSpyCloseListener(Shell shell) {
        this.shell = shell;
        this.controller = WindowsSpyController.getInstance();
    }

    @Override
    public void handleEvent(Event e) {
        // Ctrl+Q closes the spy tool
        if ((e.stateMask & SWT.CTRL) == SWT.CTRL
                && e.keyCode == 'q') {
            // The filter keeps receiving keys from every widget of the display, so the call is
            // skipped once the toolbar shell is disposed or no controller is available.
            if (!shell.isDisposed() && controller != null) {
                controller.disposeSpyTool();
            }
        }
    }
}
