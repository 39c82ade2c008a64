/*
 * Gives Java code access to a .NET ElementData object. The object describes a UI element as
 * strings: path, XPath, automation id, class name, control type, window name and path, index
 * hints, and coordinates. Each getter and setter is a native call that reads or writes the
 * property on the CLR object behind this proxy. The object is either created new through the
 * public constructor, wrapped from an existing CLR handle, or looked up by id through getObject.
 * In WindowActionDialog it is the element that the spy picks and whose window path ok() keeps in
 * step with the meta.
 */
package com.ixbenex.ps.windows;

/**
 * Java proxy for the .NET ElementData type.
 */
@net.sf.jni4net.attributes.ClrType
public class ElementData extends system.Object {

    /**
     * Wraps a CLR object that already exists, given the bridge environment and its handle, without
     * creating a new one.
     */
    protected ElementData(net.sf.jni4net.inj.INJEnv __env, long __handle) {
        super(__env, __handle);
    }

    @net.sf.jni4net.attributes.ClrConstructor("()V")
    public ElementData() {
        // Starts with no environment and handle 0; the native constructor call that follows
        // creates the CLR instance and binds it to this proxy.
        super(((net.sf.jni4net.inj.INJEnv) (null)), 0);
        __ctorElementData0(this);
    }

    /**
     * The signature "()V" marks a CLR method with no arguments and no return value, here the .NET
     * constructor.
     */
    @net.sf.jni4net.attributes.ClrMethod("()V")
    private native static void __ctorElementData0(net.sf.jni4net.inj.IClrProxy thiz);

    /**
     * "()LSystem/String;" describes a CLR method with no arguments that returns a System.String,
     * which arrives in Java as java.lang.String.
     */
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAbsolutePath();

    /**
     * "(LSystem/String;)V" describes a CLR setter that takes one System.String and returns
     * nothing; every setter below follows this pattern.
     */
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAbsolutePath(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getXPath();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setXPath(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAcceleratorKey();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAcceleratorKey(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAccessKey();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAccessKey(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAlias();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAlias(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAutomationId();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAutomationId(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getClassName();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setClassName(java.lang.String value);

    /**
     * Index values are carried as strings, not integers, so callers convert them if they need
     * numbers.
     */
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getControlIndex();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setControlIndex(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getControlType();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setControlType(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getHelpText();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setHelpText(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getLocalizedControlType();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setLocalizedControlType(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getName();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setName(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getProcessInfo();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setProcessInfo(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getSupportedPatterns();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setSupportedPatterns(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getWindowName();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setWindowName(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getWindowPath();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setWindowPath(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getFrameworkId();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setFrameworkId(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getIndexForAutomationId();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setIndexForAutomationId(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getIndexForClassName();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setIndexForClassName(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getIndexForName();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setIndexForName(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getIndexForControlType();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setIndexForControlType(java.lang.String value);

    /**
     * Coordinates are strings as well; a caller that needs a position must parse them.
     */
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getXcoordinate();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setXcoordinate(java.lang.String value);

    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getYcoordinate();

    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setYcoordinate(java.lang.String value);

    /**
     * Sends the id string to the CLR side and returns the ElementData it gives back, wrapped as a
     * Java proxy.
     */
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)Lcom/ixbenex/ps/windows/ElementData;")
    public native static com.ixbenex.ps.windows.ElementData getObject(java.lang.String elementDataId);

    /**
     * Returns the CLR type stored by InitJNI; it stays null until InitJNI has run.
     */
    public static system.Type typeof() {
        return staticType;
    }

    private static system.Type staticType;

    /**
     * The bridge hands over the System.Type of the .NET class; it is kept in staticType so
     * typeof() can return it.
     */
    private static void InitJNI(net.sf.jni4net.inj.INJEnv env, system.Type clazz) {
        staticType = clazz;
    }

}
