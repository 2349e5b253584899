/*
 * Holds one user row for a realm dashboard as a Jackson-serializable bean with public fields and
 * matching accessors. A row comes from a positional Object array through the static factory, which
 * turns each of the first three columns into a string or null and reduces the fourth to a flag.
 * Equality, hashing and the string form cover all four fields.
 */
package io.olvid.keycloak.classes.models.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class DashboardJPAModel {
    @JsonProperty("username")
    public String username;
    @JsonProperty("realmId")
    public String realmId;
    @JsonProperty("value")
    public String value;
    @JsonProperty("activated")
    public boolean activated;

    public DashboardJPAModel() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DashboardJPAModel that = (DashboardJPAModel) o;
        // Objects.equals on the primitive activated boxes both sides to Boolean, so it gives the
        // same result as comparing them with ==.
        return Objects.equals(username, that.username) && Objects.equals(realmId, that.realmId) && Objects.equals(value, that.value) && Objects.equals(activated, that.activated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, realmId, value, activated);
    }

    @Override
    public String toString() {
        // Activated is quoted like the string fields, so it prints as activated='true' or
        // activated='false'.
        return "DashboardJPAModel{" +
                "username='" + username + '\'' +
                ", realmId='" + realmId + '\'' +
                ", value='" + value + '\'' +
                ", activated='" + activated + '\'' +
                '}';
    }

    // Row layout: realm id, username, value, activation marker
    public static DashboardJPAModel initDashboardJPAModel(Object[] data) {
        DashboardJPAModel dashboardJPAModelFormated = new DashboardJPAModel();
        // Columns are read by position only, so the array needs at least four entries or an
        // ArrayIndexOutOfBoundsException is thrown. A null column gives a null field instead of a
        // NullPointerException from toString.
        dashboardJPAModelFormated.setRealmId(data[0] != null ? data[0].toString() : null);
        dashboardJPAModelFormated.setUsername(data[1] != null ? data[1].toString() : null);
        dashboardJPAModelFormated.setValue(data[2] != null ? data[2].toString() : null);
        // any non-null value in the fourth column counts as activated
        dashboardJPAModelFormated.setActivated(data[3] != null);
        return dashboardJPAModelFormated;
    }
}
