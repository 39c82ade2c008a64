/*
 * Holds the settings of a step that queries nodes from a SolarWinds server: server, port, user,
 * password, and a list of node fields to read. loadXML and getXML move these settings to and from
 * the saved workflow. check reports missing or non-numeric values at design time. getFields tells
 * later steps that one String column per named field is appended to each incoming row. The
 * framework creates the running step and its per-copy data through getStep and getStepData, and
 * the step reads the settings back through the getters on each row.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.getNodes;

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
import com.ixbenex.ps.core.util.Utils;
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
import com.ixbenex.ps.workflow.steps.solarwinds.utils.SolarwindsFormFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step(id = "Solarwinds_GetNodes", i18nPackageName = "com.ixbenex.ps.workflow.steps.solarwinds.getNodes", name = "Solarwinds.GetNodes.StepName", description = "Solarwinds.GetNodes.Description", categoryDescription = "Solarwinds.GetNodes.Category", image = "com/ixbenex/ps/Solarwinds_GetNodes.png", documentationUrl = "www.vendor.example", meteringUnits = 5)
public class GetNodesMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Server, port, user and password can each hold one of three things: a literal, a variable
	 * expression, or the name of an incoming field whose value the step reads per row. The step
	 * decides which at run time.
	 */
	private String server;
	private String portno;
	private String user;
	/**
	 * Set from the saved step only when the value is 'Y' in any case, and used both when the
	 * password is loaded and when it is saved.
	 */
	private boolean acceptValueAsTextVar;
	private String password;
	/**
	 * Anchor for looking up localized messages; the step class uses the same one, so both share
	 * one message bundle.
	 */
	private static Class<?> PKG = GetNodesMeta.class;
	/**
	 * Node fields to request, in order; this order sets both the SELECT list and the column
	 * positions in the output row.
	 */
	private List<SolarwindsFormFields> fields = new ArrayList<SolarwindsFormFields>();

	public List<SolarwindsFormFields> getFields() {
		return fields;
	}

	public void setFields(List<SolarwindsFormFields> fields) {
		this.fields = fields;
	}

	public boolean isAcceptValueAsTextVar() {
		return acceptValueAsTextVar;
	}

	public void setAcceptValueAsTextVar(boolean acceptValueAsTextVar) {
		this.acceptValueAsTextVar = acceptValueAsTextVar;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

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

	/**
	 * Leaves every setting unset, so a new step starts with null connection values and an empty
	 * field list, each of which check then reports.
	 */
	public void setDefault() {

	}

	/**
	 * Factory the framework calls to create one running copy of this step for the given copy
	 * number.
	 */
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new GetNodesStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	/**
	 * Fresh per-copy state; its row layouts stay null until the step sees its first row.
	 */
	public StepDataInterface getStepData() {
		return new GetNodesData();
	}

	/**
	 * Returned as a name rather than a class reference, so moving or renaming the dialog class
	 * needs this string changed too.
	 */
	public String getDialogClassName() {
		return "com.ixbenex.ps.ui.workflow.steps.solarwinds.getNodes.GetNodesDialog";
	}

	/**
	 * Restores settings from the step node; a missing flag tag gives false. Each field element
	 * under fields is appended to the current list in document order.
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {
		server = XMLHandler.getTagValue(stepnode, "server");
		portno = XMLHandler.getTagValue(stepnode, "portno");
		user = XMLHandler.getTagValue(stepnode, "user");
		acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));
		password = XMLHandler.getTagValue(stepnode, "password");
		if (acceptValueAsTextVar) {
			// A password written as a variable expression is kept as written so it can be
			// substituted at run time.
			if (StringUtils.isNotEmpty(password) && !StringUtil.isVariable(password)) {
				password = Encr.decryptPasswordOptionallyEncrypted(password);
			}
		}
		Node fieldNode = XMLHandler.getSubNode(stepnode, "fields");
		int count = XMLHandler.countNodes(fieldNode, "field");
		for (int i = 0; i < count; i++) {
			Node subFieldNode = XMLHandler.getSubNodeByNr(fieldNode, "field", i);
			SolarwindsFormFields fieldInput = new SolarwindsFormFields(subFieldNode);
			fields.add(fieldInput);
		}

	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();

		retval.append(super.getXML());
		retval.append("      ").append(XMLHandler.addTagValue("server", server));
		retval.append("      ").append(XMLHandler.addTagValue("portno", portno));
		retval.append("      ").append(XMLHandler.addTagValue("user", user));
		retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", acceptValueAsTextVar));
		String passwordValue = null;
		// The negated flag is what the helper uses to decide how the password text is written.
		passwordValue = CommonUtil.optionallyEncrSecureComboVal(!acceptValueAsTextVar, password);
		retval.append("      ").append(XMLHandler.addTagValue("password", passwordValue));
		retval.append("      ").append("<fields>");

		for (SolarwindsFormFields field : fields) {
			retval.append(field.getXML());
		}
		retval.append("      ").append("</fields>");
		retval.append(super.getXML());
		return retval.toString();
	}

	/**
	 * Adds one error remark per problem found: a blank server, port or user, an empty password, or
	 * a port that cannot be a number. A password of only spaces passes, since it is tested with
	 * isEmpty while the others use isBlank.
	 */
	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);

		CheckResult checkResult = null;
		if (StringUtils.isBlank(server)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.GetNodes.ServernameMiss", new String[0]), stepMeta);
			remarks.add(checkResult);
		} // end if server blank

		if (StringUtils.isBlank(portno)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortNoMiss", new String[0]), stepMeta);
			remarks.add(checkResult);
		} // end if port blank
		// A variable expression is resolved against the workflow and must then be non-blank and
		// digits only, so '${PORT}' set to 8443 passes and 8443.5 fails. A literal passes when it
		// names an incoming field or is all digits. With no incoming layout, a literal port is not
		// checked further.
		if (StringUtils.isNotBlank(portno)) {
			String portValue = portno;

			if (StringUtil.isVariable(portValue)) {
				portValue = workflowMeta.environmentSubstitute(portValue);
				if (StringUtils.isBlank(portValue)) {
					checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortNoMiss", new String[0]), stepMeta);
					remarks.add(checkResult);
				} else {

					if (!StringUtils.isNumeric(portValue)) {
						checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
								BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger", new String[0]),
								stepMeta);
						remarks.add(checkResult);

					}

				}

			} else if (prev != null) {
				// Names of the fields arriving from the previous step, so a port given as a field
				// name is accepted.
				List<String> fieldValues = new ArrayList<String>(Arrays.asList(prev.getFieldNames()));
				if (!fieldValues.contains(portValue) && !(StringUtils.isNumeric(portValue))) {
					checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger", new String[0]),
							stepMeta);
					remarks.add(checkResult);
				}
			} // else if prev !=null close

		} // end if portNo is not blank
		if (StringUtils.isBlank(user)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.GetNodes.UsernameMiss", new String[0]), stepMeta);
			remarks.add(checkResult);
		} // end if user blank

		if (StringUtils.isEmpty(password)) {
			checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Solarwinds.GetNodes.PasswordMiss", new String[0]), stepMeta);
			remarks.add(checkResult);
		} // end if password blank

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ixbenex.ps.workflow.step.StepMetaInterface#getFields(com.ixbenex
	 * .ps.core.row.RowMetaInterface, java.lang.String,
	 * com.ixbenex.ps.core.row.RowMetaInterface[],
	 * com.ixbenex.ps.workflow.step.StepMeta,
	 * com.ixbenex.ps.core.variables.VariableSpace,
	 * com.ixbenex.ps.repository.Repository,
	 * org.pentaho.metastore.api.IMetaStore)
	 */

	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws ProcessStudioStepException {

		for (SolarwindsFormFields fields : this.fields) {

			if (!Utils.isEmpty(fields.getFieldName())) {
				ValueMetaInterface v = new ValueMetaString(fields.getFieldName());
				v.setOrigin(name);
				inputRowMeta.addValueMeta(v);
			}
		}

	}

	@Override
	public boolean isPropertySupported(StepMetaProperty property) {
		// Declares error-handling support so it can be configured on this step; every other
		// property falls back to the base class.
		switch (property) {

		case SUPPORTS_ERROR_HANDLING:
			return true;

		default:
			return super.isPropertySupported(property);
		}

	}

}
