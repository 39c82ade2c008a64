// Stand-in for the workflow host's WorkflowMeta (the host is not in this repo): the steps and hops of a workflow,
// its variables, and the fields arriving at a step (those of the runner's input).
package com.ixbenex.ps.workflow;

import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.parameters.UnknownParamException;
import com.ixbenex.ps.core.row.RowMeta;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.workflow.step.StepMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WorkflowMeta implements VariableSpace {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private final String name;
	private final Map<String, String> variables = new ConcurrentHashMap<>();
	private final List<StepMeta> steps = new ArrayList<>();
	private final List<WorkflowHopMeta> hops = new ArrayList<>();
	private RowMetaInterface inputFields = new RowMeta();

	public WorkflowMeta(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getVariable(String variableName) {
		return variables.get(variableName);
	}

	@Override
	public void setVariable(String variableName, String value) {
		variables.put(variableName, value);
	}

	@Override
	public String environmentSubstitute(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String value = variables.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		return m.appendTail(out).toString();
	}

	/** A workflow parameter (a variable given to the workflow) is secret when its value is kept encrypted. */
	public boolean getParameterSecret(String parameter) throws UnknownParamException {
		String value = variables.get(parameter);
		if (value == null) {
			throw new UnknownParamException("Unknown parameter: " + parameter);
		}
		return value.startsWith(Encr.PREFIX);
	}

	public void addStep(StepMeta stepMeta) {
		steps.add(stepMeta);
	}

	public List<StepMeta> getSteps() {
		return steps;
	}

	public List<StepMeta> getSelectedSteps() {
		return steps.stream().filter(StepMeta::isSelected).collect(Collectors.toList());
	}

	public StepMeta findStep(String stepName) {
		return steps.stream().filter(s -> s.getName().equalsIgnoreCase(stepName)).findFirst().orElse(null);
	}

	public void addWorkflowHop(WorkflowHopMeta hop) {
		hops.add(hop);
	}

	public List<WorkflowHopMeta> getWorkflowHops() {
		return hops;
	}

	/** The fields that arrive at every step: the runner's input fields. */
	public void setInputFields(RowMetaInterface fields) {
		inputFields = fields;
	}

	public RowMetaInterface getPrevStepFields(String stepName) throws ProcessStudioStepException {
		return inputFields.clone();
	}

	public RowMetaInterface getPrevStepFields(StepMeta stepMeta) throws ProcessStudioStepException {
		return inputFields.clone();
	}
}
