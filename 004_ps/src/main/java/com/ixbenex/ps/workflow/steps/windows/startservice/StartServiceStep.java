/*
 * Starts a remote Windows service once per input row. init copies two PowerShell scripts from the
 * classpath into uniquely named files under the workflow path. processRow then checks the row's
 * connection and service-name values, builds a command from the copied scripts, and hands it to
 * WindowsUtils to run and to build the output row. dispose deletes the copied files. processRow
 * depends on init having set the file fields, and the serviceName field is filled by the
 * validation helper and read right after it for the same row.
 */
package com.ixbenex.ps.workflow.steps.windows.startservice;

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

/**
 * The class performs the functionality of starting remote Windows service.  
 *
 */
public class StartServiceStep extends  BaseStep implements StepInterface{

	private static Class<?> PKG_BASE = WindowsBaseMeta.class;
	private StartServiceMeta meta;
	private StartServiceData data;
	/**
	 * Absolute target of the copied start script; stays null until init reaches its copy steps.
	 */
	private File startServiceFilePath = null;
	private File errorMessagesFilePath = null;
	private String serviceName;
	
	//Workflow meta and error message script file name are initialised here
	private WorkflowMeta workFlow = null;
	/**
	 * Starts as the base resource name; init rewrites it to the copied file's name with suffix and
	 * extension, and that form is what the command receives.
	 */
	private String errorMessageScriptFile = "Windows_GetErrorMessages";
	
	public StartServiceStep(StepMeta stepMeta,
                            StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
                            Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
		// Kept for init, which derives the target folder from it through WindowsUtils.getPath.
		workFlow = workflowMeta;
	}
	
	@Override
	public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
		try (InputStream startInputStream = StartServiceStep.class.getClassLoader()
					.getResourceAsStream("windows/Windows_StartService.ps1");
			InputStream errormessagesImputStream = StartServiceStep.class.getClassLoader()
					.getResourceAsStream("windows/" + errorMessageScriptFile + ".ps1")) {
			
			// getResourceAsStream returns null for a missing resource; raising an IOException
			// sends that case to the catch, which logs it and fails init.
			if (startInputStream == null || errormessagesImputStream == null ) {
				throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
			}
			
			String path = WindowsUtils.getPath(workFlow);

			// The suffix keeps copies from different runs apart; for example, nanoTime 123456789
			// and random 42 give "Windows_GetErrorMessages_123456789_42.ps1".
			String nanoTimewithRandomNumber = System.nanoTime() + "_" + WindowsUtils.RANDOM.nextInt(1000);

			//unique target paths for the copied scripts
			errorMessagesFilePath = new File(path + "/files/windows/" + errorMessageScriptFile + "_" + nanoTimewithRandomNumber + ".ps1");
			// Only the file name is kept here, not the folder, because this is the form passed
			// into the command.
			errorMessageScriptFile = errorMessageScriptFile + "_" + nanoTimewithRandomNumber + ".ps1";
			
			// A second nanoTime call and random draw are joined with no separator, so this suffix
			// differs from the error-script suffix; for example, 123456790 and 7 give
			// "Windows_StartService_1234567907.ps1".
			startServiceFilePath = new File(path + "/files/windows/Windows_StartService_"
					+ System.nanoTime() + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");
			
			FileUtils.copyInputStreamToFile(startInputStream, startServiceFilePath);
			FileUtils.copyInputStreamToFile(errormessagesImputStream, errorMessagesFilePath);

		} catch (IOException e) {
			// Any copy failure is logged, and init returns false without calling super.init.
			logError(e.getLocalizedMessage(), e);
			return false;
		}
		
		// Base initialization runs only after both scripts have been copied.
		return super.init(smi, sdi);
	}
	
	/**
	 * Deletes the script files which were copied in init()
	 */
	@Override
	public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
		WindowsUtils.deleteFiles(startServiceFilePath, errorMessagesFilePath);
		super.dispose(smi, sdi);
	}
	
	/**
	 * Validates the connection and service name values for the given row.
	 * @param r the current input row
	 * @return the connection to the remote machine
	 * @throws ProcessStudioException if any value is missing or invalid
	 */
	private WindowsConnection getWindowsConnectionFieldValuesForStep(Object[] r) throws ProcessStudioException 
	{
		WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
		// The returned buffer collects connection problems; the service-name lookup below gets the
		// same buffer, so its problems join them.
		StringBuilder sbError = WindowsUtils.doConnectionValidations(variables, data.inputRowMeta, r, windowsConnection);
		

		// Stored in a field so processRow can pass it into the command after this method returns.
		serviceName = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, r, meta.getServiceName(),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"),
				BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.ServiceName"));
		
		// All collected problems are reported together in one exception, which processRow's catch
		// hands to row error handling.
		if (sbError.length() > 0) {
			String errorMessages = "";
			if (sbError.length() > 0) {
				errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString()) + Const.CR;
			}
			throw new ProcessStudioException(errorMessages);
		}
		return windowsConnection;
	}
	
	@Override
	public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws ProcessStudioException {
		meta = (StartServiceMeta) smi;
		data = (StartServiceData) sdi;
		Object[] r = getRow();

		// A null row means the input is used up, so output is marked done and false stops further
		// calls.
		if (r == null) {
			setOutputDone();
			return false;
		}
		// Row metadata is captured only on the first row; the output layout begins as a copy of
		// the input layout.
		if (first) {
			first = false;
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
		}
		
		try 
		{
			WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep(r);
			// Combines the absolute path of the copied start script with the copied error script's
			// name, both set in init.
			List<String> arrayCommand =  WindowsUtils.createPSCommandArraylist(startServiceFilePath.getAbsolutePath(), serviceName, errorMessageScriptFile, windowsConnection, true);
			 
			// WindowsUtils runs the command and builds the output row, using this step and the
			// step data.
			Object[] newRow = WindowsUtils.processAndWriteRow(r, arrayCommand, data, this, variables);
			putRow(data.outputRowMeta, newRow);
			
			// Returning true asks the framework for the next row.
			return true;
			
		} 
		catch (Exception e) {
			// A message containing "Return value" carries an error code after its last colon; for
			// example, "... Return value: 1056" yields " 1056" with the leading space kept. If
			// there is no colon, the index is -1 and the whole message becomes the code.
			if(e.getLocalizedMessage().contains("Return value")) {
				// error code follows the last colon
				int index = e.getLocalizedMessage().lastIndexOf(':');
				String errorCode = e.getLocalizedMessage().substring(index+1);
				return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, errorCode);
			}
			// Other failures, validation errors included, go on without a code, and
			// errorHandling's result becomes processRow's result.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);
		}
	}
}
