/*
 * Lists the mouse actions with display labels. A static block at class load builds a label map and
 * an ordered label list. getEnum resolves constant names, and mouseEventFromName resolves labels.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public enum MouseEvents {
    CLICK("Click"),EXPAND("Expand"), COLLAPSE("Collapse"),
    DOUBLE_CLICK("Double Click"),
    DRAG_DROP("Drag Drop"),
    HOVER("Hover"),
    RIGHT_CLICK("Right Click"),
    SCROLL("Scroll"), TOGGLE_ITEM("Toggle");

    String displayName;
    private static HashMap<String, MouseEvents> enumMap = new HashMap<>();
    private static ArrayList<String> enumsForDisplay = new ArrayList<>();

    MouseEvents(String displayName) {
        this.displayName = displayName;
    }

    static {
        // This depends on enumMap and enumsForDisplay being created first, because static
        // initializers run in source order and the enum constants come before both.
        for (MouseEvents enumEvent : MouseEvents.values()) {
            enumMap.put(enumEvent.getDisplayName(), enumEvent);
            enumsForDisplay.add(enumEvent.getDisplayName());
        }
    }

    public static MouseEvents getEnum(String mouseEventEnum) {
        if (StringUtils.isNotBlank(mouseEventEnum)) {
            // This takes the constant name, for example "DOUBLE_CLICK". The label "Double Click"
            // throws IllegalArgumentException instead of returning null.
            return MouseEvents.valueOf(mouseEventEnum);
        } else
            return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static MouseEvents mouseEventFromName(String cName) {
        if (cName != null) {
            // A label can differ from its constant name: "Toggle" gives TOGGLE_ITEM, and "Toggle
            // Item" gives null.
            return enumMap.getOrDefault(cName, null);
        }
        return null;
    }

    public static ArrayList<String> getEnumsForDisplay() {
        return enumsForDisplay;
    }
}
