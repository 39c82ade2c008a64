/*
 * Converts the two boolean choices between constant names, lowercase display strings and a display
 * list. When the class loads, a static block fills a lookup map and an ordered list once, and
 * every lookup reads them afterwards.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum BooleanEvents {
    TRUE("true"), FALSE("false");

    String displayName;
    private static HashMap<String, BooleanEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    BooleanEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        for (BooleanEvents enumEvent : BooleanEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static BooleanEvents getEnum(String booleanEnum) {
        if (StringUtils.isNotBlank(booleanEnum)) {
            // valueOf matches the constant name, so "TRUE" gives TRUE, while the display string
            // "true" throws IllegalArgumentException.
            return BooleanEvents.valueOf(booleanEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static BooleanEvents booleanEventsFromName(String cName) {
        if (cName != null) {
            // The match on the display string is case-sensitive: "true" gives TRUE, "True" gives
            // null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        // Each call returns the same list instance, so a change made by one caller is seen by
        // every later caller.
        return enumsForDisplay;
    }
}
