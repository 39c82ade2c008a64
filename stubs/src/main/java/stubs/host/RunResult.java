// Part of the stand-in host's runner: what one run of a step gave (output rows, error rows, log, error state).
package stubs.host;

import com.ixbenex.ps.core.exception.ProcessStudioValueException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.workflow.step.BaseStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunResult implements BaseStep.RowListener {
	/** A row the step sent to its error output, with the error's description and code. */
	public record ErrorRow(List<String> values, String message, String code) {
	}

	private List<String> fields = new ArrayList<>();
	private final List<List<String>> rows = new ArrayList<>();
	private final List<ErrorRow> errors = new ArrayList<>();
	private boolean initialized;
	private boolean failed;
	private String log = "";

	@Override
	public void rowWritten(RowMetaInterface rowMeta, Object[] row) {
		fields = Arrays.asList(rowMeta.getFieldNames());
		rows.add(strings(rowMeta, row));
	}

	@Override
	public void errorRowWritten(RowMetaInterface rowMeta, Object[] row, String errorDescriptions, String errorCodes) {
		errors.add(new ErrorRow(strings(rowMeta, row), errorDescriptions, errorCodes));
	}

	void finish(boolean initialized, boolean failed, String log) {
		this.initialized = initialized;
		this.failed = failed;
		this.log = log;
	}

	private static List<String> strings(RowMetaInterface rowMeta, Object[] row) {
		List<String> values = new ArrayList<>();
		for (int i = 0; row != null && i < rowMeta.size() && i < row.length; i++) {
			try {
				values.add(rowMeta.getValueMeta(i).getString(row[i]));
			} catch (ProcessStudioValueException e) {
				values.add(String.valueOf(row[i]));
			}
		}
		return values;
	}

	public List<String> fields() {
		return fields;
	}

	public List<List<String>> rows() {
		return rows;
	}

	/** The value of the named output field in the given output row. */
	public String value(int row, String field) {
		int index = fields.indexOf(field);
		if (index < 0) {
			throw new IllegalArgumentException("No output field " + field + " in " + fields);
		}
		return rows.get(row).get(index);
	}

	public List<ErrorRow> errors() {
		return errors;
	}

	public boolean initialized() {
		return initialized;
	}

	/** The step did not start, or reported errors and stopped. */
	public boolean failed() {
		return failed;
	}

	public String log() {
		return log;
	}
}
