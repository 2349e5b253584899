/*
 * Reads a bulk user-deletion request from JSON: the realm, the list of usernames to act on, and a
 * revocationType code that chooses how each user is revoked. Jackson fills the object through the
 * empty constructor and drops unknown keys. Nothing here checks the values, so a missing or empty
 * list, a null realm, or a code other than 1 or 2 reaches the caller unchanged.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Request of DELETE users.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteUsersRequestModel {
    @JsonProperty("realmName")
    String realmName;

    /**
     * List equality depends on order, so in equals a request for ["a", "b"] differs from one for
     * ["b", "a"] even though both name the same users. Duplicate names are kept as well.
     */
    @JsonProperty("usernames")
    List<String> usernames;

    /**
     * 1 delete (default when null), 2 disable.
     */
    @JsonProperty("revocationType")
    Integer revocationType;

    public DeleteUsersRequestModel() {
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

    public Integer getRevocationType() {
        return revocationType;
    }

    public void setRevocationType(Integer revocationType) {
        this.revocationType = revocationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeleteUsersRequestModel that = (DeleteUsersRequestModel) o;
        return Objects.equals(realmName, that.realmName) && Objects.equals(usernames, that.usernames) && Objects.equals(revocationType, that.revocationType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmName, usernames, revocationType);
    }

    @Override
    public String toString() {
        return "DeleteUsersRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", usernames=" + usernames +
                ", revocationType=" + revocationType +
                '}';
    }
}
