/*
 * Lists the two kinds of element action with display labels. When the class loads it builds a
 * label map and an ordered label list, which the static lookup methods then read.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

public enum ElementActionTypeEvents {
    GET_PROPERTY_VALUE("Get Property Value"), WAIT_UNTIL("Wait Until");

    String displayName;
    private static HashMap<String, ElementActionTypeEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    ElementActionTypeEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        for (ElementActionTypeEvents enumEvent : ElementActionTypeEvents.values()) {
            // If two constants shared a label, the map would keep the later one and the list would
            // hold the label twice. The labels here are distinct.
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public static ElementActionTypeEvents elementActionEventFromName(String cName) {
        if (cName != null) {
            // The label must match exactly: "Wait Until" gives WAIT_UNTIL, and "WAIT_UNTIL" gives
            // null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }
}
