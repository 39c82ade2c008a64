/*
 * Lists the element state checks with their display labels. A static block builds a
 * label-to-constant map and an ordered label list, and only label lookup is offered here, with no
 * lookup by constant name.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

public enum ElementActionEvents {
    IS_ELEMENT_EXIST("Is Exist"), IS_ELEMENT_CHECKED("Is Checked"),
    IS_ELEMENT_VISIBLE("Is Visible"), IS_ELEMENT_ENABLED("Is Enabled"), IS_ELEMENT_SELECTED("Is Selected");

    String displayName;
    private static HashMap<String, ElementActionEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    ElementActionEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        for (ElementActionEvents enumEvent : ElementActionEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public static ElementActionEvents elementActionEventFromName(String cName) {
        if (cName != null) {
            // "Is Checked" gives IS_ELEMENT_CHECKED; the constant name "IS_ELEMENT_CHECKED", a
            // null input or an unknown label gives null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        // This is the shared list instance, in declaration order, so edits made by a caller change
        // what all later callers get.
        return enumsForDisplay;
    }

}
