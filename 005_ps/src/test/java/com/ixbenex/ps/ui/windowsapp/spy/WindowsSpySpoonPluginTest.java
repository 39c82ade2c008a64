/*
 * Checks that the Windows Spy plug-in, applied to the "spoon" container, loads a XUL overlay and
 * registers a WindowsSpyOverlayController. It also checks that the overlay's command and labels
 * line up with that controller and bundle. A fake XulDomContainer records what the plug-in passes
 * into a map instead of building any UI. The overlay is then read from the class path by the path
 * the plug-in gave and is matched with regular expressions.
 */
package com.ixbenex.ps.ui.windowsapp.spy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.pentaho.ui.xul.XulDomContainer;
import org.pentaho.ui.xul.impl.AbstractXulEventHandler;

import stubs.host.DialogDriver;

/** The Spy plug-in adds a menu item whose command reaches its controller. Needs DISPLAY (the studio's shell). */
class WindowsSpySpoonPluginTest {

    @Test
    void pluginAddsTheSpyMenuBoundToItsController() throws Exception {
        Map<String, Object> added = new HashMap<>();
        // The plug-in runs inside DialogDriver.ui and the callable returns null, since only the
        // recorded calls matter.
        DialogDriver.ui(() -> {
            new WindowsSpySpoonPlugin().applyToContainer("spoon", new XulDomContainer() {
                public void registerClassLoader(ClassLoader classLoader) {
                }

                public void loadOverlay(String src, ResourceBundle resourceBundle) {
                    added.put("overlay", src);
                    added.put("bundle", resourceBundle);
                }

                public void addEventHandler(AbstractXulEventHandler handler) {
                    added.put("handler", handler);
                }
            });
            return null;
        });
        // The overlay text is read from the class path and decoded as UTF-8.
        String xul = new String(getClass().getClassLoader().getResourceAsStream((String) added.get("overlay")).readAllBytes(),
                StandardCharsets.UTF_8);
        // Finds the first attribute of the form command="controller.method()", capturing the
        // controller id as group 1 and the method name as group 2.
        Matcher command = Pattern.compile("command=\"(\\w+)\\.(\\w+)\\(\\)\"").matcher(xul);
        assertTrue(command.find(), xul);
        assertEquals(WindowsSpyOverlayController.WINDOWS_SPY_MENU_CONTROLLER, command.group(1));
        assertTrue(added.get("handler") instanceof WindowsSpyOverlayController);
        // When the command names no such method, this throws NoSuchMethodException and the test
        // fails.
        WindowsSpyOverlayController.class.getMethod(command.group(2)); // public, no arguments
        // Each ${key} placeholder is looked up in the bundle the plug-in loaded; a value starting
        // with "!" fails the test, and so does an absent key, which makes getString throw.
        Matcher label = Pattern.compile("\\$\\{([^}]+)}").matcher(xul);
        while (label.find()) {
            assertFalse(((ResourceBundle) added.get("bundle")).getString(label.group(1)).startsWith("!"), label.group(1));
        }
    }
}
