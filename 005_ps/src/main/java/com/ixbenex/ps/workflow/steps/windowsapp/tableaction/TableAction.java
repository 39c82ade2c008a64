/*
 * Reads a table from a Windows application through WinController for each incoming row and adds
 * chosen cell values to the row as new string fields. On the first row, processRow builds the
 * output layout and the map from table column index to output slot. That map is held on the
 * instance and reused for every later row. For each row the step then resolves the window path,
 * criteria, element index and timeout, fetches the table as JSON and parses it into cells. It
 * emits one output row per table row, or a single row for a chosen row index. Failures go to
 * CommonUtil.errorHandling, whose return value becomes processRow's result.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.tableaction;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.windows.WinController;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableAction extends BaseStep implements StepInterface {

  private Class<?> PKG = TableAction.class;
  /**
   * Maps a table column index to the output slot that receives its value. If two loop fields name
   * the same column, the later field wins and the earlier field's slot is never written.
   */
  HashMap<Integer, Integer> columnHeaderList = new HashMap<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(TableAction.class);

  public TableAction(
      StepMeta stepMeta,
      StepDataInterface stepDataInterface,
      int copyNr,
      WorkflowMeta workflowMeta,
      Workflow workflow) {
    super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
  }

  @Override
  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
    return super.init(smi, sdi);
  }

  @Override
  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
    TableActionMeta meta = (TableActionMeta) smi;
    LoopTableStepData data = (LoopTableStepData) sdi;
    Object[] r = getRow();

    List<TableLoopFields> tableLoopFields = meta.getTableLoopFields();
    try {
      // A null row means input is exhausted, so the step ends here.
      if (r == null) {
        setOutputDone();
        return false;
      }

      // Column indexes are resolved against the first row only, so values in later rows never
      // change the mapping.
      if (first) {
        this.first = false;
        data.inputRowMeta = getInputRowMeta();
        // The output layout starts as a copy of the input, and the loop fields are appended after
        // the input fields.
        data.outputRowMeta = data.inputRowMeta.clone();
        generateColumnHeaderList(data, r, tableLoopFields);
      }

      fetchAndStoreValues(meta, data, r);

      ElementData elementData = Utils.setNewPropertiesToElement(meta.getElementData(), data.windowPath_fieldValue,
          meta.getCriteria(), data.criteriaValue_fieldValue);
      String result = WinController.GetInstance(data.timeout_fieldValue).getTableData(elementData,
          data.criteria_fieldValue, data.elementIndex_fieldValue);
      List<TableData> tableDataList = formatResultToTableList(result);
      // Row-0 cells give the column count, and column-0 cells outside row -1 give the data rows.
      // For example, cells in rows -1..2 and columns 0..2 give columnCount 3 and three data rows.
      int columnCount = (int) tableDataList.stream().filter(p -> p.getTblRow() == 0).count();
      List<TableData> totalRows = tableDataList.stream()
          .filter(p -> p.getTblColumn() == 0 && p.getTblRow() != -1)
          .collect(Collectors.toList());

      // Width is the input fields plus one slot per loop field, so 4 input fields and 2 loop
      // fields give 6.
      int newSize = data.inputRowMeta.size() + tableLoopFields.size();
      // Action types not listed here emit no output for the row.
      switch (meta.getActionType()) {
        case ENTIRE_TABLE:
          getEntireTableData(data, r, tableDataList, columnCount, totalRows, newSize);
          break;
        case SPECIFIC_COLUMN:
        case SPECIFIC_ROW:
          getRowWiseColumnData(meta, data, r, tableDataList, columnCount, newSize);
          break;
      }
      Thread.sleep(100);
    } catch (NumberFormatException e) {
      // This is reached when, for example, a digits-only row or column index is too large for int,
      // such as 99999999999.
      return CommonUtil.errorHandling(
          BaseMessages.getString(PKG, "Windows.TableAction.NonNumericRowOrColumn"),
          WorkflowFailureReason.UNKNOWN, r, this, null);
    } catch (Exception ex) {
      // This covers the step's own ProcessStudioException messages, such as out-of-range indexes,
      // as well as parse and controller failures.
      return CommonUtil.errorHandling(ex.getMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);
    }
    return true;
  }

  /**
   * Emits one output row for the table row whose index comes from the row index setting, resolved
   * against this input row. SPECIFIC_COLUMN and SPECIFIC_ROW both use this path.
   */
  private void getRowWiseColumnData(TableActionMeta meta, LoopTableStepData data, Object[] r,
      List<TableData> tableDataList, int columnCount, int newSize) throws ProcessStudioException {
    String rowIndexAsString = CommonUtil.substitute(variables, data.inputRowMeta, r,
        meta.getRowIndex());
    // Accepts "-1" or plain digits. Because "-1" passes the bound check below, it selects the
    // cells whose tblRow is -1.
    if (Pattern.matches("^-1$|^\\d+$", rowIndexAsString)) {
      int rowIndex = Integer.parseInt(rowIndexAsString);
      // The bound is the number of data rows. With rows 0..2, index 3 fails.
      if (rowIndex >= tableDataList.stream()
          .filter(p -> p.getTblColumn() == 0 && p.getTblRow() != -1).count()) {
        throw new ProcessStudioException(BaseMessages.getString(PKG,
            "Windows.TableAction.FailedToReadTableRowData", rowIndex));
      }
      Object[] newRow = RowDataUtil.resizeArray(r, newSize);
      List<TableData> rows = tableDataList.stream()
          .filter(p -> p.getTblRow() == rowIndex)
          .collect(Collectors.toList());
      // getColumnValues indexes the row's cells by list position, so it relies on the cells
      // arriving in column order.
      putRow(data.outputRowMeta, getColumnValues(rows, columnCount, newRow));
    } else {
      throw new ProcessStudioException(
          BaseMessages.getString(PKG, "Windows.TableAction.NonNumericRow",
              rowIndexAsString));
    }
  }

  /**
   * Emits one output row per data row 0..n-1, where n is the number of data rows. Each output row
   * carries a copy of the input fields.
   */
  private void getEntireTableData(LoopTableStepData data, Object[] r, List<TableData> tableDataList,
      int columnCount, List<TableData> totalRows, int newSize) throws ProcessStudioException {
    for (int i = 0; i < totalRows.size(); i++) {
      int num = i;
      Object[] newRow = Arrays.copyOf(r, newSize);
      List<TableData> rows = tableDataList.stream()
          .filter(p -> p.getTblRow() == num && p.getTblRow() != -1)
          .collect(Collectors.toList());
      putRow(data.outputRowMeta, getColumnValues(rows, columnCount, newRow));
    }
  }

  /**
   * Turns the controller's JSON text into cell objects and fails on a blank or null result.
   */
  private List<TableData> formatResultToTableList(String result)
      throws IOException, ProcessStudioException {
    if (StringUtils.isBlank(result)) {
      throw new ProcessStudioException(
          BaseMessages.getString(PKG, "Windows.TableAction.FailedToReadTable"));
    }
    String newResult;
    try {
      JsonNode resultNode = new ObjectMapper().readTree(result);
      // A result that parses as a JSON string holding JSON is unwrapped. For example, the quoted
      // text "[...]" yields the inner array text.
      newResult = resultNode.isTextual() ? resultNode.asText() : result;
    } catch (JsonProcessingException e) {
      // Text that is not valid JSON has every backslash removed, which turns escaped quotes into
      // plain quotes before binding.
      newResult = result.replaceAll("\\\\", "");
    }
    // The capitalised key names are rewritten in lower camel case. The replacement also applies to
    // any value text that contains them.
    newResult = newResult.replaceAll("TblColumn", "tblColumn")
        .replaceAll("TblRow", "tblRow")
        .replaceAll("TblValue", "tblValue");
    ObjectMapper mapper = new ObjectMapper();
    // Unknown keys are ignored, and empty strings bind as null objects instead of failing.
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    return mapper.readValue(newResult, new TypeReference<List<TableData>>() {
    });
  }

  /**
   * Each loop field's column must resolve to plain digits, so -1 is not allowed here. The error
   * message shows the field's 1-based position. Slot i lands at input width + i.
   */
  private void generateColumnHeaderList(LoopTableStepData data, Object[] r,
      List<TableLoopFields> tableLoopFields)
      throws ProcessStudioValueException {
    for (int i = 0; i < tableLoopFields.size(); i++) {
      String columnIndexAsString = CommonUtil
          .substitute(variables, data.inputRowMeta, r, tableLoopFields.get(i).getLoopColumn());
      if (!Pattern.matches("^\\d+$", columnIndexAsString)) {
        throw new ProcessStudioValueException(
            BaseMessages.getString(PKG, "Windows.TableAction.NonNumericColumn",
                columnIndexAsString, (i + 1)));
      }
      columnHeaderList
          .put(Integer.parseInt(columnIndexAsString), data.inputRowMeta.size() + i);
      columnHeaderList.put(Integer.parseInt(CommonUtil
              .substitute(variables, data.inputRowMeta, r, tableLoopFields.get(i).getLoopColumn())),
          data.inputRowMeta.size() + i);
    }
    // Output metadata is added after the whole mapping is validated, so a bad column leaves the
    // layout unchanged.
    getOutputMeta(data, tableLoopFields);
  }

  /**
   * Adds a string field named after each loop field's output name at input width + i, matching the
   * slots in columnHeaderList.
   */
  private void getOutputMeta(LoopTableStepData data, List<TableLoopFields> tableLoopFields) {
    for (int i = 0; i < tableLoopFields.size(); i++) {
      ValueMetaInterface metaInt = new ValueMetaString();
      int index = data.inputRowMeta.size() + i;
      metaInt.setName(tableLoopFields.get(i).getLoopOutputField());
      data.outputRowMeta.addValueMeta(index, metaInt);
    }
  }

  /**
   * Copies each mapped cell value into its slot. A row with fewer cells than the index throws
   * IndexOutOfBoundsException, which processRow's generic handler reports.
   */
  private Object[] getColumnValues(List<TableData> row, int columnCount, Object[] newRow)
      throws ProcessStudioException {
    for (Map.Entry<Integer, Integer> entry : columnHeaderList.entrySet()) {
      int columnIndex = entry.getKey();
      // A column at or beyond the count from row 0 is rejected. With 3 columns, index 3 fails.
      if (columnIndex >= columnCount) {
        throw new ProcessStudioException(BaseMessages
            .getString(PKG, "Windows.TableAction.FailedToReadTableColumnData", columnIndex));
      }
      newRow[entry.getValue()] = row.get(columnIndex).getTblValue();
    }
    return newRow;
  }

  /**
   * Every problem found is collected into one message, with entries separated by blank lines. The
   * data fields are written only when all checks pass, so a failing row leaves the previous row's
   * values in place.
   */
  private void fetchAndStoreValues(TableActionMeta meta, LoopTableStepData data, Object[] r)
      throws ProcessStudioException {
    String windowPath = CommonUtil
        .substitute(variables, data.inputRowMeta, r, meta.getWindowPath());
    // Stays null unless the meta supplies criteria.
    String criteria = null;
    String criteriaValue = CommonUtil
        .substitute(variables, data.inputRowMeta, r, meta.getCriteriaValue());
    String stringElementIndex = CommonUtil
        .substitute(variables, data.inputRowMeta, r, meta.getElementIndex());
    int elementIndex = 0;

    StringBuilder errorMsg = new StringBuilder();
    String newLine = System.lineSeparator() + System.lineSeparator();

    // A blank window path is recorded as an error, but checking continues so the remaining
    // problems are reported together.
    if (StringUtils.isBlank(windowPath)) {
      errorMsg.append(
          BaseMessages.getString(PKG, "Windows.TableAction.FailedToGetWindowPath.ErrorDescription"));
      errorMsg.append(newLine);
    }

    if (Objects.isNull(meta.getCriteria())) {
      errorMsg.append(
          BaseMessages.getString(PKG, "Windows.TableAction.FailedToGetCriteria.ErrorDescription"));
      errorMsg.append(newLine);
    } else {
      criteria = meta.getCriteria().toString();
    }

    // A blank element index is an error. Non-integer text such as "2a" is logged and reported as
    // invalid.
    if (StringUtils.isBlank(stringElementIndex)) {
      errorMsg.append(
          BaseMessages.getString(PKG, "Windows.TableAction.FailedToGetElementIndex.ErrorDescription"));
      errorMsg.append(newLine);
    } else {
      try {
        elementIndex = Integer.parseInt(stringElementIndex);
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        errorMsg.append(BaseMessages.getString(PKG,
            "Windows.TableAction.InvalidElementIndex.ErrorDescription"));
        errorMsg.append(newLine);
      }
    }

    // Defaults to 10 when the resolved timeout is blank. A non-integer value is reported under the
    // missing-field message.
    int timeout = 10;
    String stringTimeOut = CommonUtil
        .substitute(variables, data.inputRowMeta, r, meta.getTimeout());
    if (StringUtils.isNotBlank(stringTimeOut)) {
      try {
        timeout = Integer.parseInt(stringTimeOut);
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        errorMsg.append(BaseMessages.getString(PKG,
            "Windows.TableAction.Timeout.MandatoryFieldMissing"));
        errorMsg.append(newLine);
      }
    }
    if (errorMsg.length() > 0) {
      throw new ProcessStudioException(errorMsg.toString());
    }
    data.windowPath_fieldValue = windowPath;
    data.criteria_fieldValue = criteria;
    data.criteriaValue_fieldValue = criteriaValue;
    data.elementIndex_fieldValue = elementIndex;
    data.timeout_fieldValue = timeout;
  }
}
