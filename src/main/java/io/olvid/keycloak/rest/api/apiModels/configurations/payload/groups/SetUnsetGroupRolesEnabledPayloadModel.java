/*
 * Holds the JSON body of a request that sets a group's rolesEnabled flag. The outer object carries
 * q and realmName, and a nested dataObj object names the group id and the flag value. The outer
 * equals and hashCode rely on the nested class's own equals and hashCode for dataObj.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SetUnsetGroupRolesEnabledPayloadModel {
    @JsonProperty("q")
    int q;
    @JsonProperty("realmName")
    String realmName;
    /**
     * Stays null when the JSON has no dataObj key, so callers must check it before reading id or
     * rolesEnabled.
     */
    @JsonProperty("dataObj")
    GroupRolesEnabledDataObj dataObj;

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

    public GroupRolesEnabledDataObj getDataObj() {
        return dataObj;
    }

    public void setDataObj(GroupRolesEnabledDataObj dataObj) {
        this.dataObj = dataObj;
    }


    /**
     * Declared static so Jackson can build it without an enclosing instance; it binds the nested
     * object's id and rolesEnabled keys.
     */
    public static class GroupRolesEnabledDataObj {
        @JsonProperty("id")
        String id;
        /**
         * A Boolean wrapper, so an absent key gives null, which is distinct from false.
         */
        @JsonProperty("rolesEnabled")
        Boolean rolesEnabled;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Boolean getRolesEnabled() {
            return rolesEnabled;
        }

        public void setRolesEnabled(Boolean rolesEnabled) {
            this.rolesEnabled = rolesEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GroupRolesEnabledDataObj that = (GroupRolesEnabledDataObj) o;
            return Objects.equals(id, that.id) && Objects.equals(rolesEnabled, that.rolesEnabled);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, rolesEnabled);
        }
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SetUnsetGroupRolesEnabledPayloadModel that = (SetUnsetGroupRolesEnabledPayloadModel) o;
        return q == that.q && Objects.equals(realmName, that.realmName) && Objects.equals(dataObj, that.dataObj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(q, realmName, dataObj);
    }

    @Override
    public String toString() {
        // GroupRolesEnabledDataObj declares no toString, so dataObj prints as its class name and
        // hash code rather than its fields.
        return "SetUnsetGroupRolesEnabledPayloadModel{" +
                "q=" + q +
                ", realmName='" + realmName + '\'' +
                ", dataObj=" + dataObj +
                '}';
    }
}
