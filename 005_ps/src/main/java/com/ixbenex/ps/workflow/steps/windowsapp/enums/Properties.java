/*
 * Lists the element properties that can be chosen, with display labels. A map and an ordered list
 * are built once at class load. getEnum resolves constant names, propertyEventFromName resolves
 * labels, and getEnumsForDisplay exposes the labels.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum Properties {
    ABSOLUTE_XPATH("Absolute XPath"),XPATH("XPath"),AUTOMATION_ID("AutomationId"),CONTROL_TYPE("Control Type"),
    NAME("Name"),LINK_TEXT("Link Text"), ALL("All"),CLASSNAME("Class Name");

    String displayName;
    private static HashMap<String, Properties> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    Properties(String displayName) {
        this.displayName = displayName;
    }

    static {
        for (Properties enumEvent : Properties.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static Properties getEnum(String propertiesEventEnum) {
        if (StringUtils.isNotBlank(propertiesEventEnum)) {
            // valueOf needs the exact constant name: "CLASSNAME" works, while "CLASS_NAME" or the
            // label "Class Name" throws IllegalArgumentException.
            return Properties.valueOf(propertiesEventEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static Properties propertyEventFromName(String cName) {
        if (cName != null) {
            // "Class Name" gives CLASSNAME and "XPath" gives XPATH; null or an unmatched label
            // gives null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        // Returns the shared list of all eight labels in declaration order. Changes made through
        // it are visible to everyone.
        return enumsForDisplay;
    }
}
