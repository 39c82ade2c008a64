/*
 * Java proxy for a CLR helper that expands or collapses a UI element. The static Instance takes an
 * AutomationElement and returns a proxy; Expand and Collapse are then called on that proxy and
 * each returns a boolean.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ExpandCollapseActions extends system.Object {

  private static Type staticType;

  protected ExpandCollapseActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected ExpandCollapseActions() {
    super((INJEnv) null, 0);
  }

  /**
   * Static factory: the descriptor takes an AutomationElement, typed here as system.Object, and
   * returns a new ExpandCollapseActions proxy.
   */
  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/ExpandCollapseActions;")
  public static native ExpandCollapseActions Instance(system.Object p0);

  @ClrMethod("()Z")
  public native boolean Expand();

  @ClrMethod("()Z")
  public native boolean Collapse();

  public static Type typeof() {
    return staticType;
  }

  /**
   * Private and never called in the shown Java code; it only fills staticType for typeof.
   */
  private static void InitJNI(INJEnv env, Type staticType) {
    ExpandCollapseActions.staticType = staticType;
  }
}
