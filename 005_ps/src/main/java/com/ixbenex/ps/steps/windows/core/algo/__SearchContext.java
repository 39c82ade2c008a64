/*
 * Java-side proxy for a .NET object that implements SearchContext: each lookup is a native method
 * that jni4net binds, by the signature in its ClrMethod annotation, to the matching .NET member.
 * Single-element lookups return an AutomationElement on the .NET side and plural ones an
 * AutomationElementCollection, yet both come back in Java as system.Object, so the Java type alone
 * does not show which kind was returned. The class keeps no state of its own beyond what
 * system.Object holds for the handle.
 */
package com.ixbenex.ps.steps.windows.core.algo;

import com.ixbenex.ps.windows.ElementData;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrProxy;
import net.sf.jni4net.inj.INJEnv;

@ClrProxy
class __SearchContext extends system.Object implements com.ixbenex.ps.steps.windows.core.algo.SearchContext {

    /**
     * Built from a jni4net environment and a native handle that names the .NET object every lookup
     * below runs against.
     */
    protected __SearchContext(INJEnv env, long handle) {
        super(env, handle);
    }

    /**
     * The parameter is named automationId here but accessibilityId in the interface; Java binds
     * overrides by position and type, and the ClrMethod signature picks the .NET member, so the
     * names do not matter.
     */
    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByAutomationId(String automationId);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByAutomationId(String automationId);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByClassName(String className);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByClassName(String className);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByName(String name);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByName(String name);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByControlType(String controlType);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByControlType(String controlType);

    /**
     * Absolute and relative XPath lookups share one signature shape; per the interface docs, the
     * absolute form matches over the whole document.
     */
    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByAbsoluteXpath(String absoluteXpath);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByAbsoluteXpath(String absoluteXpath);

    /**
     * The relative form takes the same string argument, and the .NET side decides which element it
     * is matched relative to.
     */
    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByXpath(String xpath);

    @Override
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByXpath(String xpath);

    /**
     * Unlike the string criteria above, this argument crosses as the Java ElementData type named
     * in the descriptor, carrying several criteria at once.
     */
    @Override
    @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;)LSystem/Windows/Automation/AutomationElement;")
    public native system.Object findElementByAll(ElementData elementData);

    @Override
    @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;)LSystem/Windows/Automation/AutomationElementCollection;")
    public native system.Object findElementsByAll(ElementData elementData);
}
