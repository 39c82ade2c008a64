package com.ixbenex.ps.windows.utility.nativeevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

@ClrType
public class Mouse extends system.Object {
    private static system.Type staticType;

    @SuppressWarnings("UnusedDeclaration")
    protected Mouse(INJEnv __env, long handle) { super(__env, handle); }

    protected Mouse() { super((INJEnv)null, 0); }

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)V")
    public native static void Click(system.Enum mouseButton);

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)V")
    public native static void DoubleClick(system.Enum mouseButton);

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)V")
    public native static void Down(system.Enum mouseButton);

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;LSystem/Drawing/Point;)V")
    public native static void DragTo(system.Enum mouseButton, system.ValueType toPoint);

    @ClrMethod("(LSystem/Drawing/Point;)V")
    public native static void MoveTo(system.ValueType location);

    @ClrMethod("()V")
    public native static void Reset();

    @ClrMethod("(D)V")
    public native static void Scroll(double amount);

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)V")
    public native static void Up(system.Enum mouseButton);

    public static system.Type typeof() { return staticType; }

    @SuppressWarnings("UnusedDeclaration")
    private static void InitJNI(INJEnv e, system.Type t) {
        staticType = t;
    }

}
