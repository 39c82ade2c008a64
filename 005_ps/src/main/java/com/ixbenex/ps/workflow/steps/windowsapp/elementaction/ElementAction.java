package com.ixbenex.ps.workflow.steps.windowsapp.elementaction;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionTypeEvents;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementAction extends BaseStep implements StepInterface
{
    private static Class<?> PKG = ElementActionMeta.class;

    private static final Logger LOGGER = LoggerFactory.getLogger(ElementAction.class);

    public ElementAction(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow)
    {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi)
    {
        return super.init(smi, sdi);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException
    {
        ElementActionMeta meta = (ElementActionMeta) smi;
        ElementActionData data = (ElementActionData) sdi;

        Object[] r = this.getRow(); // get row, set busy!
        if (r == null) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }

        try
        {
            if (this.first)
            {
                this.first = false;

                data.inputRowMeta = this.getInputRowMeta();
                data.outputRowMeta = this.getInputRowMeta().clone();
            }

            // Checking element property is provided or not
            if (StringUtils.isBlank(meta.getElementProperty().getDisplayName()))
            {
                return CommonUtil.errorHandling(BaseMessages.getString(PKG, "Windows.ElementAction.MandatoryFieldMissing"), WorkflowFailureReason.UNKNOWN, r, this, null);
            }

            String criteria = null;
            String windowPath = CommonUtil.substitute(this.variables, data.inputRowMeta, r, meta.getWindowPath());
            String criteriaValue = CommonUtil.substitute(variables, data.inputRowMeta, r, meta.getCriteriaValue());
            String stringElementIndex = CommonUtil.substitute(variables, data.inputRowMeta, r, meta.getElementIndex());
            int elementIndex = 0;
            StringBuilder errorMsg = new StringBuilder();
            String newLine = System.lineSeparator() + System.lineSeparator();

            if (StringUtils.isBlank(windowPath))
            {
                errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetWindowPath.ErrorDescription"));
                errorMsg.append(newLine);
            }
            // Checking criteria is provided or not
            if (Objects.isNull(meta.getCriteria()))
            {
                errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetCriteria.ErrorDescription"));
                errorMsg.append(newLine);
            }
            else
            {
                criteria = meta.getCriteria().toString();
            }
            // Checking element index is provided or not
            if (StringUtils.isBlank(stringElementIndex))
            {
                errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.FailedToGetElementIndex.ErrorDescription"));
                errorMsg.append(newLine);
            }
            else
            {
                try
                {
                    elementIndex = Integer.parseInt(stringElementIndex);
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                    errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.InvalidElementIndex.ErrorDescription"));
                    errorMsg.append(newLine);
                }
            }

            int timeout = 0;
            if (meta.getActionType().equals(ElementActionTypeEvents.WAIT_UNTIL))
            {
                timeout = 10;

                String stringTimeOut = CommonUtil.substitute(this.variables, data.inputRowMeta, r, meta.getTimeout());
                if (StringUtils.isNotBlank(stringTimeOut))
                {
                    try
                    {
                        timeout = Integer.parseInt(stringTimeOut);
                    }
                    catch (Exception e)
                    {
                        LOGGER.error(e.getMessage(), e);
                        errorMsg.append(BaseMessages.getString(PKG, "Windows.ElementAction.Timeout.InvalidFormatError"));
                    }
                }
            }

            if (errorMsg.length() > 0)
            {
                throw new ProcessStudioException(errorMsg.toString());
            }

            ElementData elementData = Utils.setNewPropertiesToElement(meta.getElementData(),
                    windowPath, meta.getCriteria(), criteriaValue);
            boolean result;

            WinController winController = WinController.GetInstance(0);
            do
            {
                switch (meta.getElementProperty())
                {
                case IS_ELEMENT_CHECKED:
                    result = winController.isElementChecked(elementData, criteria, elementIndex);
                    break;
                case IS_ELEMENT_ENABLED:
                    result = winController.isElementEnabled(elementData, criteria, elementIndex);
                    break;
                case IS_ELEMENT_VISIBLE:
                    result = winController.isElementVisible(elementData, criteria, elementIndex, null);
                    break;
                case IS_ELEMENT_SELECTED:
                    result = winController.isElementSelected(elementData, criteria, elementIndex);
                    break;
                default:
                    result = winController.isElementExist(elementData, criteria, elementIndex);
                    break;
                }

                if (result == meta.isReverseCondition())
                {
                    if (this.isStopped())
                    {
                        winController.setAllowFindElement(false);
                        break;
                    }
                    this.logDebug("Waiting " + timeout + " seconds for result.");
                    Thread.sleep(1000);
                }
                else
                {
                    break;
                }
            }
            while (--timeout > 0);

            switch (meta.getActionType())
            {
            case WAIT_UNTIL:
                // in case of reverse condition result should be false for wait until.
                if ((meta.isReverseCondition() && result) || (!meta.isReverseCondition() && !result))
                {
                    return CommonUtil.errorHandling(BaseMessages.getString(PKG, "Windows.ElementAction.ElementProperty.ErrorDescription", windowPath,
                            meta.getElementProperty().getDisplayName(), CommonUtil.substitute(this.variables, data.inputRowMeta, r, meta.getTimeout()))
                            , WorkflowFailureReason.UNKNOWN, r, this, null);
                }

                putRow(data.outputRowMeta, r);

                break;
            case GET_PROPERTY_VALUE:
                // have to return opposite values because reverse condition checks for opposite values
                this.addResultToRow(meta, data, r, !(meta.isReverseCondition() == result));
                break;
            default:
                break;
            }

            Thread.sleep(100);
            return true;
        }
        catch (Exception e)
        {
            if (meta.getActionType().equals(ElementActionTypeEvents.WAIT_UNTIL))
            {
                return CommonUtil.errorHandling(e.getMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);
            }

            this.logError(e.getMessage());
            this.addResultToRow(meta, data, r, false);
        }

        return true;
    }

    /**
     * Appends the result as a string field to the row and passes it on.
     *
     * @param meta
     * @param data
     * @throws ProcessStudioStepException
     */
    private void addResultToRow(ElementActionMeta meta, ElementActionData data, Object[] r, boolean result)
            throws ProcessStudioStepException
    {
        if (data.outputRowMeta.size() == data.inputRowMeta.size()) {
            this.setOutputMeta(meta, data);
        }

        int newSize = data.inputRowMeta.size() + 1;
        Object[] newRow = RowDataUtil.resizeArray(r, newSize);
        newRow[newSize - 1] = String.valueOf(result);

        this.putRow(data.outputRowMeta, newRow);
    }

    /**
     * Adds the output variable as a string field to the output row meta.
     *
     * @param meta
     * @param data
     */
    private void setOutputMeta(ElementActionMeta meta, ElementActionData data)
    {
        ValueMetaInterface metaInt = new ValueMetaString();
        int index = data.inputRowMeta.size();

        metaInt.setName(meta.getOutVariable());
        data.outputRowMeta.addValueMeta(index, metaInt);
    }
}
