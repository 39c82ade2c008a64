/*
 * Holds the .NET Type for SearchContext: InitJNI stores it and typeof returns it, null until
 * InitJNI has run.
 */
package com.ixbenex.ps.steps.windows.core.algo;

import net.sf.jni4net.attributes.ClrTypeInfo;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrTypeInfo
public final class SearchContext_ {

    private static Type staticType;

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type type) {
        staticType = type;
    }

}
