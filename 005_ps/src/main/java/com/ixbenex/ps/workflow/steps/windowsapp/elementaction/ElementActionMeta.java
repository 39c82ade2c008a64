/*
 * Holds the settings of a workflow step that acts on one element of a Windows application: the
 * action type, the element's locator data, the window path, search criteria, the element property
 * to use, a reverse flag, a timeout and an output variable name. The settings come from three
 * places: setDefault, loadXML, and setElementAttributes, which fills them from an action name, a
 * criteria name and a string map. getXML writes them back under the same tag names that loadXML
 * reads. getStep and getStepData create the runtime ElementAction and its ElementActionData.
 * getFields, check and isPropertySupported change their answers based on the action type.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.elementaction;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.ElementActionTypeEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the step with the workflow engine under its id, with message keys for its name,
 * description and category, which BaseMessages resolves from this package.
 */
@Step( id = "Windows-App-GUI-ElementAction", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.elementaction", name = "Windows.ElementAction.StepName", description = "Windows.ElementAction.Description", categoryDescription = "Windows.Category", image = "com/ixbenex/ps/elementaction.svg", documentationUrl = "https://vendor.example")
public class ElementActionMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {

    /**
     * Tag name used by both loadXML and getXML, and also the map key that setElementAttributes
     * reads the output variable from.
     */
    private static final String OUT_VARIABLE = "outVariable";
    /**
     * Tag name for the reverse flag; loadXML reads it back as true only when its text is "Y", in
     * any case.
     */
    private static final String REVERSE_CONDITION = "reverseCondition";
    private static final String ELEMENT_PROPERTY = "elementProperty";
    /**
     * Message bundle anchor passed to BaseMessages.getString in check.
     */
    private static Class<?> PKG = ElementActionMeta.class;
    /**
     * getXML, getFields, check and isPropertySupported all dereference this without a null test,
     * so it must be set, for example by setDefault, before any of them is called.
     */
    private ElementActionTypeEvents actionType;
    /**
     * Optional locator for the target element; getXML writes the elementData block only when this
     * is non-null.
     */
    private ElementData elementData;
    private String windowPath;
    private Criteria criteria;
    private String criteriaValue;
    /**
     * Kept as text rather than a number; setElementAttributes supplies "0" when the map has no
     * "elementIndex" key.
     */
    private String elementIndex;
    /**
     * getXML calls toString on this with no null test, so it must be set before saving.
     */
    private ElementActionEvents elementProperty;
    private boolean reverseCondition;
    /**
     * Kept as text; setDefault gives "5" and setElementAttributes reads it from the map key
     * "time".
     */
    private String timeout;
    private String outVariable;

    public ElementActionTypeEvents getActionType() {
        return actionType;
    }

    public void setActionType( ElementActionTypeEvents actionType ) {
        this.actionType = actionType;
    }

    public ElementData getElementData() {
        return elementData;
    }

    public void setElementData( ElementData elementData ) {
        this.elementData = elementData;
    }

    public String getWindowPath() {
        return windowPath;
    }

    public void setWindowPath( String windowPath ) {
        this.windowPath = windowPath;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria( Criteria criteria ) {
        this.criteria = criteria;
    }

    public String getCriteriaValue() {
        return criteriaValue;
    }

    public void setCriteriaValue( String criteriaValue ) {
        this.criteriaValue = criteriaValue;
    }

    public String getElementIndex() {
        return elementIndex;
    }

    public void setElementIndex( String elementIndex ) {
        this.elementIndex = elementIndex;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout( String timeout ) {
        this.timeout = timeout;
    }

    /**
     * Calls Utils.getInstance() when the meta is created; the returned instance is not kept in a
     * field.
     */
    public ElementActionMeta() {
        Utils.getInstance();
    }

    /**
     * Builds the runtime step that carries out the configured action.
     */
    @Override
    public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow ) {
        return new ElementAction( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
    }

    /**
     * Returns a new data object on each call, so step copies do not share runtime state.
     */
    @Override
    public StepDataInterface getStepData() {
        return new ElementActionData();
    }

    /**
     * Only these four fields get defaults; windowPath, criteria, criteriaValue, elementIndex and
     * elementData stay null until loaded or set.
     */
    public void setDefault() {
        this.timeout = "5";
        this.outVariable = "output";
        this.actionType = ElementActionTypeEvents.GET_PROPERTY_VALUE;
        this.elementProperty = ElementActionEvents.IS_ELEMENT_EXIST;
    }

    public void loadXML( Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore )
            throws ProcessStudioXMLException {
        // valueOf needs the tag text to match an enum constant name exactly; a missing or unknown
        // value makes it throw instead of falling back to a default.
        this.actionType = ElementActionTypeEvents.valueOf( XMLHandler.getTagValue( stepNode, "actionType" ) );
        this.windowPath = XMLHandler.getTagValue( stepNode, "windowPath" );
        // The elementData block is optional, matching getXML, which omits it when elementData is
        // null.
        Node elementDataNode = XMLHandler.getSubNode( stepNode, "elementData" );
        if ( null != elementDataNode ) {
            this.elementData = new ElementData();
            // windowPath is read two lines earlier, so the new ElementData takes the window path
            // from this same XML.
            this.elementData.setWindowPath( getWindowPath() );
            // Each child tag is dereferenced directly with getTextContent, so all sixteen child
            // tags must be present inside elementData.
            this.elementData
                    .setAbsolutePath( XMLHandler.getSubNode( elementDataNode, "absolutePath" ).getTextContent() );
            this.elementData.setXPath( XMLHandler.getSubNode( elementDataNode, "XPath" ).getTextContent() );
            this.elementData
                    .setAutomationId( XMLHandler.getSubNode( elementDataNode, "automationId" ).getTextContent() );
            this.elementData.setIndexForAutomationId(
                    XMLHandler.getSubNode( elementDataNode, "indexForAutomationId" ).getTextContent() );
            this.elementData.setName( XMLHandler.getSubNode( elementDataNode, "name" ).getTextContent() );
            this.elementData
                    .setIndexForName( XMLHandler.getSubNode( elementDataNode, "indexForName" ).getTextContent() );
            this.elementData
                    .setClassName( XMLHandler.getSubNode( elementDataNode, "className" ).getTextContent() );
            this.elementData.setIndexForClassName(
                    XMLHandler.getSubNode( elementDataNode, "indexForClassName" ).getTextContent() );
            this.elementData
                    .setControlType( XMLHandler.getSubNode( elementDataNode, "controlType" ).getTextContent() );
            this.elementData.setIndexForControlType(
                    XMLHandler.getSubNode( elementDataNode, "indexForControlType" ).getTextContent() );
            this.elementData
                    .setAcceleratorKey( XMLHandler.getSubNode( elementDataNode, "acceleratorKey" ).getTextContent() );
            this.elementData
                    .setAccessKey( XMLHandler.getSubNode( elementDataNode, "accessKey" ).getTextContent() );
            this.elementData
                    .setHelpText( XMLHandler.getSubNode( elementDataNode, "helpText" ).getTextContent() );
            this.elementData.setLocalizedControlType(
                    XMLHandler.getSubNode( elementDataNode, "localizedControlType" ).getTextContent() );
            this.elementData
                    .setProcessInfo( XMLHandler.getSubNode( elementDataNode, "processInfo" ).getTextContent() );
            this.elementData.setSupportedPatterns(
                    XMLHandler.getSubNode( elementDataNode, "supportedPatterns" ).getTextContent() );
            this.elementData
                    .setFrameworkId( XMLHandler.getSubNode( elementDataNode, "frameworkId" ).getTextContent() );
        }
        // Criteria is resolved with getEnum here, while setElementAttributes uses criteriaFromName
        // for the same field.
        this.criteria = Criteria.getEnum( XMLHandler.getTagValue( stepNode, "criteria" ) );
        this.criteriaValue = XMLHandler.getTagValue( stepNode, "criteriaValue" );
        this.elementIndex = XMLHandler.getTagValue( stepNode, "elementIndex" );
        // Parsed with valueOf, just like actionType, so the stored text must be an exact constant
        // name.
        this.elementProperty =
                ElementActionEvents.valueOf( XMLHandler.getTagValue( stepNode, ELEMENT_PROPERTY ) );
        // Written this way, a missing tag or any value other than "Y" or "y" leaves the flag
        // false.
        this.reverseCondition =
                "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepNode, REVERSE_CONDITION ) );
        this.timeout = XMLHandler.getTagValue( stepNode, "timeout" );
        this.outVariable = XMLHandler.getTagValue( stepNode, OUT_VARIABLE );
    }

    /**
     * Writes the same tags that loadXML reads, with the same names, so a saved step can be loaded
     * again.
     */
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append( super.getXML() );

        // actionType is written with toString, and loadXML parses it with valueOf, so the round
        // trip depends on toString giving the constant name.
        retval.append( XMLHandler.addTagValue( "actionType", getActionType().toString() ) );
        retval.append( "        " ).append( XMLHandler.addTagValue( "windowPath", getWindowPath() ) )
                .append( Const.CR );
        // The nested block is written only when a locator exists; loadXML then creates a new
        // ElementData and copies windowPath into it.
        if ( null != this.elementData ) {
            retval.append( "<elementData>" ).append( Const.CR );
            retval.append( "        " )
                    .append( XMLHandler.addTagValue( "absolutePath", this.elementData.getAbsolutePath() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler.addTagValue( "XPath", this.elementData.getXPath() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "automationId", this.elementData.getAutomationId() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "indexForAutomationId", this.elementData.getIndexForAutomationId() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler.addTagValue( "name", this.elementData.getName() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "indexForName", this.elementData.getIndexForName() ) )
                    .append( Const.CR );
            retval.append( "        " )
                    .append( XMLHandler.addTagValue( "className", this.elementData.getClassName() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "indexForClassName", this.elementData.getIndexForClassName() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "controlType", this.elementData.getControlType() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "indexForControlType", this.elementData.getIndexForControlType() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "acceleratorKey", this.elementData.getAcceleratorKey() ) )
                    .append( Const.CR );
            retval.append( "        " )
                    .append( XMLHandler.addTagValue( "accessKey", this.elementData.getAccessKey() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler.addTagValue( "helpText", this.elementData.getHelpText() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "localizedControlType", this.elementData.getLocalizedControlType() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "processInfo", this.elementData.getProcessInfo() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "supportedPatterns", this.elementData.getSupportedPatterns() ) )
                    .append( Const.CR );
            retval.append( "        " ).append( XMLHandler
                    .addTagValue( "frameworkId", this.elementData.getFrameworkId() ) )
                    .append( Const.CR );
            retval.append( "</elementData>" ).append( Const.CR );
        }

        // A null criteria is passed on as a null value instead of being dereferenced.
        retval.append( XMLHandler.addTagValue( "criteria",
                Objects.nonNull( getCriteria() ) ? getCriteria().toString() : null ) ).append( Const.CR );
        retval.append( XMLHandler.addTagValue( "criteriaValue", this.criteriaValue ) ).append( Const.CR );
        retval.append( XMLHandler.addTagValue( "elementIndex", this.elementIndex ) ).append( Const.CR );

        retval.append( XMLHandler.addTagValue( ELEMENT_PROPERTY, this.getElementProperty().toString() ) )
                .append( Const.CR );
        // The boolean overload of addTagValue is used here; loadXML treats only "Y", in any case,
        // as true.
        retval.append( XMLHandler.addTagValue( REVERSE_CONDITION, this.reverseCondition ) ).append( Const.CR );
        retval.append( XMLHandler.addTagValue( "timeout", getTimeout() ) ).append( Const.CR );
        retval.append( XMLHandler.addTagValue( OUT_VARIABLE, this.getOutVariable() ) )
                .append( Const.CR );
        retval.append( super.getXML() );
        return retval.toString();
    }

    /**
     * Adds one string output field, and only for the property-reading action when an output
     * variable name is set. Example: actionType GET_PROPERTY_VALUE with outVariable "output"
     * appends a field "output" whose origin is this step's name; a blank outVariable or any other
     * action leaves the row unchanged.
     */
    @Override
    public void getFields( RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info,
            StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore )
            throws ProcessStudioStepException {
        if ( this.actionType.equals( ElementActionTypeEvents.GET_PROPERTY_VALUE ) &&
                StringUtils.isNotBlank( this.outVariable ) ) {
            ValueMetaInterface v = new ValueMetaString( this.outVariable );
            v.setOrigin( name );
            inputRowMeta.addValueMeta( v );
        }
    }

    /**
     * Validates only the action type: when its display name is blank, adds one remark of type 4
     * with a localized message tied to this step; otherwise it adds nothing.
     */
    public void check( List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
            RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
            VariableSpace space, Repository repository, IMetaStore metaStore ) {
        if ( StringUtils.isBlank( this.actionType.getDisplayName() ) ) {
            CheckResult checkResult = new CheckResult(
                    4,

                    BaseMessages.getString( PKG,
                            "Windows.ElementAction.FailedToGetActionType.ErrorDescription" ),

                    stepMeta );
            remarks.add( checkResult );
        }

    }

    /**
     * Fills the settings from an action name, a criteria name and a map of extra values, using
     * defaults for missing keys. Example: with an empty map, windowPath becomes "", criteriaValue
     * "", elementIndex "0", timeout "" (key "time"), outVariable "" and reverseCondition false.
     */
    @Override public void setElementAttributes( ElementData elementData, String action,
            String criteria, Map<String, String> additionalData ) {

        this.setActionType(
                ElementActionTypeEvents.elementActionEventFromName( action ) );
        // The passed elementData must not be null, since the next lines set its windowPath through
        // getElementData().
        this.setElementData( elementData );
        this.windowPath = additionalData.getOrDefault( "windowPath", "" );
        // Runs after windowPath is read from the map, so the element locator and the meta share
        // the same window path.
        this.getElementData().setWindowPath( getWindowPath() );
        this.criteria = Criteria.criteriaFromName( criteria );
        this.criteriaValue = additionalData.getOrDefault( "criteriaValue", "" );
        this.elementIndex = additionalData.getOrDefault( "elementIndex", "0" );
        // The property name comes from the map key "propertyNames"; when that key is absent, null
        // goes to elementActionEventFromName.
        this.setElementProperty(
                ElementActionEvents.elementActionEventFromName(
                        additionalData.getOrDefault( "propertyNames", null ) ) );
        // Same "Y" in any case rule as loadXML, so a missing key gives false.
        this.setReverseCondition(
                "Y".equalsIgnoreCase( additionalData.getOrDefault( "reverseCondition", "" ) ) );
        this.setTimeout( additionalData.getOrDefault( "time", "" ) );
        this.setOutVariable(
                additionalData.getOrDefault( OUT_VARIABLE, "" ) );

    }

    public ElementActionEvents getElementProperty() {
        return elementProperty;
    }

    public void setElementProperty(
            ElementActionEvents elementProperty ) {
        this.elementProperty = elementProperty;
    }

    public String getOutVariable() {
        return outVariable;
    }

    public void setOutVariable( String outVariable ) {
        this.outVariable = outVariable;
    }

    public boolean isReverseCondition() {
        return reverseCondition;
    }

    public void setReverseCondition( boolean reverseCondition ) {
        this.reverseCondition = reverseCondition;
    }

    /**
     * Looping is always allowed. Error handling is switched off only for GET_PROPERTY_VALUE and
     * allowed for every other action type. All other properties fall back to the base class
     * answer.
     */
    @Override public boolean isPropertySupported( StepMetaProperty property ) {
        switch ( property ) {
            case SUPPORTS_LOOP:
                return true;
            case SUPPORTS_ERROR_HANDLING:
                return !this.actionType.equals( ElementActionTypeEvents.GET_PROPERTY_VALUE );
            default:
                return super.isPropertySupported( property );
        }
    }
}
