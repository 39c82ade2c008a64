/*
 * Unpacks the bundled ae-wincore archive next to the running code when the class loads, then
 * registers that folder and its jni4net proxy assembly with the bridge. Utils is a lazily created
 * singleton whose constructor builds a catalogue of Windows app steps. Each step entry lists its
 * actions, the UI Automation patterns it names, and the control types it supports or excludes.
 * Query methods filter that catalogue by step name, by an element's pattern text and localized
 * control type, or by step id. getStepActionByElementPatterns rebuilds the shared steps and action
 * lists that the list getters then return, so it must run before those getters reflect a given
 * element. Static helpers read and set ElementData criteria and convert an element to and from its
 * elementData XML form.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.engine;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.studio.ProcessStudio;
import com.ixbenex.ps.ui.windowsapp.spy.modals.StepActions;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.workflow.steps.windowsapp.enums.Criteria;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jni4net.Bridge;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Initializes windows-core and provides the step, action and pattern metadata for Windows app steps.
 **/
public class Utils {
    /**
     * Class used as the key for every BaseMessages lookup of the Windows.Engine messages below.
     */
    private static Class<?> PKG = Utils.class;

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);
    /**
     * Folder that ae-wincore is extracted into; init sets it and desktopInit hands it to the
     * bridge. It stays null if init throws before assigning it.
     */
    public static String aeWinCorePath;
    /**
     * File name of the jni4net proxy assembly, loaded from inside aeWinCorePath.
     */
    public static String aeWinCore_J4N_Dll = "ae-wincore.j4n.dll";
    /**
     * Base name shared by the classpath zip resource, the extraction folder and the temporary zip
     * copy.
     */
    private static final String AE_WinCore = "ae-wincore";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile Utils utils = null;
    /**
     * Catalogue of every step's actions with their pattern and control lists; the filters below
     * read it and none of them changes it.
     */
    private List<StepActions> genStepActions;
    /**
     * Element-property entries kept apart from genStepActions and read only by getElementCriteria.
     */
    private List<StepActions> genStepProperty;
    /**
     * Static map from step display name to step id, yet filled by the instance method
     * initStepAttributes, so getStepId needs an instance to have been created first.
     */
    private static HashMap<String, String> stepAttributes;
    /**
     * Steps offered for the element last passed to getStepActionByElementPatterns; null until that
     * method has run.
     */
    private List<String> steps;
    /**
     * mouseActions and tableActions are only assigned by getStepActionByElementPatterns. The
     * remaining lists are also filled lazily by their own getters.
     */
    private List<String> mouseActions;
    private List<String> elementActions;
    private List<String> elementProperty;
    private List<String> windowActions;
    private List<String> writeActions;
    private List<String> readActions;
    private List<String> tableActions;

    /*
     * First initialize ae-wincore and prerequisites.
     */
    static {
        // init and desktopInit share one try, so an IOException from init (no zip on the
        // classpath) skips bridge registration. Failures inside extraction are handled there and
        // do not stop desktopInit.
        try {
            init();
            desktopInit();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Building the catalogue here lets every getter assume genStepActions, genStepProperty and
     * stepAttributes are set.
     */
    private Utils() {
        //Singleton, use getInstance()
        initStepActions();
    }

    public static Utils getInstance() {
        // The unsynchronized check avoids locking once the instance exists; the second check,
        // under the class lock, stops two racing threads from both constructing one.
        if (utils == null) {
            synchronized (Utils.class) {
                if (utils == null) {
                    utils = new Utils();
                }
            }
        }
        return utils;
    }

    /**
     * List of Fields or Controls used in Step UI.
     **/
    public String[] getStepGenerationControls() {
        // Names match the comma-separated entries returned by getControlVisibilityByStepName; a
        // new array is built on each call.
        String[] stepGenerationControls =
                {"action", "property", "reverse condition", "value", "horizontal scroll", "vertical scroll", "toggle", "timeout",
                        "path text", "path button"};
        return stepGenerationControls;
    }

    /**
     * All Fields/controls in Step UI, will be shown/hide by this.
     **/
    public String getControlVisibilityByStepName(String stepName){
        String controlString;
        // A switch on a String throws NullPointerException for a null stepName. Names not listed,
        // blank ones included, get an empty string, so no control is named as visible; for
        // example, Get Value yields action,value.
        switch (stepName){
            case "Launch Application":
                controlString="path text,path button,timeout";
                break;
            case "Element Action":
                controlString="action,property,reverse condition,value";
                break;
            // One case label with several constants (Java 14 and later) shares a single result
            // among these step names.
            case "Mouse Action","Window Action","[B] Get Table Data":
                controlString="action";
                break;
            case "Get Value","Set Value":
                controlString = "action,value";
                break;
            default:
                controlString = "";
                break;
        }
        return controlString.toString();
    }

    /**
     * Resolves the folder holding this class's code source and unpacks ae-wincore.zip from the
     * classpath into a subfolder of it.
     */
    private static void init() throws IOException {
        URL location = Utils.class.getProtectionDomain().getCodeSource().getLocation();
        String path;
        try {
            // toURI decodes escapes such as %20 in the location; the raw URL path is used only
            // when the URL is not a valid URI.
            path = location.toURI().getPath();
        } catch (URISyntaxException e) {
            path = location.getPath();
        }
        // Drops the leading slash and then the last path segment. For /C:/tools/ps.jar this gives
        // C:/tools/ps.jar and then C:/tools; for a classes folder ending in a slash, only that
        // trailing slash is cut.
        path = path.replaceFirst("/", "");
        if(StringUtils.isNotBlank(path)){
            path = path.substring(0, path.lastIndexOf('/'));
        }
        InputStream resourceAsStream = Utils.class.getClassLoader().getResourceAsStream(AE_WinCore.concat(".zip"));
        // A missing archive is logged and raised as IOException, which the static block catches,
        // leaving aeWinCorePath unset.
        if (null == resourceAsStream) {
            logger.error(BaseMessages.getString(PKG, "Windows.Engine.Exception.Windows-core"));
            throw new IOException(BaseMessages.getString(PKG, "Windows.Engine.Exception.Windows-core"));
        }
        // With C:/tools from above this becomes C:/tools/ae-wincore; desktopInit later joins the
        // DLL name to it with File.separator.
        aeWinCorePath = path + "/" + AE_WinCore;
        logger.trace("windows-core location: " + aeWinCorePath);
        extractResources(aeWinCorePath, resourceAsStream);
    }

    /**
     * Copies the archive stream beside its target folder, unpacks every entry into that folder and
     * removes the copy. Failures are logged or shown in an error dialog and never thrown to the
     * caller.
     */
    private static void extractResources(String path, InputStream resourceAsStream) {
        File aeWinCoreDir = new File(path);
        // mkdir creates one level only, so the parent found by init must exist; a failure here is
        // only logged.
        if (!aeWinCoreDir.exists()) {
            if (!aeWinCoreDir.mkdir()) {
                logger.error(BaseMessages.getString(PKG, "Windows.Engine.FailedToCreateDirectory"));
            }
        }
        try {
            /*
             * First copy the resource to ae-wincore.zip, then extract it into the folder, then delete the zip file.
             */
            String aeWinCoreZip = path + "/" + AE_WinCore.concat(".zip");
            // The copy is made even when the folder already exists, so each class load re-extracts
            // and overwrites files of the same name.
            FileUtils.copyInputStreamToFile(resourceAsStream, new File(aeWinCoreZip));
            logger.debug(BaseMessages.getString(PKG, "Windows.Engine.Extracting-Resources"));

            /*
             * extract zip file to given path
             */
            try (FileInputStream fileInputStream = new FileInputStream(aeWinCoreZip);
                 ZipInputStream zipIn = new ZipInputStream(fileInputStream)) {
                // getNextEntry returns null after the last entry, which ends the loop below.
                ZipEntry entry = zipIn.getNextEntry();

                while (entry != null) {
                    // Entry names are joined to the folder as they are. A file entry can be
                    // written only if its parent folders already exist; otherwise FileOutputStream
                    // throws and the whole extraction ends in the error dialog.
                    String filePath = path + "/" + entry.getName();
                    if (!entry.isDirectory()) {
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                            int buffer_size = 4096;
                            byte[] bytesIn = new byte[buffer_size];
                            int read;
                            // On a ZipInputStream, read returns -1 at the end of the current
                            // entry, not of the archive, so this copies exactly one entry in
                            // 4096-byte chunks.
                            while ((read = zipIn.read(bytesIn)) != -1) {
                                bos.write(bytesIn, 0, read);
                            }
                        }
                    } else {
                        File dir = new File(filePath);
                        // mkdir also returns false when the folder remains from an earlier
                        // extraction, so this error is logged on repeat runs too.
                        if (!dir.mkdir()) {
                            logger.error(BaseMessages.getString(PKG, "Windows.Engine.FailedToCreateDirectory"));
                        }
                    }
                    // closeEntry skips any unread data so the next getNextEntry starts at the
                    // following entry.
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }

            /*
             * Remove the temporary zip file
             */
            if (!new File(aeWinCoreZip).delete()) {
                // Reached only when delete failed; the zip then stays beside the extracted files.
                logger.error(BaseMessages.getString(PKG, "Windows.Engine.FailedToDeleteFile"));
            }

        } catch (Exception e) {
            // Any exception from the copy or extraction becomes an error dialog on the studio
            // shell rather than a thrown error.
            new ErrorDialog(ProcessStudio.getInstance().getShell(), BaseMessages.getString(PKG, "Windows.Engine.Error"),
                    BaseMessages.getString(PKG, "Windows.Engine.ResourceDirError"));
        }
    }

    /**
     * Registers the jni4net bridge on the extracted folder and then loads the ae-wincore proxy
     * assembly; when the bridge is already registered, a repeat call only writes a debug log.
     */
    public static void desktopInit() {
        try {
            if (!Bridge.isRegistered()) {
                // Bridge.init must run before LoadAndRegisterAssemblyFrom. If aeWinCorePath is
                // null because init failed, new File throws NullPointerException, which this catch
                // does not handle.
                Bridge.init(new File(aeWinCorePath));
                Bridge.LoadAndRegisterAssemblyFrom(new File(aeWinCorePath + File.separator + aeWinCore_J4N_Dll));
            } else {
                logger.debug("============ Bridge already registered ==============");
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            new ErrorDialog(ProcessStudio.getInstance().getShell(), BaseMessages.getString(PKG, "Windows.Engine.Error"),
                    BaseMessages.getString(PKG, "Windows.Engine.BridgeInitFailed"), e);
        }
    }

    /*
     * Element properties, like IsEnabled,IsExist,IsVisible,etc.
     */
    public void initElementProperty() {
        // Replaces the list on each call; getElementCriteria reads only the action names of
        // entries whose step is Element Property.
        genStepProperty = new ArrayList<StepActions>();
        genStepProperty.add(new StepActions("Is Exist", "Element Property", "", "All", ""));
        genStepProperty.add(new StepActions("Is Visible", "Element Property", "", "All", ""));
        genStepProperty.add(new StepActions("Is Checked", "Element Property", "Toggle,SelectionItem", "", ""));
        genStepProperty.add(new StepActions("Is Enabled", "Element Property", "", "All", ""));
        genStepProperty.add(new StepActions("Is Selected", "Element Property", "", "All", ""));
    }
    
    /*
     * All steps, actions and their supporting patterns or controls declared here.
     */
    public void initStepActions() {
        // Element properties and step ids are set up first so the singleton is complete once the
        // catalogue exists. Calling this again rebuilds all three but leaves the cached action
        // lists as they were.
        initElementProperty();
        initStepAttributes();
        genStepActions = new ArrayList<StepActions>();
        // Element Action entries carry no patterns or controls, so getStepActionByElementPatterns
        // collects them only in its LegacyIAccessible-only case and otherwise adds the step at its
        // end.
        genStepActions.add(new StepActions("Get Property Value", "Element Action", "", "", ""));
        genStepActions.add(new StepActions("Wait Until", "Element Action", "", "", ""));

        genStepActions.add(new StepActions("Expand","Mouse Action","ExpandCollapse","combobox","group,table,thumb"));
        genStepActions.add(new StepActions("Toggle","Mouse Action","Toggle","","group,table,pane,thumb"));
        genStepActions.add(new StepActions("Scroll","Mouse Action","Scroll","","treeitem,tab,thumb"));
        genStepActions.add(new StepActions("Click","Mouse Action","Invoke,SynchronizedInput,SelectionItem,LegacyIAccessible","",""));
        genStepActions.add(new StepActions("Double Click","Mouse Action","Invoke,SynchronizedInput,SelectionItem,LegacyIAccessible","",""));
        genStepActions.add(new StepActions("Right Click","Mouse Action","Invoke,SynchronizedInput,SelectionItem,LegacyIAccessible","",""));
        genStepActions.add(new StepActions("Drag Drop","Mouse Action","Selection","","tab,radiobutton,checkbox,combobox,text,tabitem,button,group,treeitem,table,tree"));
        // Hover names no pattern, and All is compared as a literal control type. It is therefore
        // offered through the closing step of getStepActionByElementPatterns, which adds Hover for
        // every element.
        genStepActions.add(new StepActions("Hover","Mouse Action","","All",""));

        
        // Get Value and Set Value entries can match either by pattern or by listing the element's
        // control type; their control lists also feed the sort check in
        // getStepActionByElementPatterns.
        genStepActions.add(new StepActions("Text", "Get Value", "Value,Text", "document,pane,text,listitem,tabitem,hyperlink,dataitem", "group,table,titlebar,thumb"));
        genStepActions.add(new StepActions("Value", "Get Value", "Value", "document,pane,text,listitem,tabitem,dataitem", "group,table,titlebar,thumb"));
        genStepActions.add(new StepActions("Name", "Get Value", "Value,Text", "All", ""));

        genStepActions.add(new StepActions("Set New Text", "Set Value", "Value", "document,pane,text", "group,table,titlebar,thumb,progressbar,hyperlink"));
        genStepActions.add(new StepActions("Append Text", "Set Value", "Value", "document,pane,text", "group,table,titlebar,thumb,progressbar,hyperlink"));

        genStepActions.add(new StepActions("Close", "Window Action", "Window", "", "table,thumb,pane,header"));
        genStepActions.add(new StepActions("Maximize", "Window Action", "Window", "", "table,thumb,pane,header"));
        genStepActions.add(new StepActions("Minimize", "Window Action", "Window", "", "table,thumb,pane,header"));
        genStepActions.add(new StepActions("Normal", "Window Action", "Window", "", "table,thumb,pane,header"));

        // Launch Application has an empty action name and no action list, so a match on its Window
        // pattern adds only the step. Window Action behaves the same, and its actions come from
        // getWindowActions instead.
        genStepActions.add(new StepActions("", "Launch Application", "Window", "","table,group,list,grid,datagrid,thumb,pane,header"));

        // Table entries name no pattern. They are offered only when the control type is list,
        // grid, table or datagrid, or in the LegacyIAccessible-only case.
        genStepActions.add(new StepActions("Entire Table With Specific Columns", "[B] Get Table Data", "", "list,grid,table,datagrid", "group,tab,thumb,pane,header"));
        genStepActions.add(new StepActions("One Row With Specific Columns", "[B] Get Table Data", "", "list,grid,table,datagrid", "group,tab,thumb,pane,header"));
        genStepActions.add(new StepActions("One Cell", "[B] Get Table Data", "", "list,grid,table,datagrid", "group,tab,thumb,pane,header"));
    }

    /**
     * Keys must match the step names used in genStepActions and getControlVisibilityByStepName;
     * the map is replaced on each call.
     */
    public void initStepAttributes(){
        stepAttributes = new HashMap<String,String>();
        stepAttributes.put("Element Action","Windows-App-GUI-ElementAction");
        stepAttributes.put("Mouse Action","Windows-App-GUI-MouseAction");
        stepAttributes.put("Window Action","Windows-App-GUI-WindowAction");
        stepAttributes.put("Launch Application","Windows-App-GUI-LaunchApplication");
        stepAttributes.put("Set Value","Windows-App-GUI-Write");
        stepAttributes.put("Get Value","Windows-App-GUI-Read");
        stepAttributes.put("[B] Get Table Data","Windows-App-GUI-TableAction");
    }
    /**
     * Null until getStepActionByElementPatterns has run; after that it is that method's list, and
     * each later call replaces it.
     */
    public List<String> getSteps() {
        return steps;
    }

    /**
     * Built once from the catalogue and cached. getStepActionByElementPatterns never resets it, so
     * it lists Close, Maximize, Minimize and Normal whatever element was filtered.
     */
    public List<String> getWindowActions() {
        if(windowActions == null) {
            windowActions = new ArrayList<>();
            for(StepActions sap : genStepActions){
                if(sap.getStepName().equals("Window Action")){
                    windowActions.add(sap.getActionName());
                }
            }
        }
        return windowActions;
    }

    /**
     * Joins the patterns and controls of every catalogue entry for one step into
     * Patterns-...;Controls-..., adding each name once.
     */
    public String getSupportedPatternByStepName(String stepName){
        // Appending an empty string turns a null name into the text null, so null matches no step
        // and yields null instead of throwing.
        stepName+="";
        StringBuilder controlBuilder = new StringBuilder();
        StringBuilder patternBuilder = new StringBuilder();
        // Element Action is rejected in any letter case before the loop.
        if(stepName.equalsIgnoreCase("Element Action")){
            return null;
        }
        for(StepActions sap : genStepActions){
            if(sap.getStepName().equals(stepName)){
                // The first matching entry seeds the prefix with its whole list, even an empty
                // one. Later entries append only names not already found as a substring anywhere
                // in the builder, so Drag Drop's Selection is skipped once SelectionItem is
                // present.
                if(patternBuilder.length() > 0){
                    if(!StringUtils.isBlank(sap.getSupportedWindowsPattern())){
                        // For Get Value this produces
                        // Patterns-Value,Text;Controls-document,pane,text,listitem,tabitem,hyperlink,dataitem,All:
                        // the Value entry adds nothing new and Name adds only All.
                        for(String pattern : sap.getSupportedWindowsPattern().split(",")){
                            if(!patternBuilder.toString().contains(pattern)){
                                patternBuilder.append(",").append(pattern);
                            }
                        }
                    }
                }else{
                    patternBuilder.append("Patterns-").append(sap.getSupportedWindowsPattern());
                }

                if(controlBuilder.length() > 0){
                    if(!StringUtils.isBlank(sap.getSupportedControls())) {
                        for (String pattern : sap.getSupportedControls().split(",")) {
                            if (!controlBuilder.toString().contains(pattern)) {
                                controlBuilder.append(",").append(pattern);
                            }
                        }
                    }

                }else{
                    controlBuilder.append("Controls-").append(sap.getSupportedControls());
                }
            }
        }
        // Both builders are empty only when no entry matched, since any match writes a prefix. A
        // known step with empty lists still returns text, such as Patterns-Window;Controls- for
        // Window Action.
        return (StringUtils.isBlank(patternBuilder.toString())) && StringUtils.isBlank(controlBuilder.toString()) ? null : patternBuilder.toString()+";"+controlBuilder.toString();
    }

    /**
     * Rebuilt when null or empty, which lets getStepActionByElementPatterns clear the list and
     * have it refilled here with Get Property Value and Wait Until.
     */
    public List<String> getElementActions() {
        if(elementActions == null || elementActions.size() == 0) {
            elementActions = new ArrayList<>();
            for(StepActions sap : genStepActions){
                if(sap.getStepName().equals("Element Action")){
                    elementActions.add(sap.getActionName());
                }
            }
        }
        return elementActions;
    }

    /**
     * The cached elementProperty list is filled, but the returned list is built from the control
     * type alone.
     */
    public List<String> getElementCriteria(String localizedControlType) {
        if(elementProperty == null) {
            elementProperty = new ArrayList<>();
            for(StepActions sap : genStepProperty){
                if(sap.getStepName().equals("Element Property")){
                    elementProperty.add(sap.getActionName());
                }
            }
        }
        return updateElementPropertyList(localizedControlType);
    }
    /**
     * Uses substring tests on the control type: anything containing window gets only Is Exist. A
     * check box or radio button gets Is Checked first, then the four common properties. A null
     * type throws NullPointerException.
     */
    private List<String> updateElementPropertyList(String localizedControlType){
        List<String> list = new ArrayList<String>();
        if(localizedControlType.contains("window")){
            list.add("Is Exist");
        }else {
            if(localizedControlType.contains("check box") || localizedControlType.contains("radio button")){
                list.add("Is Checked");
            }
            list.add("Is Enabled");
            list.add("Is Exist");
            list.add("Is Visible");
            list.add("Is Selected");

        }
        return list;
    }
    /**
     * Built from all Set Value entries only while null. After getStepActionByElementPatterns runs,
     * it returns that method's filtered list, which may be empty.
     */
    public List<String> getWriteActions() {
        if(writeActions == null) {
            writeActions = new ArrayList<>();
            for(StepActions sap : genStepActions){
                if(sap.getStepName().equals("Set Value")){
                    writeActions.add(sap.getActionName());
                }
            }
        }
        return writeActions;
    }
    /**
     * Works like getWriteActions, but for the Get Value entries.
     */
    public List<String> getReadActions() {
        if(readActions == null) {
            readActions = new ArrayList<>();
            for(StepActions sap : genStepActions){
                if(sap.getStepName().equals("Get Value")){
                    readActions.add(sap.getActionName());
                }
            }
        }
        return readActions;
    }

    /**
     * This and getTableActions return null until getStepActionByElementPatterns has run.
     */
    public List<String> getMouseActions() {
        return mouseActions;
    }

    public List<String> getTableActions() {
        return tableActions;
    }

    /**
     * Rebuilds steps and every per-element action list from the element's pattern text and
     * localized control type. It does this in one pass over the catalogue, followed by fixed
     * additions and an optional sort.
     */
    public void getStepActionByElementPatterns(String patterns ,String localizedControlType){
        StringBuilder sortStepListForControls = new StringBuilder();
        // Fresh lists are assigned on each call, so lists that callers took from an earlier call
        // are left as they were; windowActions and elementProperty are not reset here.
        steps = new ArrayList<>();
        mouseActions = new ArrayList<>();
        elementActions = new ArrayList<>();
        readActions = new ArrayList<>();
        writeActions = new ArrayList<>();
        tableActions = new ArrayList<>();

        // A null or empty pattern string skips the loop. That leaves the steps Mouse Action and
        // Element Action, the mouse actions Click and Hover, and the Element Action actions
        // refilled by getElementActions.
        if(patterns != null && patterns.length() >0) {

            for (StepActions sap : genStepActions) {
                if(StringUtils.isNotBlank(sap.getSupportedWindowsPattern())) {
                    // A pattern match files the action under its step. Window Action and Launch
                    // Application have no case in the switch, so a match for them adds only the
                    // step name.
                    if (checkSupportedPattern(patterns, sap.getSupportedWindowsPattern(), sortStepListForControls ,localizedControlType)) {

                        // Example: patterns ValuePattern with type edit put Text, Value and Name
                        // into readActions and Set New Text and Append Text into writeActions,
                        // adding Get Value and Set Value to steps.
                        switch (sap.getStepName()) {
                            case "Mouse Action":
                                mouseActions.add(sap.getActionName());
                                break;
                            case "Get Value":
                                readActions.add(sap.getActionName());
                                break;
                            case "Set Value":
                                writeActions.add(sap.getActionName());
                                break;
                        }
                        if (!steps.contains(sap.getStepName())) {
                            steps.add(sap.getStepName());
                        }
                    }
                }
                // Control-type matching compares exact names in the comma-separated list. It can
                // add mouse, table, read and write actions even when no pattern matched.
                if (StringUtils.isNotBlank(sap.getSupportedControls())) {
                    if (sap.getStepName().equals("Mouse Action") && Arrays.asList(sap.getSupportedControls().split(",")).contains(localizedControlType)) {
                        if (!mouseActions.contains(sap.getActionName())) {
                            mouseActions.add(sap.getActionName());
                        }
                    }
                    if (sap.getStepName().equals("[B] Get Table Data") && Arrays.asList(sap.getSupportedControls().split(",")).contains(localizedControlType)) {
                        if (!tableActions.contains(sap.getActionName())) {
                            tableActions.add(sap.getActionName());
                        }
                        if (!steps.contains("[B] Get Table Data")) {
                            steps.add("[B] Get Table Data");
                        }
                    }
                    if (sap.getStepName().contains("Get Value") && Arrays.asList(sap.getSupportedControls().split(",")).contains(localizedControlType)) {
                        if (!steps.contains("Get Value")) {
                            steps.add("Get Value");
                        }
                        if (!readActions.contains(sap.getActionName()) && sap.getStepName().contains("Get Value")) {
                            readActions.add(sap.getActionName());
                        }
                    }
                    if (sap.getStepName().contains("Set Value") && Arrays.asList(sap.getSupportedControls().split(",")).contains(localizedControlType)) {
                        if (!steps.contains("Set Value")) {
                            steps.add("Set Value");
                        }
                        if (!writeActions.contains(sap.getActionName()) && sap.getStepName().contains("Set Value")) {
                            writeActions.add(sap.getActionName());
                        }
                    }

                }
                // When LegacyIAccessiblePattern is the only pattern (no comma in the text), every
                // entry except the Scroll and Drag Drop mouse actions is offered. Every step name
                // is added too, Window Action and Launch Application included, before the
                // exclusions below apply.
                if (patterns.contains("LegacyIAccessiblePattern") && patterns.split(",").length == 1) {
                    switch (sap.getStepName()) {
                        case "Mouse Action":
                            if (!sap.getActionName().equals("Scroll") && !sap.getActionName().equals("Drag Drop")) {
                                if (!mouseActions.contains(sap.getActionName())) {
                                    mouseActions.add(sap.getActionName());
                                }
                            }
                            break;

                        case "Element Action":
                            if (!elementActions.contains(sap.getActionName())) {
                                elementActions.add(sap.getActionName());
                            }
                            break;

                        case "Get Value":
                            if (!readActions.contains(sap.getActionName())) {
                                readActions.add(sap.getActionName());
                            }
                            break;

                        case "Set Value":
                            if (!writeActions.contains(sap.getActionName())) {
                                writeActions.add(sap.getActionName());
                            }
                            break;

                        case "[B] Get Table Data":
                            if (!tableActions.contains(sap.getActionName())) {
                                tableActions.add(sap.getActionName());
                            }
                            break;

                        default:
                            break;
                    }
                    if (!steps.contains(sap.getStepName())) {
                        steps.add(sap.getStepName());
                    }
                }
                // Exclusions run for each entry right after its additions. For a mouse action only
                // that action is dropped. For other steps the whole step name is dropped, though
                // actions already collected stay in their lists and a later entry of the same step
                // can add the step again.
                if (StringUtils.isNotBlank(sap.getExcludedControls())) {
                    if (sap.getStepName().equals("Mouse Action")) {
                        String[] excludedList = sap.getExcludedControls().split(",");
                        if (excludedList.length > 0) {
                            for (String excludedControl : excludedList) {
                                if (StringUtils.equals(excludedControl, localizedControlType)) {
                                    mouseActions.remove(sap.getActionName());
                                }
                            }
                        }
                    } else {
                        if (Arrays.asList(sap.getExcludedControls().split(",")).contains(localizedControlType)) {
                            steps.remove(sap.getStepName());
                        }
                    }
                }
                // Collects the control lists of Get Value and Set Value entries for the sort
                // check. These are added to the control types that checkSupportedPattern appended
                // for Value matches.
                if(sap.getStepName().contains("Value")){
                    sortStepListForControls.append(",").append(sap.getSupportedControls());
                }
            }
        }
        // These additions happen whatever matched, so every element offers Mouse Action with at
        // least Click and Hover.
        if(!mouseActions.contains("Click"))
            mouseActions.add("Click");
        if(!mouseActions.contains("Hover"))
            mouseActions.add("Hover");
        if(!steps.contains("Mouse Action"))
            steps.add("Mouse Action");

        // Strips text, item and hyperlink followed by a space, then sorts steps only if what is
        // left still contains the control type. With type edit and pattern ValuePattern, steps
        // become Get Value, Mouse Action, Set Value; a type of text never triggers the sort
        // because the replace removes it too.
        String s = sortStepListForControls.toString().replace("text","");
        s = s.replace("item","");
        s = s.replace("hyperlink ","");
        if(localizedControlType != null && s.contains(localizedControlType)){
            Collections.sort(steps);
        }
        // getElementActions is called for its side effect of refilling elementActions when the
        // loop left it empty. The step itself is appended last, after any sort.
        if(!steps.contains("Element Action")){
            getElementActions();
            steps.add("Element Action");
        }
    }

    /**
     * Returns true at the first comma-separated name found as a substring of the element's pattern
     * text, so Selection also matches SelectionItemPattern. A Value hit appends the control type
     * to sb with no separator, which feeds the sort check in getStepActionByElementPatterns.
     */
    boolean checkSupportedPattern(String elementPattern,String MatchPattern ,StringBuilder sb, String elementLocalizedControl){
        if(StringUtils.isNotBlank(elementPattern) && StringUtils.isNotBlank(MatchPattern)) {
            String[] checkList = MatchPattern.split(",");
            if(checkList.length > 0) {
                for (String checkPattern : checkList) {
                    if(elementPattern.contains(checkPattern)){

                        if(StringUtils.equals(checkPattern,"Value")){
                            sb.append(elementLocalizedControl);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call, ordered from the largest decrement through NoAmount to the
     * largest increment.
     */
    public List<String> getScrollList() {
        List<String> scrollList = new ArrayList<String>();
        scrollList.add("LargeDecrement");
        scrollList.add("SmallDecrement");
        scrollList.add("NoAmount");
        scrollList.add("SmallIncrement");
        scrollList.add("LargeIncrement");
        return scrollList;
    }

    /**
     * Toggle states as text; a new list is built on each call.
     */
    public List<String> getToggleList() {
        List<String> toggleList = new ArrayList<String>();
        toggleList.add("true");
        toggleList.add("false");
        return toggleList;
    }
    /**
     * Returns the element's value for a criterion or, with requiredIndex, its index. Absolute
     * XPath and unknown names give index 0, and the others give their own index field. A null or
     * empty field becomes an empty string, as does a null element. A null criteria with a non-null
     * element throws NullPointerException in the switch.
     */
    public static String getCriteriaValue(ElementData elementData, String criteria, boolean requiredIndex) {
        if(elementData == null){
            return "";
        }
        switch (criteria) {
            case "Absolute XPath":
                if(requiredIndex){
                    return "0";
                }
                return StringUtils.isNotEmpty(elementData.getAbsolutePath()) ? elementData.getAbsolutePath() : "";
            case "AutomationId":{
                if(requiredIndex){
                    return StringUtils.isNotEmpty(elementData.getIndexForAutomationId()) ? elementData.getIndexForAutomationId() : "";
                }
                return StringUtils.isNotEmpty(elementData.getAutomationId()) ? elementData.getAutomationId() : "";
            }
            case "Control Type":{
                if(requiredIndex){
                    return StringUtils.isNotEmpty(elementData.getIndexForControlType()) ? elementData.getIndexForControlType() : "";
                }
                return StringUtils.isNotEmpty(elementData.getControlType()) ? elementData.getControlType() : "";
            }
            case "Class Name":{
                if(requiredIndex){
                    return StringUtils.isNotEmpty(elementData.getIndexForClassName()) ? elementData.getIndexForClassName() : "";
                }
                return StringUtils.isNotEmpty(elementData.getClassName()) ? elementData.getClassName() : "";
            }
            case "Name":{
                if(requiredIndex){
                    return StringUtils.isNotEmpty(elementData.getIndexForName()) ? elementData.getIndexForName() : "";
                }
                return StringUtils.isNotEmpty(elementData.getName()) ? elementData.getName() : "";
            }
            default:
                if (requiredIndex) {
                    return "0";
                }
                return "";
        }
    }

    /**
     * Sets the one field chosen by criteria, creating an ElementData when none is passed.
     * windowPath overwrites only when it is non-null, any Criteria constant not listed leaves the
     * fields untouched, and a null criteria throws NullPointerException.
     */
    public static ElementData setNewPropertiesToElement(ElementData elementData, String windowPath, Criteria criteria, String criteriaValue) {
        if(Objects.isNull(elementData)){
            elementData = new ElementData();
        }
        if(windowPath != null) {
            elementData.setWindowPath(windowPath);
        }
        switch (criteria) {

            case ABSOLUTE_XPATH: {
                elementData.setAbsolutePath(criteriaValue);
                break;
            }
            case AUTOMATION_ID: {
                elementData.setAutomationId(criteriaValue);
                break;
            }
            case NAME: {
                elementData.setName(criteriaValue);
                break;
            }
            case CLASS_NAME:
                elementData.setClassName(criteriaValue);
                break;
            case CONTROL_TYPE: {
                elementData.setControlType(criteriaValue);
                break;
            }
        }
        return elementData;
    }

    /**
     * Returns null for names not in stepAttributes. The map is built only by initStepAttributes,
     * so a Utils instance must exist before this is called.
     */
    public static String getStepId(String stepName){
        return stepAttributes.get(stepName);
    }

    /*
     * Reads an <elementData> node as the steps write it; the window path is kept by the step itself.
     */
    public static ElementData readElementData(Node elementDataNode, String windowPath) {
        // Reads back all seventeen child tags that getElementDataXML writes, taking each value as
        // the node's text content.
        ElementData elementData = new ElementData();
        elementData.setWindowPath(windowPath);
        elementData.setAbsolutePath(XMLHandler.getSubNode(elementDataNode, "absolutePath").getTextContent());
        elementData.setXPath(XMLHandler.getSubNode(elementDataNode, "XPath").getTextContent());
        elementData.setAutomationId(XMLHandler.getSubNode(elementDataNode, "automationId").getTextContent());
        elementData.setIndexForAutomationId(XMLHandler.getSubNode(elementDataNode, "indexForAutomationId").getTextContent());
        elementData.setName(XMLHandler.getSubNode(elementDataNode, "name").getTextContent());
        elementData.setIndexForName(XMLHandler.getSubNode(elementDataNode, "indexForName").getTextContent());
        elementData.setClassName(XMLHandler.getSubNode(elementDataNode, "className").getTextContent());
        elementData.setIndexForClassName(XMLHandler.getSubNode(elementDataNode, "indexForClassName").getTextContent());
        elementData.setControlType(XMLHandler.getSubNode(elementDataNode, "controlType").getTextContent());
        elementData.setIndexForControlType(XMLHandler.getSubNode(elementDataNode, "indexForControlType").getTextContent());
        elementData.setAcceleratorKey(XMLHandler.getSubNode(elementDataNode, "acceleratorKey").getTextContent());
        elementData.setAccessKey(XMLHandler.getSubNode(elementDataNode, "accessKey").getTextContent());
        elementData.setHelpText(XMLHandler.getSubNode(elementDataNode, "helpText").getTextContent());
        elementData.setLocalizedControlType(XMLHandler.getSubNode(elementDataNode, "localizedControlType").getTextContent());
        elementData.setProcessInfo(XMLHandler.getSubNode(elementDataNode, "processInfo").getTextContent());
        elementData.setSupportedPatterns(XMLHandler.getSubNode(elementDataNode, "supportedPatterns").getTextContent());
        elementData.setFrameworkId(XMLHandler.getSubNode(elementDataNode, "frameworkId").getTextContent());
        return elementData;
    }

    /*
     * Writes the element as an <elementData> node, read back by readElementData.
     */
    public static String getElementDataXML(ElementData elementData) {
        // Each field becomes one tag indented by eight spaces and ended with Const.CR, in the
        // order readElementData reads them. The window path is not written, and elementData must
        // not be null.
        StringBuilder retval = new StringBuilder();
        retval.append("<elementData>").append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("absolutePath", elementData.getAbsolutePath())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("XPath", elementData.getXPath())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("automationId", elementData.getAutomationId())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("indexForAutomationId", elementData.getIndexForAutomationId())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("name", elementData.getName())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("indexForName", elementData.getIndexForName())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("className", elementData.getClassName())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("indexForClassName", elementData.getIndexForClassName())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("controlType", elementData.getControlType())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("indexForControlType", elementData.getIndexForControlType())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("acceleratorKey", elementData.getAcceleratorKey())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("accessKey", elementData.getAccessKey())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("helpText", elementData.getHelpText())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("localizedControlType", elementData.getLocalizedControlType())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("processInfo", elementData.getProcessInfo())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("supportedPatterns", elementData.getSupportedPatterns())).append(Const.CR);
        retval.append("        ").append(XMLHandler.addTagValue("frameworkId", elementData.getFrameworkId())).append(Const.CR);
        retval.append("</elementData>").append(Const.CR);
        return retval.toString();
    }
}
