/*
 * Represents one alert record from a JSON "results" array, binding eight capitalized JSON keys to
 * Java fields through explicit @JsonProperty names on each field and accessor. Jackson reads each
 * key through its setter and stores any other key in the additional-properties map. On output it
 * writes the eight keys in the declared order, omits any that are null, and adds the extra
 * entries. For example, {"AlertID":7,"EntityType":"x","Severity":2} sets alertID to 7 and
 * entityType to "x", leaves the other six null, and puts Severity mapped to 2 in the map.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "AlertID",
    "AlertObjectID",
    "EntityUri",
    "EntityType",
    "EntityCaption",
    "RelatedNodeUri",
    "RelatedNodeCaption",
    "RelatedNodeDetailsUrl"
})
public class SWAllAlertResult {

    // Boxed like AlertObjectID, so a missing or null value stays null and is left out of output
    // instead of becoming 0. Matching is case-sensitive under Jackson's default, so a key spelled
    // "AlertId" goes to the additional-properties map instead.
    @JsonProperty("AlertID")
    private Integer alertID;
    @JsonProperty("AlertObjectID")
    private Integer alertObjectID;
    @JsonProperty("EntityUri")
    private String entityUri;
    @JsonProperty("EntityType")
    private String entityType;
    @JsonProperty("EntityCaption")
    private String entityCaption;
    @JsonProperty("RelatedNodeUri")
    private String relatedNodeUri;
    @JsonProperty("RelatedNodeCaption")
    private String relatedNodeCaption;
    // Kept as a plain String, and its contents are not parsed or checked as a URL.
    @JsonProperty("RelatedNodeDetailsUrl")
    private String relatedNodeDetailsUrl;
    // Initialized at construction so setAdditionalProperty never writes into a null map.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("AlertID")
    public Integer getAlertID() {
        return alertID;
    }

    @JsonProperty("AlertID")
    public void setAlertID(Integer alertID) {
        this.alertID = alertID;
    }

    @JsonProperty("AlertObjectID")
    public Integer getAlertObjectID() {
        return alertObjectID;
    }

    @JsonProperty("AlertObjectID")
    public void setAlertObjectID(Integer alertObjectID) {
        this.alertObjectID = alertObjectID;
    }

    @JsonProperty("EntityUri")
    public String getEntityUri() {
        return entityUri;
    }

    @JsonProperty("EntityUri")
    public void setEntityUri(String entityUri) {
        this.entityUri = entityUri;
    }

    @JsonProperty("EntityType")
    public String getEntityType() {
        return entityType;
    }

    @JsonProperty("EntityType")
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    @JsonProperty("EntityCaption")
    public String getEntityCaption() {
        return entityCaption;
    }

    @JsonProperty("EntityCaption")
    public void setEntityCaption(String entityCaption) {
        this.entityCaption = entityCaption;
    }

    @JsonProperty("RelatedNodeUri")
    public String getRelatedNodeUri() {
        return relatedNodeUri;
    }

    @JsonProperty("RelatedNodeUri")
    public void setRelatedNodeUri(String relatedNodeUri) {
        this.relatedNodeUri = relatedNodeUri;
    }

    @JsonProperty("RelatedNodeCaption")
    public String getRelatedNodeCaption() {
        return relatedNodeCaption;
    }

    @JsonProperty("RelatedNodeCaption")
    public void setRelatedNodeCaption(String relatedNodeCaption) {
        this.relatedNodeCaption = relatedNodeCaption;
    }

    @JsonProperty("RelatedNodeDetailsUrl")
    public String getRelatedNodeDetailsUrl() {
        return relatedNodeDetailsUrl;
    }

    @JsonProperty("RelatedNodeDetailsUrl")
    public void setRelatedNodeDetailsUrl(String relatedNodeDetailsUrl) {
        this.relatedNodeDetailsUrl = relatedNodeDetailsUrl;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called by Jackson once per unrecognized key. A repeated key replaces the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
