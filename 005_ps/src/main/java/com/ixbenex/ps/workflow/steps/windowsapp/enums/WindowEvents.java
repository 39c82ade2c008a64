/*
 * Lists the window state actions, each with a display label. When the class loads, a map and an
 * ordered list of labels are filled. getEnum resolves constant names, and windowEventsFromName
 * resolves labels.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum WindowEvents {
    NORMAL("Normal"), MINIMIZE("Minimize"), MAXIMIZE("Maximize"), CLOSE("Close");

    String displayName;
    private static HashMap<String, WindowEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    WindowEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        // Static initialization runs in textual order, so the constants and both collections
        // already exist when this loop fills them.
        for (WindowEvents enumEvent : WindowEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static WindowEvents getEnum(String windowEnum) {
        if (StringUtils.isNotBlank(windowEnum)) {
            // Here constant names and labels differ only in case: "MAXIMIZE" gives MAXIMIZE, while
            // "Maximize" throws IllegalArgumentException.
            return WindowEvents.valueOf(windowEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static WindowEvents windowEventsFromName(String cName) {
        if (cName != null) {
            // The exact label "Close" gives CLOSE; "CLOSE" or "close" gives null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        // Returns the shared list: Normal, Minimize, Maximize, Close.
        return enumsForDisplay;
    }
}
