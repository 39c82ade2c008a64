package com.ixbenex.ps.workflow.steps.vmware.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson binding for the REST VM list reply, {"value":[...]}, one {@link Value} per VM.
 */
public class VirtualMachineList {

    @JsonProperty("value")
    private List<Value> value;

    @JsonProperty("value")
    public List<Value> getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(List<Value> value) {
        this.value = value;
    }
}
