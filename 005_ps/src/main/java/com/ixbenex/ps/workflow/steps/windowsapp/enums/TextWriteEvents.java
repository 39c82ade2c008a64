/*
 * Lists the two ways of writing text, with display labels. At class load a map from label to
 * constant and an ordered label list are built. Both lookup paths return null for null or blank
 * input.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum TextWriteEvents {
    NEW_VALUE("Set New Text"), APPEND_VALUE("Append Text");

    String displayName;
    private static HashMap<String, TextWriteEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    TextWriteEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        // Both collections have to exist before this runs, which holds because their initializers
        // are written above it. The list gets NEW_VALUE first, then APPEND_VALUE.
        for (TextWriteEvents enumEvent : TextWriteEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public static TextWriteEvents getEnum(String textReadEnum) {
        if (StringUtils.isNotBlank(textReadEnum)) {
            // This needs the constant name, for example "APPEND_VALUE"; the label "Append Text"
            // throws IllegalArgumentException.
            return TextWriteEvents.valueOf(textReadEnum);
        } else
            return null;
    }

    public static TextWriteEvents writeEventFromName(String cName) {
        if (cName != null) {
            // "Set New Text" gives NEW_VALUE; "NEW_VALUE", null or an unknown label gives null.
            return enumMap.getOrDefault(cName, null);
        } else
            return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }

}
