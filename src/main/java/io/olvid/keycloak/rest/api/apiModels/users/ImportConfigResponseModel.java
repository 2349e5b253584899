/*
 * Holds a saved import configuration together with its creation and update times, the last updater
 * and a list of history entries, mapped to JSON by Jackson with unknown keys skipped on reading.
 * config is typed Object, so any JSON shape can be stored in it. After reading, it holds whatever
 * Jackson builds for untyped values, such as a map for a JSON object. equals, hashCode and
 * toString cover all five fields and hand config and the history entries to their own methods.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * A manager's saved import configuration with its history; stored as JSON and read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportConfigResponseModel {
    @JsonProperty("config")
    Object config;

    /**
     * This is a primitive long, so a missing createdAt in the JSON reads as 0 rather than null,
     * and that 0 cannot be told apart from an explicit zero. The same holds for updatedAt.
     */
    @JsonProperty("createdAt")
    long createdAt;

    @JsonProperty("updatedAt")
    long updatedAt;

    @JsonProperty("updatedBy")
    String updatedBy;

    /**
     * This is null when the key is absent, which is not the same as an empty list, and equals
     * treats null and [] as different.
     */
    @JsonProperty("history")
    List<ImportConfigHistoryEntryModel> history;

    public ImportConfigResponseModel() {
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public List<ImportConfigHistoryEntryModel> getHistory() {
        return history;
    }

    public void setHistory(List<ImportConfigHistoryEntryModel> history) {
        this.history = history;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImportConfigResponseModel that = (ImportConfigResponseModel) o;
        return Objects.equals(config, that.config) && createdAt == that.createdAt && updatedAt == that.updatedAt && Objects.equals(updatedBy, that.updatedBy) && Objects.equals(history, that.history);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config, createdAt, updatedAt, updatedBy, history);
    }

    @Override
    public String toString() {
        return "ImportConfigResponseModel{" +
                "config=" + config +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", updatedBy='" + updatedBy + '\'' +
                ", history=" + history +
                '}';
    }
}
