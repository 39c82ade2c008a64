/*
 * Stores the launch step's settings and creates the runtime step and data objects from them. The
 * settings are either read from step XML by loadXML or filled by setElementAttributes, which also
 * turns both flags on. getXML writes them back under the same tag names that loadXML reads.
 * Whenever the settings load, the window path is copied into the held ElementData. check reports a
 * blank path, and when failIfErrorOccurs is set it also reports a blank window path or a blank
 * timeout.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.launchapp;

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
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * The name, description and category values are message keys, resolved in the package given by
 * i18nPackageName.
 */
@Step(id = "Windows-App-GUI-LaunchApplication", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.launchapp"
		, name = "Windows.LaunchApplication.StepName", description = "Windows.LaunchApplication.Description", categoryDescription = "Windows.Category", 
		image = "com/ixbenex/ps/open.svg", documentationUrl = "https://docs.vendor.example")

public class LaunchApplicationMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {

	private Class<?> PKG = LaunchApplicationMeta.class;

	/**
	 * The path may hold variables or field references, which LaunchApplication resolves for each
	 * row.
	 */
	private String applicationPath;

	/**
	 * This flag decides whether check validates the window path and timeout, and whether they are
	 * resolved at run time.
	 */
	private boolean failIfErrorOccurs;

	private String windowPath;

	/**
	 * The timeout is kept as text because LaunchApplication substitutes variables and row fields
	 * into it before parsing it as an integer.
	 */
	private String windowLoadTimeout;

	/**
	 * This value is passed straight through to WinController.launchApplication.
	 */
	private boolean closeAppOnFailure;
	
	/**
	 * This is null until loadXML or setElementAttributes assigns it.
	 */
	private ElementData element;

	public LaunchApplicationMeta() {
		Utils.getInstance();
	}
	
	public ElementData getElementData() {
		return element;
	}

	public String getWindowPath() {
		return windowPath;
	}

	public void setWindowPath(String windowPath) {
		this.windowPath = windowPath;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public String getWindowLoadTimeout() {
		return windowLoadTimeout;
	}

	public void setWindowLoadTimeout(String windowLoadTimeout) {
		this.windowLoadTimeout = windowLoadTimeout;
	}

	public boolean isFailIfErrorOccurs() {
		return failIfErrorOccurs;
	}

	public void setFailIfErrorOccurs(boolean failIfErrorOccurs) {
		this.failIfErrorOccurs = failIfErrorOccurs;
	}

	public boolean isCloseAppOnFailure() {
		return closeAppOnFailure;
	}

	public void setCloseAppOnFailure(boolean closeAppOnFailure) {
		this.closeAppOnFailure = closeAppOnFailure;
	}

	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		return new LaunchApplication(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public StepDataInterface getStepData() {
		return new LaunchApplicationData();
	}

	/**
	 * The fields therefore keep their Java defaults: null strings, false flags and no element.
	 */
	@Override
	public void setDefault() {

	}

	/**
	 * Each load replaces the ElementData with a new instance. A flag is true only when its tag
	 * reads "Y" in any letter case, so a missing tag or any other value gives false.
	 */
	@Override
	public void loadXML(Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore)
			throws ProcessStudioXMLException {
		element = new ElementData();
		applicationPath = XMLHandler.getTagValue(stepNode, "path");
		failIfErrorOccurs = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepNode, "failIfErrorOccurs"));
		windowPath = XMLHandler.getTagValue(stepNode, "windowPath");
		// This has to follow the windowPath read so that the element gets the freshly loaded
		// value.
		element.setWindowPath(getWindowPath());
		windowLoadTimeout = XMLHandler.getTagValue(stepNode, "windowLoadTimeout");
		closeAppOnFailure = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepNode, "closeAppOnFailure"));
	}

	@Override
	public String getXML() throws ProcessStudioException {
		StringBuilder retval = new StringBuilder();
		retval.append(super.getXML());
		// These tag names are the ones loadXML reads back.
		retval.append("        ").append(XMLHandler.addTagValue("path", getApplicationPath()));
		retval.append("        ").append(XMLHandler.addTagValue("failIfErrorOccurs", isFailIfErrorOccurs()));
		retval.append("        ").append(XMLHandler.addTagValue("windowPath", getWindowPath()));
		retval.append("        ").append(XMLHandler.addTagValue("windowLoadTimeout", getWindowLoadTimeout()));
		retval.append("        ").append(XMLHandler.addTagValue("closeAppOnFailure", isCloseAppOnFailure()));
		retval.append(super.getXML());
		return retval.toString();
	}

	@Override
	public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
			RowMetaInterface prev, String input[], String output[], RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {

		// isBlank counts null, empty and whitespace-only values as missing. The timeout is only
		// checked for presence here, so a non-numeric value passes and is caught at run time.
		if (StringUtils.isBlank(applicationPath)) {
			CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "Windows.LaunchApplication.PathError"), stepMeta);
			remarks.add(checkResult);
		}
		if (failIfErrorOccurs) {
			if (StringUtils.isBlank(windowPath)) {
				CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "Windows.LaunchApplication.WindowNameError"), stepMeta);
				remarks.add(checkResult);
			}
			if (StringUtils.isBlank(windowLoadTimeout)) {
				CheckResult checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "Windows.LaunchApplication.ApplicationStartupTimeError"),
						stepMeta);
				remarks.add(checkResult);
			}
		}
	}

	/**
	 * The action and actionValue arguments are ignored. The settings come from the keys "path",
	 * "windowPath" and "timeout", and a missing key gives null. Note that the timeout key differs
	 * from the XML tag "windowLoadTimeout".
	 */
	@Override
	public void setElementAttributes(ElementData elementData, String action, String actionValue,
			Map<String, String> additionalData) {
		this.element = elementData; 
		this.applicationPath  = additionalData.getOrDefault("path", null);
		// Forcing this flag on means the runtime step always resolves the window name and timeout
		// for settings set here.
		this.setFailIfErrorOccurs(true);
		this.windowPath = additionalData.getOrDefault("windowPath", null);
		// The window path is copied into the ElementData that was passed in, so this must follow
		// its assignment two lines up.
		element.setWindowPath(getWindowPath());
		this.windowLoadTimeout = additionalData.getOrDefault("timeout", null);
		this.setCloseAppOnFailure(true);
	}
	
	   /**
	    * The step declares support for looping and error handling and leaves every other property
	    * to the base class.
	    */
	   @Override
	    public boolean isPropertySupported(StepMetaProperty property) {
	        switch (property) {
	        case SUPPORTS_LOOP:
	        case SUPPORTS_ERROR_HANDLING:
	            return true;
	        default:
	            return super.isPropertySupported(property);
	        }
	    }
	    

}
