package com.ixbenex.ps.ui.windowsapp.spy;

import com.ixbenex.ps.ui.studio.SpoonLifecycleListener;
import com.ixbenex.ps.ui.studio.SpoonPerspective;
import com.ixbenex.ps.ui.studio.SpoonPlugin;
import com.ixbenex.ps.ui.studio.SpoonPluginCategories;
import com.ixbenex.ps.ui.studio.SpoonPluginInterface;
import com.ixbenex.ps.ui.studio.XulSpoonResourceBundle;

import java.util.ResourceBundle;

import org.pentaho.ui.xul.XulDomContainer;
import org.pentaho.ui.xul.XulException;

/**
 * Plugins not implementing GUI plugin interfaces but still want
 * the ability of modifying the host GUI layout (for instance for adding menu
 * entries, toolbar entries and modify panels) can use this category to obtain a
 * XulDomContainer of the host GUI framework.
 *
 * This way, plugin develops can use this XML layer to easily hook their custom
 * event handlers to their custom menu entries and/or toolbar entries.
 *
 */
@SpoonPluginCategories("spoon")
@SpoonPlugin(id = "WindowsSpySpoonPlugin", image = "")
public class WindowsSpySpoonPlugin implements SpoonPluginInterface {

	private static Class<?> PKG = WindowsSpySpoonPlugin.class; // for i18n purposes

	private ResourceBundle resourceBundle;

	public WindowsSpySpoonPlugin() {
		resourceBundle = new XulSpoonResourceBundle(PKG);
	}

	@Override
	public void applyToContainer(String category, XulDomContainer container) throws XulException {

		// Register the plugin's class loader
		container.registerClassLoader(getClass().getClassLoader());

		// Overlay the XUL with the new items we want to add.
		container.loadOverlay("com/ixbenex/ps/ui/windowsapp/spy/windows-spy-overlays.xul", resourceBundle);

		// The controller object is picked up when specified with the tag
		// overlay="some.event.handler"
		WindowsSpyOverlayController controller = new WindowsSpyOverlayController();
		container.addEventHandler(controller);
	}

	/**
	 * not used
	 */
	@Override
	public SpoonLifecycleListener getLifecycleListener() {
		return null;

	}

	@Override
	public SpoonPerspective getPerspective() {
		return null;
	}

}
