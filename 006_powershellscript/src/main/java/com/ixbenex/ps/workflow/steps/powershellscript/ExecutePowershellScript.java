/*
 * Runs a PowerShell script once for each input row and passes the row on. For each row the
 * configured script gets variables and then that row's field values substituted in. It is written
 * to a .ps1 file in the current entry directory, run with powershell.exe, and the file is deleted
 * afterwards. On the first row only, output lines of the form <<>>name::...<<>> define extra
 * string fields that follow the input fields, and later rows reuse that layout. Error text or a
 * nonzero exit status sends the row to error handling; otherwise the row goes on, extended from
 * the output lines when there are any.
 */
package com.ixbenex.ps.workflow.steps.powershellscript;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.utils.ProcessResult;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ExecutePowershellScript extends BaseStep implements StepInterface {

	/**
	 * Number of output fields added by getOutputMeta on the first row and passed to
	 * createOutputRow for every row; it stays 0 if the first row printed nothing.
	 */
	int rowSize;

	public ExecutePowershellScript(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta transMeta, Workflow trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		ExecutePowershellScriptMeta meta = (ExecutePowershellScriptMeta) smi;
		ExecutePowershellScriptData data = (ExecutePowershellScriptData) sdi;
		Object[] r = null;
		File powershellFile = null;
		ProcessResult res = null;
		try {
			r = getRow();

			// A null row means the input is used up, so the step is marked done and false stops
			// further calls.
			if (r == null) {
				setOutputDone();
				return false;
			}

			if (first) {
				data.inputRowMeta = getInputRowMeta();
				// The output layout is a clone so that adding script output fields to it leaves
				// the input layout untouched.
				data.outputRowMeta = getInputRowMeta().clone();
			}
			String dir = getVariable("Internal.Entry.Current.Directory").replaceAll("file:///", "") + "/";
			// The nanoTime value gives each row's script file its own name in the shared
			// directory.
			String fileName = System.nanoTime() + ".ps1";
			String script = environmentSubstitute(meta.getScript());
			script = fieldSubstitute(script, data.inputRowMeta, r);
			powershellFile = new File(dir + fileName);
			FileWriter file = new FileWriter(powershellFile);
			file.write(script);
			file.close();
			ArrayList<String> command = new ArrayList<String>();
			command.add("powershell.exe");
			command.add("-ExecutionPolicy");
			command.add("ByPass");
			command.add("-inputformat");
			command.add("none");
			command.add("-File");
			command.add("\"" + powershellFile.getAbsolutePath() + "\"");
			res = CommonUtil.executeProcess(command, this, variables, "\n");
			String error = res.getErrorStream();
			String output = res.getOutputStream();
			String[] outArray = output.split("\n");

			// The output fields are fixed from the first row's output alone; first is cleared even
			// when that output is blank, so then no fields are ever added.
			if (first) {
				first = false;
				if (StringUtils.isNotBlank(output)) {
					getOutputMeta(meta, data, outArray);
				}
			}
			// Any error text counts as failure even with exit status 0, and a nonzero status
			// counts even with no error text.
			if (StringUtils.isNotBlank(error) || res.getExistStatus() != 0) {
				return CommonUtil.errorHandling(error, WorkflowFailureReason.UNKNOWN, r, this,
						res != null ? "" + res.getExistStatus() : null);
			} else if (StringUtils.isNotBlank(output) && outArray.length > 0) {
				Object[] newRow =CommonUtil.createOutputRow(r, rowSize, outArray, data.outputRowMeta);
				putRow(data.outputRowMeta, newRow);				
				return true;
			}
			// With no output the input values go on unchanged under the output layout.
			putRow(data.outputRowMeta, r);
			return true;
		} catch (Exception e) {
			return CommonUtil.errorHandling(e.getMessage(), WorkflowFailureReason.UNKNOWN, r, this,
					res != null ? "" + res.getExistStatus() : null);
		} finally {
			// the generated script file is temporary
			if (null != powershellFile) {
				powershellFile.delete();
			}
		}

	}

	/**
	 * Adds a string output field for each output line wrapped in "<<>>", named by the text before "::".
	 */
	private void getOutputMeta(ExecutePowershellScriptMeta meta, ExecutePowershellScriptData data, String[] outArray) {
		ValueMetaInterface metaInt;
		int count = 0;
		for (String input : outArray) {
			input = input.trim();
			if (StringUtils.isNotBlank(input) && input.startsWith("<<>>") && input.endsWith("<<>>")) {
				metaInt = new ValueMetaString();
				// New fields are placed after the input fields in the order they are printed, e.g.
				// with 3 input fields, "<<>>A::x<<>>" then "<<>>B::y<<>>" gives A at index 3, B at
				// index 4 and rowSize 2.
				int index = data.inputRowMeta.size() + count;
				count++;
				// The name is the text before the first "::" with the markers removed, e.g.
				// "<<>>Status::OK<<>>" gives "Status"; a line without "::" uses its whole inner
				// text.
				metaInt.setName(input.split("::")[0].replaceAll("<<>>", ""));
				data.outputRowMeta.addValueMeta(index, metaInt);
			}
		}
		this.rowSize =count;
	}

}
