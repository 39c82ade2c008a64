/*
 * Drives the Window Action dialog on a step XML file in two passes. First it clears the window
 * path and confirms that OK is refused with an error dialog. Then it changes the action, path and
 * timeout and confirms that OK saves them. The saved file is loaded back through Runner so the
 * meta's fields can be compared.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.windowaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenex.ps.workflow.steps.windowsapp.enums.WindowEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.windowaction.WindowActionMeta;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.DialogDriver;
import stubs.host.Runner;

/** The Window Action dialog edits the step's settings (no bridge call unless the spy is used). Needs DISPLAY. */
class WindowActionDialogTest {

    @TempDir
    Path dir;

    @Test
    void dialogWritesTheWindowActionItChecked() throws Exception {
        Path stepXml = Files.writeString(dir.resolve("step.xml"), "<step><name>Win</name><type>Windows-App-GUI-WindowAction</type>"
                + "<actionType>CLOSE</actionType><windowPath>/w[Old]</windowPath><timeout>5</timeout></step>");
        DialogDriver dialog = DialogDriver.open(stepXml, null);
        // An empty path must block OK; the error shell is closed before editing continues, so the
        // same dialog is still open afterwards.
        dialog.set("wWindowPath", "");
        dialog.click("wOK");
        DialogDriver error = dialog.shell("Window Action error");
        assertTrue(error.text().contains("The window path is missing."), error.text());
        error.click("OK");

        dialog.select("wActionType", "Maximize");
        dialog.set("wWindowPath", "/w[Notepad]");
        dialog.set("wTimeout", "9");
        dialog.click("wOK");
        // The dialog hands back the step name once OK is accepted.
        assertEquals("Win", dialog.result());

        // The step file itself is reloaded, so this checks what the dialog wrote, for example that
        // "Maximize" chosen in the list comes back as MAXIMIZE.
        WindowActionMeta meta = (WindowActionMeta) Runner.load(stepXml, null).getStepMetaInterface();
        assertEquals(WindowEvents.MAXIMIZE, meta.getActionType());
        assertEquals("/w[Notepad]", meta.getWindowPath());
        assertEquals("9", meta.getTimeout());
    }
}
