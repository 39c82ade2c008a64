/*
 * Reads the text, name or value of Windows UI elements for each incoming row and appends each
 * result as a new string field. processRow takes one row at a time; on the first row it clones the
 * input layout and adds one string field per configured read row through getOutputMeta. For each
 * read row it substitutes variables and row values into the window path, criteria value, element
 * index and the step's timeout, then reads through WinController by action type. Each result goes
 * at position input size plus read-row index. Validation problems and runtime exceptions both go
 * to CommonUtil.errorHandling.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textreadaction;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime step: configuration comes from TextReadActionMeta, and the row layouts built on the
 * first row are kept in TextReadActionData between calls.
 */
public class TextReadAction extends BaseStep implements StepInterface {
    private Class<?> PKG = TextReadAction.class;
    private static final Logger LOGGER = LoggerFactory.getLogger(TextReadAction.class);

    public TextReadAction(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                          Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
        Utils.getInstance();
    }

    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        return super.init(smi, sdi);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        TextReadActionMeta meta = (TextReadActionMeta) smi;
        TextReadActionData data = (TextReadActionData) sdi;
        Object[] inputRow = getRow();
        try {
            // A null row means upstream has no more rows, so output is marked done and returning
            // false ends this step's row loop.
            if (inputRow == null) {
                setOutputDone();
                return false;
            }
            // Runs once, because both layouts depend only on the input layout and the configured
            // read rows; cloning keeps the added fields out of the input layout.
            if (first) {
                first = false;
                data.inputRowMeta = getInputRowMeta();
                data.outputRowMeta = data.inputRowMeta.clone();
                getOutputMeta(data, meta.getTextRow());
            }
            // For example, 3 input fields and 2 read rows give a 5-slot row, and the results land
            // at indexes 3 and 4.
            int newSize = data.inputRowMeta.size() + meta.getTextRow().size();
            Object[] newRow = RowDataUtil.resizeArray(inputRow, newSize);
            // This check comes after the first-row layout setup, so a step with no read rows fails
            // every row through the catch block below.
            if (meta.getTextRow().isEmpty()) {
                throw new ProcessStudioException(BaseMessages.getString(PKG,
                        "Windows.TextAction.Read.FailedToGetReadParameters.ErrorDescription"));
            }
            for (int i = 0; i < meta.getTextRow().size(); i++) {
                TextReadRowAction fields = meta.getTextRow().get(i);
                // Overwritten on each pass, so the shared data object only holds the current read
                // row's element.
                data.elementData = fields.getElementData();
                String windowPath = CommonUtil.substitute(variables, data.inputRowMeta, inputRow,
                        fields.getWindowPath());
                String criteria = null;
                String criteriaValue = CommonUtil.substitute(variables, data.inputRowMeta, inputRow,
                        fields.getCriteriaValue());
                String stringElementIndex = CommonUtil.substitute(variables, data.inputRowMeta, inputRow,
                        fields.getElementIndex());
                int elementIndex = 0;
                // Problems are collected rather than thrown one by one, so a single failure lists
                // every bad setting for this read row, each numbered from 1 and separated by a
                // blank line.
                StringBuilder errorMsg = new StringBuilder();
                String newLine = System.lineSeparator() + System.lineSeparator();
                if (StringUtils.isBlank(windowPath)) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Read.FailedToGetWindowPath.ErrorDescription", i + 1));
                    errorMsg.append(newLine);
                }
                // Criteria stays null when missing, but that case adds a message, and the method
                // throws before the null could reach the lookup below.
                if (!Objects.nonNull(fields.getCriteria())) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Read.FailedToGetCriteria.ErrorDescription", i + 1));
                    errorMsg.append(newLine);
                } else {
                    criteria = fields.getCriteria().toString();
                }
                if (StringUtils.isBlank(stringElementIndex)) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Read.FailedToGetElementIndex.ErrorDescription", i + 1));
                    errorMsg.append(newLine);
                } else {
                    try {
                        elementIndex = Integer.parseInt(stringElementIndex);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        errorMsg.append(BaseMessages.getString(PKG,
                                "Windows.TextAction.Read.InvalidElementIndexValue.ErrorDescription", i + 1));
                        errorMsg.append(newLine);
                    }
                }
                // The timeout falls back to 10 when the step timeout is blank; a non-numeric value
                // such as "abc" adds a message instead of keeping the default.
                int timeout = 0;
                timeout = 10;
                String stringTimeOut = CommonUtil.substitute(variables, data.inputRowMeta, inputRow, meta.getTimeout());
                if (StringUtils.isNotBlank(stringTimeOut)) {
                    try {
                        timeout = Integer.parseInt(stringTimeOut);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        errorMsg.append(BaseMessages.getString(PKG,
                                "Windows.TextAction.Read.InvalidTimeoutValue.ErrorDescription"));
                        errorMsg.append(newLine);
                    }
                }
                // Throwing here skips the whole input row; results already read for earlier read
                // rows are discarded, because putRow is never reached.
                if (errorMsg.length() > 0) {
                    throw new ProcessStudioException(errorMsg.toString());
                }
                // Combines the stored element description with the substituted window path and
                // criteria before lookup.
                ElementData elementData = Utils.setNewPropertiesToElement(data.elementData, windowPath,
                        Criteria.getEnum(criteria), criteriaValue);
                String result;
                // GET_TEXT and GET_NAME have their own calls; every other action type reads the
                // element's value.
                switch (fields.getActionType()) {
                    case GET_TEXT:
                        result = WinController.GetInstance(timeout).getText(elementData, criteria, elementIndex);
                        break;
                    case GET_NAME:
                        result = WinController.GetInstance(timeout).getName(elementData, criteria, elementIndex);
                        break;
                    default:
                        result = WinController.GetInstance(timeout).getValue(elementData, criteria, elementIndex);
                        break;
                }
                // Same index that getOutputMeta gave this read row's field, so data and layout
                // stay aligned.
                newRow[data.inputRowMeta.size() + i] = result;
            }
            // Waits 100 ms after all reads of the row, before passing the row on.
            Thread.sleep(100);
            putRow(data.outputRowMeta, newRow);
            return true;
        } catch (Exception e) {
            // Validation messages, UI failures and interruption of the pause all end here with
            // reason UNKNOWN, and the handler's boolean becomes this call's result.
            return CommonUtil.errorHandling(e.getMessage(), WorkflowFailureReason.UNKNOWN, inputRow, this, null);
        }
    }

    /**
     * Inserts one string field per read row at input size plus its index, named by the row's
     * output field, in the same order processRow fills values.
     */
    private void getOutputMeta(TextReadActionData data, List<TextReadRowAction> getTextFields) {
        for (int i = 0; i < getTextFields.size(); i++) {
            ValueMetaInterface metaInt = new ValueMetaString();
            int index = data.inputRowMeta.size() + i;
            metaInt.setName(getTextFields.get(i).getOutputField());
            data.outputRowMeta.addValueMeta(index, metaInt);
        }
    }
}
