/*
 * Opens the three vCenter dialogs through DialogDriver against the vcenter server from
 * VcenterTest, with stepXml writing each step. After a dialog opens, every button labelled "Get"
 * is renamed "Get 1", "Get 2" and so on, so that tests can click each one by its own text. pick
 * clicks one of these buttons, checks the items the chooser offers, and then picks one or cancels.
 * After OK, the file in xml is read back to check the chosen values.
 */
package com.ixbenex.ps.workflow.steps.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;

import stubs.host.DialogDriver;
import stubs.vcenter.Server;

/** The three dialogs, opened as the host opens them, with their Test connection, Get and OK buttons against the vCenter stand-in. */
class VMwareDialogsTest extends VcenterTest {

	/**
	 * Set by open and read after OK, because the dialog saves into the file it was opened on.
	 */
	Path xml;

	/** Opens the dialog of a step with the connection settings and the given ones; its Get buttons become "Get 1", "Get 2"... */
	DialogDriver open(String type, String password, String settings) throws Exception {
		xml = stepXml(type, String.valueOf(vcenter.port()), password, settings);
		DialogDriver dialog = DialogDriver.open(xml, null);
		// Widgets are touched on the UI thread, and each shell gets a fresh counter, so the
		// numbering restarts at 1 in every shell.
		DialogDriver.ui(() -> {
			for (Shell shell : Display.getCurrent().getShells())
				numberGetButtons(shell, new int[1]);
			return null;
		});
		return dialog;
	}

	/**
	 * Walks the children depth-first in their order; the one-element array is a counter shared by
	 * all recursive calls, and the pre-increment makes the first button "Get 1".
	 */
	static void numberGetButtons(Composite parent, int[] count) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals("Get"))
				((Button) c).setText("Get " + ++count[0]);
			if (c instanceof Composite)
				numberGetButtons((Composite) c, count);
		}
	}

	/** Clicks a Get button, checks what the chooser offers and picks one (null: cancels). */
	static void pick(DialogDriver dialog, String button, String title, List<String> offered, String choice) {
		dialog.click(button);
		DialogDriver chooser = dialog.shell(title);
		assertEquals(offered, chooser.items(null));
		if (choice == null) {
			chooser.click("Cancel");
		} else {
			chooser.select(null, choice);
			chooser.click("OK");
		}
	}

	@Test
	void revertDialogPicksVmAndSnapshotAndKeepsTheOneOfRule() throws Exception {
		DialogDriver dialog = open("RevertVmToSnapshot", Server.PASSWORD, "");
		pick(dialog, "Get 1", "Virtual machines", List.of("db01", "web01"), "web01");
		pick(dialog, "Get 3", "Snapshots", List.of("app", "base", "patched"), "app");
		SimpleDateFormat format = new SimpleDateFormat(CommonMethods.DATE_TIME_FORMAT);
		// The chooser lists the snapshot dates formatted with CommonMethods.DATE_TIME_FORMAT in
		// the JVM's default time zone and sorted case-insensitively, so the expected list is built
		// the same way.
		List<String> dates = Stream.of("2024-01-10T08:00:00Z", "2024-02-12T09:30:00Z", "2024-03-15T10:45:00Z").map(t -> format.format(Date.from(Instant.parse(t))))
				.sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
		pick(dialog, "Get 2", "Snapshot created dates", dates, dates.get(0));
		// Both a snapshot name and a created date are set at this point, so OK shows the "Give
		// exactly one of" failure; clearing the name lets the save go through.
		dialog.click("wOK");
		assertTrue(dialog.shell("Failure").text().contains("Give exactly one of"));
		dialog.shell("Failure").click("OK");
		dialog.set("vmwareInputField.wSnapshotName", "");
		dialog.click("wOK");
		assertEquals("S", dialog.result());
		String saved = Files.readString(xml);
		assertTrue(saved.contains("<virtualMachineName>web01</virtualMachineName>") && saved.contains("<snapshotCreatedDate>" + dates.get(0) + "</snapshotCreatedDate>"), saved);
	}

	@Test
	void convertTemplateDialogRefusesABadPasswordAndPicksTemplateAndComputeResource() throws Exception {
		DialogDriver dialog = open("ConvertTemplateToVm", "wrong", "");
		dialog.click("Test connection");
		// With the wrong password, Test connection shows a Failure shell, which is dismissed
		// before retrying with the right password.
		dialog.shell("Failure").click("OK");
		dialog.set("vmwareConnection.wvCenterPassword", Server.PASSWORD);
		dialog.click("Test connection");
		assertEquals("Connection to vCenter established.", dialog.messageBox(SWT.OK));
		pick(dialog, "Get 1", "Templates", List.of("centos-template"), "centos-template");
		String port = dialog.get("vmwareConnection.wvCenterPort");
		// Port 0 and compute type Datacenter are both invalid, so one Failure text lists both
		// messages joined by the line separator, the port message ending "greater than 0.".
		dialog.set("vmwareConnection.wvCenterPort", "0");
		dialog.set("wComputeResourceType", "Datacenter");
		dialog.click("Get 2");
		String error = dialog.shell("Failure").text();
		assertTrue(error.contains("greater than 0." + System.lineSeparator() + "Invalid compute resource type"), error);
		dialog.shell("Failure").click("OK");
		dialog.set("vmwareConnection.wvCenterPort", port);
		dialog.set("wComputeResourceType", "ResourcePool");
		// The resource pool list is checked and then cancelled, and a cluster is picked, so the
		// saved XML holds Cluster and Cluster1.
		pick(dialog, "Get 2", "Resource pools", List.of("Pool1"), null);
		dialog.set("wComputeResourceType", "Cluster");
		pick(dialog, "Get 2", "Clusters", List.of("Cluster1"), "Cluster1");
		dialog.click("wOK");
		assertEquals("S", dialog.result());
		String saved = Files.readString(xml);
		assertTrue(saved.contains("<templateName>centos-template</templateName>") && saved.contains("<computeResourceType>Cluster</computeResourceType>")
				&& saved.contains("<computeResourceName>Cluster1</computeResourceName>"), saved);
	}

	@Test
	void increaseDiskDialogPicksVmAndHardDisk() throws Exception {
		DialogDriver dialog = open("IncreaseHardDiskSize", Server.PASSWORD, "");
		pick(dialog, "Get 1", "Virtual machines", List.of("db01", "web01"), "web01");
		pick(dialog, "Get 2", "Hard disks", List.of("Hard disk 1", "Hard disk 2"), "Hard disk 2");
		dialog.set("wNewHardDiskSize", "4");
		dialog.set("wIncreaseDiskSizeUnit", "GB");
		dialog.click("wOK");
		assertEquals("S", dialog.result());
		String saved = Files.readString(xml);
		assertTrue(saved.contains("<hardDiskName>Hard disk 2</hardDiskName>") && saved.contains("<newHardDiskSize>4</newHardDiskSize>"), saved);
	}
}
