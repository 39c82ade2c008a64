/*
 * Pairs a table column with the output field that receives its values in the table step. The Node
 * constructor reads the column and outputField tags of one field element, and getXML writes the
 * same two tags inside a field element, so a saved entry loads back the same way. TableActionMeta
 * wraps these elements in tableLoopFields.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.tableaction;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.xml.XMLHandler;

import org.w3c.dom.Node;

public class TableLoopFields {
    private String loopColumn;
    private String loopOutputField;

    public String getLoopColumn() {
        return this.loopColumn;
    }

    public void setLoopColumn(String loopColumn) {
        this.loopColumn = loopColumn;
    }

    public String getLoopOutputField() {
        return this.loopOutputField;
    }

    public void setLoopOutputField(String loopOutputField) {
        this.loopOutputField = loopOutputField;
    }

    public TableLoopFields(Node setTextNode) {
        this.loopColumn = XMLHandler.getTagValue(setTextNode, "column");
        this.loopOutputField = XMLHandler.getTagValue(setTextNode, "outputField");
    }

    /**
     * Leaves both names null, so TableActionMeta.getFields skips this entry because its output
     * name is blank.
     */
    public TableLoopFields() {
    }

    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append("        ").append("<field>");
        retval.append("          ").append(XMLHandler.addTagValue("column", this.loopColumn));
        retval.append("          ").append(XMLHandler.addTagValue("outputField", this.loopOutputField));
        retval.append("        ").append("</field>");
        return retval.toString();
    }
}
