/*
 * Holds five strings describing an action: its name, the step it belongs to, a supported windows
 * pattern, supported controls and excluded controls.
 */
package com.ixbenex.ps.ui.windowsapp.spy.modals;

public class StepActions {

    private String actionName;
    private String stepName;
    private String supportedWindowsPattern;
    private String supportedControls;
    private String excludedControls;

    /**
     * Every value is fixed here. There are no setters, so a changed description needs a new
     * instance.
     */
    public StepActions(String actionName, String stepName, String supportedWindowsPattern,
            String supportedControls, String excludedControls) {
        this.actionName = actionName;
        this.stepName = stepName;
        this.supportedWindowsPattern = supportedWindowsPattern;
        this.supportedControls = supportedControls;
        this.excludedControls = excludedControls;
    }

    public String getActionName() {
        return actionName;
    }

    public String getStepName() {
        return stepName;
    }

    public String getSupportedWindowsPattern() {
        return supportedWindowsPattern;
    }

    public String getSupportedControls() {
        return supportedControls;
    }

    public String getExcludedControls() {
        return excludedControls;
    }
}
