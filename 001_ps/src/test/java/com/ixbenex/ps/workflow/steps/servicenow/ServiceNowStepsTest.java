/*
 * Each test writes a step XML and, when rows are given, a CSV whose first line names the input
 * fields. The host runner executes them against a local Server that is started fresh for each
 * test. The tests check the RunResult: output field names, rows, the errors raised per row, and
 * the log of a failed run. Writes are checked by running an Input step afterwards. Both the insert
 * test and the UTF-8 test expect the first new incident to be INC0000004, which holds only because
 * every test gets a new server.
 */
package com.ixbenex.ps.workflow.steps.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.RunResult;
import stubs.host.Runner;
import stubs.servicenow.Server;

/** The six ServiceNow steps run by the host's runner against the replacement server. */
class ServiceNowStepsTest {
	/**
	 * The sys_id passed for an incident record on the server; the download test finds two
	 * attachments on it.
	 */
	private static final String INC1 = "9d385017c611228701d22104cc95c371";
	/**
	 * The sys_id of a problem record, used as the upload target and then read back by a download.
	 */
	private static final String PRB1 = "d7296d02c0a801670085e737da016e70";

	@TempDir
	Path dir;
	Server server;

	@BeforeEach
	void start() throws Exception {
		server = Server.start(0);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/** Connection settings; the http:// form is turned into https:// by the steps. */
	private String connection(String password) {
		// The password is a parameter so that a test can send a wrong one and get a 401.
		return "<snServer>http://127.0.0.1:" + server.port() + "</snServer><snUserName>admin</snUserName>"
				+ "<acceptValueAsTextVar>N</acceptValueAsTextVar><snPassword>" + password + "</snPassword>";
	}

	private RunResult run(String type, String settings, String... csvLines) throws Exception {
		// Files are named by step type, so a later run of the same type in one test overwrites the
		// earlier file.
		Path xml = dir.resolve(type + ".xml");
		Files.writeString(xml, "<step><name>S</name><type>" + type + "</type>" + settings + "</step>");
		Path csv = null;
		// With no CSV lines the runner gets a null CSV path, so the step runs without input rows.
		if (csvLines.length > 0) {
			csv = Files.write(dir.resolve(type + ".csv"), List.of(csvLines));
		}
		return Runner.run(xml, csv);
	}

	private RunResult input(String query, String password) throws Exception {
		// A batch size of 1 makes a query that matches two records span more than one page.
		return run("ServiceNow_Input", connection(password) + "<snFormName>incident</snFormName><criteriaField>" + query
				+ "</criteriaField><fetchRecordsBatchSize>1</fetchRecordsBatchSize><outputFields>"
				+ "<snformfield><staticFieldName>number</staticFieldName><fieldValue>Number</fieldValue></snformfield>"
				+ "<snformfield><staticFieldName>state</staticFieldName><fieldValue>State</fieldValue></snformfield>"
				+ "<snformfield><staticFieldName>assigned_to</staticFieldName><fieldValue>Owner</fieldValue></snformfield>"
				+ "</outputFields>");
	}

	/**
	 * The stamp flag sets serviceNowDuplicateDateTimeStamp, and the counts go to the output fields
	 * Total, Downloaded and Overwritten.
	 */
	private String download(boolean stamp) {
		return connection("admin") + "<serviceNowFormName>incident</serviceNowFormName><serviceNowSysID>id</serviceNowSysID>"
				+ "<serviceNowOutputFolderPath>" + dir + "</serviceNowOutputFolderPath><serviceNowEmptyOutputFolder>No"
				+ "</serviceNowEmptyOutputFolder><serviceNowDuplicateDateTimeStamp>" + (stamp ? "Yes" : "No")
				+ "</serviceNowDuplicateDateTimeStamp><addFileToResult>No</addFileToResult><serviceNowTotalFiles>Total"
				+ "</serviceNowTotalFiles><serviceNowDownloadedFiles>Downloaded</serviceNowDownloadedFiles>"
				+ "<serviceNowOverWrittenFiles>Overwritten</serviceNowOverWrittenFiles>";
	}

	@Test
	void inputReadsTheMatchingRecordsPageByPage() throws Exception {
		// The encoded query joins two conditions with ^, and two records match them.
		RunResult result = input("category=network^priority!=3", "admin");
		assertEquals(List.of("Number", "State", "Owner"), result.fields());
		assertEquals(2, result.rows().size());
		assertEquals("INC0000001", result.value(0, "Number"));
		assertEquals("INC0000003", result.value(1, "Number"));
		// A reference column comes back as JSON text that carries the referenced record's value.
		assertTrue(result.value(0, "Owner").contains("\"value\":\"6816f79cc0a8016401c5a33be04be441\""));
	}

	@Test
	void insertCreatesOneRecordPerRowFromTheFieldTableOrAJsonField() throws Exception {
		// The first table row takes the static column short_description from input field desc; the
		// second takes its column name from input field column (here "state") and its value from
		// field value (here 7).
		RunResult table = run("ServiceNow_InsertRecord", connection("admin") + "<snFormName>incident</snFormName>"
				+ "<acceptFieldsAsJSON>N</acceptFieldsAsJSON><inputFields>"
				+ "<snformfield><staticFieldName>short_description</staticFieldName><fieldValue>desc</fieldValue></snformfield>"
				+ "<snformfield><variableFieldName>column</variableFieldName><fieldValue>value</fieldValue></snformfield>"
				+ "</inputFields><recordNumber>Number</recordNumber><sysId>SysId</sysId><result>Result</result>",
				"desc,column,value", "Disk full,state,7");
		// The output keeps the three input fields and appends the Number, SysId and Result fields.
		assertEquals(List.of("desc", "column", "value", "Number", "SysId", "Result"), table.fields());
		assertEquals("INC0000004", table.value(0, "Number"));
		assertEquals("Record INC0000004 created.", table.value(0, "Result"));
		assertEquals("7", input("number=INC0000004", "admin").value(0, "State"));

		// In JSON mode the request body is the text of input field body; the CSV quoting doubles
		// the inner quotes, and the second row is not JSON.
		RunResult json = run("ServiceNow_InsertRecord", connection("admin") + "<snFormName>incident</snFormName>"
				+ "<acceptFieldsAsJSON>Y</acceptFieldsAsJSON><jsonField>body</jsonField><inputFields></inputFields>"
				+ "<recordNumber>Number</recordNumber><sysId>SysId</sysId><result>Result</result>",
				"body", "\"{\"\"state\"\":\"\"2\"\"}\"", "not json");
		assertEquals("INC0000005", json.value(0, "Number"));
		assertEquals("2", input("number=INC0000005", "admin").value(0, "State"));
		// Only the "not json" row fails, and its message starts with the HTTP status line.
		assertEquals(1, json.errors().size());
		assertTrue(json.errors().get(0).message().startsWith("HTTP/1.1 400"), json.errors().get(0).message());
	}

	@Test
	void updateChangesTheOneMatchingRecord() throws Exception {
		// The criteria value comes from input field num; the second row's number matches no
		// record.
		RunResult result = run("ServiceNow_UpdateRecord", connection("admin") + "<snFormName>incident</snFormName>"
				+ "<snCriteriaField>number</snCriteriaField><snCriteriaValue>num</snCriteriaValue>"
				+ "<acceptFieldsAsJSON>N</acceptFieldsAsJSON><inputFields><snformfield><staticFieldName>state</staticFieldName>"
				+ "<fieldValue>state</fieldValue></snformfield></inputFields>", "num,state", "INC0000002,6", "INC0000099,6");
		// Only the row that updated a record reaches the output; the unmatched row becomes an
		// error.
		assertEquals(List.of(List.of("INC0000002", "6")), result.rows());
		assertEquals("No record matches the criteria.", result.errors().get(0).message());
		assertEquals("6", input("number=INC0000002", "admin").value(0, "State"));
	}

	@Test
	void insertAndUpdateSendTextOutsideLatin1AsUtf8() throws Exception {
		String fields = "<acceptFieldsAsJSON>N</acceptFieldsAsJSON><inputFields><snformfield><staticFieldName>short_description"
				+ "</staticFieldName><fieldValue>desc</fieldValue></snformfield></inputFields>";
		// Cyrillic text is written by Insert and then by Update, and each time it is read back
		// through the Input step.
		run("ServiceNow_InsertRecord", connection("admin") + "<snFormName>incident</snFormName>" + fields
				+ "<recordNumber>Number</recordNumber><sysId>SysId</sysId><result>Result</result>", "desc", "Диск заполнен");
		assertEquals("Диск заполнен", description("INC0000004"));
		run("ServiceNow_UpdateRecord", connection("admin") + "<snFormName>incident</snFormName><snCriteriaField>number"
				+ "</snCriteriaField><snCriteriaValue>INC0000004</snCriteriaValue>" + fields, "desc", "Сеть недоступна");
		assertEquals("Сеть недоступна", description("INC0000004"));
	}

	private String description(String number) throws Exception {
		return run("ServiceNow_Input", connection("admin") + "<snFormName>incident</snFormName><criteriaField>number=" + number
				+ "</criteriaField><fetchRecordsBatchSize>1</fetchRecordsBatchSize><outputFields><snformfield><staticFieldName>"
				+ "short_description</staticFieldName><fieldValue>Desc</fieldValue></snformfield></outputFields>").value(0, "Desc");
	}

	@Test
	void deleteRemovesTheOneMatchingRecordAndRejectsNoneSeveralOrABlankServer() throws Exception {
		// The three rows are one exact match, a category that matches several records, and a
		// number that matches none.
		String settings = "<snFormName>incident</snFormName><criteriaField>field</criteriaField><criteriaValue>value</criteriaValue>";
		RunResult result = run("ServiceNow_DeleteRecord", connection("admin") + settings, "field,value", "number,INC0000002",
				"category,network", "number,INC0000099");
		assertEquals(List.of(List.of("number", "INC0000002")), result.rows());
		assertEquals("More than one record matches the criteria.", result.errors().get(0).message());
		assertEquals("No record matches the criteria.", result.errors().get(1).message());
		// The ambiguous row deleted nothing, so both network records remain.
		assertEquals(2, input("category=network", "admin").rows().size());
		assertTrue(input("number=INC0000002", "admin").rows().isEmpty());

		// With a blank server URL the row is rejected with a validation message, and no record is
		// deleted.
		RunResult blank = run("ServiceNow_DeleteRecord", "<snServer></snServer><snUserName>admin</snUserName>"
				+ "<acceptValueAsTextVar>N</acceptValueAsTextVar><snPassword>admin</snPassword>" + settings, "field,value",
				"number,INC0000001");
		assertEquals("The ServiceNow base URL is missing.", blank.errors().get(0).message());
		assertEquals(1, input("number=INC0000001", "admin").rows().size());
	}

	@Test
	void downloadWritesTheRecordsAttachmentsAndCountsOverwritesOrStampsDuplicates() throws Exception {
		// The same sys_id is downloaded twice: the first row writes both files, and the second
		// finds them present and counts 2 overwrites.
		RunResult result = run("ServiceNow_DownloadAttachments", download(false), "id", INC1, INC1);
		assertEquals(List.of(List.of(INC1, "2", "2", "0"), List.of(INC1, "2", "2", "2")), result.rows());
		assertEquals("Restart the mail relay.\n", Files.readString(dir.resolve("steps.txt")));
		// With stamping on, files that already exist are written under new names with an 8-digit
		// and a 6-digit suffix, so nothing is counted as overwritten.
		RunResult stamped = run("ServiceNow_DownloadAttachments", download(true), "id", INC1);
		assertEquals(List.of(INC1, "2", "2", "0"), stamped.rows().get(0));
		try (var files = Files.list(dir)) {
			assertEquals(2, files.filter(f -> f.getFileName().toString().matches("steps_\\d{8}_\\d{6}\\.txt|error_\\d{8}_\\d{6}\\.log")).count());
		}
	}

	@Test
	void uploadAttachesALocalFileToTheRecord() throws Exception {
		Path file = Files.writeString(dir.resolve("report.txt"), "uploaded text");
		RunResult result = run("ServiceNow_UploadAttachment", connection("admin") + "<serviceNowFormName>problem</serviceNowFormName>"
				+ "<serviceNowSysID>" + PRB1 + "</serviceNowSysID><serviceNowFilePath>file</serviceNowFilePath>", "file", file.toString(),
				dir.resolve("missing.txt").toString());
		assertEquals(1, result.rows().size());
		assertTrue(result.errors().get(0).message().contains("missing.txt"));
		Path out = Files.createDirectory(dir.resolve("out"));
		// The attachment is downloaded into an empty folder to check the uploaded content.
		RunResult back = run("ServiceNow_DownloadAttachments", download(false).replace(dir.toString(), out.toString())
				.replace(">incident<", ">problem<"), "id", PRB1);
		assertEquals("1", back.value(0, "Total"));
		assertEquals("uploaded text", Files.readString(out.resolve("report.txt")));
	}

	@Test
	void httpAndSettingErrorsAreReported() throws Exception {
		// A wrong password fails the whole run rather than one row, and the log holds the status
		// line and the server's message.
		RunResult denied = input("active=true", "wrong");
		assertTrue(denied.failed());
		assertTrue(denied.log().contains("401 Unauthorized") && denied.log().contains("User Not Authenticated"), denied.log());

		// A table name that does not exist is reported as a row error naming that table.
		RunResult noForm = run("ServiceNow_UploadAttachment", connection("admin") + "<serviceNowFormName>nosuch</serviceNowFormName>"
				+ "<serviceNowSysID>x</serviceNowSysID><serviceNowFilePath>/tmp</serviceNowFilePath>", "a", "1");
		assertEquals("The form (table) nosuch does not exist in ServiceNow.", noForm.errors().get(0).message());
	}
}
