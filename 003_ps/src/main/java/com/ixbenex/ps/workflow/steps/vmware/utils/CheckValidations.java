/*
 * Validation helpers for VMware step settings that check connection fields (server, port, user
 * name, password) and a few optional inputs, collecting every problem as text in a caller-supplied
 * StringBuilder, each message followed by the "<NEW_LINE>" marker. Three paths share the same
 * checks: dialog-time checks on raw values as typed, per-row resolution that substitutes variables
 * and row fields, and workflow-level resolution that substitutes environment variables and throws
 * once all errors are gathered. Port checking runs only after the port resolved to a non-blank
 * value, so a missing port yields one message, not two.
 */
package com.ixbenex.ps.workflow.steps.vmware.utils;

import static com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods.PKG_BASE;

import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareConnection;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareInputGroupField;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.WorkflowMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckValidations {

    /**
     * Resolves the four connection fields for one row and returns a details object that is never
     * null; its fields stay null unless the error buffer is empty afterwards, so callers must test
     * the buffer, not the fields.
     */
    public static VMwareConnectionDetails getVMwareConnectionFieldValuesForStep(Object[] rowData, String vCenterServer,
            String vCenterPort, String vCenterUsername, String vCenterPassword, VariableSpace variables,
            RowMetaInterface inputRowMeta, StringBuilder missingValueErrorMessages) {

        VMwareConnectionDetails values = new VMwareConnectionDetails();

        vCenterServer = getFieldValueForStep(rowData, vCenterServer, variables, inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterServer"), false);

        vCenterPort = getFieldValueForStep(rowData, vCenterPort, variables, inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPort"), false);

        // A blank port already produced a missing-value message, so format and range checks are
        // skipped for it.
        if (StringUtils.isNotBlank(vCenterPort)) {
            validateVcenterPort(vCenterPort, missingValueErrorMessages);
        }

        vCenterUsername = getFieldValueForStep(rowData, vCenterUsername, variables, inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterUsername"), false);

        vCenterPassword = getFieldValueForStep(rowData, vCenterPassword, variables, inputRowMeta, missingValueErrorMessages,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPassword"), true);

        // The test covers the whole buffer, including any messages the caller appended before this
        // call, which would also leave the fields null.
        if (missingValueErrorMessages.length() == 0) {
            values.vcenterServer = vCenterServer;
            values.vcenterPort = vCenterPort;
            values.vcenterUsername = vCenterUsername;
            values.vcenterPassword = vCenterPassword;
        }
        return values;
    }

    /**
     * Returns null when the raw value is blank or substitution fails; otherwise the substituted
     * text, checked again since a variable or row field can resolve to an empty value.
     */
    public static String getFieldValueForStep(Object[] rowData, String fieldValue, VariableSpace variables,
            RowMetaInterface inputRowMeta, StringBuilder missingValueErrorMessages, String blankValueError,
            boolean isPassword) {
        String updatedFieldValue = null;
        try {

            // Null, empty and whitespace-only entries are reported and never substituted.
            if ((isPassword && StringUtils.isEmpty(fieldValue)) || StringUtils.isBlank(fieldValue)) {
                missingValueErrorMessages.append(blankValueError).append("<NEW_LINE>");
            } else {
                updatedFieldValue = CommonUtil.substitute(variables, inputRowMeta, rowData, fieldValue);
                checkMissingValue(updatedFieldValue, blankValueError, missingValueErrorMessages, isPassword);
            }
        } catch (ProcessStudioValueException e) {
            // A substitution failure becomes one more message in the buffer rather than
            // propagating, so the remaining fields still get checked.
            missingValueErrorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
        }
        return updatedFieldValue;

    }

    /**
     * Checks values exactly as entered in the dialog, with no substitution; the connection must be
     * non-null, while the input group is only read when one of the three flags is set.
     */
    public static void validateBlankFieldsOnOkButton(String stepName, VMwareConnection vmwareConnection,
            boolean isValidateVmName, boolean isValidateTemplateName, boolean isValidateSnapshotFields,
            VMwareInputGroupField vmwareInputField, StringBuilder missingValueErrorMessages) {
        checkMissingValue(stepName, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.Stepname"),
                missingValueErrorMessages, false);
        checkMissingValue(vmwareConnection.getvCenterServer(),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterServer"), missingValueErrorMessages,
                false);

        checkMissingValue(vmwareConnection.getvCenterPort(),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPort"), missingValueErrorMessages,
                false);
        checkMissingValue(vmwareConnection.getvCenterUsername(),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterUsername"), missingValueErrorMessages,
                false);
        checkMissingValue(vmwareConnection.getvCenterPassword(),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPassword"), missingValueErrorMessages,
                true);
        if (isValidateVmName) {
            checkMissingValue(vmwareInputField.getVirtualMachineName(),
                    BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), missingValueErrorMessages,
                    false);
        }
        if (isValidateTemplateName) {
            checkMissingValue(vmwareInputField.getTemplateName(),
                    BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.TemplateName"), missingValueErrorMessages,
                    false);
        }
        if (isValidateSnapshotFields) {
            validateSnapshotFields(vmwareInputField.getSnapshotCreatedDate(), vmwareInputField.getSnapshotName(),
                    missingValueErrorMessages);
        }
    }

    /**
     * Exactly one of snapshot date and snapshot name must be given; both filled or both blank
     * appends the invalid-input message, while for example a date with a blank name passes.
     */
    public static void validateSnapshotFields(String snapshotCreatedDate, String snapshotName,
            StringBuilder missingValueErrorMessages) {

        if ((StringUtils.isNotBlank(snapshotCreatedDate) && StringUtils.isNotBlank(snapshotName))
                || (StringUtils.isBlank(snapshotCreatedDate) && StringUtils.isBlank(snapshotName))) {
            missingValueErrorMessages
                    .append(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.InputEntry"))
                    .append("<NEW_LINE>");
        }

    }

    /**
     * Passes only when exactly one of the three values is non-blank; any two filled, all three
     * filled, or none filled appends the caller's message. For example, only a snapshot name given
     * passes, while a name plus a date fails.
     */
    public static void validateRevertVMOptionalFields(String revertVMToSnapshot, String snapshotCreatedDate, String snapshotName,
            StringBuilder missingValueErrorMessages, String errorMessage) {
        if ((StringUtils.isNotBlank(snapshotName) && StringUtils.isNotBlank(snapshotCreatedDate))
                || (StringUtils.isNotBlank(revertVMToSnapshot)
                        && StringUtils.isNotBlank(snapshotCreatedDate))
                || (StringUtils.isNotBlank(revertVMToSnapshot) && StringUtils.isNotBlank(snapshotName))
                || (StringUtils.isNotBlank(revertVMToSnapshot) && StringUtils.isNotBlank(snapshotCreatedDate)
                        && StringUtils.isNotBlank(snapshotName))
                || (StringUtils.isBlank(snapshotCreatedDate) && StringUtils.isBlank(revertVMToSnapshot)
                        && StringUtils.isBlank(snapshotName))) {

            missingValueErrorMessages.append(errorMessage).append("<NEW_LINE>");
        }

    }

    /**
     * A value counts as missing when null, empty or whitespace only; the blank test applies
     * whatever the password flag says, so password fields follow the same rule here.
     */
    public static void checkMissingValue(String fieldValue, String blankValueError, StringBuilder missingValueErrorMessages,
            boolean isPassword) {
        if ((isPassword && StringUtils.isEmpty(fieldValue)) || (StringUtils.isBlank(fieldValue))) {
            missingValueErrorMessages.append(blankValueError).append("<NEW_LINE>");
        }
    }

    /**
     * Plain mutable holder for resolved connection values; each field is null until one of the
     * resolving methods fills it.
     */
    public static class VMwareConnectionDetails {

        public String vcenterServer;

        public String vcenterPort;

        public String vcenterUsername;

        public String vcenterPassword;
    }

    /**
     * Uses its own error buffer and throws a ProcessStudioException carrying all formatted
     * messages if any check failed, so a returned object always has all four values set. The
     * resolved VM name is appended to updatedVmName, not replacing existing content, and stays
     * appended even when the exception is thrown afterwards.
     */
    public static VMwareConnectionDetails getVMwareConnectionDetails(String vcenterServer, String vcenterPort,
            String vcenterUsername, String vcenterPassword, WorkflowMeta workflowMeta, String stepName,
            String virtualMachineName, boolean isValidateVmName, StringBuilder updatedVmName) throws ProcessStudioException {

        StringBuilder errorMessages = new StringBuilder("");

        vcenterServer = getStaticOrVariableFieldValue(workflowMeta, stepName, vcenterServer,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterServer"),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.vCenterServer"),
                errorMessages, false);

        vcenterPort = getStaticOrVariableFieldValue(workflowMeta, stepName, vcenterPort,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPort"),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.vCenterPort"),
                errorMessages, false);

        // Port format is checked only when no missing-value or previous-step message for the port
        // is already in the buffer, found by a case-insensitive search for those localized texts.
        if (StringUtils.isNotBlank(vcenterPort)
                && !StringUtils.containsIgnoreCase(errorMessages,
                        BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPort"))
                && !StringUtils.containsIgnoreCase(errorMessages,
                        BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.vCenterPort"))) {
            validateVcenterPort(vcenterPort, errorMessages);
        }

        vcenterUsername = getStaticOrVariableFieldValue(workflowMeta, stepName, vcenterUsername,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterUsername"),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.vCenterUsername"),
                errorMessages, false);

        // The resolved password is kept apart because the raw entry is still needed below to tell
        // whether it named a variable.
        String vcenterPasswordValue = getStaticOrVariableFieldValue(workflowMeta, stepName, vcenterPassword,
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPassword"),
                BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.vCenterPassword"),
                errorMessages, true);

        // Decryption applies only when the raw entry is a variable reference, its resolved value
        // carries the "Encrypted " prefix, and the workflow marks that parameter as secret; any
        // other value is passed through unchanged.
        if (StringUtils.isNotEmpty(vcenterPasswordValue) && StringUtil.isVariable(vcenterPassword)
                && vcenterPasswordValue.startsWith("Encrypted ")
                && workflowMeta.getParameterSecret(StringUtil.getVariableName(vcenterPassword))) {
            vcenterPasswordValue = Encr.decryptPasswordOptionallyEncrypted(vcenterPasswordValue);
        }

        if (isValidateVmName) {
            String vmName = getStaticOrVariableFieldValue(workflowMeta, stepName, virtualMachineName,
                    BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"),
                    BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.PreviousStepField.VirtualMachineName"),
                    errorMessages, false);
            // A blank VM name already has a missing-value message, so nothing is appended to the
            // output builder for it.
            if (StringUtils.isNotBlank(vmName)) {
                updatedVmName.append(vmName);
            }

        }

        // Errors from every field are gathered before this point, so one exception reports them
        // all together.
        if (errorMessages.length() > 0) {
            throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(errorMessages.toString()));
        } else {
            VMwareConnectionDetails values = new VMwareConnectionDetails();
            values.vcenterServer = vcenterServer;
            values.vcenterPort = vcenterPort;
            values.vcenterUsername = vcenterUsername;
            values.vcenterPassword = vcenterPasswordValue;
            return values;

        }

    }

    /**
     * Rejects anything not made only of digits (signs, spaces, letters) and all-zero strings such
     * as "0" or "000"; leading zeros are accepted, "080" parsing as 80. Callers pass only
     * non-blank values.
     */
    private static void validateVcenterPort(String vcenterPort, StringBuilder errorMessages) {
        if (!StringUtils.isNumeric(vcenterPort) || StringUtils.containsOnly(vcenterPort, "0")) {
            errorMessages
                    .append(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.vCenterPort", new String[0]))
                    .append("<NEW_LINE>");
        } else {
            try {
                // 65536 and above are out of range; for example "70000" parses and fails here.
                if (Integer.parseInt(vcenterPort) > 65535) {
                    errorMessages
                            .append(BaseMessages.getString(PKG_BASE,
                                    "VMwareBaseMessages.Exception.OutOfRange.vCenterPort", new String[] { vcenterPort }))
                            .append("<NEW_LINE>");
                }
            } catch (NumberFormatException nfe) {
                errorMessages
                        .append(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.OutOfRange.vCenterPort",
                                new String[] { vcenterPort }))
                        .append("<NEW_LINE>");
            }
        }
    }

    /**
     * Function to return the value of any field in a step after performing
     * validations and parameter substitution
     *
     * @param workflowMeta the Workflow metadata
     * @param stepName the step name of current step
     * @param fieldValue the variable or static field whose value is required in
     *        current step
     * @param blankValueErrorMessage the error message to be shown if the
     *        fieldValue is empty or blank
     * @param fetchValueFromFieldErrorMessage the error message to be shown if
     *        the fieldValue is fetched from step fields of previous step
     * @param errorMessages the collected error messages
     * @param isPassword whether the field is password type field
     * @return the value of the requested field
     */
    public static String getStaticOrVariableFieldValue(WorkflowMeta workflowMeta, String stepName, String fieldValue,
            String blankValueErrorMessage, String fetchValueFromFieldErrorMessage, StringBuilder errorMessages,
            boolean isPassword) {
        // Resolves variables through the workflow's environment; the missing check runs on the
        // resolved text, so a variable that resolves to nothing is reported as missing.
        String updatedFieldValue = workflowMeta.environmentSubstitute(fieldValue);
        checkMissingValue(updatedFieldValue, blankValueErrorMessage, errorMessages, isPassword);

        // For password fields any non-empty value, even whitespace only, goes on to the
        // previous-step check; other fields need a non-blank value.
        if ((isPassword && StringUtils.isNotEmpty(updatedFieldValue)) || (StringUtils.isNotBlank(updatedFieldValue))) {
            // When the resolved text still reads as a variable reference it is left alone;
            // otherwise the raw entry, not the resolved one, is compared with the incoming field
            // names.
            if (!StringUtil.isVariable(updatedFieldValue)) {
                validatePreviousStepFieldValue(workflowMeta, stepName, fieldValue, fetchValueFromFieldErrorMessage,
                        errorMessages);
            }
        }

        return updatedFieldValue;
    }

    /**
     * Appends the given message when the raw entry exactly matches, case-sensitively, a field name
     * of the previous step; no field list means no check.
     */
    private static void validatePreviousStepFieldValue(WorkflowMeta workflowMeta, String stepName, String fieldValue,
            String fetchValueFromFieldErrorMessage, StringBuilder errorMessages) {
        try {
            RowMetaInterface prevStepFields = workflowMeta.getPrevStepFields(stepName);
            if (prevStepFields != null) {
                // The names are copied into a list only so the membership test can use contains.
                List<String> prevfieldNames = new ArrayList<>(Arrays.asList(prevStepFields.getFieldNames()));
                if (prevfieldNames.contains(fieldValue)) {
                    errorMessages.append(fetchValueFromFieldErrorMessage).append("<NEW_LINE>");
                }
            }
        } catch (ProcessStudioException pse) {
            // A failure to look up the previous step's fields is recorded as a message instead of
            // aborting validation.
            errorMessages.append(pse.getLocalizedMessage()).append("<NEW_LINE>");
        }
    }

    /**
     * The only tokens accepted as a yes/no entry.
     */
    public static enum ValidInput {
        YES,
        NO;
    }

    /**
     * Matches the enum names ignoring case, so "yes" and "No" are valid while "y", "true" or null
     * give false.
     */
    public static boolean isValidInput(String inputString) {
        for (ValidInput validInput : ValidInput.values()) {
            if (StringUtils.equalsIgnoreCase(validInput.toString(), inputString)) {
                return true;
            }
        }
        return false;
    }

}
