/*
 * Java proxy for a CLR helper that scrolls an element into view: Instance wraps an
 * AutomationElement, then ScrollIntoView returns a boolean.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ScrollItemActions extends system.Object {

  private static Type staticType;

  protected ScrollItemActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected ScrollItemActions() {
    super((INJEnv) null, 0);
  }

  /**
   * The AutomationElement argument is typed system.Object; the result is the proxy on which
   * ScrollIntoView is called.
   */
  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/ScrollItemActions;")
  public static native ScrollItemActions Instance(system.Object p0);

  @ClrMethod("()Z")
  public native boolean ScrollIntoView();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    ScrollItemActions.staticType = staticType;
  }
}
