/*
 * Stores the step's settings: server, port, user, password, query text and a flag that governs
 * password handling. loadXML and getXML move these settings to and from XML tags of the same
 * names. check turns blank, missing or non-numeric settings into error remarks. getStep and
 * getStepData build the runtime step and its data object, which read these settings for each row.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.executeSWQLquery;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.annotations.Step;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * 
 * Execute SWQLQuery meta data
 * 
 *
 */
@Step(id = "Solarwinds_ExecuteSWQLQuery", i18nPackageName = "com.ixbenex.ps.workflow.steps.solarwinds.executeSWQLquery", name = "Solarwinds.ExecuteSWQLQuery.StepName", description = "Solarwinds.ExecuteSWQLQuery.Description", categoryDescription = "Solarwinds.ExecuteSWQLQuery.Category", image = "com/ixbenex/ps/Solarwinds_ExecuteSWQLQuery.png", documentationUrl="www.ixbenex.com", meteringUnits = 5)
public class ExecuteSWQLQueryMeta extends BaseStepMeta implements StepMetaInterface {
	/**
	 * Variable to store server
	 */
	private String server;

	/**
	 * Variable to store portno
	 */
	private String portno;

	/**
	 * Variable to store user
	 */
	private String user;

	/**
	 * Variable to store password
	 */
	private String password;

	/**
	 * Variable to store execute SWQL query
	 */
	private String SWQLQuery;
	
	/**
	 * Variable to store true or false
	 */
	private boolean acceptValueAsTextVar;
	
	/**
	 * The flag decides whether loadXML decrypts the stored password, and getXML passes it negated
	 * to CommonUtil.
	 */
	public boolean isAcceptValueAsTextVar() {
		return acceptValueAsTextVar;
	}

	public void setAcceptValueAsTextVar(boolean acceptValueAsTextVar) {
		this.acceptValueAsTextVar = acceptValueAsTextVar;
	}

	/**
	 * ExecuteSWQLQueryStep also uses this class for BaseMessages lookups, so both classes resolve
	 * their message keys from the same bundle.
	 */
	private static Class<?> PKG = ExecuteSWQLQueryMeta.class;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * The port is held as text because it may be a number, a variable or the name of an input
	 * field, and check and the step resolve it in that same way.
	 */
	public String getPortno() {
		return portno;
	}

	public void setPortno(String portno) {
		this.portno = portno;

	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSWQLQuery() {
		return SWQLQuery;
	}

	public void setSWQLQuery(String SWQLQuery) {
		this.SWQLQuery = SWQLQuery;
	}

	/**
	 * Nothing is set here, so a new step keeps every setting null and check reports each one as
	 * missing until it is filled in.
	 */
	public void setDefault() {

	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		// Each copy of the step gets its own step object; the data object it receives comes from
		// getStepData.
		return new ExecuteSWQLQueryStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	public StepDataInterface getStepData() {
		return new ExecuteSWQLQueryData();
	}

	@Override
	public String getDialogClassName() {
		// The dialog is named as a string, so renaming or moving that class without changing this
		// text breaks the lookup.
		return "com.ixbenex.ps.ui.workflow.steps.solarwinds.executeSWQLquery.ExecuteSWQLQueryDialog";
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {

		server = XMLHandler.getTagValue(stepnode, "server");
		portno = XMLHandler.getTagValue(stepnode, "portno");
		user = XMLHandler.getTagValue(stepnode, "user");
		// Only "Y" in any case sets the flag; any other value, or a missing tag, which makes
		// equalsIgnoreCase compare against null, leaves it false.
		acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));
		password = XMLHandler.getTagValue(stepnode, "password");
		// Decryption happens only when the flag is set, the password is non-empty and
		// StringUtil.isVariable says it is not a variable. A variable reference stays as written
		// so the step can substitute it at run time.
		if (acceptValueAsTextVar) {
			if (StringUtils.isNotEmpty(password)) {
				if (!StringUtil.isVariable(password)) {
					password = Encr.decryptPasswordOptionallyEncrypted(password);
				}
			}
		}
		SWQLQuery = XMLHandler.getTagValue(stepnode, "SWQLQuery");

	}

	@Override
	public String getXML() throws ProcessStudioException {
		// The tag names written here must match the names loadXML reads, or a saved step reloads
		// with null settings.
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("server", server));
		retval.append("      ").append(XMLHandler.addTagValue("portno", portno));
		retval.append("      ").append(XMLHandler.addTagValue("user", user));
		retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", acceptValueAsTextVar));
		
		String passwordValue = null;
		// The negated flag and the password go to CommonUtil to produce the stored value; loadXML
		// applies its decryption only when the flag is set.
		passwordValue = CommonUtil.optionallyEncrSecureComboVal(!acceptValueAsTextVar, password);
		retval.append("      ").append(XMLHandler.addTagValue("password", passwordValue));
		retval.append("      ").append(XMLHandler.addTagValue("SWQLQuery", SWQLQuery));
		retval.append(super.getXML());
		return retval.toString();
	}

	/**
	 * Each missing or invalid setting adds its own error remark, so several errors can appear at
	 * once. No OK remark is ever added.
	 */
	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
		CheckResult checkResult = null;

		if (StringUtils.isBlank(server)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.ServernameMiss", new String[] {}),
					stepMeta);
			remarks.add(checkResult);

		}
		if (StringUtils.isBlank(portno)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss", new String[] {}), stepMeta);
			remarks.add(checkResult);

		}
		// A variable port is resolved against the workflow and must not be blank and must be all
		// digits. A literal port is accepted if it names an input field; otherwise it must be all
		// digits. For example, "17778" passes, "-1" and "17778.0" fail, and "port" passes only
		// when prev has a field named port.
		if (StringUtils.isNotBlank(portno)) {
			String portValue = portno;
			if (StringUtil.isVariable(portValue)) {
				portValue = workflowMeta.environmentSubstitute(portValue);
				if (StringUtils.isBlank(portValue)) {
					checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortNoMiss", new String[] {}),
							stepMeta);
					remarks.add(checkResult);
				} else if (!StringUtils.isNumeric(portValue)) {
					checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger", new String[] {}),
							stepMeta);
					remarks.add(checkResult);
				}
			} else {
				// When there is no incoming row layout, a literal port is not checked any further.
				if (prev != null) {
					List<String> fieldValues = new ArrayList<String>(Arrays.asList(prev.getFieldNames()));
					if (!fieldValues.contains(portValue)) {
						if (!StringUtils.isNumeric(portValue)) {
							checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
									BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PortmustbeInteger", new String[] {}),
									stepMeta);
							remarks.add(checkResult);
						}
					}
				}
			} 
		}
		if (StringUtils.isBlank(user)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.UsernameMiss", new String[] {}), stepMeta);
			remarks.add(checkResult);

		}

		// The password uses isEmpty rather than isBlank, so a password made only of spaces passes.
		if (StringUtils.isEmpty(password)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.PasswordMiss", new String[] {}), stepMeta);
			remarks.add(checkResult);

		}

		if (StringUtils.isBlank(SWQLQuery)) {
			checkResult = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.ExecuteSWQLQuery.SWQLMiss", new String[] {}), stepMeta);
			remarks.add(checkResult);

		}

	}

	/**
	 * Error handling is explicitly enabled; this lets the step's failures go through
	 * CommonUtility.errorHandling. Every other property is answered by the base class.
	 */
	@Override
	public boolean isPropertySupported(StepMetaProperty property) {
		boolean supported = true;

		switch (property) {
		case SUPPORTS_ERROR_HANDLING:
			supported = true;
			break;

		default:
			supported = super.isPropertySupported(property);
		}
		return supported;
	}

}
