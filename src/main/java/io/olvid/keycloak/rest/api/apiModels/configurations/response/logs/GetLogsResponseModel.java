/*
 * Carries a set of console log entries as a JSON response, together with a count and a
 * write-permission flag. Callers fill it with setters; sortConsoleLogsList then orders the held
 * list in place by each entry's id and returns that same list.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.logs.LogModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class GetLogsResponseModel {
    @JsonProperty("consoleLogs")
    List<LogModel> consoleLogs;
    /**
     * Set separately from consoleLogs, so nothing here ties it to the list's size.
     */
    @JsonProperty("count")
    long count;
    @JsonProperty("writeAllowed")
    Boolean writeAllowed;

    public GetLogsResponseModel() {
    }

    public List<LogModel> getConsoleLogs() {
        return consoleLogs;
    }

    public void setConsoleLogs(List<LogModel> consoleLogs) {
        this.consoleLogs = consoleLogs;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public Boolean getWriteAllowed() {
        return writeAllowed;
    }

    public void setWriteAllowed(Boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
    }

    public List<LogModel> sortConsoleLogsList() {
        // Sorts the stored list itself, ascending and stable, so ids 3, 1, 2 become 1, 2, 3 and
        // later reads of consoleLogs see the new order; the list must be non-null and modifiable,
        // and a null id can make the comparison throw.
        Collections.sort(consoleLogs, Comparator.comparing(LogModel::getId));
        return consoleLogs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetLogsResponseModel that = (GetLogsResponseModel) o;
        return count == that.count && Objects.equals(consoleLogs, that.consoleLogs) && Objects.equals(writeAllowed, that.writeAllowed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consoleLogs, count, writeAllowed);
    }

    @Override
    public String toString() {
        return "GetLogsResponseModel{" +
                "consoleLogs=" + consoleLogs +
                ", count=" + count +
                ", writeAllowed=" + writeAllowed +
                '}';
    }
}
