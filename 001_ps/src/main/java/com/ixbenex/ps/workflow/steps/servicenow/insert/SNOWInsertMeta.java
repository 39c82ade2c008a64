/*
 * Holds the settings of a ServiceNow insert step (target form, either a JSON source or mapped
 * input fields, and names for three output fields) and moves them between this object and step
 * XML. getStep and getStepData build the SNOWInsert worker and its SNOWInsertData. loadXML and
 * getXML mirror each other tag by tag. check reports a missing form name or field list, and
 * getFields tells later steps which string fields the step appends to each row.
 */
package com.ixbenex.ps.workflow.steps.servicenow.insert;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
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
import com.ixbenex.ps.workflow.steps.servicenow.utils.ServiceNowFields;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step(id = "ServiceNow_InsertRecord",
image = "com/ixbenex/ps/ServiceNow_InsertRecord.png",
i18nPackageName = "com.ixbenex.ps.workflow.steps.servicenow.insert",
name = "ServiceNow.Insert.StepName",
description = "ServiceNow.Insert.Description",
categoryDescription = "ServiceNow.Category",
documentationUrl = "https://vendor.example",
meteringUnits=5)
public class SNOWInsertMeta extends ServiceNowBaseMeta{
	
	/**
	 * Target form name, resolved as written; check adds a remark when it is blank.
	 */
	private String snFormName;
	/**
	 * Read from XML as true only when the tag text is Y in any letter case, so an absent or other
	 * value gives false.
	 */
	private boolean acceptFieldsAsJSON;
	private String jsonField;
	/**
	 * Starts as an empty list rather than null, so check's isEmpty test and getXML's loop work
	 * before any load. loadXML appends to whatever the list already holds.
	 */
	private List<ServiceNowFields> inputFields=new ArrayList<ServiceNowFields>();
	/**
	 * recordNumber, sysId and result hold the names of the output fields that getFields adds, not
	 * record values; a blank name adds no field.
	 */
	private String recordNumber;
	private String sysId;
	private String result;
	
	public String getSnFormName() {
		return snFormName;
	}
	public void setSnFormName(String snFormName) {
		this.snFormName = snFormName;
	}
	public boolean isAcceptFieldsAsJSON() {
		return acceptFieldsAsJSON;
	}
	public void setAcceptFieldsAsJSON(boolean acceptFieldsAsJSON) {
		this.acceptFieldsAsJSON = acceptFieldsAsJSON;
	}
	public String getJSONField() {
		return jsonField;
	}
	public void setJSONField(String jsonField) {
		this.jsonField = jsonField;
	}
	public List<ServiceNowFields> getInputFields() {
		return inputFields;
	}
	public void setInputFields(List<ServiceNowFields> inputFields) {
		this.inputFields = inputFields;
	}
	public String getRecordNumber() {
		return recordNumber;
	}
	public void setRecordNumber(String recordNumber) {
		this.recordNumber = recordNumber;
	}
	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
	
	private static Class<?> PKG = SNOWInsertMeta.class; // for i18n purposes
	/**
	 * Shared ServiceNow message bundle, used for the remarks in check.
	 */
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
	/**
	 * Fills only the three output field names from the step's message bundle; form name, JSON
	 * settings and input fields keep their current values.
	 */
	@Override
	public void setDefault() {
		
		recordNumber=BaseMessages.getString(PKG, "ServiceNow.Insert.DefaultValue.RecordNumber");
		sysId=BaseMessages.getString(PKG, "ServiceNow.Insert.DefaultValue.SysID");
		result=BaseMessages.getString(PKG, "ServiceNow.Insert.Label.Result");	
		
	}
	


	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new SNOWInsert(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new SNOWInsertData();
	}
	
	@Override
	public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws ProcessStudioXMLException {
		// The base class reads its shared settings first, matching getXML, which writes the base
		// part before these tags.
		super.loadXML( stepnode, databases, metaStore );
		this.snFormName= XMLHandler.getTagValue(stepnode,"snFormName");
		this.acceptFieldsAsJSON="Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode,"acceptFieldsAsJSON"));
		this.jsonField= XMLHandler.getTagValue(stepnode,"jsonField");
		// Each snformfield child under inputFields becomes one ServiceNowFields, kept in document
		// order.
		Node servicenowFieldNodes = XMLHandler.getSubNode( stepnode, "inputFields"  );
		int count = XMLHandler.countNodes( servicenowFieldNodes, "snformfield" );
		for ( int i = 0; i < count; i++ ) { // Read the input fields
			Node snFieldsNode = XMLHandler.getSubNodeByNr( servicenowFieldNodes,
					"snformfield", i );
			ServiceNowFields snField = new ServiceNowFields( snFieldsNode );
			inputFields.add( snField );
		}
		this.recordNumber= XMLHandler.getTagValue(stepnode,"recordNumber");
		this.sysId= XMLHandler.getTagValue(stepnode,"sysId");
		this.result= XMLHandler.getTagValue(stepnode,"result");

	}

	/**
	 * Tags are written with the same names and in the same order that loadXML reads them, so each
	 * setting lands back in its own field on reload.
	 */
	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());		
		retval.append( "      " ).append( XMLHandler.addTagValue("snFormName", snFormName));
		retval.append( "      " ).append( XMLHandler.addTagValue("acceptFieldsAsJSON", this.acceptFieldsAsJSON));
		retval.append( "      " ).append( XMLHandler.addTagValue("jsonField", jsonField));
		retval.append( "      " ).append( "<inputFields>" );
		// Each field writes its own XML inside the inputFields wrapper that loadXML reads back.
		for ( ServiceNowFields snField : inputFields ) {
			retval.append( snField.getXML() );
		}
		retval.append( "      " ).append( "</inputFields>" );
		retval.append( "      " ).append( XMLHandler.addTagValue("recordNumber", recordNumber));
		retval.append( "      " ).append( XMLHandler.addTagValue("sysId", sysId));
		retval.append( "      " ).append( XMLHandler.addTagValue("result", result));

		
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		// After the base checks, this adds one remark for a blank form name and one for an empty
		// field list. Both can appear together, and a complete step adds none here.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		CheckResult cr=null;
		if (StringUtils.isBlank(snFormName)) {
			cr=new CheckResult(
			        4,
			        BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"),
			        stepMeta
			      );
			remarks.add(cr);			
		}
		if (getInputFields().isEmpty()) {
			cr=new CheckResult(
			        4,
			        BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldNameAndFieldValue"),
			        stepMeta
			      );
			remarks.add(cr);
			
		}

	}

	/**
	 * Appends up to three string fields, in the order record number, sys id, result, each with
	 * this step's name as origin. For example, with sysId blank and the other two set, only two
	 * fields are added.
	 */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {

		if (StringUtils.isNotBlank(recordNumber)) {
			ValueMetaInterface v = new ValueMetaString(recordNumber);
			v.setOrigin(name);
			inputRowMeta.addValueMeta(v);
		}
		
		if (StringUtils.isNotBlank(sysId)) {
			ValueMetaInterface v = new ValueMetaString(sysId);
			v.setOrigin(name);
			inputRowMeta.addValueMeta(v);
		}
		
		if (StringUtils.isNotBlank(result)) {
			ValueMetaInterface v = new ValueMetaString(result);
			v.setOrigin(name);
			inputRowMeta.addValueMeta(v);
		}

		
	}
	
	

}
