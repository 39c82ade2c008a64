// Stand-in for the XUL framework's document container (org.pentaho.ui.xul.XulDomContainer), which is not
// published where this build can fetch it: what a studio plug-in calls to add its overlay and handler.
package org.pentaho.ui.xul;

import java.util.ResourceBundle;

import org.pentaho.ui.xul.impl.AbstractXulEventHandler;

public interface XulDomContainer {

	void registerClassLoader(ClassLoader classLoader);

	void loadOverlay(String src, ResourceBundle resourceBundle) throws XulException;

	void addEventHandler(AbstractXulEventHandler handler);
}
