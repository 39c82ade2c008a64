/*
 * Lists the scroll amounts. Each label is a spaced-free CamelCase word, not the constant's
 * underscored name. At class load the labels are indexed in a map and an ordered list, which serve
 * lookup by label, while getEnum serves lookup by constant name.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum ScrollEvents {
    LARGE_DECREMENT("LargeDecrement"),
    SMALL_DECREMENT("SmallDecrement"),
    NO_AMOUNT("NoAmount"),
    SMALL_INCREMENT("SmallIncrement"),
    LARGE_INCREMENT("LargeIncrement");

    String displayName;
    private static HashMap<String, ScrollEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    ScrollEvents(String displayName) {
        this.displayName = displayName;
    }

    static{
        // This runs after the constants are built and after both collections exist, so the list
        // order runs from LARGE_DECREMENT to LARGE_INCREMENT.
        for (ScrollEvents enumEvent : ScrollEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static ScrollEvents getEnum(String scrollEnum) {
        if (StringUtils.isNotBlank(scrollEnum)) {
            // The two name forms differ here: "SMALL_INCREMENT" gives SMALL_INCREMENT, while
            // "SmallIncrement" throws IllegalArgumentException.
            return ScrollEvents.valueOf(scrollEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static ScrollEvents scrollEventFromName(String cName) {
        if (cName != null) {
            // "SmallIncrement" gives SMALL_INCREMENT. "Small Increment" and "SMALL_INCREMENT" both
            // give null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }
}
