/*
 * Reads the realm name of a realm-settings request from JSON through Jackson and ignores any other
 * keys. The single field is null when the key is absent, and equals, hashCode and toString all
 * depend on that one value.
 */
package io.olvid.keycloak.rest.api.apiModels.realms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Request of GET realms/settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetRealmSettingsRequestModel {
    @JsonProperty("realmName")
    String realmName;

    public GetRealmSettingsRequestModel() {
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetRealmSettingsRequestModel that = (GetRealmSettingsRequestModel) o;
        // Objects.equals makes two requests that both have a null realmName equal to each other.
        return Objects.equals(realmName, that.realmName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName);
    }

    @Override
    public String toString() {
        return "GetRealmSettingsRequestModel{" +
                "realmName='" + realmName + '\'' +
                '}';
    }
}
