package com.ixbenex.ps.workflow.steps.servicenow.utils;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.xml.XMLHandler;

import org.w3c.dom.Node;

/**
 * One row of a ServiceNow field table, saved as one snformfield element. Input uses the static
 * field name as the ServiceNow column and the field value as the output field name; Insert and
 * Update take the column from the static name or from the input field named by the variable field
 * name, and the value from the field, variable or literal in the field value.
 */
public class ServiceNowFields {
    private String variableFieldName;
    private String staticFieldName;
    private String fieldValue;

    public String getVariableFieldName() {
        return this.variableFieldName;
    }

    public void setVariableFieldName(String variableFieldName) {
        this.variableFieldName = variableFieldName;
    }

    public String getStaticFieldName() {
        return this.staticFieldName;
    }

    public void setStaticFieldName(String staticFieldName) {
        this.staticFieldName = staticFieldName;
    }

    public String getFieldValue() {
        return this.fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public ServiceNowFields(Node snformfieldNode) {
        this.variableFieldName = XMLHandler.getTagValue(snformfieldNode, "variableFieldName");
        this.staticFieldName = XMLHandler.getTagValue(snformfieldNode, "staticFieldName");
        this.fieldValue = XMLHandler.getTagValue(snformfieldNode, "fieldValue");
    }

    public ServiceNowFields() {
    }

    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append("        ").append("<snformfield>");
        retval.append("          ").append(XMLHandler.addTagValue("variableFieldName", this.variableFieldName));
        retval.append("          ").append(XMLHandler.addTagValue("staticFieldName", this.staticFieldName));
        retval.append("          ").append(XMLHandler.addTagValue("fieldValue", this.fieldValue));
        retval.append("        ").append("</snformfield>");
        return retval.toString();
    }
}
