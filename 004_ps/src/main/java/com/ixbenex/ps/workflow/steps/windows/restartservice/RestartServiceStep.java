/*
 * Restarts a Windows service once per incoming row through a PowerShell script. init copies the
 * restart script and the error-message script from the classpath into uniquely named files under
 * the workflow's files/windows folder, and dispose deletes them. processRow resolves the
 * connection, service name and force flag from the meta and the row. It then builds the command
 * from the script path and error-script name set in init, and hands the row to WindowsUtils to run
 * and produce the output row. init must succeed first, or the script path is still null.
 */
package com.ixbenex.ps.workflow.steps.windows.restartservice;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class RestartServiceStep extends BaseStep implements StepInterface {
	private RestartServiceMeta meta;
	private RestartServiceData data;
	private File restartServiceFilePath = null;
	private File errorMessagesFilePath = null;
	/**
	 * Set per row by getWindowsConnectionFieldValuesForStep, like serviceName below, and read by
	 * processRow right after.
	 */
	private String forceRestart = null;
	private String serviceName = null;
	private static Class<?> PKG_BASE = WindowsBaseMeta.class;

	private static Class<?> PKG = RestartServiceMeta.class;
	/**
	 * Starts as the classpath base name; init rewrites it to the copied file's name, e.g.
	 * Windows_GetErrorMessages_123456789_42.ps1.
	 */
	private String errorMessageScriptFile = "Windows_GetErrorMessages";
	private WorkflowMeta workFlow = null;

	public RestartServiceStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
		this.workFlow = workflowMeta;
	}
	
	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		try {
			InputStream restartServiceImputStream = RestartServiceStep.class.getClassLoader()
					.getResourceAsStream("windows/Windows_RestartService.ps1");
			InputStream errormessagesImputStream = RestartServiceStep.class.getClassLoader().getResourceAsStream(
					"windows/" + errorMessageScriptFile + ".ps1");
			//This checks if the restartservice.ps file is not found or error messages ps file is not found
			if (restartServiceImputStream == null || errormessagesImputStream == null) {
				throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
			}
			String path = WindowsUtils.getPath(workFlow);
			// One suffix names both the error-script file and the field, so the two stay in step:
			// nanoTime 123456789 and random 42 give 123456789_42.
			String nanoTimewithRandomNumber = System.nanoTime() + "_" +WindowsUtils.RANDOM.nextInt(1000);
			errorMessagesFilePath = new File(path + "/files/windows/" + errorMessageScriptFile +
					"_" + nanoTimewithRandomNumber + ".ps1");
			errorMessageScriptFile = errorMessageScriptFile +
					"_" + nanoTimewithRandomNumber + ".ps1";
			// Takes its own nanoTime with no separator before the random part: 123456790 and 7
			// give Windows_RestartService_1234567907.ps1.
			restartServiceFilePath = new File(path + "/files/windows/" +
					"Windows_RestartService_" + System.nanoTime() + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");
			try (InputStream errorMessagesStream = errormessagesImputStream) {
				FileUtils.copyInputStreamToFile(restartServiceImputStream, restartServiceFilePath);
				FileUtils.copyInputStreamToFile(errorMessagesStream, errorMessagesFilePath);
			}
		} catch (IOException e) {
			logError(e.getLocalizedMessage(),e);
			// A missing script or failed copy keeps the step from starting; super.init is not
			// reached.
			return false;
		}
		return super.init(smi, sdi);
	}
	
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		// Both copied scripts are removed before the base cleanup.
		WindowsUtils.deleteFiles(restartServiceFilePath, errorMessagesFilePath);
		super.dispose(smi, sdi);
	}

	/**
	 * Collects every validation error for the row in one builder before failing, so all problems
	 * are reported together; as a side effect it sets serviceName and forceRestart.
	 */
	private WindowsConnection getWindowsConnectionFieldValuesForStep(final Object[] row) throws ProcessStudioException {
		WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
		StringBuilder sbError = WindowsUtils.doConnectionValidations(variables,data.inputRowMeta, row,windowsConnection);
		serviceName = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, row, meta.getServiceName(),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.ServiceName"));
		forceRestart = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, row, meta.getForcStop(),
				BaseMessages.getString(PKG, "RestartService.Empty.ForceStop"),
				BaseMessages.getString(PKG, "RestartService.InvalidValue.ForceRestart"));
		// Only a non-blank flag is tested against the allowed force values; an invalid one adds a
		// message ending in the <NEW_LINE> marker.
		if (StringUtils.isNotBlank(forceRestart)) {
			if (!WindowsUtils.isAllowedValuesForForceStop(forceRestart)) {
				sbError.append(BaseMessages.getString(PKG, "RestartService.InvalidValue.Tooltip.ForceRestart"))
						.append("<NEW_LINE>");
			}
		}
		if (sbError.length() > 0) {
			String errorMessages = Const.EMPTY_STRING;
			if (sbError.length() > 0) {
				errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString()) + Const.CR;
			}
			// All messages travel in one exception, which the catch in processRow hands to the
			// error handler for this row.
			throw new ProcessStudioException(errorMessages);
		}
		return windowsConnection;
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (RestartServiceMeta) smi;
		data = (RestartServiceData) sdi;

		Object[] row = getRow();

		// End of input: mark output done and return false so processRow is not called again.
		if (row == null) {
			setOutputDone();
			return false;
		}

		if (first) {
			first = false;
			// The row layout is taken once from the first row; the output layout starts as a copy
			// of the input layout.
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
		}
		try {
			WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep(row);
			List<String> arrayCommand = WindowsUtils.createPSCommandArraylist(restartServiceFilePath.getAbsolutePath(), serviceName,
					errorMessageScriptFile, windowsConnection, true);
			// The force flag goes after the arguments createPSCommandArraylist builds, as the last
			// command element.
			arrayCommand.add(forceRestart);
			Object[] newRow = WindowsUtils.processAndWriteRow(row, arrayCommand, data, this, variables);
			putRow(data.outputRowMeta, newRow);
			return true;
		} catch (Exception e) {
			//This checks what kind of error it is which was returned by powershell
			if(e.getLocalizedMessage().contains("Return value")){
				// For a PowerShell return value, the text after the last colon becomes the error
				// code: "Return value: 3" gives " 3", space included; with no colon the whole
				// message is used.
				int index = e.getLocalizedMessage().lastIndexOf(':');
				String errorCode = e.getLocalizedMessage().substring(index + 1);
				return CommonUtil.errorHandling(e.getLocalizedMessage(),WorkflowFailureReason.UNKNOWN,row,this, errorCode);
			} else{ 
				// Validation errors and other failures reach the same handler with no error code.
				return CommonUtil.errorHandling(e.getLocalizedMessage(),WorkflowFailureReason.UNKNOWN,row,this,null);
			}
		} 
	}
}
