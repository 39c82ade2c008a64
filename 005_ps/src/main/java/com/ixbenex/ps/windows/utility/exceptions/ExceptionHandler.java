package com.ixbenex.ps.windows.utility.exceptions;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

@ClrType
public class ExceptionHandler extends system.Object {
    private static system.Type staticType;

    @SuppressWarnings("UnusedDeclaration")
    protected ExceptionHandler(INJEnv __env, long handle) { super(__env, handle); }

    protected ExceptionHandler() { super((INJEnv)null, 0); }

    @ClrMethod("(LSystem/Exception;)Lcom/ixbenex/ps/windows/Utility/Exceptions/ExceptionHandler;")
    public native static ExceptionHandler Instance(system.Exception ex);

    @ClrMethod("()V")
    public native void HandleException();

    public static system.Type typeof() { return staticType; }

    @SuppressWarnings("UnusedDeclaration")
    private static void InitJNI(INJEnv e, system.Type t) {
        staticType = t;
    }

}
