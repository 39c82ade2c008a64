/*
 * Holds the settings of the Window Action step: the window event to apply, the target window's
 * path, optional element data, and a timeout kept as text. It moves these settings between the
 * fields, the step XML, the design-time check and the spy. loadXML and getXML mirror each other
 * tag for tag, and both touch elementData only when it is present, so a save followed by a load
 * keeps the same values. getStep and getStepData hand the engine a new WindowAction and a new
 * WindowActionData. setElementAttributes lets the spy fill the step from an element it picked.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.windowaction;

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
import com.ixbenex.ps.workflow.steps.windowsapp.enums.WindowEvents;
import com.ixbenex.ps.workflow.steps.windowsapp.interfaces.WindowsMetaInterface;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "Windows-App-GUI-WindowAction", i18nPackageName = "com.ixbenex.ps.workflow.steps.windowsapp.windowaction", name = "Windows.WindowAction.StepName", description = "Windows.WindowAction.Description", categoryDescription = "Windows.Category", image = "com/ixbenex/ps/window.svg", documentationUrl = "https://vendor.example")
public class WindowActionMeta extends BaseStepMeta implements StepMetaInterface, WindowsMetaInterface {

    /**
     * Class passed to BaseMessages as the anchor for looking up check's message keys.
     */
    private static Class<?> PKG = WindowActionMeta.class;
    /**
     * Null until setDefault, loadXML or setElementAttributes assigns it; check reports an error
     * while it stays null.
     */
    private WindowEvents actionType;
    /**
     * May be null: loadXML leaves it null when the step XML has no elementData node, and getXML
     * then writes nothing for it.
     */
    private ElementData elementData;
    private String windowPath;
    /**
     * Stored as unparsed text; setDefault puts "5", and nothing in this class checks that the
     * value is numeric.
     */
    private String timeout;

    public WindowEvents getActionType() {
        return actionType;
    }

    public void setActionType( WindowEvents actionType ) {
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

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout( String timeout ) {
        this.timeout = timeout;
    }

    /**
     * The returned Utils instance is discarded, so the call matters only for what getInstance does
     * on the way.
     */
    public WindowActionMeta() {
        Utils.getInstance();
    }

    @Override
    public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            WorkflowMeta workflowMeta, Workflow workflow ) {
        // Each call builds a new WindowAction bound to this step's meta, data, copy number and
        // workflow.
        return new WindowAction( stepMeta, stepDataInterface, copyNr, workflowMeta, workflow );
    }

    @Override
    public StepDataInterface getStepData() {
        return new WindowActionData();
    }

    @Override
    public void setDefault() {
        // Defaults leave windowPath and elementData unset, so a fresh step fails check until a
        // window path is given.
        this.actionType = WindowEvents.CLOSE;
        this.timeout = "5";
    }

    @Override
    public void loadXML( Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore )
            throws ProcessStudioXMLException {
        this.actionType = WindowEvents.getEnum( XMLHandler.getTagValue( stepNode, "actionType" ) );
        // windowPath is read before elementData because readElementData receives getWindowPath()
        // and needs the path already loaded.
        this.windowPath = XMLHandler.getTagValue( stepNode, "windowPath" );
        Node elementDataNode = XMLHandler.getSubNode( stepNode, "elementData" );
        // Without an elementData node the field is set to null rather than kept, so reloading an
        // existing meta drops any earlier element data.
        this.elementData = null != elementDataNode ? Utils.readElementData( elementDataNode, getWindowPath() ) : null;
        this.timeout = XMLHandler.getTagValue( stepNode, "timeout" );
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append( super.getXML() );
        // A null action type is handed to addTagValue as null instead of calling toString on it.
        retval.append( "        " ).append( XMLHandler.addTagValue( "actionType",
                Objects.nonNull( getActionType() ) ? getActionType().toString() : null ) ).append( Const.CR );
        retval.append( "        " ).append( XMLHandler.addTagValue( "windowPath", getWindowPath() ) ).append( Const.CR );
        // Element data is appended only when present, matching loadXML's check for the node.
        if ( null != this.elementData ) {
            retval.append( Utils.getElementDataXML( this.elementData ) );
        }
        retval.append( "        " ).append( XMLHandler.addTagValue( "timeout", getTimeout() ) ).append( Const.CR );
        return retval.toString();
    }

    @Override
    public void check( List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta,
            RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
            VariableSpace space, Repository repository, IMetaStore metaStore ) {
        // The two checks are independent, so a step missing both gets two error remarks; timeout
        // and elementData are not checked here.
        if ( actionType == null ) {
            remarks.add( new CheckResult( CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString( PKG, "Windows.WindowAction.FailedToGetActionType.ErrorDescription" ), stepMeta ) );
        }
        // isBlank treats null, empty and whitespace-only paths alike, so "  " also fails.
        if ( StringUtils.isBlank( windowPath ) ) {
            remarks.add( new CheckResult( CheckResult.TYPE_RESULT_ERROR,
                    BaseMessages.getString( PKG, "Windows.WindowAction.FailedToGetWindowPath.ErrorDescription" ), stepMeta ) );
        }
    }

    @Override
    public void setElementAttributes( ElementData elementData, String action, String criteria,
            Map<String, String> additionalData ) {
        // Keeps the caller's ElementData reference itself, then writes the window path into that
        // same object.
        this.elementData = elementData;
        this.actionType = WindowEvents.windowEventsFromName( action );
        // A missing windowPath key gives an empty path, which check will then flag; additionalData
        // must not be null or getOrDefault throws.
        this.windowPath = additionalData.getOrDefault( "windowPath", "" );
        // elementData must be non-null here, or this line throws a NullPointerException.
        this.elementData.setWindowPath( getWindowPath() );
    }

    @Override
    public boolean isPropertySupported( StepMetaProperty property ) {
        // Loop and error handling are switched on for this step; every other property falls back
        // to BaseStepMeta's answer.
        switch ( property ) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
            default:
                return super.isPropertySupported( property );
        }
    }
}
