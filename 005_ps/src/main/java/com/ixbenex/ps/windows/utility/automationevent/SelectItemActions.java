/*
 * Java proxy for a CLR helper that changes an element's selection. Instance wraps an
 * AutomationElement, and Select, AddToSelection and RemoveFromSelection are then called on the
 * returned proxy, each taking no arguments and returning a boolean.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class SelectItemActions extends system.Object {

  private static Type staticType;

  protected SelectItemActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected SelectItemActions() {
    super((INJEnv) null, 0);
  }

  /**
   * Static factory taking an AutomationElement typed as system.Object.
   */
  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/SelectItemActions;")
  public static native SelectItemActions Instance(system.Object p0);

  @ClrMethod("()Z")
  public native boolean Select();

  @ClrMethod("()Z")
  public native boolean AddToSelection();

  @ClrMethod("()Z")
  public native boolean RemoveFromSelection();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    SelectItemActions.staticType = staticType;
  }
}
