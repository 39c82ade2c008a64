/*
 * Lists the criteria for locating an element, each with a display label. At class load a static
 * block indexes the labels in a map and an ordered list. Callers turn a label back into a constant
 * with criteriaFromName, turn a constant name into a constant with getEnum, or get every label as
 * a list or a fresh array.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum Criteria {
    ABSOLUTE_XPATH("Absolute XPath"),AUTOMATION_ID("AutomationId"),CONTROL_TYPE("Control Type"),
    NAME("Name"),ALL("All"),CLASS_NAME("Class Name");

    String displayName;
    private static HashMap<String, Criteria> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    Criteria(String displayName) {
        this.displayName = displayName;
    }

    static {
        // Static initializers run in textual order, so this block has to stay after the map and
        // list declarations. Entries follow declaration order.
        for (Criteria enumEvent : Criteria.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static Criteria getEnum(String criteriaEnum) {
        if (StringUtils.isNotBlank(criteriaEnum)) {
            // This expects a constant name such as "CONTROL_TYPE"; the label "Control Type" throws
            // IllegalArgumentException.
            return Criteria.valueOf(criteriaEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static Criteria criteriaFromName(String criteriaName) {
        if (criteriaName != null) {
            // "Class Name" gives CLASS_NAME, and an unknown or differently cased label gives null.
            return enumMap.getOrDefault(criteriaName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }

    public static String[] getEnumsStringArrayForDisplay() {
        // Copies the list into a new array, so callers can change the array without touching the
        // list. With six constants the length is 6, from "Absolute XPath" to "Class Name".
        if (!enumsForDisplay.isEmpty()) {
            String[] enumsStringArray = new String[enumsForDisplay.size()];
            for (int i = 0; i < enumsForDisplay.size(); i++) {
                enumsStringArray[i] = enumsForDisplay.get(i);
            }
            return enumsStringArray;
        } else
            return new String[]{""};
    }
}
