/*
 * Carries the request body for creating a magic link for one user, identified by realmName and
 * userId, as Jackson-bound fields with plain getters and setters. equals and hashCode compare all
 * three fields, so two payloads with the same q, realm and user id count as the same key in a map
 * or set.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CreateUserMagicLinkPayloadModel {

    /**
     * When "q" is absent from the JSON the int stays 0, while a missing realmName or userId stays
     * null.
     */
    @JsonProperty("q")
    int q;
    @JsonProperty("realmName")
    String realmName;
    @JsonProperty("userId")
    String userId;

    public CreateUserMagicLinkPayloadModel() {}

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateUserMagicLinkPayloadModel that = (CreateUserMagicLinkPayloadModel) o;
        return q == that.q && Objects.equals(realmName, that.realmName) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(q, realmName, userId);
    }

    @Override
    public String toString() {
        return "CreateUserMagicLinkPayloadModel{" +
                "q=" + q +
                ", realmName='" + realmName + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
