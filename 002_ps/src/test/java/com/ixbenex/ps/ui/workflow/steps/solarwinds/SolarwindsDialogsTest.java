/*
 * Drives the SolarWinds step dialogs through DialogDriver against a local test Server that is
 * started once for the class. Each test writes a step XML with a wrong password, opens the dialog
 * on it, clicks its buttons and checks the message boxes that appear. After OK the dialog saves
 * into that same XML, and run executes it through Runner, so the saved settings are checked by the
 * rows they produce.
 */
package com.ixbenex.ps.ui.workflow.steps.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.DialogDriver;
import stubs.host.RunResult;
import stubs.host.Runner;
import stubs.solarwinds.Server;

/** The four SolarWinds dialogs against the SWIS stand-in; OK saves the step, which then runs. Needs DISPLAY. */
class SolarwindsDialogsTest {
	/**
	 * Shared by every test; it is started with port 0, and its actual port is read back through
	 * server.port() for each step XML.
	 */
	static Server server;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = Server.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	Path step(String type, String settings) throws Exception {
		// Rewrites the same step.xml on each call with the password "wrong", so a dialog's first
		// server call gets the credential error unless the test sets the password first.
		return Files.writeString(dir.resolve("step.xml"), "<step><name>S</name><type>" + type + "</type>"
				+ "<server>127.0.0.1</server><portno>" + server.port() + "</portno><user>admin</user>"
				+ "<acceptValueAsTextVar>N</acceptValueAsTextVar><password>wrong</password>" + settings + "</step>");
	}

	RunResult run(Path xml) throws Exception {
		// The input has header "run" and one row "a", which is why every expected row starts with
		// "a".
		return Runner.run(xml, Files.write(dir.resolve("in.csv"), List.of("run", "a")));
	}

	/** Picks a display name from the server's columns into the first row of the fields table. */
	static void pickColumn(DialogDriver d, String getFields, String info, String column) {
		d.click(getFields);
		// The first click still carries the wrong password, so the credential message must appear
		// and be dismissed before the real password is set.
		assertEquals("Invalid user name or password.", d.messageBox(SWT.OK));
		d.set("password", Server.PASSWORD);
		d.click(getFields);
		assertEquals(info, d.messageBox(SWT.OK));
		// Row 0, column 1 of wFields is the display name cell, and clicking it opens the "Display
		// name" chooser.
		d.clickCell("wFields", 0, 1);
		DialogDriver pick = d.shell("Display name");
		pick.select(null, column);
		pick.click("OK");
	}

	@Test
	void getNodesDialogPicksANodeColumnAndSavesTheStep() throws Exception {
		Path xml = step("Solarwinds_GetNodes", "<fields></fields>");
		DialogDriver d = DialogDriver.open(xml, null);
		pickColumn(d, "wGetNodes", "The node columns were read from the server. Click a Display name cell to choose one.", "Caption");
		d.set("wStepname", "Nodes");
		d.click("wOK");
		assertEquals("Nodes", d.result());
		assertEquals(List.of(List.of("a", "core-router-01"), List.of("a", "web-server-01"), List.of("a", "db-server-01")),
				run(xml).rows());
	}

	@Test
	void getAlertsDialogPicksAnActiveAlertColumnAndSavesTheStep() throws Exception {
		Path xml = step("Solarwinds_GetAlerts", "<alertType>All</alertType><fields></fields>");
		DialogDriver d = DialogDriver.open(xml, null);
		// The alert type is switched to Active before the fetch, so the columns are read for
		// active alerts.
		d.set("wAlertType", "Active");
		pickColumn(d, "wGetFields", "The alert columns were read from the server. Click a Display name cell to choose one.", "TriggeredMessage");
		d.click("wOK");
		// The step name was not edited, so the dialog returns "S", the name from the XML.
		assertEquals("S", d.result());
		assertEquals(List.of("a", "High CPU load on web-server-01."), run(xml).rows().get(1));
	}

	@Test
	void acknowledgeAlertsDialogPicksAnUnacknowledgedAlertAndSavesTheStep() throws Exception {
		Path xml = step("Solarwinds_AcknowledgeAlert", "<acknowledgeNote>seen</acknowledgeNote><fields></fields>");
		DialogDriver d = DialogDriver.open(xml, null);
		// Setting the password first skips the credential error; the chooser then lists alert IDs
		// 1 and 2, and the test takes 2.
		d.set("password", Server.PASSWORD);
		d.click("wGetAlertObjectID");
		DialogDriver pick = d.shell("Alert object ID");
		assertEquals(List.of("1", "2"), pick.items(null));
		pick.select(null, "2");
		pick.click("OK");
		d.click("wOK");
		assertEquals("S", d.result());
		RunResult r = run(xml);
		assertEquals(List.of("run", "Result"), r.fields());
		assertEquals(List.of(List.of("a", "2 acknowledged successfully")), r.rows());
	}

	@Test
	void aServerAnsweringNeither200Nor403IsReportedWithItsStatus() throws Exception {
		stubs.servicenow.Server other = stubs.servicenow.Server.start(0);
		// Each row gives the step type, the button that calls the server and the expected message;
		// only the SWQL dialog wraps the status as "Connection failed (...)", while the others
		// show the bare 401.
		String[][] dialogs = { { "Solarwinds_ExecuteSWQLQuery", "wTestConnectionBtn", "Connection failed (401)" },
				{ "Solarwinds_GetNodes", "wGetNodes", "401" }, { "Solarwinds_GetAlerts", "wGetFields", "401" },
				{ "Solarwinds_AcknowledgeAlert", "wGetAlertObjectID", "401" } };
		try {
			for (String[] dialog : dialogs) {
				DialogDriver d = DialogDriver.open(step(dialog[0], "<alertType>All</alertType><fields></fields>"), null);
				d.set("wPortno", String.valueOf(other.port()));
				d.click(dialog[1]);
				assertEquals(dialog[2], d.messageBox(SWT.OK), dialog[0]);
				d.click("wCancel");
			}
		} finally {
			// Stops the second server even when an assertion fails partway through the loop.
			other.stop();
		}
	}

	@Test
	void executeSwqlQueryDialogTestsTheConnectionAndSavesTheQuery() throws Exception {
		// Goes through three connection outcomes in order (wrong password, a port prefixed with
		// "x", then the right port) and saves a query for node 3, whose run yields that node's
		// caption.
		Path xml = step("Solarwinds_ExecuteSWQLQuery", "");
		DialogDriver d = DialogDriver.open(xml, null);
		d.click("wTestConnectionBtn");
		assertEquals("Invalid user name or password.", d.messageBox(SWT.OK));
		d.set("password", Server.PASSWORD);
		d.set("wPortno", "x" + server.port());
		d.click("wTestConnectionBtn");
		assertEquals("Port must be a whole number.", d.messageBox(SWT.OK));
		d.set("wPortno", String.valueOf(server.port()));
		d.click("wTestConnectionBtn");
		assertEquals("Connection successful.", d.messageBox(SWT.OK));
		d.set("wSWQLQuery", "SELECT Caption FROM Orion.Nodes WHERE NodeID = 3");
		d.click("wOK");
		assertEquals("S", d.result());
		assertEquals(List.of(List.of("a", "db-server-01")), run(xml).rows());
	}
}
