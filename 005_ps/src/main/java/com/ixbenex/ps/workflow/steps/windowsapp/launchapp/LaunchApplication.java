/*
 * Launches a Windows application once for each incoming row and then passes the row on unchanged.
 * The application path is resolved against variables and row fields, then normalized. When
 * failIfErrorOccurs is set, the window name and load timeout are resolved too. All of these go to
 * WinController. The first row stores the input row metadata in the shared data object and clones
 * it as output metadata for later rows. Any error is handed to CommonUtil.errorHandling, whose
 * return value becomes the result of processRow.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.launchapp;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.windows.WinController;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class LaunchApplication extends BaseStep implements StepInterface {

	/**
	 * Message keys are looked up relative to the meta class's package.
	 */
	private Class<?> PKG = LaunchApplicationMeta.class;

	public LaunchApplication(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		LaunchApplicationMeta meta = (LaunchApplicationMeta) smi;
		LaunchApplicationData data = (LaunchApplicationData) sdi;
		Object[] row = getRow();
		// A null row means the input is used up, so the step marks its output done and returns
		// false so it is not called again.
		if (row == null) {
			setOutputDone();
			return false;
		}
		try {
			// The row metadata is taken only once, and every later row reuses it from the data
			// object.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}

			// Variables and field references in the configured path are resolved against the
			// current row.
			data.path_fieldValue = CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getApplicationPath());

			if (StringUtils.isBlank(data.path_fieldValue))
				return CommonUtil.errorHandling(
						BaseMessages.getString(PKG, "Windows.LaunchApplication.EmptyApplicationPath"),
						WorkflowFailureReason.UNKNOWN, row, this, null);

			data.path_fieldValue = getValidPath(data.path_fieldValue);

			// When this flag is off, the window name and timeout are never assigned, so the launch
			// call receives their defaults of null and 0.
			if (meta.isFailIfErrorOccurs()) {
				data.windowPathORName_fieldValue = CommonUtil.substitute(variables, data.inputRowMeta, row,
						meta.getWindowPath());
				if (StringUtils.isEmpty(data.windowPathORName_fieldValue))
					return CommonUtil.errorHandling(
							BaseMessages.getString(PKG, "Windows.LaunchApplication.MandatoryFieldMissing"),
							WorkflowFailureReason.UNKNOWN, row, this, null);

				// For a "/w"-separated window path, use the bracketed name of the last segment
				if (data.windowPathORName_fieldValue.contains("/w")) {
					// For example, "/w[Main]/w[Dialog]" splits into "", "[Main]" and "[Dialog]".
					// The empty piece is dropped, and the last piece yields "Dialog". A last
					// segment without brackets yields null.
					String[] windowPathSplit = Stream.of(data.windowPathORName_fieldValue.split("/w"))
							.filter(w -> !w.isEmpty()).toArray(String[]::new);
					data.windowPathORName_fieldValue = StringUtils
							.substringBetween(windowPathSplit[windowPathSplit.length - 1], "[", "]");
				}

				// A timeout that does not resolve to an integer, such as "abc" or "", fails to
				// parse and is reported with the timeout-format message.
				try {
					data.windowLoadTimeout_fieldValue = Integer.parseInt(
							CommonUtil.substitute(variables, data.inputRowMeta, row, meta.getWindowLoadTimeout()));
				} catch (Exception e) {
					return CommonUtil.errorHandling(
							BaseMessages.getString(PKG, "Windows.LaunchApplication.Timeout.InvalidFormatError"),
							WorkflowFailureReason.UNKNOWN, row, this, null);
				}
			}

			// The launch receives the resolved path, window name and timeout, plus both flags read
			// directly from the meta.
			WinController.GetInstance(10).launchApplication(data.path_fieldValue, data.windowPathORName_fieldValue,
					data.windowLoadTimeout_fieldValue, meta.isFailIfErrorOccurs(), meta.isCloseAppOnFailure());

			Thread.sleep(100);

			putRow(data.outputRowMeta, row);
		}

		catch (Exception e) {

			// This catches exceptions from the substitution, the launch call or the sleep, and
			// reports each one by its message.
			return CommonUtil.errorHandling(e.getMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);
		}
		// Returning true asks the framework to call processRow again for the next row.
		return true;
	}

	private String getValidPath(String path) {
		return path.replace("file:///", "").replace("\\", "/");
	}

}
