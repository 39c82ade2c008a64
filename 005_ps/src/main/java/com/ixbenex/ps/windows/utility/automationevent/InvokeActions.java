/*
 * Java proxy for a CLR helper that invokes a UI element: get a proxy from Instance with an
 * AutomationElement, then call Invoke, which returns a boolean.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class InvokeActions extends system.Object {

  private static Type staticType;

  protected InvokeActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected InvokeActions() {
    super((INJEnv) null, 0);
  }

  /**
   * The AutomationElement parameter is typed system.Object, so a caller must pass a proxy that
   * wraps an AutomationElement, for example one returned by WinController.findElement.
   */
  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/InvokeActions;")
  public static native InvokeActions Instance(system.Object p0);

  @ClrMethod("()Z")
  public native boolean Invoke();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    InvokeActions.staticType = staticType;
  }
}
