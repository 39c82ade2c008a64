/*
 * Java proxy for CLR window operations on an automation element. Unlike the sibling proxies, it
 * has a public constructor that creates a new CLR object. Instance is the static alternative and
 * returns a proxy built on the CLR side. Close, WaitForInputIdle and SetWindowVisualState then act
 * on the wrapped window and report success as a boolean.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class WindowActions extends system.Object {

    private static Type staticType;

    protected WindowActions(INJEnv env, long handle) {
        super(env, handle);
    }

    @ClrConstructor("(LSystem/Windows/Automation/AutomationElement;)V")
    public WindowActions(system.Object element) {
        // A null env and a zero handle leave the proxy unbound. The native constructor call on the
        // next line then attaches it to the new CLR object, so these two steps must stay in this
        // order.
        super((INJEnv) null, 0L);
        WindowActions.__ctorWindowActions0(this, element);
    }

    // Native binding is resolved by this exact name.
    @ClrMethod("(Lsystem/Object;)V")
    private static native void __ctorWindowActions0(IClrProxy thisProxy, system.Object element);

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/WindowActions;")
    public static native WindowActions Instance(system.Object element);

    @ClrMethod("()Z")
    public native boolean Close();

    @ClrMethod("(I)Z")
    public native boolean WaitForInputIdle(int milliseconds);

    @ClrMethod("(LSystem/Windows/Automation/WindowVisualState;)Z")
    public native boolean SetWindowVisualState(system.Enum state);

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }

}
