/*
 * Holds this step's one setting, the script text, and saves it to and loads it from XML under the
 * "script" tag. It creates the step and its data object for the workflow engine and reports loop
 * and error handling as supported. Other properties are left to the base class.
 */
package com.ixbenex.ps.workflow.steps.powershellscript;

import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;

import java.util.List;

import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "ExecutePowershellScript",
image = "com/ixbenex/ps/powershell.png",name="PowershellScript.StepName", description = "PowershellScript.Description",
categoryDescription = "i18n:com.ixbenex.ps.workflow.step:BaseStep.Category.Scripting",
i18nPackageName="com.ixbenex.ps.workflow.steps.powershellscript",documentationUrl="https://docs.vendor.example",
executionUnits = 0, executionTimeUnits = 1)
public class ExecutePowershellScriptMeta extends BaseStepMeta implements StepMetaInterface {
	/**
	 * Raw script text; placeholders in it are resolved again for each row, first from variables
	 * and then from that row's fields.
	 */
	private String script;

	/**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		// Each call returns a new step instance bound to the given metadata, data object and copy
		// number.
		return new ExecutePowershellScript(stepMeta, stepDataInterface, copyNr, workflowMeta,workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new ExecutePowershellScriptData();
	}

	@Override
	
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)throws ProcessStudioXMLException {
		// Only the script tag is read, so it must match the tag name written by getXML.
		this.script = XMLHandler.getTagValue(stepnode, "script");
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());
		// The script is written after the base class XML.
		retval.append("      ").append(XMLHandler.addTagValue("script", this.script));
		return retval.toString();
	}

	/**
	 * Nothing is set here, so the script of a new step stays null until it is set or loaded.
	 */
	@Override
	public void setDefault() {
	}

	@Override
	public boolean isPropertySupported(StepMetaProperty property) {
        switch ( property ) {
            case SUPPORTS_LOOP:
            // Error handling is declared because processRow sends failing rows to
            // CommonUtil.errorHandling rather than throwing.
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported( property );
        }

    } 

}
