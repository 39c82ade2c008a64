/*
 * Holds the settings of the increase-disk step, namely disk name, new size and size unit, on top
 * of the shared VMware connection settings of its base class. It creates the running step and its
 * data object, saves and loads the settings as XML tags and reports design-time remarks. Values
 * are kept as plain strings; whether the size is numeric and the unit is known is checked only
 * when the step runs.
 */
package com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize;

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

@Step(	id = "VMware_IncreaseHardDiskSize", 
		meteringUnits = 5, 
		i18nPackageName = "com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize", 
		name = "VMware.IncreaseDisk.StepName", 
		description = "VMware.IncreaseDisk.Description", 
		categoryDescription = "VMware.IncreaseDisk.Category", 
		image = "com/ixbenex/ps/VMware_IncreaseHardDiskSize.svg", 
		documentationUrl = "www.stepdocs.example")
public class IncreaseHardDiskSizeMeta extends VMwareBaseMeta {

	/**
	 * Kept exactly as entered and resolved against each row at run time, so no parsing happens
	 * here.
	 */
	private String hardDiskName;

	private String newHardDiskSize;

	private String increaseDiskSizeUnit;

	private static Class<?> PKG = IncreaseHardDiskSizeMeta.class;

	public String getHardDiskName() {

		return hardDiskName;

	}

	public void setHardDiskName(String hardDiskName) {

		this.hardDiskName = hardDiskName;

	}

	public String getNewHardDiskSize() {

		return newHardDiskSize;

	}

	public void setNewHardDiskSize(String newHardDiskSize) {

		this.newHardDiskSize = newHardDiskSize;

	}

	public String getIncreaseDiskSizeUnit() {

		return increaseDiskSizeUnit;

	}

	public void setIncreaseDiskSizeUnit(String increaseDiskSizeUnit) {

		this.increaseDiskSizeUnit = increaseDiskSizeUnit;

	}

	/**
	 * Each step copy gets its own IncreaseHardDiskSize instance built from this metadata.
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {

		return new IncreaseHardDiskSize(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);

	}

	@Override
	public StepDataInterface getStepData() {

		return new IncreaseHardDiskSizeData();

	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {

		// The same three flags are passed to the base in getXML and check, so the base reads,
		// writes and checks a matching set of settings.
		super.loadXML(stepnode, databases, metaStore, true, false, false);

		// Tag names must match those written in getXML, or saved settings load as null.
		this.hardDiskName = XMLHandler.getTagValue(stepnode, "hardDiskName");

		this.newHardDiskSize = XMLHandler.getTagValue(stepnode, "newHardDiskSize");

		this.increaseDiskSizeUnit = XMLHandler.getTagValue(stepnode, "increaseDiskSizeUnit");

	}

	@Override
	public String getXML() throws ProcessStudioException {

		StringBuilder retval = new StringBuilder();

		// Base connection tags come first, then this step's three settings, each indented by six
		// spaces.
		retval.append(super.getXML(true, false, false));

		retval.append("      ").append(XMLHandler.addTagValue("hardDiskName", this.hardDiskName));

		retval.append("      ").append(XMLHandler.addTagValue("newHardDiskSize", this.newHardDiskSize));

		retval.append("      ").append(XMLHandler.addTagValue("increaseDiskSizeUnit", this.increaseDiskSizeUnit));

		return retval.toString();

	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {

		// Base remarks cover the connection settings; only blankness of this step's own three
		// settings is checked below.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore, true, false, false);

		// Each blank setting adds its own error remark, so a step with none of the three filled in
		// reports three errors.
		CheckResult checkResult = null;

		// Result type 4 marks an error remark
		if (StringUtils.isBlank(this.hardDiskName)) {

			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.HardDiskName"), stepMeta);

			remarks.add(checkResult);

		}

		if (StringUtils.isBlank(this.newHardDiskSize)) {

			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "VMware.IncreaseDisk.Missing.NewHardDiskSize"), stepMeta);

			remarks.add(checkResult);

		}

		if (StringUtils.isBlank(this.increaseDiskSizeUnit)) {

			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages
					.getString(PKG, "VMware.IncreaseDisk.Missing.IncreaseSizeByUnit"), stepMeta);

			remarks.add(checkResult);

		}

	}

}
