/*
 * Configures the ServiceNow delete step: on top of the shared connection settings it holds a table
 * (form) name plus a criteria field and value that must select exactly one record to remove. The
 * @Step annotation registers it under the id ServiceNow_DeleteRecord, and getStep and getStepData
 * create the SNOWDelete runner and its SNOWDeleteData, which read these settings through the
 * getters for each row. loadXML and getXML delegate to the base class first and then handle three
 * extra tags, and check appends remarks for blank extra settings after the base remarks.
 */
package com.ixbenex.ps.workflow.steps.servicenow.delete;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * 
 * Meta class contains meta data to store and represent the fields which are
 * configurable/editable by user.
 * 
 *
 */
@Step(id = "ServiceNow_DeleteRecord", name = "ServiceNow.Delete.StepName", description = "ServiceNow.Delete.Description", categoryDescription = "ServiceNow.Category", i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.delete", image = "com/ixbenex/ps/ServiceNow_DeleteRecord.png", documentationUrl= "https://docs.example",meteringUnits=5)
public class SNOWDeleteMeta extends ServiceNowBaseMeta {

	/**
	 * Table name placed after /api/now/table/ in both request paths; SNOWDelete takes it verbatim
	 * from the getter, with no per-row resolution.
	 */
	private String snFormName;
	/**
	 * Field used in the lookup query, resolved per row by SNOWDelete through CheckValidations;
	 * with field number and value INC001 the lookup URL ends in ?sysparm_query=number=INC001.
	 */
	private String criteriaField;
	/**
	 * Value matched against criteriaField; if the lookup returns more than one record or none,
	 * SNOWDelete throws the Multiple or None records error instead of deleting.
	 */
	private String criteriaValue;
	

	/**
	 * Same message class as the base meta, so every error text here comes from the shared
	 * ServiceNowBaseMessages keys.
	 */
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * @return the criteriaField
	 */
	public String getCriteriaField() {
		return criteriaField;
	}

	/**
	 * @param criteriaField
	 *            the criteriaField to set
	 */
	public void setCriteriaField(String criteriaField) {
		this.criteriaField = criteriaField;
	}

	/**
	 * @return the criteriaValue
	 */
	public String getCriteriaValue() {
		return criteriaValue;
	}

	/**
	 * @param criteriaValue
	 *            the criteriaValue to set
	 */
	public void setCriteriaValue(String criteriaValue) {
		this.criteriaValue = criteriaValue;
	}

	/**
	 * @return the snFormName
	 */
	public String getSnFormName() {
		return snFormName;
	}

	/**
	 * @param snFormName
	 *            the snFormName to set
	 */
	public void setSnFormName(String snFormName) {
		this.snFormName = snFormName;
	}

	/**
	 * Each call builds a new SNOWDelete for the given step copy and workflow.
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new SNOWDelete(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	/**
	 * A new data object for each step; SNOWDelete fills its input and output row meta when the
	 * first row arrives.
	 */
	@Override
	public StepDataInterface getStepData() {
		return new SNOWDeleteData();
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {
		// Base tags are read first; the three tag names below must match those written by getXML,
		// or the settings come back null.
		super.loadXML(stepnode, databases, metaStore);
		this.snFormName = XMLHandler.getTagValue(stepnode, "snFormName");
		this.criteriaField = XMLHandler.getTagValue(stepnode, "criteriaField");
		this.criteriaValue = XMLHandler.getTagValue(stepnode, "criteriaValue");
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		// Base XML first, then the delete-specific tags, in the same order loadXML reads them.
		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("snFormName", this.snFormName));
		retval.append("      ").append(XMLHandler.addTagValue("criteriaField", this.criteriaField));
		retval.append("      ").append(XMLHandler.addTagValue("criteriaValue", this.criteriaValue));
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		// These checks see only the configured text, so a criteria value that resolves to blank at
		// run time is caught later by validateStepFields in SNOWDelete.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		CheckResult checkResult = null;
		if (StringUtils.isBlank(this.snFormName)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"), stepMeta);
			remarks.add(checkResult);
		}
		if (StringUtils.isBlank(this.criteriaField)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaField"), stepMeta);
			remarks.add(checkResult);
		}
		if (StringUtils.isBlank(this.criteriaValue)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaValue"), stepMeta);
			remarks.add(checkResult);
		}
	}
}
