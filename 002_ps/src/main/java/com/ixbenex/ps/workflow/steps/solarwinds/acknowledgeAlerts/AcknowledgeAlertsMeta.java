/*
 * Stores the settings of a step that acknowledges a Solarwinds alert: server, port, credentials,
 * alert object ID, note, result column name and a list of form fields. loadXML and getXML turn
 * these settings into step XML and back, and they share the rule that acceptValueAsTextVar governs
 * how the password is encrypted or decrypted. check reads the same settings and adds one error
 * remark for each missing or malformed value. getFields adds the result string column to the
 * outgoing row layout. getStep and getStepData build the runtime step and its data holder for the
 * workflow engine.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.acknowledgeAlerts;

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

/**
 * Step metadata for acknowledging Solarwinds alerts.
 */

//@formatter:off
@Step( id = "Solarwinds_AcknowledgeAlert", i18nPackageName = "com.ixbenex.ps.workflow.steps.solarwinds.acknowledgeAlerts",
        name = "Solarwinds.AcknowledgeAlerts.StepName",
        description = "Solarwinds.AcknowledgeAlerts.Description",
        categoryDescription = "Solarwinds.AcknowledgeAlerts.Category",
        image = "com/ixbenex/ps/Solarwinds_AcknowledgeAlerts.png",
        documentationUrl = "www.ixbenex.com",
        meteringUnits = 5)
//@formatter:on
public class AcknowledgeAlertsMeta extends BaseStepMeta implements StepMetaInterface
{
    private String server;
    /**
     * Kept as text because check accepts a literal number, a variable that resolves to a number,
     * or the name of an incoming field.
     */
    private String portno;
    private String user;
    private String password;
    /**
     * Switches password handling: when true, loadXML decrypts a stored non-variable password, and
     * getXML passes the negated flag as the encrypt option.
     */
    private boolean acceptValueAsTextVar;
    private String alertObjectID;
    private String acknowledgeNote;
    /**
     * Name of the string column that getFields appends to the row; blank means no column is added.
     */
    private String result;

    /**
     * Message bundle anchor for the BaseMessages lookups in check.
     */
    private static Class<?> PKG = AcknowledgeAlertsMeta.class;

	/**
	 * Filled from the <fields> element in loadXML and written back inside <fields> by getXML.
	 */
	private List<SolarwindsFormFields> fields = new ArrayList<>();

	/**
	 * @return the fields
	 */
	public List<SolarwindsFormFields> getFields() {
		return fields;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(List<SolarwindsFormFields> fields) {
		// Stores the given list itself, so later appends in loadXML go into the caller's list.
		this.fields = fields;
	}

	public boolean isAcceptValueAsTextVar()
    {
        return acceptValueAsTextVar;
    }

    public void setAcceptValueAsTextVar(boolean acceptValueAsTextVar)
    {
        this.acceptValueAsTextVar = acceptValueAsTextVar;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public String getPortno()
    {
        return portno;
    }

    public void setPortno(String portno)
    {
        this.portno = portno;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getAlertObjectID()
    {
        return alertObjectID;
    }

    public void setAlertObjectID(String alertObjectID)
    {
        this.alertObjectID = alertObjectID;
    }

    public String getAcknowledgeNote()
    {
        return acknowledgeNote;
    }

    public void setAcknowledgeNote(String acknowledgeNote)
    {
        this.acknowledgeNote = acknowledgeNote;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    @Override
    public void setDefault()
    {
        // Only the result column name gets a default; every other setting stays null, so check
        // reports each of them missing until it is set.
        result = "Result";
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow)
    {
        return new AcknowledgeAlertsStep(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
    }

    @Override
    public StepDataInterface getStepData()
    {
        return new AcknowledgeAlertsData();
    }

    @Override
    public String getDialogClassName()
    {
        return "com.ixbenex.ps.ui.workflow.steps.solarwinds.acknowledgeAlerts.AcknowledgeAlertsDialog";
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException
    {
        this.server = XMLHandler.getTagValue(stepnode, "server");
        this.portno = XMLHandler.getTagValue(stepnode, "portno");
        this.user = XMLHandler.getTagValue(stepnode, "user");
        // Only "Y" in any letter case turns the flag on; a missing tag yields null and therefore
        // false.
        acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));
        this.password = XMLHandler.getTagValue(stepnode, "password");
        // Decrypts only when the flag is on, a password is present and it is not a variable
        // reference, so variable references stay as written for later substitution.
        if (acceptValueAsTextVar && StringUtils.isNotEmpty(password) && !StringUtil.isVariable(password)){
            this.password = Encr.decryptPasswordOptionallyEncrypted(password);
        }
        this.alertObjectID = XMLHandler.getTagValue(stepnode, "alertObjectID");
        this.acknowledgeNote = XMLHandler.getTagValue(stepnode, "acknowledgeNote");
        this.result = XMLHandler.getTagValue(stepnode, "result");
        
        // Each <field> child of <fields> becomes one SolarwindsFormFields, in document order,
        // appended to the existing list without clearing it first.
        Node fieldNode = XMLHandler.getSubNode(stepnode, "fields");
        int count = XMLHandler.countNodes(fieldNode, "field");
		for (int i = 0; i < count; i++) {
			Node subFieldNode = XMLHandler.getSubNodeByNr(fieldNode, "field", i);
			SolarwindsFormFields fieldInput = new SolarwindsFormFields(subFieldNode);
			fields.add(fieldInput);
		}
    }

    @Override
    public String getXML() throws ProcessStudioException
    {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        retval.append("      ").append(XMLHandler.addTagValue("server", server));
        retval.append("      ").append(XMLHandler.addTagValue("portno", portno));
        retval.append("      ").append(XMLHandler.addTagValue("user", user));
        // The boolean is written in a form that loadXML reads back by comparing it with "Y".
        retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", acceptValueAsTextVar));
        String passwordValue = null;
        // Whether the stored password is encrypted depends on acceptValueAsTextVar, passed negated
        // as the encrypt flag.
        passwordValue = CommonUtil.optionallyEncrSecureComboVal(!acceptValueAsTextVar, password);
        retval.append("      ").append(XMLHandler.addTagValue("password", passwordValue));
        retval.append("      ").append(XMLHandler.addTagValue("alertObjectID", alertObjectID));
        retval.append("      ").append(XMLHandler.addTagValue("acknowledgeNote", acknowledgeNote));
        retval.append("      ").append(XMLHandler.addTagValue("result", result));
        
        // The wrapper element is what loadXML looks for with getSubNode before it counts the field
        // entries.
        retval.append("      ").append("<fields>");
		for (SolarwindsFormFields field : fields) {
			retval.append(field.getXML());
		}
		retval.append("      ").append("</fields>");
        retval.append(super.getXML());
        return retval.toString();
    }

    @Override
    public void check(//
            List<CheckResultInterface> remarks, //
            WorkflowMeta workflowMeta, //
            StepMeta stepMeta, //
            RowMetaInterface prev, //
            String[] input, //
            String[] output, //
            RowMetaInterface info, //
            VariableSpace space, //
            Repository repository,IMetaStore metaStore)
    {
        // Base checks run first; after that each setting is tested on its own, so one call can
        // report several problems instead of stopping at the first.
        super.check(remarks, workflowMeta, stepMeta, prev, input, output, info, space, repository, metaStore);
        CheckResult check = null;
        if (StringUtils.isBlank(server))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ServernameMiss"), stepMeta);
            remarks.add(check);
        }
        if (StringUtils.isBlank(portno))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PortNoMiss"), stepMeta);
            remarks.add(check);
        }
        // The format of a non-blank port is checked here; a blank port was already reported above,
        // so it is not checked again.
        if(StringUtils.isNotBlank(portno)){
        	String portValue = portno;
         if(StringUtil.isVariable(portValue))
         {
             // A variable such as a port variable is resolved against the workflow first; if it
             // resolves to an empty value a missing-port error is added, and a value like "abc"
             // adds the integer error.
             portValue = workflowMeta.environmentSubstitute(portValue);
             if (StringUtils.isBlank(portValue))
             {
                 check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PortNoMiss"), stepMeta);
                 remarks.add(check);
             }
             else if(!StringUtils.isNumeric(portValue))
             {
                 check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.Acknowledged.Port.Integer"), stepMeta);
                 remarks.add(check);
             }
         }else{
        	 // A literal port is checked only when the incoming row layout is known: "8080" passes
        	 // as numeric, a name matching an incoming field passes, and anything else adds the
        	 // integer error.
        	 if(prev != null){
                 List<String> fieldValues = new ArrayList<>(Arrays.asList(prev.getFieldNames()));
                 if(!fieldValues.contains(portValue) && !StringUtils.isNumeric(portValue)){
                     check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.Acknowledged.Port.Integer"), stepMeta);
                     remarks.add(check);
                 }
        	 }
         }
        }
        if (StringUtils.isBlank(user))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.UsernameMiss"), stepMeta);
            remarks.add(check);
        }
        // Uses isEmpty rather than isBlank, so a password of only spaces passes this check.
        if (StringUtils.isEmpty(password))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PasswordMiss"), stepMeta);
            remarks.add(check);
        }
        if (StringUtils.isBlank(alertObjectID))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.AlertObjectID.missing"), stepMeta);
            remarks.add(check);
        }
        if (StringUtils.isBlank(acknowledgeNote))
        {
            check = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.AcknowledgeNote.missing"), stepMeta);
            remarks.add(check);
        }
    }

    @Override
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository,
            IMetaStore metaStore) throws ProcessStudioStepException
    {
        // Adds a string column named after result, with this step's name as its origin; for
        // example, the default "Result" adds a column called Result.
        if (StringUtils.isNotBlank(result))
        {
            ValueMetaInterface v = new ValueMetaString(result);
            v.setOrigin(name);
            inputRowMeta.addValueMeta(v);
        }
    }
    @Override
    public boolean isPropertySupported(StepMetaProperty property) {
        // Looping and error handling are enabled for this step; every other property defers to the
        // base class.
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
        }
        return super.isPropertySupported(property);
    }
}
