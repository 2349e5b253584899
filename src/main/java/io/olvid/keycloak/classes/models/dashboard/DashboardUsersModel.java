/*
 * Holds a realm's user totals for the dashboard as a Jackson bean: a long count of activated users
 * and an int total count. Both are compared by value in equals and combined in hashCode.
 */
package io.olvid.keycloak.classes.models.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class DashboardUsersModel {
    @JsonProperty("usersActivated")
    public long usersActivated;
    /**
     * An int while usersActivated is a long, so the total cannot exceed Integer.MAX_VALUE. Nothing
     * here ties the two numbers together or checks that activated users stay below the total.
     */
    @JsonProperty("count")
    public int count;


    public DashboardUsersModel() {
    }

    public long getUsersActivated() {
        return usersActivated;
    }

    public void setUsersActivated(long usersActivated) {
        this.usersActivated = usersActivated;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DashboardUsersModel that = (DashboardUsersModel) o;
        return usersActivated == that.usersActivated && count == that.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersActivated, count);
    }

    @Override
    public String toString() {
        return "DashboardUsersModel{" +
                "usersActivated=" + usersActivated +
                ", count=" + count +
                '}';
    }
}
