/*
 * Java proxy for a CLR helper that reads table data. It has the same table members as GridActions
 * (Instance, the cell lookup by two ints, the row and column counts, the matrix text and
 * GetLegacyDetails) plus a getter and setter for a CLR JavaScriptSerializer. Instance wraps an
 * AutomationElement and the other calls then act on that proxy.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class TableActions extends system.Object {

  private static Type staticType;

  protected TableActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected TableActions() {
    super((INJEnv) null, 0);
  }

  /**
   * The descriptor names System.Web.Script.Serialization.JavaScriptSerializer; Java sees only
   * system.Object.
   */
  @ClrMethod("()LSystem/Web/Script/Serialization/JavaScriptSerializer;")
  public native system.Object getJavaScriptSerializer();

  /**
   * Accepts any system.Object at compile time, while the CLR side expects a JavaScriptSerializer.
   */
  @ClrMethod("(LSystem/Web/Script/Serialization/JavaScriptSerializer;)V")
  public native void setJavaScriptSerializer(system.Object p0);

  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/TableActions;")
  public static native TableActions Instance(system.Object p0);

  /**
   * Takes two ints and returns the matching AutomationElement as system.Object, which
   * GetLegacyDetails accepts.
   */
  @ClrMethod("(II)LSystem/Windows/Automation/AutomationElement;")
  public native system.Object GetAutomationElementFromTable(int p0, int p1);

  @ClrMethod("()I")
  public native int GetRowCount();

  @ClrMethod("()I")
  public native int GetColumnCount();

  @ClrMethod("()LSystem/String;")
  public native String GetGridMatrixData();

  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/LegacyActions;")
  public native LegacyActions GetLegacyDetails(system.Object p0);

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    TableActions.staticType = staticType;
  }
}
