/*
 * Java proxy for a CLR object that drives one automation element. Instance wraps an
 * AutomationElement. The instance methods then click, hover, drag, scroll, select, expand or
 * collapse the element, read and write its text and value, and query table rows, columns and
 * cells. They also toggle its check state and control its window. Most actions return a boolean
 * from the CLR side; reads return strings, and GetLegacyDetails returns a LegacyActions proxy.
 */
package com.ixbenex.ps.windows.utility.controlevents;

import com.ixbenex.ps.windows.utility.automationevent.LegacyActions;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ControlActions extends system.Object {

    private static Type staticType;

    /**
     * Binds this proxy to an existing CLR object, given by its handle within env, as jni4net does
     * when a native call such as Instance returns a ControlActions.
     */
    protected ControlActions(INJEnv env, long handle) {
        super(env, handle);
    }

    protected ControlActions() {
        super((INJEnv) null, 0L);
    }

    @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/ControlEvents/ControlActions;")
    public static native ControlActions Instance(system.Object element);

    @ClrMethod("()Z")
    public native boolean Focus();

    @ClrMethod("()Z")
    public native boolean ExpandItem();

    @ClrMethod("()Z")
    public native boolean CollapseItem();

    @ClrMethod("()Z")
    public native boolean LeftSingleClick();

    @ClrMethod("()Z")
    public native boolean LeftDoubleClick();

    @ClrMethod("()Z")
    public native boolean RightClick();

    @ClrMethod("()Z")
    public native boolean MiddleClick();

    @ClrMethod("()Z")
    public native boolean Hover();

    /**
     * Unlike the other actions, the source and destination are passed as strings rather than as
     * elements, and delay is passed on as an int.
     */
    @ClrMethod("(LSystem/String;LSystem/String;I)Z")
    public native boolean DragDrop(String srcElement, String destElement, int delay);

    /**
     * Per the CLR signature, mouseButton must be a proxy of the MouseButton enum nested in
     * EnumerationData. The Java parameter type system.Enum does not enforce this.
     */
    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)Z")
    public native boolean MouseButtonDown(system.Enum mouseButton);

    @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Enumeration/EnumerationData+MouseButton;)Z")
    public native boolean MouseButtonUp(system.Enum mouseButton);

    /**
     * Row and column are passed straight through. The result is an AutomationElement proxy typed
     * only as system.Object.
     */
    @ClrMethod("(II)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object GetAutomationElementFromTable(int row, int column);

    /**
     * Both arguments are CLR ScrollAmount values, one per axis, in horizontal then vertical order.
     */
    @ClrMethod("(LSystem/Windows/Automation/ScrollAmount;LSystem/Windows/Automation/ScrollAmount;)Z")
    public native boolean Scroll(system.Enum horizontalAmount, system.Enum verticalAmount);

    @ClrMethod("()Z")
    public native boolean ScrollItemToVisibleArea();

    @ClrMethod("()Z")
    public native boolean Select();

    @ClrMethod("()LSystem/String;")
    public native String GetTableItem();

    @ClrMethod("(LSystem/String;)LSystem/String;")
    public native String GetColumnData(String column);

    @ClrMethod("(ILSystem/String;)LSystem/String;")
    public native String GetRowData(int row, String column);

    @ClrMethod("(II)LSystem/String;")
    public native String GetTableCellData(int row, int column);

    @ClrMethod("()LSystem/String;")
    public native String GetTableHeader();

    @ClrMethod("(Z)Z")
    public native boolean CheckUncheck(boolean mode);

    @ClrMethod("()LSystem/Windows/Automation/ToggleState;")
    public native system.Enum CurrentToggleState();

    @ClrMethod("()LSystem/String;")
    public native String GetText();

    @ClrMethod("()LSystem/String;")
    public native String GetValue();

    @ClrMethod("()LSystem/String;")
    public native String GetName();

    @ClrMethod("(LSystem/String;Z)Z")
    public native boolean InsertText(String value, boolean deleteDolCode);

    @ClrMethod("(LSystem/String;Z)Z")
    public native boolean AppendText(String value, boolean deleteTillEndOfLine);

    @ClrMethod("(LSystem/String;)Z")
    public native boolean SelectComboBoxItem(String item);

    @ClrMethod("()Z")
    public native boolean CloseWindow();

    @ClrMethod("(I)Z")
    public native boolean WaitforLoadingWindow(int interval);

    @ClrMethod("(LSystem/Windows/Automation/WindowVisualState;)Z")
    public native boolean SetWindowState(system.Enum state);

    @ClrMethod("()Lcom/ixbenex/ps/windows/Utility/AutomationEvent/LegacyActions;")
    public native LegacyActions GetLegacyDetails();

    @ClrMethod("()LSystem/String;")
    public native String LegacyPatternImplementationGetValue();

    /**
     * This method is static and takes plain text, so strings can be prepared on the CLR side
     * without wrapping any element first.
     */
    @ClrMethod("(LSystem/String;)LSystem/String;")
    public static native String EscapeSendKeywords(String text);

    /**
     * Returns the Type that InitJNI stored; it is null before registration.
     */
    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type wrapped) {
        staticType = wrapped;
    }
}
