/*
 * Reads the realm name of an import-configuration request from JSON through Jackson and skips
 * other keys. The single field is stored without checks, so a request without realmName arrives
 * with null. equals and hashCode depend only on this field, which makes any two such requests
 * equal.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Request of GET users/importConfig.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetUsersImportConfigRequestModel {
    @JsonProperty("realmName")
    String realmName;

    /**
     * Jackson calls this empty constructor before it sets realmName.
     */
    public GetUsersImportConfigRequestModel() {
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
        GetUsersImportConfigRequestModel that = (GetUsersImportConfigRequestModel) o;
        return Objects.equals(realmName, that.realmName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName);
    }

    @Override
    public String toString() {
        return "GetUsersImportConfigRequestModel{" +
                "realmName='" + realmName + '\'' +
                '}';
    }
}
