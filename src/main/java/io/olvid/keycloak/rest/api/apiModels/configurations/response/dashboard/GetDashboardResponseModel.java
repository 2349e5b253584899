/*
 * Carries the dashboard response sent back as JSON: a list of dashboard entries together with a
 * write-permission flag, a version string and an unread notification count. Callers build it with
 * the no-argument constructor and setters before Jackson writes out the annotated fields; equals,
 * hashCode and toString cover all four fields.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.dashboard.DashboardModel;

import java.util.List;
import java.util.Objects;

public class GetDashboardResponseModel {
    /**
     * A Boolean wrapper, so until setWriteAllowed is called it stays null rather than false.
     */
    @JsonProperty("writeAllowed")
    Boolean writeAllowed;
    @JsonProperty("data")
    List<DashboardModel> data;
    @JsonProperty("version")
    String version;
    /**
     * A primitive, so it is 0 until set.
     */
    @JsonProperty("notificationUnreadCount")
    int notificationUnreadCount;

    public GetDashboardResponseModel() {
    }

    public Boolean getWriteAllowed() {
        return writeAllowed;
    }

    public void setWriteAllowed(Boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
    }

    public List<DashboardModel> getData() {
        return data;
    }

    public void setData(List<DashboardModel> data) {
        this.data = data;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getNotificationUnreadCount() {
        return notificationUnreadCount;
    }

    public void setNotificationUnreadCount(int notificationUnreadCount) {
        this.notificationUnreadCount = notificationUnreadCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetDashboardResponseModel that = (GetDashboardResponseModel) o;
        // notificationUnreadCount is an int, so Objects.equals boxes both sides and compares them
        // by value; for example 3 and 3 are equal even when the boxed Integer objects differ.
        return Objects.equals(writeAllowed, that.writeAllowed) && Objects.equals(data, that.data) && Objects.equals(version, that.version) && Objects.equals(notificationUnreadCount, that.notificationUnreadCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(writeAllowed, data, version, notificationUnreadCount);
    }

    @Override
    public String toString() {
        return "GetDashboardResponseModel{" +
                "writeAllowed=" + writeAllowed +
                ", data=" + data +
                ", version='" + version + '\'' +
                ", notificationUnreadCount=" + notificationUnreadCount +
                '}';
    }
}
