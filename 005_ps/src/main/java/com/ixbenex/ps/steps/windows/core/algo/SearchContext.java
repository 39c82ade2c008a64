package com.ixbenex.ps.steps.windows.core.algo;

import com.ixbenex.ps.windows.ElementData;

import net.sf.jni4net.attributes.ClrInterface;
import net.sf.jni4net.attributes.ClrMethod;

@ClrInterface
public interface SearchContext {
    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>AutomationId</code> of the element
     * @param accessibilityId the accessibilityId of the element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByAutomationId(String accessibilityId);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>accessibilityId</code> of the element
     * @param accessibilityId the accessibilityId of the element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByAutomationId(String accessibilityId);

    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>ClassName</code> of the element
     * @param className the ClassName of the element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByClassName(String className);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>ClassName</code> of the element
     * @param className the ClassName of the element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByClassName(String className);

    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>Name</code> of the element
     * @param name the name of the element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByName(String name);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>Name</code> of the element
     * @param name the name of the element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByName(String name);

    /***
     * Find the {@link AutomationElement} based on the <code>ControlType</code>
     * @param controlType - The control type of the element
     * @return {@link AutomationElement} The first matched automation element based on the control type
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByControlType(String controlType);

    /***
     * Find the set of {@link AutomationElement}s based on the <code>ControlType</code>
     * @param controlType - The control type of the element
     * @return {@link AutomationElement} collection of matched automation element based on the control type
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByControlType(String controlType);

    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>fullXPath</code>. The
     * xPath matching will be run on the entire document
     * @param absoluteXpath The full XPath to identify an element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByAbsoluteXpath(String absoluteXpath);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>fullXPath</code>. The
     * xPath matching will be run on the entire document
     * @param absoluteXpath The full Xpath to identify an element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByAbsoluteXpath(String absoluteXpath);

    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>xPath</code>. The
     * xPath matching will be the <code>relative</code> xPath
     * @param xpath The Xpath to identify an element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByXpath(String xpath);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>xPath</code>. The
     * xPath matching will be the <code>relative</code> xPath
     * @param xpath The Xpath to identify an element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(LSystem/String;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByXpath(String xpath);

    /**
     * Finds the {@link AutomationElement} based on the search criteria provided using <code>elementData</code>. This
     * utility method provides one stop access to all criteria
     * @param elementData The element data describing the criteria to identify an element
     * @return the first matched {@link AutomationElement}
     */
    @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;)LSystem/Windows/Automation/AutomationElement;")
    system.Object findElementByAll(ElementData elementData);

    /**
     * Finds set of {@link AutomationElement}s based on the search criteria provided using <code>elementData</code>. This
     * utility method provides one stop access to all criteria
     * @param elementData The element data describing the criteria to identify an element
     * @return collection of matched {@link AutomationElement}s
     */
    @ClrMethod("(Lcom/ixbenex/ps/windows/ElementData;)LSystem/Windows/Automation/AutomationElementCollection;")
    system.Object findElementsByAll(ElementData elementData);
}
