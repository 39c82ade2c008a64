/*
 * Java proxy for a CLR helper that reads text from an element. Instance wraps an
 * AutomationElement; GetRangeFromChild, GetSelection and GetVisibleRanges return TextPatternRange
 * objects typed as system.Object, and the two GetTextFrom methods return plain strings.
 */
package com.ixbenex.ps.windows.utility.automationevent;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class TextActions extends system.Object {

  private static Type staticType;

  protected TextActions(INJEnv env, long handle) {
    super(env, handle);
  }

  protected TextActions() {
    super((INJEnv) null, 0);
  }

  /**
   * The AutomationElement parameter is typed system.Object; pass a proxy that wraps one.
   */
  @ClrMethod("(LSystem/Windows/Automation/AutomationElement;)Lcom/ixbenex/ps/windows/Utility/AutomationEvent/TextActions;")
  public static native TextActions Instance(system.Object p0);

  @ClrMethod("()LSystem/Windows/Automation/Text/TextPatternRange;")
  public native system.Object GetRangeFromChild();

  @ClrMethod("()LSystem/Windows/Automation/Text/TextPatternRange;")
  public native system.Object GetSelection();

  /**
   * "[L...TextPatternRange;" is an array, mapped here to system.Object[] with one proxy per range.
   */
  @ClrMethod("()[LSystem/Windows/Automation/Text/TextPatternRange;")
  public native system.Object[] GetVisibleRanges();

  @ClrMethod("()LSystem/String;")
  public native String GetTextFromVisibleRanges();

  @ClrMethod("()LSystem/String;")
  public native String GetTextFromRangeFromPoint();

  public static Type typeof() {
    return staticType;
  }

  private static void InitJNI(INJEnv env, Type staticType) {
    TextActions.staticType = staticType;
  }
}
