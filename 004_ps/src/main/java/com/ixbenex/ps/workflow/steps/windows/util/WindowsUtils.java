package com.ixbenex.ps.workflow.steps.windows.util;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.workflow.steps.windows.connection.WindowsConnectionUI;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.utils.ProcessResult;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseData;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;
import com.ixbenex.ps.workflow.steps.windows.restartservice.RestartServiceMeta;
import com.ixbenex.util.AEFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUtils {
    public static final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";
    private static Class<?> PKG_BASE = WindowsBaseMeta.class;
    private static Class<?> PKG = RestartServiceMeta.class;
    public static final String POWERSHELL_EXE = "powershell.exe";
    public static final String EXECUTIONPOLICY = "-ExecutionPolicy";
    public static final String BYPASS = "ByPass";
    public static final String INPUTFORMAT = "-inputformat";
    public static final String NONE = "none";
    public static final String FILE = "-File";
    public static final String DATE_TIME_FORMAT = "yyyyMMdd_HHmmss_SSS";
    public static final String FILE_STARTS = "file:///";
    public static final String WIN = "win";
    public static final String OS_NAME = "os.name";
    public static final String RETURN_VALUE = "Return value";
    public static final int MAX_NUMBER = 1000;
    public static final Random RANDOM = new Random();
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsUtils.class);


    /**
     * <p>This method runs the process for a row and returns the row with the process output appended.
     *
     * @param r, Object[]
     * @param processString, List<String>
     * @param data, WindowsBaseData
     * @param baseStep, BaseStep
     * @param variables, VariableSpace
     * @return Object[]
     */
    public static Object[] processAndWriteRow(Object[] r, List<String> processString, WindowsBaseData data,
                                              BaseStep baseStep, VariableSpace variables) throws ProcessStudioException {

        ProcessResult processResult = null;
        processResult = CommonUtil.executeProcess(processString, baseStep, variables, null);

        // resize the array
        int newSize = data.outputRowMeta.size();
        // The row is grown to one slot more than the output row meta. The process output is
        // written at the index equal to the input row width, which is the first new field.
        Object[] newRow = RowDataUtil.resizeArray(r, newSize + 1);

        // populate the status output field
        int rowIndex = data.inputRowMeta.size();
        newRow[rowIndex] = processResult.getOutputStream();

        // A non-zero exit status fails the row, with stdout preferred over stderr as the message.
        // If both are blank, the exception carries a null message.
        if (processResult.getExistStatus() != 0) {
            String error = null;
            if (StringUtils.isNotBlank(processResult.getOutputStream())) {
                error = processResult.getOutputStream();
            } else if (StringUtils.isNotBlank(processResult.getErrorStream())) {
                error = processResult.getErrorStream();
            }
            throw new ProcessStudioException(error);
        }

        if (processResult.getExistStatus() == 0) {
            String error = null;
            // Even with exit status 0, any non-blank stderr output is treated as a failure.
            if (StringUtils.isNotBlank(processResult.getErrorStream())) {
                error = processResult.getErrorStream();
                throw new ProcessStudioException(error);
            }

            return newRow;
        }

        return newRow;
    }

    /**
     * This method deletes the script file and the error messages file.
     *
     * @param filePath          Path for input script file
     * @param errorMessagesFilePath Path for error messages script file
     */
    public static void deleteFiles(File filePath, File errorMessagesFilePath) {
        AEFileUtils.deleteFile(filePath);
        AEFileUtils.deleteFile(errorMessagesFilePath);
    }

    /**
     * This method creates and returns the powershell command.
     *
     * @param psScriptFile A Powershell script file
     * @param serviceName  Windows Service Name
     * @param errorMessageScriptFile error messages script file, added only when not blank
     * @return List of command arguments
     */
    public static List<String> createPSCommandArraylist(String psScriptFile, String serviceName,
                                                        String errorMessageScriptFile, WindowsConnection windowsConnection, boolean isServiceName) {

        List<String> arrayCommand = new ArrayList(0);
        arrayCommand.add(POWERSHELL_EXE);
        arrayCommand.add(EXECUTIONPOLICY);
        arrayCommand.add(BYPASS);
        arrayCommand.add(INPUTFORMAT);
        arrayCommand.add(NONE);
        arrayCommand.add(FILE);
        arrayCommand.add(psScriptFile);
        // The script receives these as positional arguments in this order: host, username,
        // password, then the optional error-messages file, then the optional service name. The
        // script's parameter order must match. The password appears in plain text on the process
        // command line.
        arrayCommand.add(windowsConnection.host);
        arrayCommand.add(windowsConnection.username);
        arrayCommand.add(windowsConnection.password);
        // Pass the error messages script file to the powershell script when present
        if (StringUtils.isNotBlank(errorMessageScriptFile)) {
            arrayCommand.add(errorMessageScriptFile);
        }
        // When errorMessageScriptFile is blank, the service name shifts one position earlier in
        // the argument list.
        if (isServiceName)
            arrayCommand.add(serviceName);

        return arrayCommand;
    }

    /**
     * This method returns the absolute Path for the current step.
     *
     * @param workflow WorkflowMeta
     * @return path String
     */
    public static String getPath(WorkflowMeta workflow) {
        String path = workflow.environmentSubstitute("${Internal.Entry.Current.Directory}");
        if (path.startsWith(FILE_STARTS)) {
            path = path.replace(FILE_STARTS, "");
        }
        /*
         * If the application is not running on Windows and the path doesn't start with the file separator,
         * add the separator at the beginning.
         */
        if (!System.getProperty(OS_NAME).toLowerCase().contains(WIN) && !path.startsWith(File.separator)) {
            path = File.separator + path;
        }

        return path;
    }

    /**
     * Validate the WindowsConnection parameters
     *
     * @param variables variables reference
     * @param rmi     RowMeta reference
     * @param r       Object row being processed
     * @param conn    WindowsConnection to validate
     * @return sbError StringBuilder errors
     */
    public static StringBuilder doConnectionValidations(final VariableSpace variables, RowMetaInterface rmi, Object[] r, WindowsConnection conn) {
        StringBuilder sbError = new StringBuilder("");

        // Each field is replaced by its substituted, dollar-escaped value, so the connection
        // object is modified in place. Host and username are validated with isPassword false,
        // and the password with isPassword true, so a whitespace-only password is accepted here.
        conn.host = validateNGetField(false, variables, rmi, sbError, r, conn.host,
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.HostName"),
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.HostName"));

        conn.username = validateNGetField(false, variables, rmi, sbError, r, conn.username,
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Username"),
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Username"));

        conn.password = validateNGetField(true, variables, rmi, sbError, r, conn.password,
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Password"),
                BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Password"));
        return sbError;
    }


    /**
     * This method shall prepare error messages as per specs of PS, output and return this input field name.
     *
     * @param isPassword     {@code true} if it is password field. {@code false} otherwise.
     * @param variables      {@code VariableSpace} instance reference
     * @param rmi            {@code RowMetaInterface} instance reference
     * @param sbError        {@code StringBuilder}  for error messages
     * @param r              array of {@code Object}
     * @param fieldName      name of field to get
     * @param msgKeyBlank   message for blank field
     * @param msgKeyInvalid message for invalid field
     * @return {@code String} after all the validations and preparations
     */
    public static String validateNGetField(Boolean isPassword, final VariableSpace variables, RowMetaInterface rmi,
                                           StringBuilder sbError, Object[] r, String fieldName, String msgKeyBlank, String msgKeyInvalid) {
        // Passwords are checked with isEmpty so that an all-whitespace password is accepted, while
        // other fields are checked with isBlank and reject whitespace-only values.
        if (isPassword && StringUtils.isEmpty(fieldName)) {
            sbError.append(msgKeyBlank).append(ERROR_MESSAGES_DELIMITER);
        } else if (!isPassword && StringUtils.isBlank(fieldName)) {
            sbError.append(msgKeyBlank).append(ERROR_MESSAGES_DELIMITER);
        } else {
            try {
                // Variables and row fields are substituted first, and the result is checked again,
                // because a non-blank placeholder can resolve to an empty or blank value.
                fieldName = CommonUtil.substitute(variables, rmi, r, fieldName);
                if (isPassword && StringUtils.isEmpty(fieldName)) {
                    sbError.append(msgKeyBlank).append(ERROR_MESSAGES_DELIMITER);
                } else if (!isPassword && StringUtils.isBlank(fieldName)) {
                    sbError.append(msgKeyBlank).append(ERROR_MESSAGES_DELIMITER);
                } else if (!isValidInputString(fieldName)) {
                    sbError.append(msgKeyInvalid).append(ERROR_MESSAGES_DELIMITER);
                }
            } catch (ProcessStudioValueException e) {
                // The message gets its delimiter like the others, so getFormattedErrorMessages
                // splits it from the next message.
                sbError.append(e.getLocalizedMessage()).append(ERROR_MESSAGES_DELIMITER);
            }
            // Every non-blank input reaches this line, even one that failed validation, so the
            // returned value always has its dollar signs escaped. Callers must read sbError to
            // tell whether the value is usable.
            fieldName = getValidString(fieldName);
        }
        return fieldName;
    }

    /**
     * This method returns the output string from the BufferedReader.
     *
     * @param reader BufferedReader
     * @return String Output String
     * @throws IOException IO Exception
     */
    public static String getOutputString(BufferedReader reader) throws IOException {
        StringBuilder retValBuff = new StringBuilder();
        String line = null;
        // Lines are joined with a line separator between them.
        String delim = Const.CR;
        while ((line = reader.readLine()) != null) {
            if (retValBuff.length() > 0) {
                retValBuff.append(delim);
            }
            retValBuff.append(line);
        }
        return retValBuff.toString();
    }

    /**
     * @param inputString input string to be checked.
     * @return boolean return-check result if it contains special characters or not.
     */
    public static boolean isValidInputString(String inputString) {
        // Values that contain a double quote or a backtick are rejected, because those characters
        // would change quoting or escaping in the PowerShell command line. Empty and null values
        // count as valid here.
        final String regexPattern = ".*[\"`]+.*";
        if (StringUtils.isNotEmpty(inputString)) {
            if (inputString.matches(regexPattern)) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method returns the input String after processing the $ character.
     *
     * @param inputString input string to be processed.
     * @return String return-processed string if $ is present.
     */
    public static String getValidString(String inputString) {
        final String regexPattern = ".*[$]+.*";
        String validString = null;


        // Empty or null input returns null, not the empty string.
        if (StringUtils.isNotEmpty(inputString)) {
            validString = inputString;
            if (validString.matches(regexPattern)) {
                // Each "$" gets a PowerShell backtick in front of it so it is read as a literal
                // and not as a variable. Example: "pa$$" becomes "pa`$`$". The replacement needs
                // "\\$" because "$" is a group reference in replaceAll.
                validString = validString.replaceAll("\\$", "`\\$");
            }
        }
        return validString;
    }

    /**
     * This method is used for getting formatted error messages by replacing delimiter with new line.
     *
     * @param errorMessages delimited error messages
     * @return messages separated by new lines, without the trailing delimiter
     */
    public static String getFormattedErrorMessages(String errorMessages) {
        // Throws NullPointerException on null input. Only the text before the last delimiter is
        // kept, so a trailing delimiter leaves no blank last line. Example:
        // "A<NEW_LINE>B<NEW_LINE>" becomes "A", CR, "B". A message after the last delimiter is
        // dropped.
        String stringMessages = errorMessages;
        int intIndexLastDelimiter = stringMessages.lastIndexOf(WindowsUtils.ERROR_MESSAGES_DELIMITER);
        // Only reformat when the messages contain the delimiter.
        if (intIndexLastDelimiter != -1) {
            stringMessages = errorMessages.substring(0, intIndexLastDelimiter);
            stringMessages = stringMessages.replaceAll(WindowsUtils.ERROR_MESSAGES_DELIMITER, Const.CR);
        }
        return stringMessages;
    }

    public static void validateFields(StringBuilder sbError, String fieldName, String msgKeyBlank, boolean isPassword) {
        if (!isPassword && StringUtils.isBlank(fieldName)) {
            sbError.append(msgKeyBlank).append(WindowsUtils.ERROR_MESSAGES_DELIMITER);
        } else if (isPassword && StringUtils.isEmpty(fieldName)) {
            sbError.append(msgKeyBlank).append(WindowsUtils.ERROR_MESSAGES_DELIMITER);
        }

    }


    public static void validateFieldsonOkButton(StringBuilder sbError, String stepName, final WindowsConnectionUI connection, boolean isFirstStep, boolean isForceStop) {


        // Service name is required only when isFirstStep is false, and force-stop only when
        // isForceStop is true. The same flags control which values setValuestoFields copies.
        validateFields(sbError, stepName, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.StepName"), false);
        validateFields(sbError, connection.getServerIP(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.HostName"), false);
        validateFields(sbError, connection.getUsername(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Username"), false);
        validateFields(sbError, connection.getPassword(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Password"), true);
        if (!isFirstStep) {
            validateFields(sbError, connection.getServiceName(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"), false);
        }
        if (isForceStop) {
            validateFields(sbError, connection.getForceStop(), BaseMessages.getString(PKG, "RestartService.Empty.ForceStop"), false);
        }

    }


    public static void setValuestoFields(WindowsBaseMeta input, final WindowsConnectionUI connection, boolean isFirstStep, boolean isForceStop) {

        input.setHostName(connection.getServerIP());
        input.setUsername(connection.getUsername());
        input.setAcceptValueAsTextVar(connection.acceptValueAsTextVar());
        input.setPassword(connection.getPassword());
        if (!isFirstStep) {
            input.setServiceName(connection.getServiceName());
        }
        if (isForceStop) {
            input.setForcStop(connection.getForceStop());
        }

    }

    private enum ForceStopAllowerValue {
        YES,
        NO;
    }

    public static boolean isAllowedValuesForForceStop(String inputValue) {
        for (ForceStopAllowerValue forceStopAllowerValue : ForceStopAllowerValue.values()) {
            // The match is case-insensitive against "YES" and "NO". A null input returns false.
            if (forceStopAllowerValue.toString().equalsIgnoreCase(inputValue)) {
                return true;
            }
        }
        return false;
    }
}
