/*
 * Java proxy for a CLR helper built around an AutomationElement and its LegacyIAccessiblePattern,
 * each reachable through a getter and setter pair. Instance creates the helper from an element;
 * Check, SetValue, GetValue, Select, DoDefaultAction and GetTableData then act on that helper.
 * Both patterns and elements cross the bridge as system.Object, since no Java proxy types exist
 * for them here.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class LegacyActions extends system.Object {

  private static Type staticType;

  protected LegacyActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected LegacyActions() {
    super((INJEnv) null, 0);
  }

  /**
   * Reads the CLR property holding the element; the value comes back as system.Object.
   */
  @ClrMethod("()LSystem/Windows/Automation/AutomationElement;")
  public native system.Object getAutomationElement();

  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)V")
  public native void setAutomationElement(system.Object p0);

  @ClrMethod("()LSystem/Windows/Automation/LegacyIAccessiblePattern;")
  public native system.Object getLegacyIAccessiblePattern();

  /**
   * Replaces the stored LegacyIAccessiblePattern; the argument must be a proxy of that CLR type
   * even though Java accepts any system.Object.
   */
  @ClrMethod("(LSystem/Windows/Automation/LegacyIAccessiblePattern;)V")
  public native void setLegacyIAccessiblePattern(system.Object p0);

  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/LegacyActions;")
  public static native LegacyActions Instance(system.Object p0);

  @ClrMethod("(LSystem/String;)Z")
  public native boolean Check(String p0);

  @ClrMethod("(LSystem/String;LSystem/String;)Z")
  public native boolean SetValue(String p0, String p1);

  @ClrMethod("()LSystem/String;")
  public native String GetValue();

  /**
   * Descriptor "(I)Z": one int argument, boolean result.
   */
  @ClrMethod("(I)Z")
  public native boolean Select(int p0);

  @ClrMethod("()Z")
  public native boolean DoDefaultAction();

  @ClrMethod("()LSystem/String;")
  public native String GetTableData();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    LegacyActions.staticType = staticType;
  }
}
