/*
 * Holds the JSON request body for adding a user, which Jackson fills through the no-argument
 * constructor and the @JsonProperty-annotated fields, then hands to callers through getters. The
 * nested user object carries the user details, while realmName and the two Boolean flags travel
 * alongside it. equals, hashCode and toString all cover the same five fields.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class AddUserPayloadModel {

    @JsonProperty("q")
    int q;
    @JsonProperty("user")
    AddUserPayloadModelUserModel user;
    @JsonProperty("isNoPassword")
    Boolean isNoPassword;
    @JsonProperty("realmName")
    String realmName;

    @JsonProperty("isMagicLink")
    Boolean isMagicLink;

    public AddUserPayloadModel() {
    }

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public AddUserPayloadModelUserModel getUser() {
        return user;
    }

    public void setUser(AddUserPayloadModelUserModel user) {
        this.user = user;
    }

    public Boolean getNoPassword() {
        return isNoPassword;
    }

    public void setNoPassword(Boolean noPassword) {
        isNoPassword = noPassword;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public Boolean getIsMagicLink() {
        return isMagicLink;
    }

    public void setIsMagicLink(Boolean magicLink) {
        isMagicLink = magicLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddUserPayloadModel that = (AddUserPayloadModel) o;
        return getQ() == that.getQ() && Objects.equals(getUser(), that.getUser()) && Objects.equals(isNoPassword, that.isNoPassword) && Objects.equals(getRealmName(), that.getRealmName()) && Objects.equals(getIsMagicLink(), that.getIsMagicLink());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getQ(), getUser(), isNoPassword, getRealmName(), getIsMagicLink());
    }

    @Override
    public String toString() {
        return "AddUserPayloadModel{" +
                "q=" + q +
                ", user=" + user +
                ", isNoPassword=" + isNoPassword +
                ", realmName='" + realmName + '\'' +
                ", isMagicLink='" + isMagicLink + '\'' +
                '}';
    }
}
