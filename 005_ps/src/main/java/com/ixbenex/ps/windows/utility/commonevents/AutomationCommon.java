/*
 * Java proxy for a CLR utility object, reached through the static GetInstance, that gathers shared
 * UI Automation tasks. These are keeping a window-element dictionary keyed by hierarchy strings,
 * and building hierarchy paths, XPaths and indexes for elements relative to a window. They also
 * cover checking supported patterns, regex matching, focusing, and turning an AutomationElement
 * into an ElementData. Every method is native, so each call crosses into the CLR through jni4net,
 * and its result comes back as a Java proxy, string or boolean.
 */
package com.ixbenex.ps.windows.utility.commonevents;

import com.ixbenex.ps.windows.ElementData;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class AutomationCommon extends system.Object {

    private static Type staticType;

    protected AutomationCommon(INJEnv env, long handle) {
        super(env, handle);
    }

    protected AutomationCommon() {
        super((INJEnv) null, 0L);
    }

    @ClrMethod("()Lcom/ixbenex/ps/windows/Utility/CommonEvents/AutomationCommon;")
    public static native AutomationCommon GetInstance();

    @ClrMethod("(LSystem/String;LSystem/Windows/Automation/AutomationElement;)V")
    public native void AddToWindowElementDictionary(String windowHierarchy, system.Object element);

    @ClrMethod("()V")
    public native void ClearWindowElementDictionary();

    @ClrMethod("(LSystem/String;)V")
    public native void RemoveFromWindowElementDictionary(String hierarchy);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)LSystem/String;")
    public native String GetWindowHierarchyPath(system.Object element);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;LSystem/Windows/Automation/AutomationElement;LSystem/String;)LSystem/String;")
    public native String GetXpathForElement(system.Object element, system.Object window, String control);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;LSystem/Windows/Automation/AutomationElement;)LSystem/String;")
    public native String GetElementHierarchyIndex(system.Object control, system.Object window);

    /**
     * The CLR signature declares a jagged array of generic Stack. The Java side receives it only
     * as system.Object, so callers must cast it or pass it on as it is.
     */
    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;LSystem/Windows/Automation/AutomationElement;)[[LSystem/Collections/Generic/Stack`1;")
    public native system.Object GetElementHierarchy(system.Object element, system.Object window);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)LSystem/String;")
    public native String SupportedPattern(system.Object controlName);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)LSystem/String;")
    public native String GetElementIndex(system.Object element);

    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object SwitchToApplicationWindow(String windowHierarchy);

    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object SwitchToElementWindow(String elementHierarchy);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/ElementData;")
    public native ElementData AutomationElementTOElementData(system.Object automationElement);

    /**
     * The return type is void and an existing ElementData is passed in, so any result is written
     * into that object. AutomationElementTOElementData, by contrast, returns a new one.
     */
    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;Lcom/ixbenex/ps/windows/ElementData;)V")
    public native void GetElementPaths(system.Object element, ElementData elementData);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;LSystem/String;)Z")
    public native boolean IsGivenPatternsAvailable(system.Object AutomationElement, String Patterns);

    @ClrMethod("(LSystem/String;LSystem/String;)Z")
    public native boolean MatchWithRegex(String RegPattern, String text);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Z")
    public native boolean Focus(system.Object element);

    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/ControlType;")
    public native system.Object StringToControlType(String controlTypeString);

    /**
     * This method is static, unlike the other element helpers, so it needs no object from
     * GetInstance.
     */
    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)LSystem/Windows/Automation/AutomationElement;")
    public static native system.Object GetParent(system.Object AutomationElement);

    /**
     * Returns the CLR Type that InitJNI captured. It is null until jni4net registers this proxy.
     */
    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }
}
