/*
 * Holds the settings of a ServiceNow input step (server, user name, password, form, criteria,
 * batch size and a list of output fields) and moves them to and from the step's XML. loadXML and
 * getXML use the same tag names, so a value saved by one is read back by the other. The password
 * is decrypted on load and encrypted on save, unless it is a variable reference. check reports
 * each missing setting as its own error, and getFields adds one string column per output field
 * that has a value. getStep and getStepData create the runtime step and its data object.
 */
package com.ixbenex.ps.workflow.steps.servicenow.input;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepIOMeta;
import com.ixbenex.ps.workflow.step.StepIOMetaInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step under the id ServiceNow_Input. The name, description and category are message
 * keys resolved in the i18n package given here.
 */
@Step(
	id = "ServiceNow_Input", 
	i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.input", 
	name = "ServiceNow.Input.StepName", 
	description = "ServiceNow.Input.Description", 
	categoryDescription = "ServiceNow.Category", 
	image = "com/ixbenex/ps/ServiceNow_Input.png", 
	documentationUrl = "https://docs.example", 
	meteringUnits = 5)
public class SNOWInputMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Server, user name and password are protected, unlike the other settings, so subclasses can
	 * reach them directly.
	 */
	protected String snServer;

	protected String snUserName;

	/**
	 * Holds the plain password after loadXML, and getXML encrypts it again on save; a variable
	 * reference is held and written as it is.
	 */
	protected String snPassword;

	private String snFormName;

	/**
	 * check requires this to be non-blank, and loadXML and getXML carry its text unchanged.
	 */
	private String criteriaField;

	/**
	 * Kept as text, and setDefault fills it with a default from the message bundle; check only
	 * requires it to be non-blank.
	 */
	private String fetchRecordsBatchSize;

	/**
	 * Starts empty; loadXML appends one entry per snformfield node, and getXML writes them back in
	 * list order.
	 */
	private List<ServiceNowFields> outputFields = new ArrayList<>();

	/**
	 * PKG resolves messages owned by this step, while PKG_BASE resolves those shared by the
	 * ServiceNow steps, such as the missing-credential errors.
	 */
	private static Class<?> PKG = SNOWInputMeta.class;

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	public String getSnServer() {
		return snServer;
	}

	public void setSnServer(String snServer) {
		this.snServer = snServer;
	}

	public String getSnUserName() {
		return snUserName;
	}

	public void setSnUserName(String snUserName) {
		this.snUserName = snUserName;
	}

	public String getSnPassword() {
		return snPassword;
	}

	public void setSnPassword(String snPassword) {
		this.snPassword = snPassword;
	}

	public String getSnFormName() {
		return snFormName;
	}

	public void setSnFormName(String snFormName) {
		this.snFormName = snFormName;
	}

	public String getCriteriaField() {
		return criteriaField;
	}

	public void setCriteriaField(String criteriaField) {
		this.criteriaField = criteriaField;
	}

	public String getFetchRecordsBatchSize() {
		return fetchRecordsBatchSize;
	}

	public void setFetchRecordsBatchSize(String fetchRecordsBatchSize) {
		this.fetchRecordsBatchSize = fetchRecordsBatchSize;
	}

	public List<ServiceNowFields> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(List<ServiceNowFields> outputFields) {
		this.outputFields = outputFields;
	}
	
	/**
	 * Only the batch size gets a default, read from this step's message bundle; the other settings
	 * stay null until they are set or loaded.
	 */
	public void  setDefault() {
		fetchRecordsBatchSize=BaseMessages.getString(PKG,"ServiceNow.Input.DefaultValue.FetchRecordsBatchSize");
	}
	
	/**
	 * Creates a SNOWInput for each step copy, passing the copy number and the workflow through
	 * unchanged.
	 */
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new SNOWInput(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	public StepDataInterface getStepData() {
		return new SNOWInputData();
	}

	public StepIOMetaInterface getStepIOMeta() {
		return new StepIOMeta(false, true, false, false, false, false);
	}

	@Override	
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
					throws ProcessStudioXMLException {
		snServer = XMLHandler.getTagValue(stepnode, "snServer");
		snUserName = XMLHandler.getTagValue(stepnode, "snUserName");
		snPassword  = XMLHandler.getTagValue(stepnode, "snPassword");
		// Empty values and variable references are kept as read, so a variable reference is never
		// passed to the decryptor; only a literal non-empty value is decrypted.
		if(StringUtils.isNotEmpty(snPassword) && !StringUtil.isVariable(snPassword)) {
			snPassword = Encr.decryptPasswordOptionallyEncrypted(snPassword);
		}
		snFormName  = XMLHandler.getTagValue(stepnode, "snFormName");
		criteriaField = XMLHandler.getTagValue(stepnode, "criteriaField");
		fetchRecordsBatchSize = XMLHandler.getTagValue(stepnode, "fetchRecordsBatchSize");
		// Each snformfield child of the outputFields node becomes one ServiceNowFields entry,
		// appended in document order; two such nodes add two entries.
		Node servicenowFieldNodes = XMLHandler.getSubNode(stepnode, "outputFields");
		int count=XMLHandler.countNodes(servicenowFieldNodes,"snformfield");
		for (int i=0; i<count;i++) {
			Node snFieldsNode=XMLHandler.getSubNodeByNr(servicenowFieldNodes,"snformfield",i);
			ServiceNowFields snField=new ServiceNowFields(snFieldsNode);
			outputFields.add(snField);
		}
	}
	
	/**
	 * @return String returns in xml form
	 * @throws ProcessStudioException
	 */
	@Override	
	public String getXML() throws ProcessStudioException {
		StringBuilder retval=new StringBuilder();
		// Starts from the base class XML, then writes each setting as a tag named like its field,
		// using the same names loadXML reads.
		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("snServer", snServer));
		retval.append("      ").append(XMLHandler.addTagValue("snUserName", snUserName));
		// A literal password is encrypted on save. A variable reference or an empty value is
		// written as held in memory.
		retval.append("      ").append(XMLHandler.addTagValue("snPassword",
				StringUtils.isNotEmpty(snPassword) && !StringUtil.isVariable(snPassword)
						? CommonUtil.optionallyEncrSecureComboVal(false, snPassword) : snPassword));
		retval.append("      ").append(XMLHandler.addTagValue("snFormName", snFormName));
		retval.append("      ").append(XMLHandler.addTagValue("criteriaField", criteriaField));
		retval.append("      ").append(XMLHandler.addTagValue("fetchRecordsBatchSize", fetchRecordsBatchSize));
		// Each field writes its own XML inside the outputFields wrapper, which loadXML looks up to
		// count the snformfield nodes.
		retval.append("      ").append("<outputFields>");
		for (ServiceNowFields snField:outputFields)
			retval.append(snField.getXML());
		retval.append("      ").append("</outputFields>");
		return retval.toString();
	}
	
	@Override	
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
					RowMetaInterface prev, String input[], String output[], RowMetaInterface info, VariableSpace space,
					Repository repository, IMetaStore metaStore) {

		// Each check runs on its own and every failure adds a separate error remark, so a step
		// missing both server and user name gets two remarks.
		CheckResult checkResult = null;
		if(StringUtils.isBlank(snServer)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG_BASE,  "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"), stepMeta);
			remarks.add(checkResult);
		}
		if(StringUtils.isBlank(snUserName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG_BASE,  "ServiceNowBaseMessages.Missing.Username"), stepMeta);
			remarks.add(checkResult);
		}
		// Password and form name are tested with isEmpty, so a value of only spaces passes here,
		// while the server, user name, criteria and batch size checks use isBlank and reject it.
		if(StringUtils.isEmpty(snPassword)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG_BASE,  "ServiceNowBaseMessages.Missing.Password"), stepMeta);
			remarks.add(checkResult);
		}
		if(StringUtils.isEmpty(snFormName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG_BASE,  "ServiceNowBaseMessages.Missing.FormName"), stepMeta);
			remarks.add(checkResult);
		}
		if(StringUtils.isBlank(criteriaField)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG,  "ServiceNow.Input.Missing.CriteriaQuery"), stepMeta);
			remarks.add(checkResult);	
		}
		if(StringUtils.isBlank(fetchRecordsBatchSize)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG,"ServiceNow.Input.Missing.FetchRecordsBatchSize"), stepMeta);
			remarks.add(checkResult);
		}
		// An empty output field list is reported as an error too, since the step would then add no
		// columns.
		if(getOutputFields().isEmpty()) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG,"ServiceNow.Input.Missing.TableFields.FieldNameAndOutputField"), stepMeta);
			remarks.add(checkResult);
		}
	}
	
	/**
	 * Adds a string field to the row for each output field that has a value.
	 */
	@Override	
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
					VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {
		// The column is named after the field's value, not its name; a field with a blank value
		// adds no column, so three fields with one blank value add two string columns.
		for (ServiceNowFields snField : outputFields) {
			if (StringUtils.isNotBlank(snField.getFieldValue())) {
				ValueMetaInterface v = new ValueMetaString(snField.getFieldValue());
				v.setOrigin(name);
				inputRowMeta.addValueMeta(v);
			}
		}
	}
	
	@Override	
	public boolean isPropertySupported(StepMetaProperty property) {
		// Loop, error handling and debug are switched off for this step; every other property is
		// answered by the base class.
		switch( property ) {
			case SUPPORTS_LOOP:
			case SUPPORTS_ERROR_HANDLING:
			case SUPPORTS_DEBUG:
				return false;
		}
		return super.isPropertySupported(property);
	}

}
