/*
 * Wraps a .NET TableListData object that holds one table cell: an integer row, an integer column
 * and a string value. Each accessor is a native call on the CLR object behind the proxy. Instances
 * are created new or wrapped from an existing CLR handle, and the CLR type is recorded by InitJNI
 * for typeof().
 */
package com.ixbenex.ps.windows;

/**
 * Java proxy for the .NET TableListData type.
 */
@net.sf.jni4net.attributes.ClrType
public class TableListData extends system.Object {

    protected TableListData(net.sf.jni4net.inj.INJEnv __env, long __handle) {
        super(__env, __handle);
    }

    @net.sf.jni4net.attributes.ClrConstructor("()V")
    public TableListData() {
        // Placeholder environment and handle until the native constructor binds a new CLR
        // instance.
        super(((net.sf.jni4net.inj.INJEnv) (null)), 0);
        __ctorTableListData0(this);
    }

    @net.sf.jni4net.attributes.ClrMethod("()V")
    private native static void __ctorTableListData0(net.sf.jni4net.inj.IClrProxy thiz);

    /**
     * "()I" marks a CLR method that returns a 32-bit int, matching Java's int, so row and column
     * need no conversion.
     */
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getTblRow();

    /**
     * "(I)V" marks a setter that takes one int and returns nothing.
     */
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setTblRow(int value);

    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getTblColumn();

    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setTblColumn(int value);

    /**
     * Unlike the row and column, the cell value crosses the bridge as a string.
     */
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getTblValue();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setTblValue(java.lang.String value);

    public static system.Type typeof() {
        return staticType;
    }

    private static system.Type staticType;

    /**
     * Records the CLR type handed over by the bridge; typeof() returns null before this call.
     */
    private static void InitJNI(net.sf.jni4net.inj.INJEnv env, system.Type clazz) {
        staticType = clazz;
    }

}
