/*
 * Java proxy for a CLR controller class, bound through jni4net, that exposes desktop UI automation
 * to Java. Each native method carries a ClrMethod signature naming the CLR method's parameter and
 * return types, and the bridge forwards the call to the wrapped CLR object. Callers get an
 * instance from the static GetInstance, then either detect an element (startElementDetection,
 * detectElement) or pass an ElementData with a string and an int to the many element operations.
 * The AutomationElement that findElement returns can be handed back to DrawElementBorder,
 * drawElementBorder or isElementVisible.
 */
package com.ixbenex.ps.windows;

import com.ixbenex.ps.windows.utility.highlighter.ElementHighlighter;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.MarshalByRefObject;
import system.Type;

/**
 * ClrType marks the class as a proxy for a CLR type, so each instance stands for one CLR object
 * reached through the handle that system.Object holds.
 */
@ClrType
public class WinController extends system.Object {

  /**
   * Shared by all instances and set only by InitJNI, so it stays null until that method has run.
   */
  private static Type staticType;

  /**
   * Wraps an existing CLR object: env is the bridge environment and handle identifies the CLR
   * instance on the other side.
   */
  protected WinController(INJEnv env, long handle) {
    super(env, handle);
  }

  /**
   * Builds a proxy tied to no CLR object, with a null environment and a handle of zero.
   */
  protected WinController() {
    super((INJEnv) null, 0);
  }

  /**
   * The ClrMethod string is the CLR signature in JNI descriptor form, with parameters inside the
   * parentheses and the return type after them; here there are no parameters and an
   * ElementHighlighter comes back.
   */
  @ClrMethod(
      "()Lcom/ixbenex/ps/windows/Utility/Highlighter/ElementHighlighter;"
  )
  public native ElementHighlighter getHighlighter();

  @ClrMethod("(Lcom/ixbenex/ps/windows/Utility/Highlighter/ElementHighlighter;)V")
  public native void setHighlighter(ElementHighlighter p0);

  /**
   * Static, so it needs no existing proxy. Reading its descriptor "(I)L...WinController;" gives
   * one int parameter and a WinController result.
   */
  @ClrMethod("(I)Lcom/ixbenex/ps/windows/WinController;")
  public static native WinController GetInstance(int p0);

  @ClrMethod("()V")
  public native void clearMemorizedWindowPaths();

  /**
   * Java names are case-sensitive, so this method and stopHighlighterOnHover are separate members,
   * each bound through its own ClrMethod annotation; the same holds for the other pairs that
   * differ only in case.
   */
  @ClrMethod("()Z")
  public native boolean StopHighlighterOnHover();

  @ClrMethod("(LSystem/String;)Lcom/ixbenex/ps/windows/ElementData;")
  public native ElementData StartElementDetection(String p0);

  /**
   * The descriptor names an AutomationElement, but the Java parameter is typed as the general
   * system.Object, so the compiler accepts any proxy and the caller must supply one that wraps an
   * AutomationElement.
   */
  @ClrMethod(
      "(LSystem/Windows/Automation/AutomationElement;LSystem/String;)Lcom/ixbenex/ps/windows/Utility/Highlighter/ElementHighlighter;"
  )
  public native ElementHighlighter DrawElementBorder(system.Object p0, String p1);

  @ClrMethod("()LSystem/String;")
  public native String getProcessList();

  @ClrMethod("(LSystem/String;)LSystem/String;")
  public native String startHighlighterOnHover(String p0);

  @ClrMethod("(LSystem/String;)Lcom/ixbenex/ps/windows/ElementData;")
  public native ElementData startElementDetection(String p0);

  @ClrMethod("()Z")
  public native boolean stopHighlighterOnHover();

  @ClrMethod("()Lcom/ixbenex/ps/windows/ElementData;")
  public native ElementData detectElement();

  @ClrMethod(
      "(LSystem/Windows/Automation/AutomationElement;LSystem/String;)Lcom/ixbenex/ps/windows/Utility/Highlighter/ElementHighlighter;"
  )
  public native ElementHighlighter drawElementBorder(system.Object p0, String p1);

  /**
   * Returns the CLR AutomationElement typed as system.Object; that value fits the
   * AutomationElement parameters of DrawElementBorder, drawElementBorder and isElementVisible.
   */
  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/Windows/Automation/AutomationElement;"
  )
  public native system.Object findElement(ElementData p0, String p1, int p2);

  /**
   * Most element operations below share the leading parameters (ElementData, String, int),
   * matching the descriptor prefix "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I"; only
   * the extra trailing arguments differ.
   */
  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)V")
  public native void locateElement(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean setFocus(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean expandItem(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean collapseItem(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean leftSingleClick(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean leftDoubleClick(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean rightClick(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean middleClick(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean hover(ElementData p0, String p1, int p2);

  /**
   * Descriptor "...ILSystem/String;LSystem/String;I)Z" adds two strings and a second int after the
   * shared three, six parameters in all, with a boolean result.
   */
  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;LSystem/String;I)Z"
  )
  public native boolean dragDrop(ElementData p0, String p1, int p2,
      String p3, String p4, int p5);

  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;LSystem/String;)Z"
  )
  public native boolean scroll(ElementData p0, String p1, int p2,
      String p3, String p4);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean scrollItemToVisibleArea(ElementData p0, String p1,
      int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean selectItem(ElementData p0, String p1, int p2);

  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;)Z"
  )
  public native boolean selectComboBoxItem(ElementData p0, String p1,
      int p2, String p3);

  /**
   * The trailing "Z" inside the parentheses is a boolean argument and the "Z" after them is the
   * boolean result.
   */
  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;IZ)Z")
  public native boolean toggleItem(ElementData p0, String p1, int p2,
      boolean p3);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String getText(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String getValue(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String getName(ElementData p0, String p1, int p2);

  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;Z)Z"
  )
  public native boolean insertText(ElementData p0, String p1, int p2,
      String p3, boolean p4);

  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;Z)Z"
  )
  public native boolean appendText(ElementData p0, String p1, int p2,
      String p3, boolean p4);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean closeWindow(ElementData p0, String p1, int p2);

  /**
   * "II" at the end of the parameter list means a second int follows the shared int.
   */
  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;II)Z")
  public native boolean waitForWindowLoad(ElementData p0, String p1,
      int p2, int p3);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;)Z")
  public native boolean setWindowState(ElementData p0, String p1,
      int p2, String p3);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String getTableData(ElementData p0, String p1, int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String getTableHeaders(ElementData p0, String p1, int p2);

  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;)LSystem/String;"
  )
  public native String getColumnByIndex(ElementData p0, String p1,
      int p2, String p3);

  /**
   * Both ints sit before the final string: "IILSystem/String;" maps to p2, p3 and then p4.
   */
  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;IILSystem/String;)LSystem/String;"
  )
  public native String getRowByIndex(ElementData p0, String p1, int p2,
      int p3, String p4);

  /**
   * "III" means three ints: the shared p2 plus p3 and p4.
   */
  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;III)LSystem/String;"
  )
  public native String getCellByIndex(ElementData p0, String p1, int p2,
      int p3, int p4);

  @ClrMethod("(LSystem/String;)Z")
  public native boolean isApplicationExist(String p0);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean isElementExist(ElementData p0, String p1, int p2);

  /**
   * Takes an AutomationElement as a fourth parameter, typed system.Object, besides the shared
   * three.
   */
  @ClrMethod(
      "(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/Windows/Automation/AutomationElement;)Z"
  )
  public native boolean isElementVisible(ElementData p0, String p1,
      int p2, system.Object p3);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean isElementChecked(ElementData p0, String p1,
      int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean isElementEnabled(ElementData p0, String p1,
      int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean isElementSelected(ElementData p0, String p1,
      int p2);

  /**
   * Returns void ("V") and takes two strings, an int and two booleans, in that order.
   */
  @ClrMethod("(LSystem/String;LSystem/String;IZZ)V")
  public native void launchApplication(String p0, String p1, int p2,
      boolean p3, boolean p4);

  /**
   * The CLR result is a System.Diagnostics.Process; the Java return type is MarshalByRefObject, a
   * .NET base class of Process, so callers see only the members that type declares.
   */
  @ClrMethod("(LSystem/String;LSystem/String;LSystem/String;)LSystem/Diagnostics/Process;")
  public static native MarshalByRefObject StartProcessFromPath(String p0,
      String p1, String p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;)Z")
  public native boolean LegacyCheck(ElementData p0, String p1, int p2,
      String p3);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;ILSystem/String;LSystem/String;)Z")
  public native boolean LegacySetValue(ElementData p0, String p1,
      int p2, String p3, String p4);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)Z")
  public native boolean LegacyDoDefaultAction(ElementData p0, String p1,
      int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;I)LSystem/String;")
  public native String LegacyGetValue(ElementData p0, String p1,
      int p2);

  @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;LSystem/String;LSystem/String;)V")
  public native void highlightElement(ElementData p0, String p1,
      String p2);

  @ClrMethod("(Z)V")
  public native void setAllowFindElement(boolean p0);

  /**
   * Same return mapping as StartProcessFromPath, but this is an instance method with one string
   * parameter.
   */
  @ClrMethod("(LSystem/String;)LSystem/Diagnostics/Process;")
  public native MarshalByRefObject ExecuteCommand(String p0);

  /**
   * Returns the CLR Type stored by InitJNI, or null if InitJNI has not run yet.
   */
  public static Type typeof() {
    return staticType;
  }

  /**
   * Private and never called in the Java code shown; it stores the supplied Type in the static
   * field and ignores env.
   */
  private static void InitJNI(INJEnv env, Type staticType) {
    WinController.staticType = staticType;
  }
}
