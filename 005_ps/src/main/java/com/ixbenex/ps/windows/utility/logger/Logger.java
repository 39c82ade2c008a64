package com.ixbenex.ps.windows.utility.logger;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

@ClrType
public class Logger extends system.Object {
    private static system.Type staticType;

    @SuppressWarnings("UnusedDeclaration")
    protected Logger(INJEnv __env, long handle) { super(__env, handle); }

    @ClrConstructor("()V")
    public Logger() {
        super((INJEnv)null, 0);
        __ctorLogger0(this);
    }

    @ClrMethod("()V")
    private native static void __ctorLogger0(net.sf.jni4net.inj.IClrProxy thiz);

    @ClrMethod("()V")
    public native static void Setup();

    public static system.Type typeof() { return staticType; }

    @SuppressWarnings("UnusedDeclaration")
    private static void InitJNI(INJEnv e, system.Type t) {
        staticType = t;
    }

}
