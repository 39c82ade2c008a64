/*
 * Pauses a Windows service once for each incoming row by running a bundled PowerShell script,
 * which is given a second bundled script that turns error codes into messages. init copies both
 * scripts from the classpath to uniquely named files under the workflow path, and dispose deletes
 * both. processRow resolves the connection and the service name from the meta and the row, builds
 * the command through WindowsUtils, and forwards the resulting row without adding a column. When a
 * command fails with a "Return value" message, the code after the last colon is passed to the
 * shared error handler.
 */
package com.ixbenex.ps.workflow.steps.windows.pauseservice;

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

public class PauseServiceStep extends BaseStep implements StepInterface
{

  private static Class<?> PKG_BASE = WindowsBaseMeta.class;

  private String serviceName = null;
  private PauseServiceMeta meta;
  private PauseServiceData data;
  /**
   * The copied pause script that PowerShell runs.
   */
  private File pauseServiceFilePath = null;
  /**
   * The copied error-message script; dispose deletes it together with the pause script.
   */
  private File errorMessagesFilePath = null;

  private WorkflowMeta workFlow = null;
  /**
   * Starts as the bare script name. init rewrites it to the unique copied file name, so init must
   * run once before processRow; a second run would append a second suffix.
   */
  private String errorMessageScriptFile = "Windows_GetErrorMessages";

  public PauseServiceStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
	super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	workFlow = workflowMeta;
  }

  @Override
  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
	// try-with-resources closes both classpath streams after copying, and on failure as well.
	try (InputStream pauseServiceImputStream = PauseServiceStep.class.getClassLoader().getResourceAsStream("windows/Windows_PauseService.ps1");
		 InputStream errormessagesImputStream = PauseServiceStep.class.getClassLoader().getResourceAsStream("windows/" + errorMessageScriptFile + ".ps1"))
	{
	  // Both scripts are required; if either one is missing, the step fails init and nothing is
	  // copied.
	  if (pauseServiceImputStream == null || errormessagesImputStream == null)
	  {
		throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
	  }

	  String path = WindowsUtils.getPath(workFlow);
	  // A "_" joins the parts here, so nanoTime 987654321 with random 7 gives "987654321_7" and
	  // the file "Windows_GetErrorMessages_987654321_7.ps1".
	  String nanoTimewithRandomNumber = System.nanoTime() + "_" + WindowsUtils.RANDOM.nextInt(1000);

	  errorMessagesFilePath = new File(path + "/files/windows/" + errorMessageScriptFile + "_" + nanoTimewithRandomNumber + ".ps1");

	  // Only the file name, not the full path, is kept for the command line.
	  errorMessageScriptFile = errorMessageScriptFile + "_" + nanoTimewithRandomNumber + ".ps1";

	  // The pause script takes its own nanoTime and random number with no separator, so its suffix
	  // differs from the error script's suffix.
	  pauseServiceFilePath = new File(path + "/files/windows/Windows_PauseService_"
			  + System.nanoTime() + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");

	  FileUtils.copyInputStreamToFile(pauseServiceImputStream, pauseServiceFilePath);
	  FileUtils.copyInputStreamToFile(errormessagesImputStream, errorMessagesFilePath);

	} catch (IOException e) {
	  logError(e.getLocalizedMessage(), e);
	  return false;
	}
	return super.init(smi, sdi);
  }

  @Override
  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	// Both temp scripts are removed; either one may be null if init failed early.
	WindowsUtils.deleteFiles(pauseServiceFilePath, errorMessagesFilePath);
	super.dispose(smi, sdi);
  }

  private WindowsConnection getWindowsConnectionFieldValuesForStep(Object[] r) throws ProcessStudioException
  {
	WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
	StringBuilder sbError = WindowsUtils.doConnectionValidations(variables, data.inputRowMeta, r, windowsConnection);
	serviceName = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, r, meta.getServiceName(),
			BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.ServiceName"),
			BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.InvalidValue.ServiceName"));
	if (sbError.length() > 0)
	{
	  String errorMessages = "";
	  if (sbError.length() > 0)
	  {
		errorMessages = WindowsUtils.getFormattedErrorMessages(sbError.toString()) + Const.CR;
	  }
	  throw new ProcessStudioException(errorMessages);
	}
	return windowsConnection;
  }

  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
	meta = (PauseServiceMeta) smi;
	data = (PauseServiceData) sdi;

	// get incoming row, getRow() potentially blocks waiting for more rows, returns null if no more rows expected
	Object[] r = getRow();
	if (r == null) // no more input to be expected...
	{
	  setOutputDone();
	  return false;
	}

	if (first)
	{
	  first = false;
	  data.inputRowMeta = getInputRowMeta();
	  // No column is appended, so each output row keeps the input layout.
	  data.outputRowMeta = data.inputRowMeta.clone();
	}

	try
	{
	  WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep(r);
	  // Unlike the status step, this passes the error-message script name, so the pause script can
	  // report failures through it.
	  List<String> arrayCommand = WindowsUtils.createPSCommandArraylist(pauseServiceFilePath.getAbsolutePath(), serviceName, errorMessageScriptFile, windowsConnection, true);
	  Object[] newRow = WindowsUtils.processAndWriteRow(r, arrayCommand, data, this, variables);
	  putRow(data.outputRowMeta, newRow);
	  return true;
	} catch (Exception e) {
	  // The null check guards contains, because an exception may have no message.
	  if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Return value"))
	  {
		// the error code follows the last colon of the message
		int index = e.getLocalizedMessage().lastIndexOf(':');
		// With "Return value: 5", this takes " 5", leading space included. If the message has no
		// colon, lastIndexOf gives -1, and substring(0) returns the whole message.
		String errorCode = e.getLocalizedMessage().substring(index + 1);
		return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, errorCode);
	  }
	  else
	  {
		// Any other failure reaches the error handler without an error code.
		return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);
	  }
	}
  }
}
