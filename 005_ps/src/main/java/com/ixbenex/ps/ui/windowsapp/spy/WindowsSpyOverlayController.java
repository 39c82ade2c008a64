/*
 * A XUL menu event handler registered as "windowsSpyMenuController" that opens the spy toolbar on
 * the studio shell. If no workflow is active, it warns first; OK creates a new workflow and
 * continues, while any other choice aborts.
 */
package com.ixbenex.ps.ui.windowsapp.spy;

import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.studio.ProcessStudio;
import com.ixbenex.ps.ui.windowsapp.spy.views.WindowsSpyToolbar;
import com.ixbenex.ps.workflow.WorkflowMeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.ui.xul.impl.AbstractXulEventHandler;

public class WindowsSpyOverlayController extends AbstractXulEventHandler {

	// Windows-Spy
	public static final String WINDOWS_SPY_MENU_CONTROLLER = "windowsSpyMenuController";
	/**
	 * Messages are looked up through the plugin class's bundle.
	 */
	private static Class<?> PKG = WindowsSpySpoonPlugin.class; // for i18n purposes
    ProcessStudio processStudio = ProcessStudio.getInstance();
	
	/**
	 * The shell is captured when this handler is constructed.
	 */
	private Shell shell = processStudio.getShell();

    public WindowsSpyOverlayController() {
    	setName(WINDOWS_SPY_MENU_CONTROLLER);

    }

    public void openWindowsSpy() {
    	WorkflowMeta wfMeta = processStudio.getActiveWorkflow();
    	if(null == wfMeta) {
    		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
    		mb.setMessage(
    				BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.NoActiveWorkflowFound"));
    		mb.setText(
    				BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.UnableToOpenSpy"));
    		// Cancel or closing the box returns without opening the spy.
    		int choice = mb.open();
			switch (choice) {
			case SWT.OK:
				processStudio.newWorkflowFile();
				break;
			default:
				return;
			}
    	}
        WindowsSpyToolbar.getInstance(shell);
    }
        
}
