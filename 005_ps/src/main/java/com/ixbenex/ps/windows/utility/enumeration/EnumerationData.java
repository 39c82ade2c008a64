/*
 * Java proxy for a CLR type that exposes no methods to Java, only the registration hook that
 * records its Type. ControlActions refers to its nested MouseButton enum by CLR name.
 */
package com.ixbenex.ps.windows.utility.enumeration;

import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class EnumerationData extends system.Object {

    private static Type staticType;

    protected EnumerationData(INJEnv env, long handle) {
        super(env, handle);
    }

    protected EnumerationData() {
        super((INJEnv) null, 0L);
    }

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }

}
