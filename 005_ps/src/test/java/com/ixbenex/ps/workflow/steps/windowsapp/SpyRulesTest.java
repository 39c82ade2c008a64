/*
 * Exercises the Utils instance that decides, for the Windows Spy, which form controls a step shows
 * and which steps and actions an element offers. Utils keeps state: getStepActionByElementPatterns
 * fills the lists that getSteps, getMouseActions, getReadActions and the other getters then
 * return. Most assertions therefore depend on the pattern call just before them. The last test
 * checks that each name Utils offers can be turned back into an enum constant by the lookup the
 * matching step uses.
 */
package com.ixbenex.ps.workflow.steps.windowsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.BooleanEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionTypeEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.MouseEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ScrollEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TableEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextReadEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextWriteEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.WindowEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Windows Spy's rules (engine Utils): which controls and actions it offers for a step and an element. */
class SpyRulesTest {

    private final Utils utils = Utils.getInstance();

    /** The controls StepForm shows for a step: those whose name the visibility string contains. */
    private Set<String> shownControls(String step) {
        // Only names from getStepGenerationControls are kept, so other text in the visibility
        // string is ignored.
        String shown = utils.getControlVisibilityByStepName(step);
        return Arrays.stream(utils.getStepGenerationControls()).filter(shown::contains).collect(Collectors.toSet());
    }

    @Test
    void spyShowsTheControlsOfEachStep() {
        // Window Action shows only the action control, with no path, timeout or value fields.
        assertEquals(Set.of("action", "property", "reverse condition", "value"), shownControls("Element Action"));
        assertEquals(Set.of("path text", "path button", "timeout"), shownControls("Launch Application"));
        assertEquals(Set.of("action", "value"), shownControls("Set Value"));
        assertEquals(Set.of("action"), shownControls("Window Action"));
    }

    @Test
    void spyOffersTheStepsAndActionsAnElementSupports() {
        // The first argument is a comma-separated list of automation pattern names and the second
        // is the control type; the call refreshes the lists read below.
        utils.getStepActionByElementPatterns("ExpandCollapsePattern,SelectionPattern", "combobox");
        assertEquals(List.of("Expand", "Click", "Hover"), utils.getMouseActions()); // no drag and drop on a combo box
        assertEquals(List.of("Mouse Action", "Element Action"), utils.getSteps());

        utils.getStepActionByElementPatterns("ValuePattern,TextPattern", "document");
        // A document with value and text patterns adds the read and write steps around Mouse
        // Action and Element Action, and assertEquals also fixes this exact order.
        assertEquals(List.of("Get Value", "Mouse Action", "Set Value", "Element Action"), utils.getSteps());
        assertEquals(List.of("Text", "Value", "Name"), utils.getReadActions());
        assertEquals(List.of("Set New Text", "Append Text"), utils.getWriteActions());

        utils.getStepActionByElementPatterns("WindowPattern,TransformPattern", "window");
        // For a window only containment is checked, so other steps may appear in the list as well.
        assertTrue(utils.getSteps().containsAll(List.of("Window Action", "Launch Application")));

        utils.getStepActionByElementPatterns("GridPattern,TablePattern", "table");
        // A table gets the table step in place of any read or write step.
        assertEquals(List.of("[B] Get Table Data", "Mouse Action", "Element Action"), utils.getSteps());
        assertEquals(3, utils.getTableActions().size());

        utils.getStepActionByElementPatterns("SelectionPattern,ValuePattern", "tab"); // a tab is not a table
        // Set Value still comes from ValuePattern even when the control type is tab.
        assertTrue(utils.getSteps().contains("Set Value"));
        utils.getStepActionByElementPatterns("SelectionPattern", "tab"); // nor a tab item
        assertFalse(utils.getSteps().contains("Get Value"));

        assertEquals(null, utils.getSupportedPatternByStepName("Element Action")); // the spy is unrestricted
        // For Window Action the string names the Window pattern and leaves the control part after
        // "Controls-" empty.
        assertEquals("Patterns-Window;Controls-", utils.getSupportedPatternByStepName("Window Action"));
    }

    /**
     * Fails, with the offending name as the message, whenever the lookup returns null for a name
     * Utils listed.
     */
    private static <E> void assertNamed(List<String> names, Function<String, E> fromName) {
        names.forEach(name -> assertNotNull(fromName.apply(name), name));
    }

    /** The step Metas read what the spy offers (setElementAttributes) and what their dialogs list by name. */
    @Test
    void everyNameOfferedIsReadBackByItsStep() {
        // The criteria lists for three control types are each checked against ElementActionEvents.
        for (String type : List.of("window", "check box", "button")) {
            assertNamed(utils.getElementCriteria(type), ElementActionEvents::elementActionEventFromName);
        }
        // A list element with five patterns is used so that the mouse action list holds every
        // kind, Drag Drop included.
        utils.getStepActionByElementPatterns("InvokePattern,ExpandCollapsePattern,TogglePattern,ScrollPattern,SelectionPattern", "list");
        assertTrue(utils.getMouseActions().containsAll(List.of("Expand", "Toggle", "Scroll", "Click", "Drag Drop")));
        assertNamed(utils.getMouseActions(), MouseEvents::mouseEventFromName);
        // Read and write lists come from a document with ValuePattern; table actions need
        // TablePattern on a table.
        utils.getStepActionByElementPatterns("ValuePattern", "document");
        assertNamed(utils.getReadActions(), TextReadEvents::textReadEventFromName);
        assertNamed(utils.getWriteActions(), TextWriteEvents::writeEventFromName);
        utils.getStepActionByElementPatterns("TablePattern", "table");
        assertNamed(utils.getTableActions(), TableEvents::tableEventFromName);
        // The window, element-action, scroll and toggle lists are checked with no fresh pattern
        // call, on the state the table call left.
        assertNamed(utils.getWindowActions(), WindowEvents::windowEventsFromName);
        assertNamed(utils.getElementActions(), ElementActionTypeEvents::elementActionEventFromName);
        assertNamed(utils.getScrollList(), ScrollEvents::scrollEventFromName);
        assertNamed(utils.getToggleList(), BooleanEvents::booleanEventsFromName);
        // Each Criteria constant must round-trip both ways: by display name, as the dialogs show
        // it, and by toString, as saved XML holds it.
        for (Criteria criteria : Criteria.values()) {
            assertEquals(criteria, Criteria.criteriaFromName(criteria.getDisplayName()));
            assertEquals(criteria, Criteria.getEnum(criteria.toString())); // Metas store the enum name
        }
    }
}
