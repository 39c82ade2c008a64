/*
 * A plain mutable holder for an integer row, an integer column and a String value, with no
 * validation and no link to the other classes here.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.tableaction;

public class TableData {
    private int tblRow;
    private int tblColumn;
    private String tblValue;

    public TableData() {
    }

    public int getTblRow() {
        return this.tblRow;
    }

    public void setTblRow(int tblRow) {
        this.tblRow = tblRow;
    }

    public int getTblColumn() {
        return this.tblColumn;
    }

    public void setTblColumn(int tblColumn) {
        this.tblColumn = tblColumn;
    }

    public String getTblValue() {
        return this.tblValue;
    }

    public void setTblValue(String tblValue) {
        this.tblValue = tblValue;
    }
}
