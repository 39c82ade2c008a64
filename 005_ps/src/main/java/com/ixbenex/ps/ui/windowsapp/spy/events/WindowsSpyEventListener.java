/*
 * Builds the lambdas that the spy toolbar attaches to its widgets. Each lambda forwards to the
 * WindowsSpyController singleton that is fetched once in the constructor.
 */
package com.ixbenex.ps.ui.windowsapp.spy.events;

import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class WindowsSpyEventListener {

    private WindowsSpyController controller;

    public WindowsSpyEventListener() {
        controller = WindowsSpyController.getInstance();
    }

    public Listener spyListener(final Shell shell){
        return event-> {
            // The null first argument and the false flag are passed unchanged on every spy-button
            // press, the same call the toolbar makes when it opens.
            controller.inspectElement(null, shell, false);
        };
    }

    public DisposeListener closeWindowsSpyToolbar(){
        return disposeEvent->{
            controller.WindowsSpyOnDestroy();
        };
    }
}
