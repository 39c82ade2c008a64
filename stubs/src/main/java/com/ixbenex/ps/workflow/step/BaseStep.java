// Stand-in for the workflow host's BaseStep (the host is not in this repo): the rows a step reads and writes, its
// variables, its log and its error state. The runner (stubs.host.Runner) feeds the input and collects the output.
package com.ixbenex.ps.workflow.step;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.ResultFile;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowMeta;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseStep {
	private static final Pattern FIELD = Pattern.compile("\\?\\{([^}]+)\\}");

	/** Where a step's rows go: the runner's collector. */
	public interface RowListener {
		void rowWritten(RowMetaInterface rowMeta, Object[] row);

		void errorRowWritten(RowMetaInterface rowMeta, Object[] row, String errorDescriptions, String errorCodes);
	}

	protected boolean first = true;
	protected VariableSpace variables;

	private final StepMeta stepMeta;
	private final WorkflowMeta workflowMeta;
	private RowMetaInterface inputRowMeta = new RowMeta();
	private Iterator<Object[]> input = Collections.emptyIterator();
	private RowListener rowListener;
	private final StringBuilder log = new StringBuilder();
	private final List<ResultFile> resultFiles = new ArrayList<>();
	private long errors;
	private String errorMessage;
	private boolean stopped;

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow) {
		this.stepMeta = stepMeta;
		this.workflowMeta = workflowMeta;
		this.variables = workflowMeta;
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return true;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	}

	/** The runner's side: the rows to read and where written rows go. */
	public void setInput(RowMetaInterface rowMeta, List<Object[]> rows, RowListener listener) {
		this.inputRowMeta = rowMeta;
		this.input = rows.iterator();
		this.rowListener = listener;
	}

	public Object[] getRow() throws ProcessStudioException {
		return !stopped && input.hasNext() ? input.next() : null;
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) throws ProcessStudioStepException {
		rowListener.rowWritten(rowMeta, row);
	}

	public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
			String fieldNames, String errorCodes) throws ProcessStudioStepException {
		rowListener.errorRowWritten(rowMeta, row, errorDescriptions, errorCodes);
	}

	/** Nothing to signal: the runner ends the step when processRow returns false. */
	public void setOutputDone() {
	}

	public String getVariable(String name) {
		return variables.getVariable(name);
	}

	public String environmentSubstitute(String text) {
		return variables.environmentSubstitute(text);
	}

	/** Replaces each ?{field} with that field's value in the row. */
	public String fieldSubstitute(String text, RowMetaInterface rowMeta, Object[] row) throws ProcessStudioValueException {
		if (text == null) {
			return null;
		}
		Matcher m = FIELD.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			int index = rowMeta.indexOfValue(m.group(1));
			String value = index < 0 ? m.group() : rowMeta.getValueMeta(index).getString(row[index]);
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		return m.appendTail(out).toString();
	}

	public StepMeta getStepMeta() {
		return stepMeta;
	}

	public String getStepname() {
		return stepMeta.getName();
	}

	public WorkflowMeta getWorkflowMeta() {
		return workflowMeta;
	}

	public void addResultFile(ResultFile resultFile) {
		resultFiles.add(resultFile);
	}

	public void logError(String message) {
		log("ERROR", message);
	}

	public void logError(String message, Throwable e) {
		StringWriter trace = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(trace));
		}
		log("ERROR", message + (e == null ? "" : System.lineSeparator() + trace));
	}

	public void logDebug(String message) {
		log("DEBUG", message);
	}

	private void log(String level, String message) {
		log.append(getStepname()).append(" - ").append(level).append(" - ").append(message).append(System.lineSeparator());
	}

	public String getLog() {
		return log.toString();
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public long getErrors() {
		return errors;
	}

	public void setErrorMessage(String errorMessage, WorkflowFailureReason reason) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void stopAll() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}
}
