package com.ixbenex.ps.workflow.steps.solarwinds.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One Metadata.Property row: the name of a property of a SolarWinds entity
 * (read by GetNodes, AlertActive and AllAlert).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetNodesResult {

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

}
