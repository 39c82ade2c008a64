/*
 * Each test writes a one-step XML file into a per-test temp folder and opens the step's dialog on
 * it through DialogDriver, pointing at a local Server on the port it reports. The test then drives
 * the widgets: Test connection, the Get buttons, the selection dialogs they open, and the
 * field-table cells. It presses OK or Cancel and checks both the dialog result and the XML file
 * the dialog saved. The server is started before each test and stopped after it, so no server
 * state carries from one test to the next.
 */
package com.ixbenex.ps.ui.workflow.steps.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.DialogDriver;
import stubs.servicenow.Server;

/** The six ServiceNow dialogs opened as the host opens them, driven against the replacement server (needs DISPLAY). */
class ServiceNowDialogsTest {
	/**
	 * JUnit gives each test a new folder, so step.xml from one test is never seen by another.
	 */
	@TempDir
	Path dir;
	Server server;
	/**
	 * Set by open, and read back by saved(), so saved() only makes sense after open has run.
	 */
	Path stepXml;

	@BeforeEach
	void start() throws Exception {
		// The port is not fixed: open and the XML it writes take it from server.port().
		server = Server.start(0);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private DialogDriver open(String type, String settings) throws Exception {
		// The settings text is appended just before </step>, so each test adds only the
		// step-specific tags to the shared connection tags.
		stepXml = Files.writeString(dir.resolve("step.xml"), "<step><name>S</name><type>" + type + "</type><snServer>https://127.0.0.1:"
				+ server.port() + "</snServer><snUserName>admin</snUserName><acceptValueAsTextVar>N</acceptValueAsTextVar>"
				+ "<snPassword>admin</snPassword>" + settings + "</step>");
		return DialogDriver.open(stepXml, null);
	}

	/** Picks the value in the selection dialog just opened over the dialog and presses OK. */
	private static void choose(DialogDriver dialog, String title, String value) {
		// The selection dialog is found by its title, for example "ServiceNow forms" for the table
		// list and "ServiceNow form fields" for the column list.
		DialogDriver selection = dialog.shell(title);
		selection.select(null, value);
		selection.click("OK");
	}

	private static void pick(DialogDriver dialog, String button, String title, String value) {
		dialog.click(button);
		choose(dialog, title, value);
	}

	/** Clicks the n-th button labelled text (the dialogs have two "Get" buttons, one without a field). */
	private static void clickNth(String text, int n) {
		// Display.getCurrent() is null off the SWT UI thread, so the search of all open shells has
		// to run inside DialogDriver.ui.
		Button button = DialogDriver.ui(() -> {
			// A one-element array lets the recursive find share one match counter across every
			// shell and nesting level.
			int[] seen = { 0 };
			Button found = null;
			for (Shell shell : Display.getCurrent().getShells()) {
				// Once a button is found, the remaining shells are not searched.
				found = found != null ? found : find(shell, text, n, seen);
			}
			return found;
		});
		// asyncExec queues the click and returns at once, so a modal selection dialog opened by
		// the listener does not block the test thread, which then finds it through choose.
		DialogDriver.ui(() -> Display.getCurrent()).asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	private static Button find(Composite parent, String text, int n, int[] seen) {
		for (Control c : parent.getChildren()) {
			// The post-increment compares before counting, and only buttons with the matching text
			// are counted; clickNth("Get", 1) skips the first Get (counter 0 to 1) and returns the
			// second (counter 1 equals 1).
			if (c instanceof Button && text.equals(((Button) c).getText()) && seen[0]++ == n) {
				return (Button) c;
			}
			// Depth-first search, so buttons are numbered in widget-tree order.
			Button inner = c instanceof Composite ? find((Composite) c, text, n, seen) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private String saved() throws Exception {
		return Files.readString(stepXml);
	}

	@Test
	void deleteDialogTestsTheConnectionPicksTableAndFieldAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_DeleteRecord", "<snFormName>incident</snFormName><criteriaField>state</criteriaField>"
				+ "<criteriaValue>1</criteriaValue>");
		d.click("Test connection");
		assertEquals("The connection to ServiceNow was established.", d.messageBox(SWT.OK));
		pick(d, "Get", "ServiceNow forms", "problem");
		assertEquals("problem", d.get("wServiceNowForm"));
		// Choosing another table leaves the criteria field empty.
		assertEquals("", d.get("wCriteriaField"));
		// Index 1 is the second Get button, which lists the columns of the chosen table; index 0
		// is the table Get used by pick.
		clickNth("Get", 1);
		choose(d, "ServiceNow form fields", "number");
		d.set("wCriteriaValue", "PRB0000001");
		d.click("wOK");
		// On OK the dialog returns the step name S from the XML; on Cancel it returns null, as the
		// blank-server test checks.
		assertEquals("S", d.result());
		assertTrue(saved().contains("<snFormName>problem</snFormName>") && saved().contains("<criteriaField>number</criteriaField>"),
				saved());
	}
	@Test
	void inputDialogPicksTableAndColumnIntoTheOutputTableAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_Input", "<criteriaField>active=true</criteriaField><fetchRecordsBatchSize>10"
				+ "</fetchRecordsBatchSize><outputFields></outputFields>");
		d.click("Test connection");
		assertEquals("The connection to ServiceNow was established.", d.messageBox(SWT.OK));
		pick(d, "Get", "ServiceNow forms", "incident");
		// In the output table, clicking column 1 of row 0 opens the column picker, and column 2
		// holds the output field name.
		d.clickCell("wOutputTableFields", 0, 1);
		choose(d, "ServiceNow form fields", "short_description");
		d.editCell("wOutputTableFields", 0, 2, "Desc");
		d.click("wOK");
		assertEquals("S", d.result());
		assertTrue(saved().contains("<snFormName>incident</snFormName>") && saved().contains("<staticFieldName>short_description"
				+ "</staticFieldName>") && saved().contains("<fieldValue>Desc</fieldValue>"), saved());
		// The password was written as plain text in snPassword and must not be saved back in that
		// same form.
		assertFalse(saved().contains("<snPassword>admin</snPassword>"), saved());
	}

	@Test
	void inputDialogWithABlankServerShowsTheValidationMessage() throws Exception {
		DialogDriver d = open("ServiceNow_Input", "");
		// The step XML has a server URL, so it is blanked in the dialog before the connection
		// test.
		d.set("wServiceNowServer", "");
		d.click("Test connection");
		DialogDriver error = d.shell("Failure");
		assertEquals("The ServiceNow base URL is missing.", error.text().trim());
		error.click("OK");
		d.click("wCancel");
		assertEquals(null, d.result());
	}

	@Test
	void insertDialogPicksTableAndColumnIntoTheFieldTableAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_InsertRecord", "<acceptFieldsAsJSON>N</acceptFieldsAsJSON><inputFields></inputFields>"
				+ "<recordNumber>Number</recordNumber><sysId>SysId</sysId><result>Result</result>");
		pick(d, "Get", "ServiceNow forms", "incident");
		// In the Insert and Update field table, the column picker is in cell 2 and the value is in
		// cell 3.
		d.clickCell("wTableFields", 0, 2);
		choose(d, "ServiceNow form fields", "priority");
		d.editCell("wTableFields", 0, 3, "2");
		d.click("wOK");
		assertEquals("S", d.result());
		assertTrue(saved().contains("<staticFieldName>priority</staticFieldName>") && saved().contains("<fieldValue>2</fieldValue>"), saved());
	}

	@Test
	void updateDialogPicksTableCriteriaAndColumnAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_UpdateRecord", "<snFormName>problem</snFormName><acceptFieldsAsJSON>N</acceptFieldsAsJSON>"
				+ "<inputFields></inputFields>");
		pick(d, "Get", "ServiceNow forms", "incident");
		clickNth("Get", 1);
		choose(d, "ServiceNow form fields", "number");
		d.set("wCriteriaValue", "INC0000001");
		d.clickCell("wTableFields", 0, 2);
		choose(d, "ServiceNow form fields", "state");
		d.editCell("wTableFields", 0, 3, "6");
		d.click("wOK");
		assertEquals("S", d.result());
		// Update saves its criteria column under snCriteriaField, while Delete saves it under
		// criteriaField.
		assertTrue(saved().contains("<snCriteriaField>number</snCriteriaField>") && saved().contains("<staticFieldName>state"), saved());
	}

	@Test
	void downloadDialogPicksTableAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_DownloadAttachments", "<serviceNowFormName>problem</serviceNowFormName><serviceNowSysID>x"
				+ "</serviceNowSysID><serviceNowOutputFolderPath>" + dir + "</serviceNowOutputFolderPath><serviceNowEmptyOutputFolder>No"
				+ "</serviceNowEmptyOutputFolder><serviceNowDuplicateDateTimeStamp>No</serviceNowDuplicateDateTimeStamp>"
				+ "<addFileToResult>No</addFileToResult>");
		d.click("Test connection");
		assertEquals("The connection to ServiceNow was established.", d.messageBox(SWT.OK));
		pick(d, "Get", "ServiceNow forms", "incident");
		// Choosing a table empties the sys_id field.
		assertEquals("", d.get("wSysID"));
		d.set("wSysID", "9d385017c611228701d22104cc95c371");
		d.click("wOK");
		assertEquals("S", d.result());
		assertTrue(saved().contains("<serviceNowFormName>incident</serviceNowFormName>"), saved());
	}

	@Test
	void uploadDialogShowsWrongCredentialsThenPicksTableAndSaves() throws Exception {
		DialogDriver d = open("ServiceNow_UploadAttachment", "<serviceNowFormName/><serviceNowSysID>x</serviceNowSysID>"
				+ "<serviceNowFilePath>/tmp/a.txt</serviceNowFilePath>");
		// A wrong password makes Test connection open a Failure dialog instead of the success box;
		// its text holds both the HTTP status line and the server's error message.
		d.set("serviceNowConnection.wServiceNowPassword", "wrong");
		d.click("Test connection");
		DialogDriver error = d.shell("Failure");
		assertTrue(error.text().contains("401 Unauthorized") && error.text().contains("User Not Authenticated"), error.text());
		error.click("OK");
		// The right password is put back so that the table Get after it can succeed.
		d.set("serviceNowConnection.wServiceNowPassword", "admin");
		pick(d, "Get", "ServiceNow forms", "problem");
		d.click("wOK");
		assertEquals("S", d.result());
		assertTrue(saved().contains("<serviceNowFormName>problem</serviceNowFormName>"), saved());
	}
}
