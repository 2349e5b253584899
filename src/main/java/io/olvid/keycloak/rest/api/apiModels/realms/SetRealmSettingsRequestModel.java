/*
 * Holds a request body that pairs a realm name with a RealmSettingsModel, which Jackson fills from
 * the JSON keys realmName and realmSettings. Either field stays null when its key is absent, so
 * callers have to check both before use.
 */
package io.olvid.keycloak.rest.api.apiModels.realms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;

import java.util.Objects;

/**
 * Jackson ignores unknown keys for this class, so a body with extra fields still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetRealmSettingsRequestModel {
    @JsonProperty("realmName")
    String realmName;

    @JsonProperty("realmSettings")
    RealmSettingsModel realmSettings;

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public RealmSettingsModel getRealmSettings() {
        return realmSettings;
    }

    public void setRealmSettings(RealmSettingsModel realmSettings) {
        this.realmSettings = realmSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SetRealmSettingsRequestModel that = (SetRealmSettingsRequestModel) o;
        // How deep the settings comparison goes is decided by RealmSettingsModel.equals.
        return Objects.equals(realmName, that.realmName) && Objects.equals(realmSettings, that.realmSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName, realmSettings);
    }

    @Override
    public String toString() {
        return "SetRealmSettingsRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", realmSettings=" + realmSettings +
                '}';
    }
}
