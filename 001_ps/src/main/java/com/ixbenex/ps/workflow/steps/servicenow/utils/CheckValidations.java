/*
 * Validates ServiceNow step settings and collects problems as localized messages in a
 * caller-supplied StringBuilder, each followed by the "<NEW_LINE>" marker, instead of throwing on
 * the first one. The row-time helpers resolve values with CommonUtil.substitute against variables
 * and the current row. The dialog-time helpers use workflowMeta.environmentSubstitute and compare
 * raw text with the previous step's field names. getServiceNowConnectionDetails chains these
 * checks, shows one ErrorDialog for everything it collected, and returns null in that case. It
 * returns the resolved values only when nothing was reported.
 */
package com.ixbenex.ps.workflow.steps.servicenow.utils;

import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Shell;

public class CheckValidations {

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * Returns null for a blank input or a failed substitution. Otherwise it returns the
	 * substituted value, even when an error was appended, so callers must test the message buffer
	 * rather than the return value.
	 */
	public static String getFieldValueForStep(Object r[], String fieldValue, VariableSpace variables,
			RowMetaInterface inputRowMeta, StringBuilder missingValueErrorMessages, String blankValueError) {
		// Function to check for invalid or blank value of a step field
		String updatedFieldValue = null;
		try {
			if (StringUtils.isNotBlank(fieldValue)) {
				updatedFieldValue = CommonUtil.substitute(variables, inputRowMeta, r, fieldValue);
				// A variable reference that comes back unchanged from substitution counts as
				// missing, e.g. an undefined variable left as its own text.
				if (StringUtils.isBlank(updatedFieldValue) || (StringUtil.isVariable(fieldValue) && fieldValue.equals(updatedFieldValue))) {
					missingValueErrorMessages.append(blankValueError).append("<NEW_LINE>");
				}
			}
			else {
				missingValueErrorMessages.append(blankValueError).append("<NEW_LINE>");
			}
		}
		catch (ProcessStudioValueException e) {
			missingValueErrorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
		}
		return updatedFieldValue;
	}

	/**
	 * Same flow as getFieldValueForStep, but it uses isEmpty rather than isBlank, so a
	 * whitespace-only password such as "   " is accepted as a value.
	 */
	public static String getPasswordFieldValueForStep(Object r[], String fieldValue, VariableSpace variables,
			RowMetaInterface inputRowMeta, StringBuilder missingValueErrorMessages, String emptyValueError) {
		// Function to check for invalid or blank value of Password
		String updatedFieldValue = null;
		try {
			if (StringUtils.isNotEmpty(fieldValue)) {
				updatedFieldValue = CommonUtil.substitute(variables, inputRowMeta, r, fieldValue);
				if (StringUtils.isEmpty(updatedFieldValue) || (StringUtil.isVariable(fieldValue) && fieldValue.equals(updatedFieldValue))) {
					missingValueErrorMessages.append(emptyValueError).append("<NEW_LINE>");
				}
			}
			else {
				missingValueErrorMessages.append(emptyValueError).append("<NEW_LINE>");
			}
		}
		catch (ProcessStudioValueException e) {
			missingValueErrorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
		}
		return updatedFieldValue;

	}

	/**
	 * Messages are appended in parameter order, one per missing field. The password is checked
	 * with isEmpty so that spaces still count as entered.
	 */
	public static void getBlankValueErrorsOnOkButton(String stepname, String snowBaseUrl, String snowUsername, String snowPassword,
			String snowFormName, StringBuilder missingValueErrorMessages) {
		// Function to get blank value errors on blank stepname,
		// service-now base URl,username,password and form name
		checkBlankValue(stepname,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Stepname", new String[] {}), missingValueErrorMessages);
		checkBlankValue(snowBaseUrl,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL", new String[] {}), missingValueErrorMessages);
		checkBlankValue(snowUsername,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username", new String[] {}), missingValueErrorMessages);
		if (StringUtils.isEmpty(snowPassword)) {
			missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password", new String[] {}))
					.append("<NEW_LINE>");
		}
		checkBlankValue(snowFormName,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName", new String[] {}), missingValueErrorMessages);
	}

	/**
	 * Null, empty and whitespace-only strings are all treated as blank.
	 */
	public static void checkBlankValue(String field, String blankValueError, StringBuilder missingValueErrorMessages) {
		if (StringUtils.isBlank(field)) {
			missingValueErrorMessages.append(blankValueError).append("<NEW_LINE>");
		}
	}

	/**
	 * Plain holder with public fields; it is filled only by getServiceNowConnectionDetails after
	 * every check has passed.
	 */
	public static class ServiceNowConnectionDetails {
		public String serviceNowBaseUrl;

		public String serviceNowUsername;

		public String serviceNowPassword;
	}

	/**
	 * The parameters are reassigned to their substituted values. A null return means an error
	 * dialog was already shown, so callers must check for null before use.
	 */
	public static ServiceNowConnectionDetails getServiceNowConnectionDetails(WorkflowMeta workflowMeta, Shell shell,
			String stepname, String snowBaseUrl, String snowUsername, String snowPassword) throws ProcessStudioException {
		// Return Service-now base URL ,username and password on
		// Successful checks for them

		StringBuilder errorMessages = new StringBuilder("");

		snowBaseUrl = getStaticOrVariableFieldValue(workflowMeta, stepname, snowBaseUrl,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL", new String[] {}),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepField.ServiceNowBaseURL",
						new String[] {}), errorMessages, true);

		snowUsername = getStaticOrVariableFieldValue(workflowMeta, stepname, snowUsername,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username", new String[] {}),
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepField.Username",
						new String[] {}), errorMessages, true);

		// The password goes down one of three branches: missing or unresolved, decrypted, or
		// checked against previous-step field names. The decrypt branch skips the field-name
		// check.
		String snowPasswordValue = workflowMeta.environmentSubstitute(snowPassword);
		if (StringUtils.isEmpty(snowPasswordValue) || (StringUtil.isVariable(snowPassword) && snowPassword.equals(snowPasswordValue))) {
			errorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password", new String[] {}))
					.append("<NEW_LINE>");
		}
		else if (StringUtil.isVariable(snowPassword) && snowPasswordValue.startsWith("Encrypted ") && workflowMeta
				.getParameterSecret(StringUtil.getVariableName(snowPassword))) {
			snowPasswordValue = Encr.decryptPasswordOptionallyEncrypted(snowPasswordValue);
		}
		else {
			validatePreviousStepFieldValue(workflowMeta, stepname, snowPassword,BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.PreviousStepField.Password", new String[] {}), errorMessages);
		}

		// All collected messages are shown together, formatted by CommonMethods, rather than one
		// dialog per field.
		if (errorMessages.length() > 0) {
			new ErrorDialog(shell,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure", new String[] {}),
					CommonMethods.getFormattedErrorMessages(errorMessages.toString()));
			return null;
		}
		ServiceNowConnectionDetails values = new ServiceNowConnectionDetails();
		values.serviceNowBaseUrl = snowBaseUrl;
		values.serviceNowUsername = snowUsername;
		values.serviceNowPassword = snowPasswordValue;
		
		return values;
	}

	/**
	 * At most one blank message is added: checkBlankValue covers a blank result, and the following
	 * check covers a non-blank but unresolved variable. The substituted value is returned even
	 * when errors were recorded.
	 */
	public static String getStaticOrVariableFieldValue(WorkflowMeta workflowMeta, String stepname, String fieldValue,
			String blankValueErrorMessage, String fetchValueFromFieldErrorMessage, StringBuilder errorMessages,
			boolean doPreviousStepFieldValidation) throws ProcessStudioException {
		// Function to check for invalid or blank value entered in any
		// step field
		String updatedFieldValue = workflowMeta.environmentSubstitute(fieldValue);
		checkBlankValue(updatedFieldValue, blankValueErrorMessage, errorMessages);

		if (StringUtils.isNotBlank(updatedFieldValue) && fieldValue.equals(updatedFieldValue) && StringUtil.isVariable(fieldValue)) {
			errorMessages.append(blankValueErrorMessage).append("<NEW_LINE>");
		}
		// The raw text, not the substituted value, is compared with the previous step's field
		// names. A match is reported with fetchValueFromFieldErrorMessage.
		if (doPreviousStepFieldValidation && StringUtils.isNotBlank(fieldValue)) {
			validatePreviousStepFieldValue(workflowMeta, stepname, fieldValue, fetchValueFromFieldErrorMessage, errorMessages);
		}

		return updatedFieldValue;
	}

	private static void validatePreviousStepFieldValue(WorkflowMeta workflowMeta, String stepname, String fieldValue,
			String fetchValueFromFieldErrorMessage, StringBuilder errorMessages) throws ProcessStudioException {
		// If there is no previous-step metadata (r is null), nothing is checked. A lookup failure
		// is recorded as a message rather than propagated.
		try {
			RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
			if (r != null) {
				List<String> prevfieldNames = new ArrayList<>(Arrays.asList(r.getFieldNames()));
				if (prevfieldNames.contains(fieldValue)) {
					errorMessages.append(fetchValueFromFieldErrorMessage).append("<NEW_LINE>");
				}
			}
		}
		catch (ProcessStudioException pse) {
			errorMessages.append(pse.getLocalizedMessage()).append("<NEW_LINE>");
		}
	}
		
	/**
	 * This is the reverse of getStaticOrVariableFieldValue: the value must resolve through
	 * substitution. If substitution returns the input unchanged, a non-variable literal gets the
	 * static-value error and an unresolved variable gets the empty-value error. Substitution
	 * exceptions propagate to the caller.
	 */
	public static String getVariableOrFieldValue(String fieldValue, StringBuilder emptyOrStaticValueErrorMessage,
			VariableSpace variables, String emptyValueErrorMessage, String staticValueErrorMessage, Object[] r,
			RowMetaInterface rowMeta) throws ProcessStudioValueException {
		// Function to check for blank or static value entered in step field
		String updatedFieldValue = null;
		if (StringUtils.isNotBlank(fieldValue)) {
			updatedFieldValue = CommonUtil.substitute(variables, rowMeta, r, fieldValue);
			checkBlankValue(updatedFieldValue,emptyValueErrorMessage,emptyOrStaticValueErrorMessage);
			// This check only runs for a non-blank result, so a blank result produces just the
			// single empty-value message appended above.
			if (StringUtils.isNotBlank(updatedFieldValue) && updatedFieldValue.equals(fieldValue)) {
				if (!StringUtil.isVariable(fieldValue)) {
					emptyOrStaticValueErrorMessage.append(staticValueErrorMessage).append("<NEW_LINE>");
				}
				else if (StringUtil.isVariable(fieldValue)) {
					emptyOrStaticValueErrorMessage.append(emptyValueErrorMessage).append("<NEW_LINE>");

				}
			}
		}
		else {
			emptyOrStaticValueErrorMessage.append(emptyValueErrorMessage).append("<NEW_LINE>");
		}

		return updatedFieldValue;
	}

	/**
	 * A variable reference is accepted without further checks. Any other non-blank text must name
	 * a previous step field, and it is accepted when no previous-step metadata exists. Exceptions
	 * from getPrevStepFields propagate.
	 */
	public static void doJSONFieldValidationOnOKButton(WorkflowMeta workflowMeta, String stepname, String fieldValue,
			StringBuilder emptyOrStaticValueErrorMessage, String emptyValueErrorMessage, String staticValueErrorMessage)
			throws ProcessStudioStepException {
		// Function to check for blank or static value entered as JSON field in
		// Step dialog

		if (StringUtils.isBlank(fieldValue)) {
			emptyOrStaticValueErrorMessage.append(emptyValueErrorMessage).append("<NEW_LINE>");
		}
		else if (!StringUtil.isVariable(fieldValue)) {

			RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
			if (r != null) {
				List<String> prevFieldNames = new ArrayList<>(Arrays.asList(r.getFieldNames()));
				if (!prevFieldNames.contains(fieldValue)) {
					emptyOrStaticValueErrorMessage.append(staticValueErrorMessage).append("<NEW_LINE>");
				}
			}
		}

	}

	public enum ValidInput {
		YES, NO;
	}

	/**
	 * Case-insensitive match against the enum names: "yes" and "No" are valid, while "Y" and null
	 * are not, because equalsIgnoreCase returns false for null.
	 */
	public static boolean isValidInput(String inputString) {

		for (ValidInput validInput : ValidInput.values()) {
			if (validInput.toString().equalsIgnoreCase(inputString)) {
				return true;
			}
		}
		return false;
	}

}
