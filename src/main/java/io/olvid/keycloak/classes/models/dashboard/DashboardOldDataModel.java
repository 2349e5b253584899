/*
 * Holds the old-data figures of a realm dashboard as three public numbers that Jackson reads and
 * writes by their keys. Because every field is primitive, none can be null: a key missing from the
 * JSON leaves its field at 0. Equality, hashing and the text form all use all three fields.
 */
package io.olvid.keycloak.classes.models.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Old-data section of a realm dashboard.
 */
public class DashboardOldDataModel {
    /**
     * Days without sync after which a user or a device counts as old.
     */
    @JsonProperty("oldDeviceTimeLimit")
    public int oldDeviceTimeLimit;

    /**
     * Primitive long, so an unset count reads as 0 and never as null.
     */
    @JsonProperty("oldUsersCount")
    public long oldUsersCount;

    /**
     * Counts users, not devices: a user with several old devices is presumably counted once,
     * though the code here only stores the figure.
     */
    @JsonProperty("usersWithOldDevicesCount")
    public long usersWithOldDevicesCount;

    public DashboardOldDataModel() {
    }

    public int getOldDeviceTimeLimit() {
        return oldDeviceTimeLimit;
    }

    public void setOldDeviceTimeLimit(int oldDeviceTimeLimit) {
        this.oldDeviceTimeLimit = oldDeviceTimeLimit;
    }

    public long getOldUsersCount() {
        return oldUsersCount;
    }

    public void setOldUsersCount(long oldUsersCount) {
        this.oldUsersCount = oldUsersCount;
    }

    public long getUsersWithOldDevicesCount() {
        return usersWithOldDevicesCount;
    }

    public void setUsersWithOldDevicesCount(long usersWithOldDevicesCount) {
        this.usersWithOldDevicesCount = usersWithOldDevicesCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DashboardOldDataModel that = (DashboardOldDataModel) o;
        // All three fields are primitives, so == is enough and there is no null case to handle.
        return oldDeviceTimeLimit == that.oldDeviceTimeLimit && oldUsersCount == that.oldUsersCount && usersWithOldDevicesCount == that.usersWithOldDevicesCount;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the int and the two longs before hashing them.
        return Objects.hash(oldDeviceTimeLimit, oldUsersCount, usersWithOldDevicesCount);
    }

    @Override
    public String toString() {
        return "DashboardOldDataModel{" +
                "oldDeviceTimeLimit=" + oldDeviceTimeLimit +
                ", oldUsersCount=" + oldUsersCount +
                ", usersWithOldDevicesCount=" + usersWithOldDevicesCount +
                '}';
    }
}
