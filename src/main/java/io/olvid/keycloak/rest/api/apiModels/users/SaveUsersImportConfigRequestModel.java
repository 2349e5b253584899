/*
 * Carries a request to save an import configuration for a named realm, with the configuration kept
 * as an untyped JSON value. Unknown keys are ignored, and both fields stay null when their keys
 * are absent.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveUsersImportConfigRequestModel {
    @JsonProperty("realmName")
    String realmName;

    /**
     * Declared as Object, so Jackson accepts any JSON shape here without checking its structure.
     * ImportConfigHistoryEntryModel holds its config with the same type.
     */
    @JsonProperty("config")
    Object config;

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SaveUsersImportConfigRequestModel that = (SaveUsersImportConfigRequestModel) o;
        // Equality of config depends on the runtime type Jackson produced, for example
        // map-against-map comparison for JSON objects.
        return Objects.equals(realmName, that.realmName) && Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName, config);
    }

    @Override
    public String toString() {
        return "SaveUsersImportConfigRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", config=" + config +
                '}';
    }
}
