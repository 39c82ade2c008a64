/*
 * Holds one virtual machine entry as JSON, with Jackson mapping each snake_case key, such as
 * power_state or memory_size_MiB, to a camel-case field through @JsonProperty on the field and on
 * both accessors.
 */
package com.ixbenex.ps.workflow.steps.vmware.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Value {

    /**
     * The key keeps its mixed-case suffix exactly, since Jackson matches property names
     * case-sensitively by default, so a key spelled memory_size_mib would not bind here.
     */
    @JsonProperty("memory_size_MiB")
    private int memorySizeMiB;
    @JsonProperty("vm")
    private String vm;
    @JsonProperty("name")
    private String name;
    @JsonProperty("power_state")
    private String powerState;
    /**
     * Primitive int, so JSON lacking cpu_count leaves this at 0 rather than null, as with
     * memorySizeMiB.
     */
    @JsonProperty("cpu_count")
    private int cpuCount;

    @JsonProperty("memory_size_MiB")
    public int getMemorySizeMiB() {
        return memorySizeMiB;
    }

    @JsonProperty("memory_size_MiB")
    public void setMemorySizeMiB(int memorySizeMiB) {
        this.memorySizeMiB = memorySizeMiB;
    }

    @JsonProperty("vm")
    public String getVm() {
        return vm;
    }

    @JsonProperty("vm")
    public void setVm(String vm) {
        this.vm = vm;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("power_state")
    public String getPowerState() {
        return powerState;
    }

    @JsonProperty("power_state")
    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    @JsonProperty("cpu_count")
    public int getCpuCount() {
        return cpuCount;
    }

    @JsonProperty("cpu_count")
    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }
}
