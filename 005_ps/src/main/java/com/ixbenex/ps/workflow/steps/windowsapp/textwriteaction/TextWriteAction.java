/*
 * Runs a workflow step that writes text into a Windows UI element for every input row. For each
 * row, processRow walks the configured write fields in order. For each field it substitutes
 * variables and row values into the window path, criteria value, element index, text and the
 * step-level timeout, and gathers every validation error of that field into one message. If there
 * are none, it asks WinController to insert or append the text. Once all fields are written the
 * input row is passed downstream unchanged, and any exception is handed to
 * CommonUtil.errorHandling together with the row.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.textwriteaction;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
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

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextWriteAction extends BaseStep implements StepInterface {
    /**
     * Class used to look up this step's localized messages.
     */
    private Class<?> PKG = TextWriteAction.class;
    private static final Logger LOGGER = LoggerFactory.getLogger(TextWriteAction.class);

    public TextWriteAction(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                           Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
        // The return value is discarded; the call is made only for its effect.
        Utils.getInstance();
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        return super.init(smi, sdi);
    }

    /**
     * Handles one input row per call and returns false only when input is exhausted. Fields are
     * validated and written one at a time, so if field 3 fails validation, fields 1 and 2 have
     * already been written to the UI before the exception reaches the catch block.
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        TextWriteActionData data = (TextWriteActionData) sdi;
        TextWriteActionMeta meta = (TextWriteActionMeta) smi;

        Object[] r = getRow(); // Get row from input rowset & set row busy!
        try {
            if (r == null) // no more input to be expected...
            {
                setOutputDone();
                return false;
            }

            // Row metadata is captured on the first row and reused by every substitution for later
            // rows.
            if (first) {
                first = false;
                data.inputRowMeta = getInputRowMeta();
            }

            // An empty field list raises an error for each row, which the catch block routes to
            // error handling instead of passing the row on.
            if (meta.getSetTextFields().isEmpty()) {
                throw new ProcessStudioException(BaseMessages
                        .getString(PKG, "Windows.TextAction.Write.FailedToGetWriteParameters.ErrorDescription"));
            }

            for (int i = 0; i < meta.getSetTextFields().size(); i++) {

                TextWriteFieldsAction fields = meta.getSetTextFields().get(i);

                data.elementData = fields.getElementData();

                String windowPath = CommonUtil.substitute(variables, data.inputRowMeta, r, fields.getWindowPath());
                String criteria = null;

                String criteriaValue = CommonUtil.substitute(variables, data.inputRowMeta, r, fields.getCriteriaValue());

                String stringElementIndex =
                        CommonUtil.substitute(variables, data.inputRowMeta, r, fields.getElementIndex());
                int elementIndex = 0;
                // Collects all problems of this field so that one exception lists them together,
                // each message carrying the 1-based field number i + 1.
                StringBuilder errorMsg = new StringBuilder();

                // Two separators leave a blank line between collected messages.
                final String newLine = System.lineSeparator() + System.lineSeparator();

                if (StringUtils.isBlank(windowPath)) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Write.FailedToGetWindowPath.ErrorDescription", (i + 1)) + "");
                    errorMsg.append(newLine);
                }

                if (!Objects.nonNull(fields.getCriteria())) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Write.FailedToGetCriteria.ErrorDescription", (i + 1)) + "");
                    errorMsg.append(newLine);
                } else {
                    // The enum's toString is kept as a string because it is passed to
                    // WinController and converted back with Criteria.getEnum below.
                    criteria = fields.getCriteria().toString();
                }

                if (StringUtils.isBlank(stringElementIndex)) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Write.FailedToGetElementIndex.ErrorDescription", (i + 1)) + "");
                    errorMsg.append(newLine);
                } else {

                    // A non-numeric index such as "abc" is logged and recorded as an error;
                    // elementIndex then stays 0, but the error stops the write.
                    try {
                        elementIndex = Integer.parseInt(stringElementIndex);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        errorMsg.append(BaseMessages.getString(PKG,
                                "Windows.TextAction.Write.InvalidElementIndexValue.ErrorDescription", (i + 1)) + "");
                        errorMsg.append(newLine);
                    }
                }

                String writeText = CommonUtil.substitute(variables, data.inputRowMeta, r, fields.getText());

                if (StringUtils.isBlank(writeText)) {
                    errorMsg.append(BaseMessages.getString(PKG,
                            "Windows.TextAction.Write.FailedToGetWriteText.ErrorDescription", (i + 1)) + "");
                    errorMsg.append(newLine);
                } else {
                    // Set only when non-blank; a blank text adds an error, so a stale value from
                    // an earlier field is never written.
                    data.textToWrite = writeText;
                }

                int timeout = 0;

                // The default of 10 applies when the substituted step timeout is blank; "30" gives
                // 30, and a non-numeric value adds an error. The value is the same for every field
                // because it comes from the step, not the field.
                timeout = 10;
                String stringTimeOut = CommonUtil.substitute(variables, data.inputRowMeta, r, meta.getTimeout());

                if (StringUtils.isNotBlank(stringTimeOut)) {

                    try {
                        timeout = Integer.parseInt(stringTimeOut);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        errorMsg.append(BaseMessages.getString(PKG, "Windows.TextAction.Write.InvalidTimeoutValue.ErrorDescription") + "");
                        errorMsg.append(newLine);
                    }
                }

                if (errorMsg.length() > 0) {
                    throw new ProcessStudioException(errorMsg.toString());
                }

                // Copies the substituted window path, criteria and criteria value onto the
                // recorded element before it is located.
                ElementData elementData =
                        Utils.setNewPropertiesToElement(data.elementData, windowPath, Criteria.getEnum(criteria), criteriaValue);

                // NEW_VALUE inserts the text and any other action type appends it; a null action
                // type makes the switch throw NullPointerException, which the catch block sends to
                // error handling.
                switch (fields.getActionType()) {
                    case NEW_VALUE:
                        WinController.GetInstance(timeout).insertText(elementData, criteria, elementIndex, data.textToWrite, false);
                        break;
                    default:
                        WinController.GetInstance(timeout).appendText(elementData, criteria, elementIndex, data.textToWrite, false);
                        break;
                }

            } // end of for loop

            // A 100 ms pause follows the last write, before the unchanged input row is sent on.
            Thread.sleep(100);
            putRow(data.inputRowMeta, r);
            return true;
        } catch (Exception e) {
            // Any failure, including the validation exceptions above, goes to errorHandling with
            // its message, reason UNKNOWN and the current row, and its result is returned.
            return CommonUtil.errorHandling(BaseMessages
                            .getString(PKG, "Windows.TextAction.Write.Log.ElementWriteError", e.getMessage()),
                    WorkflowFailureReason.UNKNOWN, r, this, null);
        }
    }

}
