package com.ixbenex.ps.windows.utility.highlighter;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

@ClrType
public class ElementHighlighter extends system.Object implements system.IDisposable {
    private static system.Type staticType;

    @SuppressWarnings("UnusedDeclaration")
    protected ElementHighlighter(INJEnv __env, long handle) { super(__env, handle); }

    protected ElementHighlighter() { super((INJEnv)null, 0); }

    @Override
    @ClrMethod("()V")
    public native void Dispose();

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)V")
    public native void StartHighlighting(system.Object automationElement);

    @ClrMethod("()V")
    public native void StopHighlighting();

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)V")
    public native void SetHighlightingElement(system.Object automationElement);

    public static system.Type typeof() { return staticType; }

    @SuppressWarnings("UnusedDeclaration")
    private static void InitJNI(INJEnv e, system.Type t) {
        staticType = t;
    }

}
