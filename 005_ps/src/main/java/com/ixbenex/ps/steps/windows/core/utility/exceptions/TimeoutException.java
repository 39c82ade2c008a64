/*
 * Java proxy for a .NET TimeoutException that extends NotFoundException, so it can be used
 * wherever a NotFoundException is expected; it is built the same way, either by wrapping a handle
 * or by creating a new .NET object from a message.
 */
package com.ixbenex.ps.steps.windows.core.utility.exceptions;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
@SuppressWarnings("unused")
public class TimeoutException extends com.ixbenex.ps.steps.windows.core.utility.exceptions.NotFoundException {

    /**
     * Kept apart from the parent's field; typeof here hides the parent's static method, so
     * TimeoutException.typeof() gives this subclass's Type.
     */
    private static Type staticType;

    protected TimeoutException(INJEnv env, long handle) {
        super(env, handle);
    }

    @ClrConstructor("(LSystem/String;)V")
    public TimeoutException(java.lang.String message) {
        super((INJEnv) null, 0L);
        // Runs after the unbound super call, so the .NET object is made for this exact subclass
        // rather than for NotFoundException.
        __ctorTimeoutException0(this, message);
    }

    @ClrMethod("(Ljava/lang/String;)V")
    private static native void __ctorTimeoutException0(IClrProxy proxy, java.lang.String message);

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type type) {
        staticType = type;
    }

}
