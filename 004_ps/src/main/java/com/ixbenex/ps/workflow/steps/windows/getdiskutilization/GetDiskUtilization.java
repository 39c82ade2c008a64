/*
 * Collects disk usage from a Windows host by running a bundled PowerShell script and emitting one
 * row per record of its output. init copies the script from the classpath to a uniquely named file
 * under the workflow path. The first processRow call validates the settings and the field
 * selection, runs the script, splits its output into rows, and deletes the script in a finally
 * block. filePath, the column index list and the output row metadata are instance state, set in
 * that order. The step reads no input rows and finishes after that single pass.
 */
package com.ixbenex.ps.workflow.steps.windows.getdiskutilization;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMeta;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.utils.ProcessResult;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;
import com.ixbenex.ps.workflow.steps.windows.util.WindowsConnection;
import com.ixbenex.ps.workflow.steps.windows.util.WindowsUtils;
import com.ixbenex.ps.workflow.steps.windows.util.Windows_FormFields;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GetDiskUtilization extends BaseStep implements StepInterface {

    private static Class<?> PKG = GetDiskUtilizationMeta.class;

    private GetDiskUtilizationMeta meta;

    private GetDiskUtilizationData data;

    private File filePath = null;

    /**
     * Positions of the script's columns, in the order the fields were selected; built during
     * validation and read when rows are written.
     */
    ArrayList<Integer> list = null;

    /**
     * Labels matched against each selected field name; positions 0 to 4 follow this order, Drive
     * through File System.
     */
    private static final String DRIVE = "Drive";
    private static final String CAPACITY = "Capacity (GB)";
    private static final String USED_SPACE = "Used Space (GB)";
    private static final String FREE_SPACE = "Free Space (GB)";
    private static final String FILE_SYSTEM = "File System";

    private static Class<?> PKG_BASE = WindowsBaseMeta.class;

    RowMetaInterface outputRowMeta = new RowMeta();

    private WorkflowMeta workFlow = null;


    public GetDiskUtilization(StepMeta stepMeta, StepDataInterface stepDataInterface,
                              int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
        this.workFlow = workflowMeta;
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {

        try {
            InputStream in = GetDiskUtilization.class.getClassLoader()
                    .getResourceAsStream("windows/Windows_GetDiskUtilization.ps1");
            // A missing script resource becomes an IOException, so it takes the same
            // log-and-return-false path as a failed copy.
            if (in == null)
                throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
            String path = WindowsUtils.getPath(workFlow);
            // The name joins System.nanoTime with a random number below 1000, so copies running at
            // once get distinct files; e.g. 123456789 and 42 give
            // Windows_GetDiskUtilization_12345678942.ps1.
            filePath = new File(
                    path + "/files/windows/Windows_GetDiskUtilization_" + System.nanoTime()
                            + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");
            FileUtils.copyInputStreamToFile(in, filePath);
        } catch (IOException e) {
            logError(e.getLocalizedMessage(), e);
            return false;
        }

        return super.init(smi, sdi);

    }

    /**
     * Appends a message and "<NEW_LINE>" to sbError when the raw value is blank, when substitution
     * leaves it blank, or when the substituted value fails the input check. Only a valid value
     * goes through getValidString. The substituted value is returned even on error, because the
     * caller throws once any message has been collected.
     */
    private String validateNGetFields(StringBuilder sbError, String fieldname, String emptyMsg, String invalidMsg) {
        if (StringUtils.isNotBlank(fieldname)) {
            fieldname = environmentSubstitute(fieldname);
            if (StringUtils.isBlank(fieldname)) {
                sbError.append(emptyMsg).append("<NEW_LINE>");
            } else if (!WindowsUtils.isValidInputString(fieldname)) {
                sbError.append(invalidMsg).append("<NEW_LINE>");
            } else {
                fieldname = WindowsUtils.getValidString(fieldname);
            }
        } else {
            sbError.append(emptyMsg).append("<NEW_LINE>");
        }
        return fieldname;
    }

    private WindowsConnection getWindowsConnectionFieldValuesForStep() throws ProcessStudioException {
        StringBuilder sbError = new StringBuilder();
        // The constructor gets the raw settings; the three assignments below replace them with
        // substituted, checked values.
        WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
        windowsConnection.host =
                validateNGetFields(sbError, meta.getHostName(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.HostName"), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.HostName"));
        windowsConnection.username =
                validateNGetFields(sbError, meta.getUsername(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Username"), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Username"));
        windowsConnection.password =
                validateNGetFields(sbError, meta.getPassword(), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Password"), BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.Password"));

        if (meta.getInputFields().isEmpty()) {
            sbError.append(BaseMessages.getString(PKG,
                    "GetDiskUtilization.Empty.FailedToSelectAtleasetOneOutputField.ErrorDescription"))
                    .append("<NEW_LINE>");
        } else {
            list = new ArrayList<>(0);
            for (int i = 0; i < meta.getInputFields().size(); i++) {
                // Unrecognised names add nothing, so the list can be shorter than the selection.
                if (meta.getInputFields().get(i).getFieldName().equals(DRIVE)) {
                    list.add(0);
                } else if (meta.getInputFields().get(i).getFieldName().equals(CAPACITY)) {
                    list.add(1);
                } else if (meta.getInputFields().get(i).getFieldName().equals(USED_SPACE)) {
                    list.add(2);
                } else if (meta.getInputFields().get(i).getFieldName().equals(FREE_SPACE)) {
                    list.add(3);
                } else if (meta.getInputFields().get(i).getFieldName().equals(FILE_SYSTEM)) {
                    list.add(4);
                }
            }
        }

        if (sbError.length() > 0) {
            String errorMessages = "";
            errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString()) + Const.CR;
            throw new ProcessStudioException(errorMessages);
        }
        return windowsConnection;
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
        meta = (GetDiskUtilizationMeta) smi;
        data = (GetDiskUtilizationData) sdi;

        // The work runs once; first is cleared before anything can fail, so a later call goes
        // straight to finishing the output.
        if (first) {
            try {
                first = false;
                addOutputMeta();
                data.outputRowMeta = outputRowMeta;

                WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep();
                List<String> arrayCommand = WindowsUtils.createPSCommandArraylist(filePath.getAbsolutePath(), "", "",
                        windowsConnection, false);
                processAndWriteRow(arrayCommand);
            } catch (Exception e) {
                // Any failure, from validation or from the script, goes to the shared error
                // handler with an unknown reason, and the handler's result becomes this method's
                // return value.
                return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, null, this, null);
            } finally {
                // Runs on success and on failure, so the copied script does not stay on disk after
                // the single run.
                WindowsUtils.deleteFiles(filePath, null);
            }
        }
        setOutputDone();
        return false;
    }

    private void processAndWriteRow(List<String> processString) throws ProcessStudioException {
        ProcessResult processResult = CommonUtil.executeProcess(processString, this, variables, null);
        // A non-zero exit fails with the error stream text, or with a null message when that
        // stream is blank; a zero exit with anything on the error stream also fails.
        if (processResult.getExistStatus() != 0) {
            String error = null;
            if (StringUtils.isNotBlank(processResult.getErrorStream())) {
                error = processResult.getErrorStream();
            }
            throw new ProcessStudioException(error);
        } else if (processResult.getExistStatus() == 0 && StringUtils.isNotBlank(processResult.getErrorStream())) {
            throw new ProcessStudioException(processResult.getErrorStream());
        }
        String groupListContent = processResult.getOutputStream();
        if (StringUtils.isNotBlank(groupListContent)) {
            // Records are split on "~~" and columns on "~"; the -1 limit keeps trailing empty
            // columns so positions stay aligned. For example "C:~100~40~60~NTFS~~D:~..." gives a
            // first record of C:, 100, 40, 60, NTFS.
            String[] rowGroupConetnt = groupListContent.split("~~");
            int count = rowGroupConetnt.length;
            for (int i = 0; i < count; i++) {
                String[] columnGroupContent = rowGroupConetnt[i].split("~", -1);
                int rowDataSize=0;
                // The row is as long as the larger of the output field count and the column count,
                // so any extra slots stay null.
                if(data.outputRowMeta.size()>columnGroupContent.length){
                    rowDataSize=data.outputRowMeta.size();
                }
                else {
                    rowDataSize=columnGroupContent.length;
                }
                Object[] newRow = new Object[rowDataSize];
                // Slot j takes the column at list position j. Selecting Free Space, then Drive,
                // gives list [3, 0] and the row "60", "C:", null, null, null.
                for(int j=0;j<list.size();j++)
                {
                    newRow[j] = columnGroupContent[list.get(j)];
                }
                putRow(data.outputRowMeta, newRow);
            }
        }
    }

    /**
     * Adds one String field per selected entry, named by its field value; this lines up with the
     * filled slots only when every selected name is recognised.
     */
    private void addOutputMeta() {
        for (int i = 0; i < meta.getInputFields().size(); i++) {
            ValueMetaInterface vm = new ValueMetaString();
            vm.setName(meta.getInputFields().get(i).getFieldValue());
            outputRowMeta.addValueMeta(vm);
        }
    }
}
