/*
 * Wraps a single shared-settings object as the JSON response for a group's ephemeral settings,
 * under the "sharedSettings" key. The no-argument constructor and setter let callers fill it
 * before it is written out, and equals and hashCode rest wholly on that one field.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.datatypes.JsonSharedSettings;

import java.util.Objects;

public class GetGroupEphemeralSettingsResponseModel {
    @JsonProperty("sharedSettings")
    JsonSharedSettings sharedSettings;

    public GetGroupEphemeralSettingsResponseModel() {
    }

    public JsonSharedSettings getSharedSettings() {
        return sharedSettings;
    }

    public void setSharedSettings(JsonSharedSettings sharedSettings) {
        this.sharedSettings = sharedSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetGroupEphemeralSettingsResponseModel that = (GetGroupEphemeralSettingsResponseModel) o;
        return Objects.equals(sharedSettings, that.sharedSettings);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 when sharedSettings is null, which matches equals treating
        // two null-settings responses as equal.
        return Objects.hashCode(sharedSettings);
    }

    @Override
    public String toString() {
        return "GetGroupEphemeralSettingsResponseModel{" +
                "sharedSettings=" + sharedSettings +
                '}';
    }
}
