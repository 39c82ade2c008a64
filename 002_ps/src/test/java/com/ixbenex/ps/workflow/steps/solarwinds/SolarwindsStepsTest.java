/*
 * Runs each SolarWinds step type through Runner against a local test Server started once per
 * class, writing the step XML and input CSV into a temporary directory for each run. runAs builds
 * the XML with any port and password, and run fills in the server's port and Server.PASSWORD. The
 * tests check output fields, rows and error messages.
 */
package com.ixbenex.ps.workflow.steps.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.RunResult;
import stubs.host.Runner;
import stubs.solarwinds.Server;

/** The four SolarWinds steps run by the host's runner against the SWIS stand-in. */
class SolarwindsStepsTest {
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

	/**
	 * Three field names give three output columns, in this order, after the input's "run" column.
	 */
	static final String NODES = "<fields><field><fieldName>NodeID</fieldName></field><field><fieldName>Caption</fieldName></field><field><fieldName>PercentLoss</fieldName></field></fields>";
	static final String ALERTS = "<fields><field><fieldName>AlertObjectID</fieldName></field></fields>";
	/**
	 * The query, and in ACK the alert ID and the note, name input fields, so their values come
	 * from each CSV row; ACK writes its outcome into a field named Result.
	 */
	static final String SWQL = "<SWQLQuery>q</SWQLQuery>";
	static final String ACK = "<alertObjectID>id</alertObjectID><acknowledgeNote>note</acknowledgeNote><result>Result</result>";

	RunResult runAs(String type, String port, String password, String settings, String... csv) throws Exception {
		Path xml = Files.writeString(dir.resolve("step.xml"), "<step><name>S</name><type>" + type + "</type>"
				+ "<server>127.0.0.1</server><portno>" + port + "</portno><user>admin</user>"
				+ "<acceptValueAsTextVar>N</acceptValueAsTextVar><password>" + password + "</password>" + settings + "</step>");
		// The first csv argument is the header line, and each further argument is one row.
		return Runner.run(xml, Files.write(dir.resolve("in.csv"), List.of(csv)));
	}

	RunResult run(String type, String settings, String... csv) throws Exception {
		return runAs(type, String.valueOf(server.port()), Server.PASSWORD, settings, csv);
	}

	@Test
	void getNodesGivesTheChosenColumnsOfEveryNode() throws Exception {
		RunResult r = run("Solarwinds_GetNodes", NODES, "run", "a");
		assertEquals(List.of("run", "NodeID", "Caption", "PercentLoss"), r.fields());
		assertEquals(List.of(List.of("a", "1", "core-router-01", "0.5"), List.of("a", "2", "web-server-01", "2.5"),
				List.of("a", "3", "db-server-01", "100.0")), r.rows());
	}

	@Test
	void getAlertsReadsActiveOrAllAlerts() throws Exception {
		RunResult active = run("Solarwinds_GetAlerts", "<alertType>Active</alertType>" + ALERTS, "run", "a");
		// There are three active alerts; the All run adds a fourth, whose AlertObjectID is "4".
		assertEquals(List.of(List.of("a", "1"), List.of("a", "2"), List.of("a", "3")), active.rows());
		RunResult all = run("Solarwinds_GetAlerts", "<alertType>All</alertType>" + ALERTS, "run", "a");
		assertEquals(4, all.rows().size());
		assertEquals("4", all.value(3, "AlertObjectID"));
	}

	@Test
	void executeSwqlQueryAddsEachResultsColumnsOnceAndABadQueryGivesTheServersMessage() throws Exception {
		// Queries that contain commas are quoted as CSV fields. The first query returns one row
		// and the second returns two, giving three rows; the third names a missing column and
		// becomes one error carrying the server's message. Caption and Unmanaged are added to the
		// fields only once, even though two queries succeed.
		RunResult r = run("Solarwinds_ExecuteSWQLQuery", SWQL, "q",
				"\"SELECT Caption, Unmanaged FROM Orion.Nodes WHERE NodeID = 2\"",
				"\"SELECT Caption, Unmanaged FROM Orion.Nodes WHERE Status = 1 ORDER BY NodeID\"",
				"SELECT Nope FROM Orion.Nodes");
		assertEquals(List.of("q", "Caption", "Unmanaged"), r.fields());
		assertEquals(List.of("web-server-01", "false"), r.rows().get(0).subList(1, 3));
		assertEquals(List.of("core-router-01", "false"), r.rows().get(1).subList(1, 3));
		assertEquals(3, r.rows().size());
		assertEquals(1, r.errors().size());
		assertTrue(r.errors().get(0).message().startsWith("Column Nope not found"), r.errors().get(0).message());
	}

	@Test
	void acknowledgeAlertsAcknowledgesAnActiveAlertOnceWithItsNote() throws Exception {
		// The doubled quotes make the note read on it, "Ann". The second row repeats alert 1,
		// which is already acknowledged, and 99 matches no alert, so both become errors with the
		// same message.
		RunResult r = run("Solarwinds_AcknowledgeAlert", ACK, "id,note", "1,\"on it, \"\"Ann\"\"\"", "1,again", "99,unknown");
		assertEquals(List.of(List.of("1", "on it, \"Ann\"", "1 acknowledged successfully")), r.rows());
		assertEquals(2, r.errors().size());
		r.errors().forEach(e -> assertEquals(
				"Invalid alert object ID: no active, unacknowledged alert has this ID.", e.message()));
		// Reads the stored note back through the SWQL step, which shows the note reached the
		// server with its comma and quotes intact.
		RunResult note = run("Solarwinds_ExecuteSWQLQuery", SWQL, "q",
				"SELECT AcknowledgedNote FROM Orion.AlertActive WHERE AlertObjectID = 1 AND Acknowledged = TRUE");
		assertEquals("on it, \"Ann\"", note.value(0, "AcknowledgedNote"));
	}

	@Test
	void wrongCredentialsAndANonNumericPortGiveTheirMessages() throws Exception {
		String port = String.valueOf(server.port());
		String[][] steps = { { "Solarwinds_GetNodes", NODES }, { "Solarwinds_GetAlerts", "<alertType>All</alertType>" + ALERTS },
				{ "Solarwinds_ExecuteSWQLQuery", SWQL }, { "Solarwinds_AcknowledgeAlert", ACK } };
		for (String[] step : steps) {
			String csv = "SELECT NodeID FROM Orion.Nodes";
			// The header id,note,q covers the input fields of all four step types, so one row
			// serves each of them.
			RunResult denied = runAs(step[0], port, "wrong", step[1], "id,note,q", "2,n," + csv);
			assertEquals("Invalid user name or password.", denied.errors().get(0).message(), step[0]);
			// Appending "x" to a valid port gives the non-numeric port case while the password is
			// correct.
			RunResult badPort = runAs(step[0], port + "x", Server.PASSWORD, step[1], "id,note,q", "2,n," + csv);
			assertEquals("Port must be a whole number.", badPort.errors().get(0).message(), step[0]);
			assertTrue(denied.rows().isEmpty() && badPort.rows().isEmpty(), step[0]);
		}
	}
}
