/*
 * Runs the seven Windows steps through Runner, which loads step XML, saves it and runs it over a
 * CSV file, covering only what works without the bridge. A step file is built by wrapping a type
 * id and its settings tags in a step element. Both helpers overwrite fixed file names in the
 * temporary directory, so each call replaces the previous file. The tests cover four things: the
 * mapping from each spy step name to its Meta class, settings surviving getXML and a save and
 * load, the Element Action output field, and the per-row rejection of incomplete settings with the
 * messages each step gives.
 */
package com.ixbenex.ps.workflow.steps.windowsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.elementaction.ElementActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.launchapp.LaunchApplicationMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.mouseaction.MouseActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.tableaction.TableActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textreadaction.TextReadActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction.TextWriteActionMeta;
import com.ixbenex.ps.workflow.steps.windowsapp.windowaction.WindowActionMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.RunResult;
import stubs.host.Runner;

/**
 * The seven steps through the stand-in runner, as far as they go without the .NET bridge: registration by id,
 * settings XML round trip, and the checks each step makes before it calls the bridge.
 */
class WindowsAppStepsTest {

    @TempDir
    Path dir;

    /**
     * Always writes step.xml, so a second call in the same test replaces the first file; the step
     * name is always S.
     */
    private Path step(String id, String settings) throws Exception {
        return Files.writeString(dir.resolve("step.xml"), "<step><name>S</name><type>" + id + "</type>" + settings + "</step>");
    }

    /**
     * Writes in.csv with the first line as the header, so "name\na\nb\n" gives the field name and
     * two rows.
     */
    private Path csv(String content) throws Exception {
        return Files.writeString(dir.resolve("in.csv"), content);
    }

    /** The spy adds steps by the ids Utils gives; the host finds the Meta StepForm casts to. */
    @Test
    void everySpyStepIsRegisteredUnderItsId() throws Exception {
        // Keys are the step names the spy lists, and values are the Meta classes those names must
        // resolve to.
        Map<String, Class<?>> metas = Map.of("Element Action", ElementActionMeta.class, "Mouse Action", MouseActionMeta.class,
                "Window Action", WindowActionMeta.class, "Launch Application", LaunchApplicationMeta.class,
                "Get Value", TextReadActionMeta.class, "Set Value", TextWriteActionMeta.class,
                "[B] Get Table Data", TableActionMeta.class);
        // Called before the static getStepId lookups; its result is not used.
        Utils.getInstance();
        metas.forEach((name, meta) -> {
            try {
                // Checked exceptions from Runner are wrapped in AssertionError because the forEach
                // lambda cannot throw them.
                assertEquals(meta, Runner.metaClass(Utils.getStepId(name)), name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Launch Application is left out: its loadXML always makes a bridge object (ElementData). */
    @Test
    void settingsSurviveASaveAndLoad() throws Exception {
        // One settings entry for each of six steps, keyed by type id; Read and Write hold criteria
        // and action by display name (Class Name, Append Text), while the others use enum names
        // (NAME, DRAG_DROP).
        Map<String, String> settings = Map.of(
                "Windows-App-GUI-ElementAction", "<actionType>WAIT_UNTIL</actionType><windowPath>/w[Calc]</windowPath>"
                        + "<criteria>NAME</criteria><criteriaValue>OK</criteriaValue><elementIndex>1</elementIndex>"
                        + "<elementProperty>IS_ELEMENT_VISIBLE</elementProperty><reverseCondition>Y</reverseCondition>"
                        + "<timeout>5</timeout><outVariable>out</outVariable>",
                "Windows-App-GUI-MouseAction", "<actionType>DRAG_DROP</actionType><sourceWindowPath>/w[A]</sourceWindowPath>"
                        + "<sourceCriteria>NAME</sourceCriteria><sourceCriteriaValue>a</sourceCriteriaValue>"
                        + "<sourceElementIndex>0</sourceElementIndex><destinationWindowPath>/w[B]</destinationWindowPath>"
                        + "<destinationCriteria>AUTOMATION_ID</destinationCriteria><destinationCriteriaValue>b</destinationCriteriaValue>"
                        + "<destinationElementIndex>2</destinationElementIndex><timeout>3</timeout>",
                "Windows-App-GUI-WindowAction", "<actionType>MAXIMIZE</actionType><windowPath>/w[Notepad]</windowPath><timeout>7</timeout>",
                "Windows-App-GUI-Read", "<getTextRow><field><windowPath>/w[A]</windowPath><criteria>Class Name</criteria>"
                        + "<criteriaValue>Edit</criteriaValue><elementIndex>0</elementIndex><actionType>Value</actionType>"
                        + "<outputField>v</outputField></field></getTextRow><timeout>4</timeout>",
                "Windows-App-GUI-Write", "<setTextFields><field><windowPath>/w[A]</windowPath><criteria>Name</criteria>"
                        + "<criteriaValue>Box</criteriaValue><elementIndex>0</elementIndex><actionType>Append Text</actionType>"
                        + "<text>hello</text></field></setTextFields><timeout>4</timeout>",
                "Windows-App-GUI-TableAction", "<windowPath>/w[A]</windowPath><actionType>SPECIFIC_ROW</actionType>"
                        + "<criteria>CONTROL_TYPE</criteria><criteriaValue>ControlType.Table</criteriaValue><elementIndex>0</elementIndex>"
                        + "<timeout>6</timeout><rowIndex>3</rowIndex><tableLoopFields><field><column>1</column>"
                        + "<outputField>c</outputField></field></tableLoopFields>");
        // Matches each leaf tag that has text, so <timeout>7</timeout> gives group 1 timeout and
        // group 2 7; empty tags and tags holding child elements are skipped because the value must
        // be non-empty and free of "<".
        Matcher tag = Pattern.compile("<(\\w+)>([^<]+)</\\1>").matcher("");
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            StepMeta first = Runner.load(step(entry.getKey(), entry.getValue()), null);
            String xml = first.getStepMetaInterface().getXML();
            // The same matcher is reset onto each entry's settings text.
            tag.reset(entry.getValue());
            while (tag.find()) {
                // Each input value must appear in getXML under the same tag; whitespace around it
                // is allowed, and quoting makes values like /w[A] match literally.
                assertTrue(Pattern.compile("<" + tag.group(1) + ">\\s*" + Pattern.quote(tag.group(2)) + "\\s*</").matcher(xml).find(),
                        entry.getKey() + " lost " + tag.group());
            }
            // Second pass: a save and reload must give identical getXML output, which catches
            // fields that are written but not read back.
            Path saved = dir.resolve("saved.xml");
            Runner.save(first, saved);
            assertEquals(xml, Runner.load(saved, null).getStepMetaInterface().getXML(), entry.getKey());
        }
    }

    /** Get Property Value reports false for an element it cannot look for, and adds its output field once. */
    @Test
    void elementActionAddsItsOutputFieldOnce() throws Exception {
        // windowPath is empty and no criteriaValue is given, so no element can be looked up; each
        // row still passes, with found set to false.
        RunResult result = Runner.run(step("Windows-App-GUI-ElementAction", "<actionType>GET_PROPERTY_VALUE</actionType>"
                + "<criteria>NAME</criteria><elementIndex>0</elementIndex><elementProperty>IS_ELEMENT_EXIST</elementProperty>"
                + "<outVariable>found</outVariable><windowPath></windowPath>"), csv("name\na\nb\n"));
        // The new field appears once in the layout even though two rows are processed.
        assertEquals(List.of("name", "found"), result.fields());
        assertEquals(List.of(List.of("a", "false"), List.of("b", "false")), result.rows());
    }

    /** Rows whose settings cannot name an element go to the error output before any bridge call. */
    @Test
    void stepsRejectIncompleteSettingsPerRow() throws Exception {
        // Two faults in one step, an empty window path and the timeout "soon", which is not a
        // whole number; both must appear in the single row's one error message.
        RunResult window = Runner.run(step("Windows-App-GUI-WindowAction", "<actionType>CLOSE</actionType>"
                + "<windowPath></windowPath><timeout>soon</timeout>"), csv("a\n1\n"));
        assertEquals(1, window.errors().size());
        String message = window.errors().get(0).message();
        assertTrue(message.contains("The window path is missing.") && message.contains("whole number"), message);

        // Drag and drop with source index "x" and no source criteria or destination settings; the
        // message must name all three problems.
        RunResult mouse = Runner.run(step("Windows-App-GUI-MouseAction", "<actionType>DRAG_DROP</actionType>"
                + "<sourceWindowPath>/w[A]</sourceWindowPath><sourceElementIndex>x</sourceElementIndex>"), csv("a\n1\n"));
        message = mouse.errors().get(0).message();
        for (String part : List.of("The criteria is missing.", "must be a whole number", "destination element is missing")) {
            assertTrue(message.contains(part), message);
        }

        // Only the column index is wrong here (-1), and the message names both the value and the
        // row, with rows counted from 1.
        RunResult table = Runner.run(step("Windows-App-GUI-TableAction", "<windowPath>/w[A]</windowPath>"
                + "<actionType>ENTIRE_TABLE</actionType><criteria>NAME</criteria><elementIndex>0</elementIndex>"
                + "<tableLoopFields><field><column>-1</column><outputField>c</outputField></field></tableLoopFields>"), csv("a\n1\n"));
        assertEquals("Column index \"-1\" in row 1 is not a whole number.", table.errors().get(0).message());
        // The failing row is not passed on as output.
        assertTrue(table.rows().isEmpty());
    }
}
