/*
 * Resumes a Windows service once per incoming row through a PowerShell script. init copies the
 * resume script and the error-message script from the classpath into uniquely named files under
 * the workflow's files/windows folder, and dispose deletes them. processRow resolves the
 * connection and service name from the meta and the row. It builds the command from the copied
 * script path and the error-script name that init set, and hands the row to WindowsUtils to run
 * and produce the output row.
 */
package com.ixbenex.ps.workflow.steps.windows.resumeservice;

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

public class ResumeServiceStep extends BaseStep implements StepInterface {
	private ResumeServiceMeta meta;
	private ResumeServiceData data;
	private File resumeServiceFilePath = null;
	private File errorMessagesFilePath = null;
	private static Class<?> PKG_BASE = WindowsBaseMeta.class;
	private String serviceName = null;
	private WorkflowMeta workFlow = null;
	/**
	 * Rewritten by init to the copied file's name with its unique suffix; processRow passes that
	 * name into the command.
	 */
	private String errorMessageScriptFile = "Windows_GetErrorMessages";
	
	public ResumeServiceStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
		this.workFlow = workflowMeta;
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		// Both streams are closed on exit; try-with-resources accepts null resources, so the
		// missing-script check can run inside it.
		try(InputStream resumeInputStream = ResumeServiceStep.class.getClassLoader().getResourceAsStream(
					"windows/Windows_ResumeService.ps1");
			InputStream errormessagesImputStream = ResumeServiceStep.class.getClassLoader().getResourceAsStream(
					"windows/" + errorMessageScriptFile + ".ps1")){
			//This checks if the resumeService.ps file is not found or error messages ps file is not found
			if(resumeInputStream == null || errormessagesImputStream == null){
				throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
			}
			String path = WindowsUtils.getPath(workFlow);
			// One suffix names the error-script file and its field: nanoTime 123456789 and random
			// 42 give Windows_GetErrorMessages_123456789_42.ps1.
			String nanoTimewithRandomNumber = System.nanoTime() + "_" + WindowsUtils.RANDOM.nextInt(1000);
			errorMessagesFilePath = new File(path + "/files/windows/" + errorMessageScriptFile +
					"_" + nanoTimewithRandomNumber + ".ps1");
			errorMessageScriptFile = errorMessageScriptFile +
					"_" + nanoTimewithRandomNumber + ".ps1";
			// The resume script gets a fresh nanoTime and no separator before the random part.
			resumeServiceFilePath = new File(path + "/files/windows/" +
					"Windows_ResumeService_" + System.nanoTime() + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");
			FileUtils.copyInputStreamToFile(resumeInputStream, resumeServiceFilePath);
			FileUtils.copyInputStreamToFile(errormessagesImputStream, errorMessagesFilePath);
		} catch(IOException e){
			logError(e.getLocalizedMessage(),e);
			// Returning false keeps the step from starting; the base init is skipped.
			return false;
		}
		return super.init(smi, sdi);
	}
	
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		// Both copied scripts are removed before the base cleanup.
		WindowsUtils.deleteFiles(resumeServiceFilePath, errorMessagesFilePath);
		super.dispose(smi, sdi);
	}

	/**
	 * Gathers connection and service-name errors for the row into one builder and throws them
	 * together; it also sets serviceName, which processRow reads next.
	 */
	private WindowsConnection getWindowsConnectionFieldValuesForStep(final Object[] row) throws ProcessStudioException {
		WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
		StringBuilder sbError = WindowsUtils.doConnectionValidations(variables,data.inputRowMeta, row,windowsConnection);
		serviceName = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, row, meta.getServiceName(),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.ServiceName"));
		if (sbError.length() > 0) {
			String errorMessages = Const.EMPTY_STRING;
			if (sbError.length() > 0) {
				errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString()) + Const.CR;
			}
			throw new ProcessStudioException(errorMessages);
		}
		return windowsConnection;
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (ResumeServiceMeta) smi;
		data = (ResumeServiceData) sdi;

		Object[] row = getRow();

		// End of input: mark output done and return false to stop further calls.
		if (row == null) {
			setOutputDone();
			return false;
		}

		if (first) {
			first = false;
			// The row layout is taken once; the output layout starts as a copy of the input
			// layout.
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
		}
		try{
			WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep(row);
			List<String> arrayCommand = WindowsUtils.createPSCommandArraylist(resumeServiceFilePath.getAbsolutePath(),
					serviceName, errorMessageScriptFile,windowsConnection,true);			
			Object[] newRow = WindowsUtils.processAndWriteRow(row,arrayCommand,data,this,variables);
			putRow(data.outputRowMeta, newRow);
			return true;
		} catch(Exception e){
			//This checks what kind of error it is which was returned by powershell
			if(e.getLocalizedMessage().contains("Return value")){
				// For a PowerShell return value, the text after the last colon is the error code,
				// e.g. "Return value:2" gives "2"; with no colon the whole message is used.
				int index = e.getLocalizedMessage().lastIndexOf(':');
				String errorCode = e.getLocalizedMessage().substring(index + 1);
				return CommonUtil.errorHandling(e.getLocalizedMessage(),WorkflowFailureReason.UNKNOWN,row,this, errorCode);
			} else{ 
				// Validation errors and other failures go to the same handler with no error code.
				return CommonUtil.errorHandling(e.getLocalizedMessage(),WorkflowFailureReason.UNKNOWN,row,this,null);
			}
		}
	}
}
