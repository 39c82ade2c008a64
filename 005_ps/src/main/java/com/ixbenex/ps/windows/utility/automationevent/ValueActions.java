/*
 * Java proxy for a CLR helper that writes a value into an automation element. Instance wraps the
 * element, and SetValue passes the Java string to the CLR method and returns that method's boolean
 * result.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ValueActions extends system.Object {

    private static Type staticType;

    /**
     * Binds this proxy to an existing CLR object, given by its handle within env.
     */
    protected ValueActions(INJEnv env, long handle) {
        super(env, handle);
    }

    protected ValueActions() {
        super((INJEnv) null, 0L);
    }

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/ValueActions;")
    public static native ValueActions Instance(system.Object AutomationElement);

    @ClrMethod("(LSystem/String;)Z")
    public native boolean SetValue(String value);

    public static Type typeof() {
        return staticType;
    }

    /**
     * jni4net calls this during registration to store the CLR Type that typeof later returns.
     */
    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }
}
