package com.ixbenex.ps.workflow.steps.vmware.models;

public class VirtualMachineDetails {

    /**
     * Static state is shared by every step copy and workflow in the JVM, so a concurrent fetch for
     * another VM can replace the value between set and get.
     */
    private static Object vmObject;
    private static String powerState;

    /**
     * Private constructor; the class is used only through its static accessors.
     */
    private VirtualMachineDetails() {

    }

    /**
     * To get VM identifier.
     *
     * @return vmObject.
     */
    public static Object getVmObject() {
        return vmObject;
    }

    /**
     * To set VM identifier value in the class.
     *
     * @param vmObject
     */
    public static void setVmObject(Object vmObject) {
        VirtualMachineDetails.vmObject = vmObject;
    }

    /**
     * To get Power state of the VM.
     *
     * @return powerState.
     */
    public static String getPowerState() {
        return powerState;
    }

    /**
     * To set Power state of the VM into ths class.
     *
     * @param powerState
     */
    public static void setPowerState(String powerState) {
        VirtualMachineDetails.powerState = powerState;
    }
}
