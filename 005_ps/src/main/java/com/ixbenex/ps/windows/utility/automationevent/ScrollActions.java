/*
 * Java proxy for a CLR helper that scrolls an element. Instance wraps an AutomationElement; the
 * proxy then reports scroll position and view size, either separately per axis or as double
 * arrays, and scrolls by ScrollAmount steps or to set percentages. The IsHorizontallyScrollable
 * and IsVerticallyScrollable checks return booleans that callers can test before scrolling an
 * axis.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ScrollActions extends system.Object {

  private static Type staticType;

  protected ScrollActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected ScrollActions() {
    super((INJEnv) null, 0);
  }

  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/ScrollActions;")
  public static native ScrollActions Instance(system.Object p0);

  @ClrMethod("()D")
  public native double GetHorizontalScrollPercentages();

  @ClrMethod("()D")
  public native double GetVerticalScrollPercentages();

  /**
   * "[D" is a double array, returned as a Java double[].
   */
  @ClrMethod("()[D")
  public native double[] GetScrollPercentages();

  /**
   * Both parameters are CLR ScrollAmount enum values, typed here as system.Enum, so Java does not
   * check which enum a caller passes.
   */
  @ClrMethod("(LSystem/Windows/Automation/ScrollAmount;LSystem/Windows/Automation/ScrollAmount;)Z")
  public native boolean Scroll(system.Enum p0, system.Enum p1);

  @ClrMethod("(LSystem/Windows/Automation/ScrollAmount;)Z")
  public native boolean ScrollHorizontal(system.Enum p0);

  @ClrMethod("(LSystem/Windows/Automation/ScrollAmount;)Z")
  public native boolean ScrollVerticle(system.Enum p0);

  /**
   * Takes two doubles ("DD") and returns a boolean.
   */
  @ClrMethod("(DD)Z")
  public native boolean SetScrollPercent(double p0, double p1);

  /**
   * Returns a double[] just as GetScrollPercentages does, while the single-axis getters below
   * return one double each.
   */
  @ClrMethod("()[D")
  public native double[] GetViewSizes();

  @ClrMethod("()D")
  public native double GetHorizontalViewSize();

  @ClrMethod("()D")
  public native double GetVerticalViewSize();

  @ClrMethod("()Z")
  public native boolean IsHorizontallyScrollable();

  @ClrMethod("()Z")
  public native boolean IsVerticallyScrollable();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    ScrollActions.staticType = staticType;
  }
}
