/*
 * Holds the settings of a step that changes a virtual machine's memory size: a new size and its
 * unit, on top of the connection and VM fields kept by VMwareBaseMeta. The framework calls getStep
 * and getStepData to build the running step and its data object. It calls loadXML and getXML to
 * move the settings to and from the step's XML, and check to report missing values at design time.
 * loadXML, getXML and check all pass the base class the same flags (true, false, false), so the
 * base fields are read, written and checked alike.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemorysize;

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
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step under id VMware_ModifyMemorySize. The name, description and category values
 * are message keys looked up in the i18nPackageName bundle, not display text.
 */
@Step(id  = "VMware_ModifyMemorySize", meteringUnits = 5,
	i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.modifymemorysize",
	name = "VMware.ModifyMemorySize.StepName",
	description = "VMware.ModifyMemorySize.Description",
	categoryDescription = "VMware.ModifyMemorySize.Category",
	image = "com/ixbenex/ps/VMware_ModifyMemorySize.svg",
	documentationUrl = "www.vendor.example")
public class ModifyMemorySizeMeta extends VMwareBaseMeta {

	/**
	 * Kept as plain text. check only tests that it is not blank, so a non-numeric value still
	 * passes check.
	 */
	private String newMemorySize;
	private String modifyMemorySizeUnit;

	/**
	 * Bundle anchor for the BaseMessages lookups in check.
	 */
	private static Class<?> PKG = ModifyMemorySizeMeta.class;

	public String getNewMemorySize() {
		return newMemorySize;
	}
	public void setNewMemorySize(String newMemorySize) {
		this.newMemorySize = newMemorySize;
	}

	public String getModifyMemorySizeUnit() {
		return modifyMemorySizeUnit;
	}
	public void setModifyMemorySizeUnit(String modifyMemorySizeUnit) {
		this.modifyMemorySizeUnit = modifyMemorySizeUnit;
	}

	@Override
	public StepInterface getStep(	StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
									WorkflowMeta workflowMeta, Workflow workflow ) {
		return new ModifyMemorySize( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
	}

	@Override
	public StepDataInterface getStepData() {
		return new ModifyMemorySizeData();
	}

	@Override
	public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore )
		throws ProcessStudioXMLException {
		// Base settings are read with the same flags that getXML writes with. The two tag names
		// read below must match the ones written in getXML, or the values are lost on reload.
		super.loadXML( stepnode, databases, metaStore, true, false, false );
		newMemorySize = XMLHandler.getTagValue( stepnode, "newMemorySize" );
		modifyMemorySizeUnit = XMLHandler.getTagValue( stepnode, "modifyMemorySizeUnit" );
  	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		// The base XML comes first, then one tag per setting, each indented by six spaces.
		retval.append( super.getXML( true, false, false ) );
		retval.append( "      " ).append( XMLHandler.addTagValue( "newMemorySize", newMemorySize ) );
		retval.append( "      " ).append( XMLHandler.addTagValue( "modifyMemorySizeUnit", modifyMemorySizeUnit ) );
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
					  RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
					  Repository repository, IMetaStore metaStore ) {
		super.check( remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false );
		CheckResult checkResult = null;
		// result type 4 marks an error remark
		if ( StringUtils.isBlank( newMemorySize ) ) {
			checkResult = new CheckResult( CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString( PKG, "VMware.ModifyMemorySize.Missing.NewMemorySize" ),
					stepMeta );
			remarks.add( checkResult );
		}
		// The two tests are independent. With both settings blank (null, empty or whitespace), two
		// error remarks are added. With both set, this method adds nothing beyond the base class's
		// remarks.
		if ( StringUtils.isBlank( modifyMemorySizeUnit ) ) {
			checkResult = new CheckResult( CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString( PKG, "VMware.ModifyMemorySize.Missing.ModifyMemorySizeByUnit" ),
					stepMeta );
			remarks.add( checkResult );
		}
	}
}
