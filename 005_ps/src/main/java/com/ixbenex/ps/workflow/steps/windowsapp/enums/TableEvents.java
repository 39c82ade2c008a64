/*
 * Lists the three ways of reading table data, each with a descriptive label. A static block
 * indexes the labels into a map and an ordered list. The lookups resolve either a label, through
 * tableEventFromName, or a constant name, through getEnum.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum TableEvents {
    ENTIRE_TABLE("Entire Table With Specific Columns"),
    SPECIFIC_COLUMN("One Row With Specific Columns"),
    SPECIFIC_ROW("One Cell");

    String displayName;
    private static HashMap<String, TableEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    TableEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        for (TableEvents enumEvent : TableEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public static TableEvents tableEventFromName(String cName) {
        if (cName != null) {
            // Labels do not follow the constant names: "One Cell" gives SPECIFIC_ROW, and "One Row
            // With Specific Columns" gives SPECIFIC_COLUMN.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static TableEvents getEnum(String booleanEnum) {
        if (StringUtils.isNotBlank(booleanEnum)) {
            // This resolves constant names only: "SPECIFIC_ROW" works, and "One Cell" throws
            // IllegalArgumentException. Null, empty or whitespace input gives null.
            return TableEvents.valueOf(booleanEnum);
        } else
            return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        // This is the same mutable list on every call, in declaration order.
        return enumsForDisplay;
    }
}
