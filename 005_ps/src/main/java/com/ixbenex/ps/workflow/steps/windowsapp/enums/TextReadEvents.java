/*
 * Lists which element text source to read, with short labels. When the class loads, the static
 * block puts the labels in a map and an ordered list. The methods then convert labels or constant
 * names back to constants and expose the label list.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum TextReadEvents {
    GET_TEXT("Text"), GET_VALUE("Value"), GET_NAME("Name");

    String displayName;
    private static HashMap<String, TextReadEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    static {
        // This block is written before the constructor, but Java still builds all enum constants
        // before any static block runs, so each label is already set here.
        for (TextReadEvents enumEvent : TextReadEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    TextReadEvents(String displayName) {
        this.displayName = displayName;
    }

    public static TextReadEvents getEnum(String textReadEnum) {
        if (StringUtils.isNotBlank(textReadEnum)) {
            // "GET_VALUE" gives GET_VALUE, and the label "Value" throws IllegalArgumentException.
            // Blank input returns null without calling valueOf.
            return TextReadEvents.valueOf(textReadEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static TextReadEvents textReadEventFromName(String cName) {
        if (cName != null) {
            // "Name" gives GET_NAME; "name" or an unknown label gives null.
            return enumMap.getOrDefault(cName, null);
        } else
            return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }
}
