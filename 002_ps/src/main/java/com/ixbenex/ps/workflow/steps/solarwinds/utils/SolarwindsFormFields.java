package com.ixbenex.ps.workflow.steps.solarwinds.utils;

import com.ixbenex.ps.core.xml.XMLHandler;

import org.w3c.dom.Node;

/**
 * One row of the fields table: the name of a column to read from the SolarWinds entity.
 */
public class SolarwindsFormFields {
	private String fieldName;

	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public SolarwindsFormFields(Node fieldNode) {
		this.fieldName = XMLHandler.getTagValue(fieldNode, "fieldName");
	}

	public SolarwindsFormFields() {
	}

	public String getXML() {
		StringBuilder retval = new StringBuilder();
		retval.append("        ").append("<field>");
		retval.append("          ").append(XMLHandler.addTagValue("fieldName", this.fieldName));
		retval.append("        ").append("</field>");
		return retval.toString();
	}
}
