/*
 * Java proxy for a .NET NoSuchElementException that is a NotFoundException. The handle constructor
 * wraps an existing .NET instance, while the message constructor asks the .NET side to create a
 * new one.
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
public class NoSuchElementException extends com.ixbenex.ps.steps.windows.core.utility.exceptions.NotFoundException {

    private static Type staticType;

    protected NoSuchElementException(INJEnv env, long handle) {
        super(env, handle);
    }

    @ClrConstructor("(LSystem/String;)V")
    public NoSuchElementException(java.lang.String message) {
        // A null environment and a zero handle leave the proxy unbound; the native call on the
        // next line gets this proxy and the message to build the .NET object.
        super((INJEnv) null, 0L);
        __ctorNoSuchElementException0(this, message);
    }

    @ClrMethod("(Ljava/lang/String;)V")
    private static native void __ctorNoSuchElementException0(IClrProxy proxy, java.lang.String message);

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type type) {
        staticType = type;
    }

}
