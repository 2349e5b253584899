/*
 * Holds the JSON body of a group user-role request: Jackson binds the annotated keys, callers read
 * the values through the getters, and equals, hashCode and toString cover all five fields.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class SetGroupUserRolePayloadModel {
    @JsonProperty("q")
    int q;
    @JsonProperty("realmName")
    String realmName;
    @JsonProperty("id")
    String id;
    /**
     * Usernames keep the order they were sent in, so equals treats the same names in another order
     * as a different payload.
     */
    @JsonProperty("usersUsernameList")
    List<String> usersUsernameList;

    /**
     * data is kept as raw text that nothing here parses or checks; an absent key leaves it null.
     */
    @JsonProperty("data")
    String data;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getUsersUsernameList() {
        return usersUsernameList;
    }

    public void setUsersUsernameList(List<String> usersUsernameList) {
        this.usersUsernameList = usersUsernameList;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SetGroupUserRolePayloadModel that = (SetGroupUserRolePayloadModel) o;
        // q compares with ==, and the other four fields use Objects.equals, so two payloads that
        // both have null data still match.
        return q == that.q && Objects.equals(realmName, that.realmName) && Objects.equals(id, that.id) && Objects.equals(usersUsernameList, that.usersUsernameList) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(q, realmName, id, usersUsernameList, data);
    }

    @Override
    public String toString() {
        // Strings are single-quoted and the list prints through its own toString, e.g.
        // usersUsernameList=[u1, u2].
        return "SetGroupUserRolePayloadModel{" +
                "q=" + q +
                ", realmName='" + realmName + '\'' +
                ", id='" + id + '\'' +
                ", usersUsernameList=" + usersUsernameList +
                ", data='" + data + '\'' +
                '}';
    }
}
