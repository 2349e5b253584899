/*
 * Holds three optional group settings as Jackson properties. Because of NON_NULL, unset fields are
 * left out when written, so an all-null instance writes as {}.
 */
package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Ephemeral-message settings shared by the members of a group. Stored serialized in
 * OlvidGroup.serializedSharedSettings and copied into the signed group blob. Durations are in
 * seconds; null means no limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonSharedSettings {
    /**
     * Boolean rather than boolean, so "not set" stays distinct from false and is omitted from the
     * output.
     */
    @JsonProperty("readOnce")
    Boolean readOnce;
    @JsonProperty("visibilityDuration")
    Long visibilityDuration;
    @JsonProperty("existenceDuration")
    Long existenceDuration;

    public JsonSharedSettings() {
    }

    public Boolean getReadOnce() {
        return readOnce;
    }

    public void setReadOnce(Boolean readOnce) {
        this.readOnce = readOnce;
    }

    public Long getVisibilityDuration() {
        return visibilityDuration;
    }

    public void setVisibilityDuration(Long visibilityDuration) {
        this.visibilityDuration = visibilityDuration;
    }

    public Long getExistenceDuration() {
        return existenceDuration;
    }

    public void setExistenceDuration(Long existenceDuration) {
        this.existenceDuration = existenceDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JsonSharedSettings that = (JsonSharedSettings) o;
        // Null and a value never match: visibilityDuration null (no limit) differs from
        // visibilityDuration 0, so clearing a setting counts as a change.
        return Objects.equals(readOnce, that.readOnce) && Objects.equals(visibilityDuration, that.visibilityDuration) && Objects.equals(existenceDuration, that.existenceDuration);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(readOnce, visibilityDuration, existenceDuration);
    }

    @Override
    public String toString() {
        // Unlike the JSON form, this prints unset fields as null rather than omitting them.
        return "JsonSharedSettings{" +
                "readOnce=" + readOnce +
                ", visibilityDuration=" + visibilityDuration +
                ", existenceDuration=" + existenceDuration +
                '}';
    }
}
