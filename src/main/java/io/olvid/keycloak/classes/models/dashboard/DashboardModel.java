/*
 * Groups one realm's dashboard data for JSON output: realm id and name plus nested user, license
 * and old-data sections. The nested objects are held by reference, and equality, hashing and the
 * string form each call the nested objects' own equals, hashCode and toString. Any section may be
 * left null.
 */
package io.olvid.keycloak.classes.models.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class DashboardModel {
    @JsonProperty("realmId")
    public String realmId;
    @JsonProperty("realmName")
    public String realmName;
    @JsonProperty("users")
    public DashboardUsersModel users;
    @JsonProperty("licenses")
    public DashboardLicensesModel licenses;
    @JsonProperty("oldData")
    public DashboardOldDataModel oldData;

    public DashboardModel() {
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public DashboardUsersModel getUsers() {
        return users;
    }

    public void setUsers(DashboardUsersModel users) {
        this.users = users;
    }

    public DashboardLicensesModel getLicenses() {
        return licenses;
    }

    public void setLicenses(DashboardLicensesModel licenses) {
        this.licenses = licenses;
    }

    public DashboardOldDataModel getOldData() {
        return oldData;
    }

    public void setOldData(DashboardOldDataModel oldData) {
        this.oldData = oldData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DashboardModel that = (DashboardModel) o;
        // Two dashboards match only when every nested section is also equal; a section left null
        // matches only null.
        return Objects.equals(realmId, that.realmId) && Objects.equals(realmName, that.realmName) && Objects.equals(users, that.users) && Objects.equals(licenses, that.licenses) && Objects.equals(oldData, that.oldData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmId, realmName, users, licenses, oldData);
    }

    @Override
    public String toString() {
        // Each nested section is appended through its own toString, so the output grows with its
        // content.
        return "DashboardModel{" +
                "realmId='" + realmId + '\'' +
                ", realmName='" + realmName + '\'' +
                ", users=" + users +
                ", licenses=" + licenses +
                ", oldData=" + oldData +
                '}';
    }
}
