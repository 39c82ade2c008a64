/*
 * Holds a JSON object with a "results" array of GetNodesResult entries, bound by Jackson through
 * the annotated accessors. Keys other than "results" are kept in a map rather than rejected, and
 * are written back beside "results" on serialization. A null list is left out.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "results"
})
public class AllAlert {

    @JsonProperty("results")
    private List<GetNodesResult> results = null;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("results")
    public List<GetNodesResult> getResults() {
        return results;
    }

    @JsonProperty("results")
    public void setResults(List<GetNodesResult> results) {
        this.results = results;
    }

    // Returns the live map, not a copy, so a caller's changes show up in the next serialization.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
