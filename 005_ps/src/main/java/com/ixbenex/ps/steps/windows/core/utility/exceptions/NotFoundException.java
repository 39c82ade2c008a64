/*
 * Java proxy for a .NET exception built on system.Exception, serving as the base of
 * NoSuchElementException and TimeoutException in this package.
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
public class NotFoundException extends system.Exception {

    /**
     * Stays null until InitJNI supplies the .NET Type, so typeof returns null before that.
     */
    private static Type staticType;

    protected NotFoundException(INJEnv env, long handle) {
        super(env, handle);
    }

    @ClrConstructor("(LSystem/String;)V")
    public NotFoundException(java.lang.String message) {
        super((INJEnv) null, 0L);
        // The native constructor receives this proxy as IClrProxy together with the message, and
        // the zero handle passed above marks it as not yet bound.
        __ctorNotFoundException0(this, message);
    }

    @ClrMethod("(Ljava/lang/String;)V")
    private static native void __ctorNotFoundException0(IClrProxy proxy, java.lang.String message);

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type type) {
        staticType = type;
    }

}
