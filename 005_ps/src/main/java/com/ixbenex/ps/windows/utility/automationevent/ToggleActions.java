/*
 * Java proxy for a CLR object that toggles an automation element. Instance returns the proxy for a
 * given AutomationElement, and Toggle and CurrenetToggleState then run on the CLR side through
 * jni4net.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ToggleActions extends system.Object {

    /**
     * InitJNI sets this once, when jni4net registers the proxy; until then it stays null, so
     * typeof returns null.
     */
    private static Type staticType;

    protected ToggleActions(INJEnv env, long handle) {
        super(env, handle);
    }

    protected ToggleActions() {
        super((INJEnv) null, 0L);
    }

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/ToggleActions;")
    public static native ToggleActions Instance(system.Object automationElement);

    @ClrMethod("()Z")
    public native boolean Toggle();

    @ClrMethod("()LSystem/Windows/Automation/ToggleState;")
    public native system.Enum CurrenetToggleState();

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }
}
