/*
 * Represents one saved import configuration entry, together with the moment it was saved and who
 * saved it, read from and written to JSON. The config is an untyped Object, so Jackson fills it
 * with whatever JSON value arrives, such as a map, a list, a string or a number.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportConfigHistoryEntryModel {
    @JsonProperty("config")
    Object config;

    /**
     * A primitive long, so a missing savedAt key leaves it at 0 instead of null. Equals then
     * compares it with ==.
     */
    @JsonProperty("savedAt")
    long savedAt;

    @JsonProperty("savedBy")
    String savedBy;

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public long getSavedAt() {
        return savedAt;
    }

    public void setSavedAt(long savedAt) {
        this.savedAt = savedAt;
    }

    public String getSavedBy() {
        return savedBy;
    }

    public void setSavedBy(String savedBy) {
        this.savedBy = savedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImportConfigHistoryEntryModel that = (ImportConfigHistoryEntryModel) o;
        // Compares the primitive first, then config through its own equals, so two map-valued
        // configs with equal entries count as equal.
        return savedAt == that.savedAt && Objects.equals(config, that.config) && Objects.equals(savedBy, that.savedBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config, savedAt, savedBy);
    }

    @Override
    public String toString() {
        return "ImportConfigHistoryEntryModel{" +
                "config=" + config +
                ", savedAt=" + savedAt +
                ", savedBy='" + savedBy + '\'' +
                '}';
    }
}
