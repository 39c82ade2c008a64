// Stand-in for the host's studio plug-in contract (com.ixbenex.ps.ui.studio.SpoonPluginInterface): the host
// hands the plug-in its XUL container to add menus and handlers to.
package com.ixbenex.ps.ui.studio;

import org.pentaho.ui.xul.XulDomContainer;
import org.pentaho.ui.xul.XulException;

public interface SpoonPluginInterface {

	void applyToContainer(String category, XulDomContainer container) throws XulException;

	SpoonLifecycleListener getLifecycleListener();

	SpoonPerspective getPerspective();
}
