/*
 * Reads a diff request from JSON through Jackson: a realm name and a list of usernames, ignoring
 * any other keys. The fields are only stored and returned, and equals, hashCode and toString cover
 * both of them. The setter stores the list reference it is given without copying it, so later
 * changes to the caller's list show up here.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Request of POST users/diff.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetUsersDiffRequestModel {
    @JsonProperty("realmName")
    String realmName;

    @JsonProperty("usernames")
    List<String> usernames;

    public GetUsersDiffRequestModel() {
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public List<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(List<String> usernames) {
        this.usernames = usernames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetUsersDiffRequestModel that = (GetUsersDiffRequestModel) o;
        // Usernames are compared as lists, so the same names in a different order, or with a name
        // repeated, make two requests unequal.
        return Objects.equals(realmName, that.realmName) && Objects.equals(usernames, that.usernames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName, usernames);
    }

    @Override
    public String toString() {
        return "GetUsersDiffRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", usernames=" + usernames +
                '}';
    }
}
