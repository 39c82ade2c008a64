package com.ixbenex.ps.workflow.steps.vmware;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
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
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * The Class VMwareBaseMeta.
 */
public class VMwareBaseMeta extends BaseStepMeta implements StepMetaInterface {

	/** The v center server. */
	protected String vCenterServer;

	/** The v center user id. */
	protected String vCenterUsername;

	/** The v center port. */
	protected String vCenterPort;

	/** The accept value as text var. */
	protected boolean acceptValueAsTextVar;

	/** The v center password. */
	protected String vCenterPassword;

	/** The VM name. */
	private String virtualMachineName;

	/** The template name. */
	private String templateName;

	/** The snapshot created date. */
	private String snapshotCreatedDate;

	/** The snapshot name. */
	private String snapshotName;

	/** The constant PKG_BASE. */
	private static Class<?> PKG_BASE = VMwareBaseMeta.class;

	/**
	 * Gets the v center server.
	 *
	 * @return the v center server
	 */
	public String getvCenterServer() {
		// Shared settings for VMware steps: connection fields plus optional VM, template and
		// snapshot fields whose XML load, save and check are switched by flags from each subclass.
		return vCenterServer;
	}

	/**
	 * Sets the v center server.
	 *
	 * @param vCenterServer
	 *            the new v center server
	 */
	public void setvCenterServer(String vCenterServer) {
		this.vCenterServer = vCenterServer;
	}

	/**
	 * Gets the vCenterPort.
	 *
	 * @return the vCenterPort
	 */
	public String getvCenterPort() {
		return vCenterPort;
	}

	/**
	 * Sets the vCenterPort.
	 *
	 * @param vCenterPort
	 *            the new vCenterPort
	 */
	public void setvCenterPort(String vCenterPort) {
		this.vCenterPort = vCenterPort;
	}

	/**
	 * Gets the v center user id.
	 *
	 * @return the v center user id
	 */
	public String getvCenterUsername() {
		return vCenterUsername;
	}

	/**
	 * Sets the v center user id.
	 *
	 * @param vCenterUsername
	 *            the new v center user id
	 */
	public void setvCenterUsername(String vCenterUsername) {
		this.vCenterUsername = vCenterUsername;
	}

	/**
	 * Checks if is accept value as text var.
	 *
	 * @return true, if is accept value as text var
	 */
	public boolean isAcceptValueAsTextVar() {
		return acceptValueAsTextVar;
	}

	/**
	 * Sets the checks if is accept value as text var.
	 *
	 * @param acceptValueAsTextVar
	 *            the new checks if is accept value as text var
	 */
	public void setIsAcceptValueAsTextVar(boolean acceptValueAsTextVar) {
		this.acceptValueAsTextVar = acceptValueAsTextVar;
	}

	/**
	 * Gets the v center password.
	 *
	 * @return the v center password
	 */
	public String getvCenterPassword() {
		return vCenterPassword;
	}

	/**
	 * Sets the v center password.
	 *
	 * @param vCenterPassword
	 *            the new v center password
	 */
	public void setvCenterPassword(String vCenterPassword) {
		this.vCenterPassword = vCenterPassword;
	}

	/**
	 * Gets the VM name.
	 *
	 * @return the VM name
	 */
	public String getVirtualMachineName() {
		return virtualMachineName;
	}

	/**
	 * Sets the VM name.
	 *
	 * @param virtualMachineName
	 *            the new VM name
	 */
	public void setVirtualMachineName(String virtualMachineName) {
		this.virtualMachineName = virtualMachineName;
	}

	/**
	 * Gets the template name.
	 *
	 * @return the template name
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Sets the template name.
	 *
	 * @param templateName
	 *            the new template name
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Gets the snapshot created date.
	 *
	 * @return the snapshot created date
	 */
	public String getSnapshotCreatedDate() {
		return snapshotCreatedDate;
	}

	/**
	 * Sets the snapshot created date.
	 *
	 * @param snapshotCreatedDate
	 *            the new snapshot created date
	 */
	public void setSnapshotCreatedDate(String snapshotCreatedDate) {
		this.snapshotCreatedDate = snapshotCreatedDate;
	}

	/**
	 * Gets the snapshot name.
	 *
	 * @return the snapshot name
	 */
	public String getSnapshotName() {
		return snapshotName;
	}

	/**
	 * Sets the snapshot name.
	 *
	 * @param snapshotName
	 *            the new snapshot name
	 */
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	/**
	 * Sets the default.
	 */
	public void setDefault() {
		// The default port comes from the message bundle, not from a constant in this class.
		vCenterPort = BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.DefaultValue.vCenterPort");

		// DateTimeFormatter object
		DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy h:mm:ss a");

		// current Date and Time
		LocalDateTime localDateTime = LocalDateTime.now();
		snapshotCreatedDate = dtFormatter.format(localDateTime);
	}

	/* (non-Javadoc)
	 * @see com.ixbenex.ps.workflow.step.StepMetaInterface#getStep(com.ixbenex.ps.workflow.step.StepMeta, com.ixbenex.ps.workflow.step.StepDataInterface, int, com.ixbenex.ps.workflow.WorkflowMeta, com.ixbenex.ps.workflow.Workflow)
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		// Returns null; concrete step metas are expected to supply the real step.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ixbenex.ps.workflow.step.StepMetaInterface#getStepData()
	 */
	@Override
	public StepDataInterface getStepData() {
		// Returns null for the same reason as getStep.
		return null;
	}

	/**
	 * Load XML.
	 *
	 * @param stepnode
	 *            the stepnode
	 * @param databases
	 *            the databases
	 * @param metaStore
	 *            the meta store
	 * @throws ProcessStudioXMLException
	 *             the process studio XML exception
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore, boolean loadVmName, boolean loadTemplateName, boolean loadSnapshotFields)
			throws ProcessStudioXMLException {
		super.loadXML(stepnode, databases, metaStore);
		vCenterServer = XMLHandler.getTagValue(stepnode, "vCenterServer");
		vCenterPort = XMLHandler.getTagValue(stepnode, "vCenterPort");
		vCenterUsername = XMLHandler.getTagValue(stepnode, "vCenterUsername");
		// Only a case-insensitive "Y" turns the flag on; a missing tag reads as false.
		acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));
		vCenterPassword = XMLHandler.getTagValue(stepnode, "vCenterPassword");
		// The password is decrypted only when it was stored as text, is not empty and is not a
		// variable reference; variables keep their raw form so they can be resolved at run time.
		if (acceptValueAsTextVar && StringUtils.isNotEmpty(vCenterPassword) && !StringUtil.isVariable(vCenterPassword)) {
			vCenterPassword = Encr.decryptPasswordOptionallyEncrypted(vCenterPassword);
		}
		if (loadVmName) {
			virtualMachineName = XMLHandler.getTagValue(stepnode, "virtualMachineName");
		}
		if (loadTemplateName) {
			templateName = XMLHandler.getTagValue(stepnode, "templateName");
		}
		// The snapshot date and name are read together, matching how getXML writes them.
		if (loadSnapshotFields) {
			snapshotCreatedDate = XMLHandler.getTagValue(stepnode, "snapshotCreatedDate");
			snapshotName = XMLHandler.getTagValue(stepnode, "snapshotName");
		}

	}

	/**
	 * Gets the xml.
	 *
	 * @return the xml
	 * @throws ProcessStudioException
	 *             the process studio exception
	 */
	public String getXML(boolean doGetVmName, boolean doGetTemplateName, boolean doGetSnapshotFields) throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("vCenterServer", vCenterServer));
		retval.append("      ").append(XMLHandler.addTagValue("vCenterPort", vCenterPort));
		retval.append("      ").append(XMLHandler.addTagValue("vCenterUsername", vCenterUsername));
		retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", acceptValueAsTextVar));
		String passwordValue = null;
		// The flag passed in is negated, mirroring the decrypt condition in loadXML.
		passwordValue = CommonUtil.optionallyEncrSecureComboVal(!acceptValueAsTextVar, vCenterPassword);
		retval.append("      ").append(XMLHandler.addTagValue("vCenterPassword", passwordValue));
		if (doGetVmName) {
			retval.append("      ").append(XMLHandler.addTagValue("virtualMachineName", virtualMachineName));
		}
		if (doGetTemplateName) {
			retval.append("      ").append(XMLHandler.addTagValue("templateName", templateName));
		}
		if (doGetSnapshotFields) {
			retval.append("      ").append(XMLHandler.addTagValue("snapshotCreatedDate", snapshotCreatedDate));
			retval.append("      ").append(XMLHandler.addTagValue("snapshotName", snapshotName));
		}

		return retval.toString();
	}

	/**
	 * Base check.
	 *
	 * @param remarks
	 *            the remarks
	 * @param workflowMeta
	 *            the workflow meta
	 * @param stepMeta
	 *            the step meta
	 * @param prev
	 *            the prev
	 * @param input
	 *            the input
	 * @param output
	 *            the output
	 * @param info
	 *            the info
	 * @param space
	 *            the space
	 * @param repository
	 *            the repository
	 * @param metaStore
	 *            the meta store
	 */
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
			VariableSpace space, Repository repository, IMetaStore metaStore, boolean checkVmName, boolean checkTemplateName, boolean checkSnapshotDate) {
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		CheckResult checkResult = null;
		if (StringUtils.isBlank(vCenterServer)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterServer"), stepMeta);
			remarks.add(checkResult);
		}
		if (StringUtils.isBlank(vCenterPort)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPort"), stepMeta);
			remarks.add(checkResult);
		}
		if (StringUtils.isBlank(vCenterUsername)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterUsername"), stepMeta);
			remarks.add(checkResult);
		}
		// The password uses isEmpty, not isBlank, so a password made only of spaces still passes.
		if (StringUtils.isEmpty(vCenterPassword)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.vCenterPassword"), stepMeta);
			remarks.add(checkResult);
		}
		if (checkVmName && StringUtils.isBlank(virtualMachineName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.VirtualMachineName"), stepMeta);
			remarks.add(checkResult);
		}
		if (checkTemplateName && StringUtils.isBlank(templateName)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Missing.TemplateName"), stepMeta);
			remarks.add(checkResult);
		}
		// The error is raised only when both the snapshot date and the snapshot name are blank;
		// either one alone is enough.
		if (checkSnapshotDate && StringUtils.isBlank(getSnapshotCreatedDate()) && StringUtils.isBlank(getSnapshotName())) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.InputEntry"), stepMeta);
			remarks.add(checkResult);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixbenex.ps.workflow.step.StepMetaInterface#isPropertySupported(com.ixbenex.ps.workflow.step.StepMetaProperty)
	 */
	@Override
	public boolean isPropertySupported(StepMetaProperty property) {
		// Loop and error handling are always reported as supported; every other property is left
		// to the base class.
		switch (property) {
		case SUPPORTS_LOOP:
		case SUPPORTS_ERROR_HANDLING:
			return true;
		default:
			return super.isPropertySupported(property);
		}
	}

}
