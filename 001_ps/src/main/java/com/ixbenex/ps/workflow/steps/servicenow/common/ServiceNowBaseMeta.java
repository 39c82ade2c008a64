/*
 * Holds the ServiceNow connection settings shared by ServiceNow steps (server, user name, password
 * and a flag governing password handling) and writes them to and reads them from step XML. loadXML
 * reads the four tags and conditionally decrypts the password, getXML writes them with the
 * password passed through CommonUtil, and check adds one error remark per missing setting.
 * Subclasses such as SNOWDeleteMeta call super for loadXML, getXML and check, add their own fields
 * and supply the concrete step and data objects.
 */
package com.ixbenex.ps.workflow.steps.servicenow.common;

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
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * 
 * Meta part of step which contains meta data to store and represent the fields
 * which are configurable/editable by user.
 * 
 *
 */
public class ServiceNowBaseMeta extends BaseStepMeta implements StepMetaInterface {

	protected String snServer;
	protected String snUserName;
	protected String snPassword;
	/**
	 * Drives password handling: loadXML decrypts only when it is true, and getXML passes its
	 * negation to CommonUtil.optionallyEncrSecureComboVal.
	 */
	protected boolean acceptValueAsTextVar;
	/**
	 * Class handed to BaseMessages.getString to look up the error texts used by check.
	 */
	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	public String getSnServer() {
		return snServer;
	}

	public void setSnServer(String sNServer) {
		this.snServer = sNServer;
	}

	public String getSnUserName() {
		return snUserName;
	}

	public void setSnUserName(String sNUserName) {
		this.snUserName = sNUserName;
	}

	public String getSnPassword() {
		return snPassword;
	}

	public void setSnPassword(String sNPassword) {
		this.snPassword = sNPassword;
	}

	public boolean isAcceptValueAsTextVar() {
		return acceptValueAsTextVar;
	}

	public void setIsAcceptValueAsTextVar(boolean acceptValueAsTextVar) {
		this.acceptValueAsTextVar = acceptValueAsTextVar;
	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return null;
	}

	@Override
	public StepDataInterface getStepData() {
		return null;
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {
		this.snServer = XMLHandler.getTagValue(stepnode, "snServer");
		this.snUserName = XMLHandler.getTagValue(stepnode, "snUserName");
		// Any value other than Y or y, including a missing tag, leaves the flag false, because the
		// constant is the receiver of equalsIgnoreCase.
		this.acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));
		this.snPassword = XMLHandler.getTagValue(stepnode, "snPassword");
		// Decrypts only when the flag is set, the password is non-empty and it is not a variable
		// reference; a variable reference is kept verbatim so it can still be resolved against the
		// step's variables at run time.
		if(this.acceptValueAsTextVar && StringUtils.isNotEmpty(this.snPassword) && !StringUtil.isVariable(this.snPassword)) {
			this.snPassword = Encr.decryptPasswordOptionallyEncrypted(this.snPassword);
		}
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("snServer", this.snServer));
		retval.append("      ").append(XMLHandler.addTagValue("snUserName", this.snUserName));
		retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", this.acceptValueAsTextVar));
		String passwordValue = null;
		// The written snPassword value depends on acceptValueAsTextVar through the negated flag;
		// loadXML reads this same tag back.
		passwordValue = CommonUtil.optionallyEncrSecureComboVal(!this.acceptValueAsTextVar,this.snPassword);
		retval.append("      ").append(XMLHandler.addTagValue("snPassword", passwordValue));
		retval.append(super.getXML());
		
		return retval.toString();
	}
	
	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {

		// Parent remarks come first; each missing setting then adds its own error, so a step
		// lacking all three gets three remarks.
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		CheckResult checkResult = null;
		// isBlank flags null, empty and whitespace-only values, e.g. a server of three spaces is
		// reported.
		if (StringUtils.isBlank(this.snServer)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"), stepMeta);
			remarks.add(checkResult);
		}
		if (StringUtils.isBlank(this.snUserName)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username"), stepMeta);
			remarks.add(checkResult);
		}
		// The password uses isEmpty, not isBlank, so a password of one space passes while a user
		// name of one space is reported.
		if (StringUtils.isEmpty(this.snPassword)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"), stepMeta);
			remarks.add(checkResult);
		}
	}

	@Override
	public void setDefault() {
	}
	
	@Override
	public boolean isPropertySupported(StepMetaProperty property) {
		 // Loop and error-handling support are on for every ServiceNow step; every other property
		 // falls back to the parent's answer.
		 switch (property) {
	         case SUPPORTS_LOOP:
	         case SUPPORTS_ERROR_HANDLING:
	             return true;
	         default:
	             return super.isPropertySupported(property);
	     }
	}
	
}
