/*
 * Holds the settings of a workflow step that performs a mouse action (such as a click or a
 * drag-and-drop) on an element of a Windows application, and turns them into step XML and back.
 * The settings are the action type, horizontal and vertical scroll amounts, a toggle state, a
 * timeout, and a source element described by a window path, an ElementData locator, a criteria and
 * an index; a second, destination element is used only for DRAG_DROP. getXML and loadXML must
 * write and read the same tag names and nesting for a saved step to reload unchanged.
 * setElementAttributes fills the source side from an element chosen elsewhere, check reports a
 * missing action type, and getStep/getStepData create the runtime MouseAction and MouseActionData
 * objects.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.mouseaction;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.Const;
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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.BooleanEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.MouseEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ScrollEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the class as a step under this id; the name, description and category values are
 * message keys looked up in the given i18n package.
 */
@Step( id = "Windows-App-GUI-MouseAction",
        i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.mouseaction",
        name = "Windows.MouseAction.StepName",
        description = "Windows.MouseAction.Description",
        categoryDescription = "Windows.Category",
        image = "com/ixbenex/ps/mouseaction.svg",
        documentationUrl = "https://vendor.example")
public class MouseActionMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {
    /**
     * Class used as the bundle anchor when check resolves its error message through
     * BaseMessages.getString.
     */
    private static Class<?> PKG = MouseActionMeta.class; // for i18n purposes
    /**
     * Selects the mouse event; when it equals MouseEvents.DRAG_DROP, loadXML and getXML also
     * handle the destination fields, otherwise they skip them.
     */
    private MouseEvents actionType;
    private ScrollEvents horizontalScroll;
    private ScrollEvents verticalScroll;
    private BooleanEvents toggleState;
    /**
     * Locator attributes of the element the action starts on; its window path is always copied
     * from sourceWindowPath instead of being saved inside the element group.
     */
    private ElementData sourceElementData;
    private String sourceWindowPath;
    private Criteria sourceCriteria;
    private String sourceCriteriaValue;
    /**
     * Kept as text; setElementAttributes sets it to "0" when no "elementIndex" entry is supplied.
     */
    private String sourceElementIndex;

    /**
     * Only read and written for DRAG_DROP; for any other action loadXML sets this to null, while
     * the other destination fields keep their earlier values.
     */
    private ElementData destinationElementData;
    private String destinationWindowPath;
    private Criteria destinationCriteria;
    private String destinationCriteriaValue;
    private String destinationElementIndex;
    /**
     * Stored as text under the "timeout" tag and saved whatever the action type is.
     */
    private String timeout;

    public MouseEvents getActionType() { return actionType; }

    public void setActionType(MouseEvents actionType) { this.actionType = actionType; }

    public ScrollEvents getHorizontalScroll() { return horizontalScroll; }

    public void setHorizontalScroll(ScrollEvents horizontalScroll) { this.horizontalScroll = horizontalScroll; }

    public ScrollEvents getVerticalScroll() { return verticalScroll; }

    public void setVerticalScroll(ScrollEvents verticalScroll) { this.verticalScroll = verticalScroll; }

    public BooleanEvents getToggleState() { return toggleState; }

    public void setToggleState(BooleanEvents toggleState) { this.toggleState = toggleState; }

    public ElementData getSourceElementData() { return sourceElementData; }

    public void setSourceElementData(ElementData sourceElementData) { this.sourceElementData = sourceElementData; }

    public String getSourceWindowPath() { return sourceWindowPath; }

    public void setSourceWindowPath(String sourceWindowPath) { this.sourceWindowPath = sourceWindowPath; }

    public Criteria getSourceCriteria() { return sourceCriteria; }

    public void setSourceCriteria(Criteria sourceCriteria) { this.sourceCriteria = sourceCriteria; }

    public String getSourceCriteriaValue() { return sourceCriteriaValue; }

    public void setSourceCriteriaValue(String sourceCriteriaValue) { this.sourceCriteriaValue = sourceCriteriaValue; }

    public String getSourceElementIndex() { return sourceElementIndex; }

    public void setSourceElementIndex(String sourceElementIndex) { this.sourceElementIndex = sourceElementIndex; }

    public ElementData getDestinationElementData() { return destinationElementData; }

    public void setDestinationElementData(ElementData destinationElementData) { this.destinationElementData = destinationElementData; }

    public String getDestinationWindowPath() { return destinationWindowPath; }

    public void setDestinationWindowPath(String destinationWindowPath) { this.destinationWindowPath = destinationWindowPath; }

    public Criteria getDestinationCriteria() { return destinationCriteria; }

    public void setDestinationCriteria(Criteria destinationCriteria) { this.destinationCriteria = destinationCriteria; }

    public String getDestinationCriteriaValue() { return destinationCriteriaValue; }

    public void setDestinationCriteriaValue(String destinationCriteriaValue) { this.destinationCriteriaValue = destinationCriteriaValue; }

    public String getDestinationElementIndex() { return destinationElementIndex; }

    public void setDestinationElementIndex(String destinationElementIndex) { this.destinationElementIndex = destinationElementIndex; }

    public String getTimeout() { return timeout; }

    public void setTimeout(String timeout) { this.timeout = timeout; }


    /**
     * Calls Utils.getInstance() when the meta object is built; the returned instance is not kept
     * in any field.
     */
    public MouseActionMeta() {
        super(); // allocate BaseStepMeta
        Utils.getInstance();
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        return new MouseAction( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
    }

    @Override
    public StepDataInterface getStepData() {
        // Returns a new, empty runtime data object each time, so copies of the step share no data
        // through this method.
        return new MouseActionData();
    }

    @Override
    public void setDefault() {
        this.horizontalScroll = ScrollEvents.NO_AMOUNT;
        this.verticalScroll = ScrollEvents.NO_AMOUNT;
        this.toggleState = BooleanEvents.TRUE;
        this.actionType = MouseEvents.CLICK;
    }

    @Override
    public void loadXML(Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        // Each enum is rebuilt by passing its saved tag text to that enum's getEnum, so the text
        // getXML wrote with toString must be what getEnum accepts.
        actionType = MouseEvents.getEnum(XMLHandler.getTagValue(stepNode, "actionType"));
        horizontalScroll = ScrollEvents.getEnum(XMLHandler.getTagValue(stepNode, "horizontalScroll"));
        verticalScroll = ScrollEvents.getEnum(XMLHandler.getTagValue(stepNode, "verticalScroll"));
        toggleState = BooleanEvents.getEnum(XMLHandler.getTagValue(stepNode, "toggleState"));
        // Read before the element group because the ElementData built below takes this value as
        // its window path.
        this.sourceWindowPath = XMLHandler.getTagValue(stepNode, "sourceWindowPath");

        // Finds the elementData node nested in sourceGroup, the same nesting getXML writes; if the
        // group is missing, sourceElementData keeps whatever value it had before the call.
        Node sourceGroupNode = XMLHandler.getSubNode(stepNode, "sourceGroup", "elementData");
        if (null != sourceGroupNode) {
            this.sourceElementData = new ElementData();

            // The window path is not a child of elementData in the XML, so it comes from the
            // sourceWindowPath tag read just above.
            sourceElementData.setWindowPath(getSourceWindowPath());
            sourceElementData.setAbsolutePath(XMLHandler.getSubNode(sourceGroupNode, "absolutePath").getTextContent());
            sourceElementData.setXPath(XMLHandler.getSubNode(sourceGroupNode, "XPath").getTextContent());
            sourceElementData.setAutomationId(XMLHandler.getSubNode(sourceGroupNode, "automationId").getTextContent());
            sourceElementData.setIndexForAutomationId(XMLHandler.getSubNode(sourceGroupNode, "indexForAutomationId").getTextContent());
            sourceElementData.setName(XMLHandler.getSubNode(sourceGroupNode,"name").getTextContent());
            sourceElementData.setIndexForName(XMLHandler.getSubNode(sourceGroupNode,"indexForName").getTextContent());
            sourceElementData.setClassName(XMLHandler.getSubNode(sourceGroupNode,"className").getTextContent());
            sourceElementData.setIndexForClassName(XMLHandler.getSubNode(sourceGroupNode,"indexForClassName").getTextContent());
            sourceElementData.setControlType(XMLHandler.getSubNode(sourceGroupNode,"controlType").getTextContent());
            sourceElementData.setIndexForControlType(XMLHandler.getSubNode(sourceGroupNode,"indexForControlType").getTextContent());
            sourceElementData.setAcceleratorKey(XMLHandler.getSubNode(sourceGroupNode,"acceleratorKey").getTextContent());
            sourceElementData.setAccessKey(XMLHandler.getSubNode(sourceGroupNode,"accessKey").getTextContent());
            sourceElementData.setHelpText(XMLHandler.getSubNode(sourceGroupNode,"helpText").getTextContent());
            sourceElementData.setLocalizedControlType(XMLHandler.getSubNode(sourceGroupNode,"localizedControlType").getTextContent());
            sourceElementData.setProcessInfo(XMLHandler.getSubNode(sourceGroupNode,"processInfo").getTextContent());
            sourceElementData.setSupportedPatterns(XMLHandler.getSubNode(sourceGroupNode,"supportedPatterns").getTextContent());
            sourceElementData.setFrameworkId(XMLHandler.getSubNode(sourceGroupNode,"frameworkId").getTextContent());
        }
        // Criteria, criteria value and index are separate top-level tags, so they load even when
        // no source element group was saved.
        sourceCriteria = Criteria.getEnum(XMLHandler.getTagValue(stepNode, "sourceCriteria"));
        sourceCriteriaValue = XMLHandler.getTagValue(stepNode, "sourceCriteriaValue");
        sourceElementIndex = XMLHandler.getTagValue(stepNode, "sourceElementIndex");

        // The null check is needed because equals is called on the loaded action type; a missing
        // or unknown action therefore skips the whole destination block.
        if (actionType != null && getActionType().equals(MouseEvents.DRAG_DROP)) {
            this.destinationWindowPath = XMLHandler.getTagValue(stepNode, "destinationWindowPath");

            Node destinationGroupNode = XMLHandler.getSubNode(stepNode, "destinationGroup", "elementData");
            if (null != destinationGroupNode) {
                this.destinationElementData = new ElementData();

                // Same rule as the source side: the destination window path comes from its own
                // top-level tag, read just before the group.
                destinationElementData.setWindowPath(getDestinationWindowPath());
                destinationElementData.setAbsolutePath(XMLHandler.getSubNode(destinationGroupNode, "absolutePath").getTextContent());
                destinationElementData.setXPath(XMLHandler.getSubNode(destinationGroupNode, "XPath").getTextContent());
                destinationElementData.setAutomationId(XMLHandler.getSubNode(destinationGroupNode, "automationId").getTextContent());
                destinationElementData.setIndexForAutomationId(XMLHandler.getSubNode(destinationGroupNode, "indexForAutomationId").getTextContent());
                destinationElementData.setName(XMLHandler.getSubNode(destinationGroupNode, "name").getTextContent());
                destinationElementData.setIndexForName(XMLHandler.getSubNode(destinationGroupNode, "indexForName").getTextContent());
                destinationElementData.setClassName(XMLHandler.getSubNode(destinationGroupNode, "className").getTextContent());
                destinationElementData.setIndexForClassName(XMLHandler.getSubNode(destinationGroupNode, "indexForClassName").getTextContent());
                destinationElementData.setControlType(XMLHandler.getSubNode(destinationGroupNode, "controlType").getTextContent());
                destinationElementData.setIndexForControlType(XMLHandler.getSubNode(destinationGroupNode, "indexForControlType").getTextContent());
                destinationElementData.setAcceleratorKey(XMLHandler.getSubNode(destinationGroupNode, "acceleratorKey").getTextContent());
                destinationElementData.setAccessKey(XMLHandler.getSubNode(destinationGroupNode, "accessKey").getTextContent());
                destinationElementData.setHelpText(XMLHandler.getSubNode(destinationGroupNode, "helpText").getTextContent());
                destinationElementData.setLocalizedControlType(XMLHandler.getSubNode(destinationGroupNode, "localizedControlType").getTextContent());
                destinationElementData.setProcessInfo(XMLHandler.getSubNode(destinationGroupNode, "processInfo").getTextContent());
                destinationElementData.setSupportedPatterns(XMLHandler.getSubNode(destinationGroupNode, "supportedPatterns").getTextContent());
                destinationElementData.setFrameworkId(XMLHandler.getSubNode(destinationGroupNode, "frameworkId").getTextContent());
            }
            // These three destination tags are read only inside the DRAG_DROP branch, mirroring
            // getXML, which writes them only for that action.
            destinationCriteria = Criteria.getEnum(XMLHandler.getTagValue(stepNode, "destinationCriteria"));
            destinationCriteriaValue = XMLHandler.getTagValue(stepNode, "destinationCriteriaValue");
            destinationElementIndex = XMLHandler.getTagValue(stepNode, "destinationElementIndex");

        } else {
            // For any action other than DRAG_DROP only the element data is cleared; the
            // destination window path, criteria, criteria value and index keep the values they
            // held before loading.
            this.destinationElementData = null;
        }
        // Read for every action type, matching the unconditional write at the end of getXML.
        this.timeout = XMLHandler.getTagValue(stepNode, "timeout");
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();

        retval.append(super.getXML());
        // A null enum is passed to addTagValue as a null value instead of calling toString, so a
        // partly configured step can still be saved.
        retval.append(XMLHandler.addTagValue("actionType", Objects.nonNull(getActionType()) ? getActionType().toString() : null)).append(Const.CR);

        retval.append(XMLHandler.addTagValue("horizontalScroll", Objects.nonNull(getHorizontalScroll()) ? getHorizontalScroll().toString() : null)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("verticalScroll", Objects.nonNull(getVerticalScroll()) ? getVerticalScroll().toString() : null)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("toggleState", Objects.nonNull(getToggleState()) ?getToggleState().toString() : null)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("sourceWindowPath", getSourceWindowPath())).append(Const.CR);

        // The group is written only when element data exists; with no group, a later loadXML
        // leaves sourceElementData unchanged instead of reading an empty locator.
        if (null != sourceElementData) {
            retval.append("<sourceGroup>").append(Const.CR);

            // The spaces only indent the output; what matters is that each child tag name matches
            // one read by loadXML, since loadXML looks every one of them up by name.
            retval.append("        ").append("<elementData>").append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("absolutePath", sourceElementData.getAbsolutePath())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("XPath", sourceElementData.getXPath())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("automationId", sourceElementData.getAutomationId())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForAutomationId", sourceElementData.getIndexForAutomationId())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("name", sourceElementData.getName())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForName", sourceElementData.getIndexForName())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("className", sourceElementData.getClassName())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForClassName", sourceElementData.getIndexForClassName())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("controlType", sourceElementData.getControlType())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForControlType", sourceElementData.getIndexForControlType())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("acceleratorKey", sourceElementData.getAcceleratorKey())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("accessKey", sourceElementData.getAccessKey())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("helpText", sourceElementData.getHelpText())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("localizedControlType", sourceElementData.getLocalizedControlType())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("processInfo", sourceElementData.getProcessInfo())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("supportedPatterns", sourceElementData.getSupportedPatterns())).append(Const.CR);
            retval.append("        ").append("        ").append(XMLHandler.addTagValue("frameworkId", sourceElementData.getFrameworkId())).append(Const.CR);

            retval.append("        ").append("</elementData>").append(Const.CR);
            retval.append("</sourceGroup>").append(Const.CR);
        }
        // Written outside the group so the criteria survive even without element data; for a
        // Criteria value, its toString text is what loadXML hands back to Criteria.getEnum.
        retval.append(XMLHandler.addTagValue("sourceCriteria", Objects.nonNull(getSourceCriteria()) ? getSourceCriteria().toString() : null)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("sourceCriteriaValue", sourceCriteriaValue)).append(Const.CR);
        retval.append(XMLHandler.addTagValue("sourceElementIndex", sourceElementIndex)).append(Const.CR);

        // Calling equals on the constant makes a null action type simply skip this block instead
        // of failing.
        if(MouseEvents.DRAG_DROP.equals(getActionType())) {
            retval.append(XMLHandler.addTagValue("destinationWindowPath", getDestinationWindowPath())).append(Const.CR);
            // Same layout as the source group, so loadXML can read both with the same child tag
            // names.
            if (null != destinationElementData) {
                retval.append("<destinationGroup>").append(Const.CR);

                retval.append("        ").append("<elementData>").append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("absolutePath", destinationElementData.getAbsolutePath())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("XPath", destinationElementData.getXPath())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("automationId", destinationElementData.getAutomationId())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForAutomationId", destinationElementData.getIndexForAutomationId())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("name", destinationElementData.getName())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForName", destinationElementData.getIndexForName())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("className", destinationElementData.getClassName())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForClassName", destinationElementData.getIndexForClassName())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("controlType", destinationElementData.getControlType())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("indexForControlType", destinationElementData.getIndexForControlType())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("acceleratorKey", destinationElementData.getAcceleratorKey())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("accessKey", destinationElementData.getAccessKey())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("helpText", destinationElementData.getHelpText())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("localizedControlType", destinationElementData.getLocalizedControlType())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("processInfo", destinationElementData.getProcessInfo())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("supportedPatterns", destinationElementData.getSupportedPatterns())).append(Const.CR);
                retval.append("        ").append("        ").append(XMLHandler.addTagValue("frameworkId", destinationElementData.getFrameworkId())).append(Const.CR);

                retval.append("        ").append("</elementData>").append(Const.CR);
                retval.append("</destinationGroup>").append(Const.CR);
            }
            // These tags exist only in DRAG_DROP output; for any other action they are missing,
            // and loadXML does not look for them.
            retval.append(XMLHandler.addTagValue("destinationCriteria", Objects.nonNull(getDestinationCriteria()) ? getDestinationCriteria().toString() : null)).append(Const.CR);
            retval.append(XMLHandler.addTagValue("destinationCriteriaValue", destinationCriteriaValue)).append(Const.CR);
            retval.append(XMLHandler.addTagValue("destinationElementIndex", destinationElementIndex)).append(Const.CR);
        }

        // Written for every action type, so the timeout is kept across a change between DRAG_DROP
        // and other actions.
        retval.append("      ").append(XMLHandler.addTagValue("timeout", timeout)).append(Const.CR);
        retval.append(super.getXML());
        return retval.toString();
    }

    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
                      RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
                      VariableSpace space, Repository repository, IMetaStore metaStore) {
        // Report an error when no action type is configured
        if (actionType == null || StringUtils.isBlank(actionType.getDisplayName())) {
            // Raised both when no action is set and when the action's display name is empty or
            // only whitespace, so an enum value with a blank display name counts as unset.
            CheckResult checkResult = new CheckResult( CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString( PKG, "Windows.MouseAction.FailedToGetActionType.ErrorDescription"), stepMeta );
            remarks.add(checkResult);
        }
    }

    @Override
    public void setElementAttributes(ElementData elementData, String action, String criteria, Map<String, String> additionalData) {

        this.sourceElementData = elementData;
        // Converted by name through MouseEvents.mouseEventFromName, a different lookup from the
        // getEnum used by loadXML.
        this.actionType = MouseEvents.mouseEventFromName(action);
        this.sourceWindowPath = additionalData.getOrDefault("windowPath", "");
        // Sets the window path on the caller's ElementData object, so the caller sees this change
        // too.
        this.sourceElementData.setWindowPath(this.sourceWindowPath);
        this.sourceCriteria = Criteria.criteriaFromName(criteria);
        this.sourceCriteriaValue = additionalData.getOrDefault("criteriaValue", "");
        // Absent map entries get defaults: window path and criteria value become "", and the
        // element index becomes "0".
        this.sourceElementIndex = additionalData.getOrDefault("elementIndex", "0");
        // When the map has no toggle or scroll entry, null is passed to the converter, so what
        // these fields hold then depends on how each fromName method handles null.
        this.toggleState = BooleanEvents.booleanEventsFromName(additionalData.getOrDefault("toggleState", null));
        this.horizontalScroll = ScrollEvents.scrollEventFromName((additionalData.getOrDefault("hScroll", null)));
        this.verticalScroll = ScrollEvents.scrollEventFromName((additionalData.getOrDefault("vScroll", null)));
    }

    @Override
    public boolean isPropertySupported(StepMetaProperty property) {
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported( property );
        }
    }
}
