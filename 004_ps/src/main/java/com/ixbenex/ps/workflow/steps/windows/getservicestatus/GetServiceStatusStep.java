/*
 * Runs a bundled PowerShell script that reports the state of one Windows service, once for each
 * incoming row. init copies the script from the classpath to a uniquely named file under the
 * workflow path, and dispose deletes it again. processRow builds the connection and the service
 * name from the meta and the current row. It hands the script path and those values to
 * WindowsUtils, which runs the command and returns the extended row. The state carried between
 * calls is the temp file, the meta and data set on each row, and serviceName, which
 * getWindowsConnectionFieldValuesForStep overwrites before every command.
 */
package com.ixbenex.ps.workflow.steps.windows.getservicestatus;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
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

public class GetServiceStatusStep extends BaseStep implements StepInterface
{

  private static Class<?> PKG_BASE = WindowsBaseMeta.class;

  private GetServiceStatusMeta meta;
  private GetServiceStatusData data;

  /**
   * Set only in init, and stays null if init fails before the copy.
   */
  private File filePath = null;

  /**
   * Rewritten for every row by getWindowsConnectionFieldValuesForStep, then read by processRow
   * straight after.
   */
  private String serviceName = null;

  /**
   * Kept from the constructor because init needs it to work out the base folder for the temp
   * script.
   */
  private WorkflowMeta workFlow = null;

  public GetServiceStatusStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
	super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	workFlow = workflowMeta;
  }

  @Override
  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
	try
	{
	  // The script ships inside the jar, so it is copied to disk before PowerShell can run it.
	  InputStream in = GetServiceStatusStep.class.getClassLoader().getResourceAsStream("windows/Windows_GetServiceStatus.ps1");
	  if (in == null)
	  {
		throw new IOException(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.File.Not.Found"));
	  }
	  String path = WindowsUtils.getPath(workFlow);
	  // The name joins nanoTime and a random number from 0 to 999 with no separator, so nanoTime
	  // 123456789 with random 42 gives "Windows_GetServiceStatus_12345678942.ps1". This keeps
	  // parallel step copies from sharing a file.
	  filePath = new File(path + "/files/windows/Windows_GetServiceStatus_"
			  + System.nanoTime() + WindowsUtils.RANDOM.nextInt(1000) + ".ps1");
	  FileUtils.copyInputStreamToFile(in, filePath);
	} catch (IOException e) {
	  logError(e.getLocalizedMessage(), e);
	  // Returning before super.init marks the step as failed to initialise, so processRow never
	  // runs without a script file.
	  return false;
	}
	return super.init(smi, sdi);
  }

  @Override
  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	// Only one script exists for this step, so the second file argument is null.
	WindowsUtils.deleteFiles(filePath, null);
	super.dispose(smi, sdi);
  }

  /**
   * Validation errors for the connection fields and the service name build up in one buffer, so a
   * bad row reports all of its problems in a single ProcessStudioException instead of stopping at
   * the first one. It must run after data.inputRowMeta is set, because field values are resolved
   * against that layout.
   */
  private WindowsConnection getWindowsConnectionFieldValuesForStep(Object[] r) throws ProcessStudioException
  {
	WindowsConnection windowsConnection = new WindowsConnection(meta.getHostName(), meta.getUsername(), meta.getPassword());
	StringBuilder sbError = WindowsUtils.doConnectionValidations(variables, data.inputRowMeta, r, windowsConnection);

	this.serviceName = WindowsUtils.validateNGetField(false, variables, data.inputRowMeta, sbError, r, meta.getServiceName(),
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
	// get incoming row, getRow() potentially blocks waiting for more rows, returns null if no more rows expected
	meta = (GetServiceStatusMeta) smi;
	data = (GetServiceStatusData) sdi;
	Object[] r = getRow();
	if (r == null) // no more input to be expected...
	{
	  setOutputDone();
	  return false;
	}

	// On the first row only, the input layout is cloned so the result column can be added to the
	// output without changing the input layout.
	if (first)
	{
	  first = false;
	  data.inputRowMeta = getInputRowMeta();
	  data.outputRowMeta = data.inputRowMeta.clone();
	  addOutputMeta();
	}

	try
	{
	  WindowsConnection windowsConnection = getWindowsConnectionFieldValuesForStep(r);
	  // An empty string is passed where PauseServiceStep passes its error-message script name;
	  // this step uses no such script.
	  List<String> arrayCommand = WindowsUtils.createPSCommandArraylist(filePath.getAbsolutePath(), serviceName, "", windowsConnection, true);
	  Object[] newRow = WindowsUtils.processAndWriteRow(r, arrayCommand, data, this, variables);
	  putRow(data.outputRowMeta, newRow);
	  return true;
	} catch (Exception e) {
	  // Every failure, including validation errors, goes to the shared error handler with no error
	  // code, and its boolean decides whether the step keeps processing rows.
	  return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, r, this, null);
	}
  }

  private void addOutputMeta()
  {
	// The column is added even when the name from getResult is empty. It has to be in place before
	// the first putRow so that the row values line up with the layout.
	ValueMetaInterface vm1 = new ValueMetaString();
	vm1.setName(meta.getResult());
	data.outputRowMeta.addValueMeta(vm1);
  }

}
