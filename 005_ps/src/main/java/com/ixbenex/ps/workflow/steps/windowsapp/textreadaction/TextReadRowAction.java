/*
 * Holds the settings of one text-read row: a window path, a recorded ElementData locator, a search
 * criteria with its value, an element index, the read action type and an output field name. The
 * Node constructor fills these from a `field` XML element, getXML writes them back in the same tag
 * layout, and clone makes a shallow copy. The window path is stored once at row level and copied
 * into the ElementData when that is rebuilt from XML, so getXML never writes it inside the
 * elementData block.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textreadaction;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.TextReadEvents;

import java.util.Objects;

import org.w3c.dom.Node;

public class TextReadRowAction implements Cloneable {

    /**
     * Tag name shared by the constructor and getXML, so the output field is read and written under
     * the same name.
     */
    private static final String OUTPUT_FIELD = "outputField";

    /**
     * Recorded locator of the target UI element; null when the XML had no elementData child, or
     * until setElementData is called.
     */
    private ElementData elementData;

    private String windowPath;

    private Criteria criteria;

    private String criteriaValue;

    /**
     * Kept as text, so it can hold a value that is not yet a number; this class never converts it.
     */
    private String elementIndex;

    /**
     * Read from and written as the name of a TextReadEvents constant: getXML writes getDisplayName
     * and the Node constructor turns the tag text back with textReadEventFromName.
     */
    private TextReadEvents actionType;

    private String outputField;

    /**
     * Cached toString of elementData, set when the element is parsed from XML; getXML does not
     * write it, so it comes only from the Node constructor, the setter or clone.
     */
    private String elementString;

    public ElementData getElementData() {
        return elementData;
    }

    public void setElementData(ElementData elementData) {
        this.elementData = elementData;
    }

    public String getWindowPath() {
        return windowPath;
    }

    public void setWindowPath(String windowPath) {
        this.windowPath = windowPath;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getCriteriaValue() {
        return criteriaValue;
    }

    public void setCriteriaValue(String criteriaValue) {
        this.criteriaValue = criteriaValue;
    }

    public String getElementIndex() {
        return elementIndex;
    }

    public void setElementIndex(String elementIndex) {
        this.elementIndex = elementIndex;
    }

    public TextReadEvents getActionType() {
        return actionType;
    }

    public void setActionType(TextReadEvents actionType) {
        this.actionType = actionType;
    }

    public String getOutputField() {
        return outputField;
    }

    public void setOutputField(String outputField) {
        this.outputField = outputField;
    }

    public String getElementString() {
        return elementString;
    }

    public void setElementString(String elementString) {
        this.elementString = elementString;
    }

    /**
     * Reads each setting from the child tags of setTextNode. The windowPath tag is read first
     * because the ElementData built below copies it. When an elementData child exists, every
     * listed sub tag is read with getTextContent directly, so each one is expected to be present;
     * when that child is absent, elementData and elementString stay null.
     */
    public TextReadRowAction(Node setTextNode) {
        this.windowPath = XMLHandler.getTagValue(setTextNode, "windowPath");

        Node elementDataNode = XMLHandler.getSubNode(setTextNode, "elementData");
        if (null != elementDataNode) {
            elementData = new ElementData();
            elementData.setWindowPath(this.getWindowPath());
            elementData.setAbsolutePath(XMLHandler.getSubNode(elementDataNode, "absolutePath").getTextContent());
            elementData.setXPath(XMLHandler.getSubNode(elementDataNode, "XPath").getTextContent());
            elementData.setAutomationId(XMLHandler.getSubNode(elementDataNode, "automationId").getTextContent());
            elementData
                    .setIndexForAutomationId(
                            XMLHandler.getSubNode(elementDataNode, "indexForAutomationId").getTextContent());
            elementData.setName(XMLHandler.getSubNode(elementDataNode, "name").getTextContent());
            elementData.setIndexForName(XMLHandler.getSubNode(elementDataNode, "indexForName").getTextContent());
            elementData.setClassName(XMLHandler.getSubNode(elementDataNode, "className").getTextContent());
            elementData
                    .setIndexForClassName(
                            XMLHandler.getSubNode(elementDataNode, "indexForClassName").getTextContent());
            elementData.setControlType(XMLHandler.getSubNode(elementDataNode, "controlType").getTextContent());
            elementData
                    .setIndexForControlType(
                            XMLHandler.getSubNode(elementDataNode, "indexForControlType").getTextContent());
            elementData.setAcceleratorKey(XMLHandler.getSubNode(elementDataNode, "acceleratorKey").getTextContent());
            elementData.setAccessKey(XMLHandler.getSubNode(elementDataNode, "accessKey").getTextContent());
            elementData.setHelpText(XMLHandler.getSubNode(elementDataNode, "helpText").getTextContent());
            elementData
                    .setLocalizedControlType(
                            XMLHandler.getSubNode(elementDataNode, "localizedControlType").getTextContent());
            elementData.setProcessInfo(XMLHandler.getSubNode(elementDataNode, "processInfo").getTextContent());
            elementData
                    .setSupportedPatterns(
                            XMLHandler.getSubNode(elementDataNode, "supportedPatterns").getTextContent());
            elementData.setFrameworkId(XMLHandler.getSubNode(elementDataNode, "frameworkId").getTextContent());

            elementString = elementData.toString();
        }

        // Criteria and action type are rebuilt from their stored names, the same display names
        // getXML writes for them.
        this.actionType = TextReadEvents.textReadEventFromName(XMLHandler.getTagValue(setTextNode, "actionType"));

        this.criteria = Criteria.criteriaFromName(XMLHandler.getTagValue(setTextNode, "criteria"));

        this.criteriaValue = XMLHandler.getTagValue(setTextNode, "criteriaValue");

        this.elementIndex = XMLHandler.getTagValue(setTextNode, "elementIndex");

        this.outputField = XMLHandler.getTagValue(setTextNode, OUTPUT_FIELD);
    }

    /**
     * Leaves every field null; the row is then filled through the setters.
     */
    public TextReadRowAction() {

    }

    /**
     * Builds one `field` element whose tag names match what the Node constructor reads. The
     * elementData block is written only when elementData is non-null, with its children in a fixed
     * order. A null criteria or action type is passed to addTagValue as null instead of calling
     * getDisplayName on it.
     */
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();

        retval.append("<field>");
        if (null != this.elementData) {
            retval.append("        ").append("<elementData>").append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("absolutePath", elementData.getAbsolutePath()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("XPath", elementData.getXPath())).append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("automationId", elementData.getAutomationId()))
                    .append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("indexForAutomationId", elementData.getIndexForAutomationId()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("name", elementData.getName())).append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("indexForName", elementData.getIndexForName()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("className", elementData.getClassName()))
                    .append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("indexForClassName", elementData.getIndexForClassName()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("controlType", elementData.getControlType()))
                    .append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("indexForControlType", elementData.getIndexForControlType()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler
                    .addTagValue("acceleratorKey", elementData.getAcceleratorKey()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler
                    .addTagValue("accessKey", elementData.getAccessKey())).append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("helpText", elementData.getHelpText())).append(Const.CR);
            retval.append("        ")
                    .append(XMLHandler.addTagValue("localizedControlType", elementData.getLocalizedControlType()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("processInfo", elementData.getProcessInfo())).append(Const.CR);
            retval.append("        ").append(XMLHandler
                    .addTagValue("supportedPatterns", elementData.getSupportedPatterns()))
                    .append(Const.CR);
            retval.append("        ").append(XMLHandler
                    .addTagValue("frameworkId", elementData.getFrameworkId()))
                    .append(Const.CR);
            retval.append("        ").append("</elementData>").append(Const.CR);
        }
        // The window path is written at row level, outside elementData; on reading it is copied
        // back into the rebuilt ElementData.
        retval.append("        ").append(XMLHandler.addTagValue("windowPath", this.getWindowPath())).append(Const.CR);

        retval.append("        ").append(XMLHandler.addTagValue("criteria", Objects.nonNull(this.getCriteria()) ? this.getCriteria().getDisplayName() : null)).append(Const.CR);

        retval.append("        ").append(XMLHandler.addTagValue("criteriaValue", criteriaValue)).append(Const.CR);

        retval.append("        ").append(XMLHandler.addTagValue("elementIndex", this.elementIndex)).append(Const.CR);

        retval.append("        ").append(XMLHandler.addTagValue("actionType", Objects.nonNull(this.getActionType()) ? this.getActionType().getDisplayName() : null));

        retval.append("        ").append(XMLHandler.addTagValue(OUTPUT_FIELD, this.outputField)).append(Const.CR);

        retval.append("</field>");
        return retval.toString();

    }

    /**
     * super.clone already copies every field, and the setters then assign the same references
     * again, so the clone shares the ElementData instance with this row: a change made through one
     * is seen by the other.
     */
    @Override
    public TextReadRowAction clone() {
        try {
            TextReadRowAction clone = (TextReadRowAction) super.clone();
            clone.setActionType(this.getActionType());
            clone.setElementData(this.elementData);
            clone.setWindowPath(this.windowPath);
            clone.setCriteria(this.criteria);
            clone.setCriteriaValue(this.criteriaValue);
            clone.setElementIndex(this.elementIndex);
            clone.setActionType(this.actionType);
            clone.setOutputField(this.outputField);
            clone.setElementString(this.elementString);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; it is rethrown unchecked so clone
            // needs no throws clause.
            throw new RuntimeException(e);
        }

    }

}
