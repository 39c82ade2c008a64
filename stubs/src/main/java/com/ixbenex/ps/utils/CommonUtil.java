// Stand-in for the workflow host's CommonUtil (the host is not in this repo).
package com.ixbenex.ps.utils;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.workflow.step.BaseStep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class CommonUtil {

	/** A typed password (not a field or variable) is stored encrypted; fields and variables as they are. */
	public static String optionallyEncrSecureComboVal(boolean isFieldOrVariable, String value) {
		if (isFieldOrVariable || StringUtil.isVariable(value)) {
			return value;
		}
		return Encr.encryptPasswordOptionallyEncrypted(value);
	}

	/**
	 * Sends the row to the step's error output and goes on when the step handles errors; otherwise logs the
	 * error and stops the workflow.
	 */
	public static boolean errorHandling(String error, WorkflowFailureReason reason, Object[] row, BaseStep step,
			String errorCode) {
		try {
			if (step.getStepMeta().isDoingErrorHandling()) {
				step.putError(step.getInputRowMeta(), row, 1L, error, null, errorCode);
				return true;
			}
		} catch (ProcessStudioException e) {
			error = e.getMessage();
		}
		step.logError(error);
		step.setErrorMessage(error, reason);
		step.setErrors(1L);
		step.stopAll();
		step.setOutputDone();
		return false;
	}

	/** A ${variable}, else the value of the field so named in the row, else the value itself. */
	public static String substitute(VariableSpace space, RowMetaInterface rowMeta, Object[] row, String value)
			throws ProcessStudioValueException {
		if (StringUtil.isVariable(value)) {
			return space.environmentSubstitute(value);
		}
		int index = rowMeta == null || value == null ? -1 : rowMeta.indexOfValue(value);
		if (index >= 0 && row != null) {
			return rowMeta.getValueMeta(index).getString(row[index]);
		}
		return value;
	}

	/** Runs the command and waits for it; the lines of its output and error streams are joined with lineSeparator. */
	public static ProcessResult executeProcess(List<String> command, BaseStep step, VariableSpace space,
			String lineSeparator) throws ProcessStudioException {
		try {
			Process process = new ProcessBuilder(command).start();
			process.getOutputStream().close();
			CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream(), lineSeparator));
			String output = read(process.getInputStream(), lineSeparator);
			int status = process.waitFor();
			return new ProcessResult(output, error.join(), status);
		} catch (IOException e) {
			throw new ProcessStudioException("Unable to run " + command.get(0) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProcessStudioException("Interrupted while running " + command.get(0));
		}
	}

	private static String read(InputStream in, String lineSeparator) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.joining(lineSeparator == null ? "" : lineSeparator));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The row grown to the output row's width, with the values of the "<<>>name::value<<>>" output lines in the
	 * rowSize fields that follow the input fields.
	 */
	public static Object[] createOutputRow(Object[] r, int rowSize, String[] outLines, RowMetaInterface outputRowMeta) {
		int start = outputRowMeta.size() - rowSize;
		Object[] row = RowDataUtil.resizeArray(r, Math.max(r.length, outputRowMeta.size()));
		int count = 0;
		for (String line : outLines) {
			line = line.trim();
			if (count < rowSize && line.startsWith("<<>>") && line.endsWith("<<>>") && line.contains("::")) {
				row[start + count++] = line.substring(line.indexOf("::") + 2, line.length() - 4);
			}
		}
		return row;
	}
}
