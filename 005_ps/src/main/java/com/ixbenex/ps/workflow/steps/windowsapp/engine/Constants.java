/*
 * Holds fixed text values for a Windows application GUI automation step set. These are the display
 * names of step actions, each paired with an id string, plus lower camel case property keys and
 * option labels for window states, text modes, scroll amounts, table extracts and element actions,
 * and two integer settings. The class has no methods and no state. Every field is a public static
 * final compile-time constant, so the compiler copies each value into any class that reads it, and
 * a changed value reaches those classes only once they are recompiled too.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.engine;

public class Constants {
    // Main actions
    public static final String ELEMENT_ACTION = "Element Action";
    public static final String MOUSE_ACTION = "Mouse Action";
    public static final String WINDOW_ACTION = "Window Action";
    public static final String LAUNCH_APPLICATION = "Launch Application";
    public static final String SET_VALUE = "Set Value";
    public static final String GET_VALUE = "Get Value";
    public static final String GET_TABLE_DATA = "[B] Get Table Data";
    /**
     * All seven ids share the prefix "Windows-App-GUI-", but the suffix does not always repeat the
     * label: Set Value maps to Write, Get Value to Read and Get Table Data to TableAction.
     */
    public static final String ELEMENT_ACTION_ID = "Windows-App-GUI-ElementAction";
    public static final String MOUSE_ACTION_ID = "Windows-App-GUI-MouseAction";
    public static final String WINDOW_ACTION_ID = "Windows-App-GUI-WindowAction";
    public static final String LAUNCH_APPLICATION_ID = "Windows-App-GUI-LaunchApplication";
    public static final String SET_VALUE_ID = "Windows-App-GUI-Write";
    public static final String GET_VALUE_ID = "Windows-App-GUI-Read";
    public static final String GET_TABLE_DATA_ID = "Windows-App-GUI-TableAction";

    
     
    // Next step actions
    public static final String ELEMENT = "Element";
    public static final String MOUSE = "Mouse";
    public static final String WINDOW = "Window";
    public static final String TABLE = "Table";

    // Common Property Constants
    public static final String REVERSE_CONDITION="reverseCondition";
    public static final String PROPERTY_NAMES = "propertyNames";
    public static final String OUT_VARIABLE = "outVariable";
    public static final String TIME = "time";
    public static final String GET_ACTION = "getAction";
    public static final String SET_ACTION = "setAction";
    public static final String H_SCROLL= "hScroll";
    public static final String TOGGLE_STATE = "toggleState";
    public static final String V_SCROLL = "vScroll";
    public static final String PATH="path";
    public static final String TIMEOUT="timeout";

    /**
     * Window state options are capitalised single words, unlike the keys above.
     */
    public static final String CLOSE="Close";
    public static final String MAXIMIZE="Maximize";
    public static final String MINIMIZE="Minimize";
    public static final String NORMAL="Normal";

    // Set Text Action constants
    public static final String SET_NEW_TEXT= "Set New Text";
    public static final String APPEND_TEXT= "Append Text";
    public static final String TEXT = "Text";

    //Set Property Constants
    public static final String VALUE = "Value";
    public static final String ACTUAL_NAME = "Name";


    // Get Table Data type Actions
    public static final String TABLE_WITH_SPECIFIC_COLUMNS = "Entire Table With Specific Columns";
    public static final String ROW_WITH_SPECIFIC_COLUMNS = "One Row With Specific Columns";
    public static final String CELL = "One Cell";

    //Element Selection Criteria
    public static final String WINDOW_PATH = "windowPath";
    public static final String STEP_ACTION = "stepAction";
    public static final String CRITERIA = "criteria";
    public static final String CRITERIA_VALUE = "criteriaValue";
    public static final String ELEMENT_INDEX= "elementIndex";
    /**
     * XML_INDENTATION is eight spaces and nothing else, so trimming it yields an empty string.
     */
    public static final String XML_INDENTATION = "        ";

    // Mouse Action Constants
    public static final String ACTION_TYPE = "actionType";
    public static final String HORIZONTAL_SCROLL = "horizontalScroll";
    public static final String VERTICAL_SCROLL = "verticalScroll";

    // Click Action Step
    public static final String SOURCE_GROUP = "sourceGroup";
    public static final String ELEMENT_DATA = "elementData";
    public static final String ABSOLUTE_PATH = "absolutePath";
    public static final String XPATH = "XPath";

    /**
     * Each INDEX_FOR_ key directly follows the locator key it is named after; from acceleratorKey
     * onward the keys have no index partner.
     */
    public static final String AUTOMATION_ID = "automationId";
    public static final String INDEX_FOR_AUTOMATION_ID = "indexForAutomationId";
    public static final String NAME = "name";
    public static final String INDEX_FOR_NAME = "indexForName";
    public static final String CLASS_NAME = "className";
    public static final String INDEX_FOR_CLASS_NAME = "indexForClassName";
    public static final String CONTROL_TYPE = "controlType";
    public static final String INDEX_FOR_CONTROL_TYPE = "indexForControlType";
    public static final String ACCELERATOR_KEY = "acceleratorKey";
    public static final String ACCESS_KEY = "accessKey";
    public static final String HELP_TEXT = "helpText";
    public static final String LOCALIZED_CONTROL_TYPE = "localizedControlType";

    public static final String PROCESS_INFO = "processInfo";

    public static final String SUPPORTED_PATTERNS = "supportedPatterns";
    public static final String FRAMEWORK_ID = "frameworkId";

    // Drag Drop Action Step
    public static final String SOURCE_CRITERIA= "sourceCriteria";
    public static final String SOURCE_CRITERIA_VALUE = "sourceCriteriaValue";
    public static final String SOURCE_ELEMENT_INDEX= "sourceElementIndex";
    public static final String DESTINATION_GROUP = "destinationGroup";
    public static final String DESTINATION_CRITERIA= "destinationCriteria";
    public static final String DESTINATION_CRITERIA_VALUE = "destinationCriteriaValue";
    public static final String DESTINATION_ELEMENT_INDEX = "destinationElementIndex";

    // Time Constants
    public static final String TIME_OUT = "timeout";
    public static final String WINDOW_LOAD_TIMEOUT = "windowLoadTimeout";

    // Scroll amounts
    public static final String LARGE_DECREMENT = "LargeDecrement";
    public static final String SMALL_DECREMENT = "SmallDecrement";
    public static final String NO_AMOUNT = "NoAmount";
    public static final String SMALL_INCREMENT = "SmallIncrement";
    public static final String LARGE_INCREMENT = "LargeIncrement";

    // Supported Actions
    public static final String CLICK = "Click";
    public static final String DOUBLE_CLICK = "Double Click";
    public static final String EXPAND = "Expand";
    public static final String COLLAPSE = "Collapse";
    public static final String DRAG_DROP = "Drag Drop";
    public static final String HOVER = "Hover";
    public static final String RIGHT_CLICK = "Right Click";
    public static final String SCROLL = "Scroll";
    public static final String TOGGLE = "Toggle";
    public static final String GET_PROPERTY_VALUE = "Get Property Value";
    public static final String WAIT_UNTIL = "Wait Until";
    public static final String IS_EXIST = "Is Exist";
    public static final String IS_CHECKED = "Is Checked";
    public static final String IS_VISIBLE = "Is Visible";
    public static final String IS_ENABLED = "Is Enabled";
    public static final String IS_SELECTED = "Is Selected";

    //Close Window Constants
    public static final String FAIL_IF_ERROR_OCCURS = "failIfErrorOccurs";
    public static final String CLOSE_APP_ON_FAILURE = "closeAppOnFailure";

    // Element Selection Properties
    public static final String WindowPathProperty = "Window Path";
    public static final String XPathProperty = "XPath";
    public static final String AbsoluteXPathProperty = "Absolute XPath";
    public static final String AutomationIdProperty = "AutomationId";
    public static final String NameProperty = "Name";
    public static final String ClassNameProperty = "Class Name";
    public static final String ControlTypeProperty = "Control Type";
    public static final String All = "All";
    /**
     * Both edit labels are 24 characters long: the source label pads its 19 visible characters
     * with three leading and two trailing spaces. Trimming or reformatting it therefore changes
     * its length and breaks equality with any copy of the padded text.
     */
    public static final String EDIT_SOURCE_ELEMENT = "   Edit Source Element  ";
    public static final String EDIT_DESTINATION_ELEMENT = "Edit Destination Element";
    /**
     * RETRY_TIME (10) and HIGHLIGHT_SEARCH_TIME (15) are the only int fields; every other field is
     * a String.
     */
    public static final int RETRY_TIME = 10;
    public static final int HIGHLIGHT_SEARCH_TIME = 15;
}
