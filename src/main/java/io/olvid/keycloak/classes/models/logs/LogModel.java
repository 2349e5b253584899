/*
 * Represents one console log entry as a Jackson bean: the realm it concerns, the admin who acted,
 * a timestamp, a type, a free-text parameter and a source address. Its fields are filled through
 * the no-argument constructor and the setters. Equality and hashing cover all eight fields,
 * including id, so two entries with the same content but different ids are not equal.
 */
package io.olvid.keycloak.classes.models.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One OlvidConsoleLogs row.
 */
public class LogModel {
    /**
     * A boxed Long, so id can be null, unlike timestamp.
     */
    @JsonProperty("id")
    Long id;

    @JsonProperty("realmId")
    String realmId;

    @JsonProperty("realmName")
    String realmName;

    @JsonProperty("adminUsername")
    String adminUsername;

    /**
     * Primitive long, so an unset timestamp reads as 0 rather than null.
     */
    @JsonProperty("timestamp")
    long timestamp;

    @JsonProperty("logType")
    String logType;

    /**
     * Free text that is stored and compared as given; its meaning depends on logType.
     */
    @JsonProperty("parameter")
    String parameter;

    @JsonProperty("ipSource")
    String ipSource;

    /**
     * Empty constructor for Jackson, which then fills the fields one by one.
     */
    public LogModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getIpSource() {
        return ipSource;
    }

    public void setIpSource(String ipSource) {
        this.ipSource = ipSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogModel that = (LogModel) o;
        // timestamp is compared with == because it is primitive. The seven other fields go through
        // the null-safe Objects.equals, so two entries that both have a null parameter still
        // match.
        return Objects.equals(id, that.id) && Objects.equals(realmId, that.realmId) && Objects.equals(realmName, that.realmName) && Objects.equals(adminUsername, that.adminUsername) && timestamp == that.timestamp && Objects.equals(logType, that.logType) && Objects.equals(parameter, that.parameter) && Objects.equals(ipSource, that.ipSource);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal entries share a hash code.
        return Objects.hash(id, realmId, realmName, adminUsername, timestamp, logType, parameter, ipSource);
    }

    @Override
    public String toString() {
        // Quotes the string fields but not id or timestamp. A null string field prints as 'null'
        // with quotes.
        return "LogModel{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", realmName='" + realmName + '\'' +
                ", adminUsername='" + adminUsername + '\'' +
                ", timestamp=" + timestamp +
                ", logType='" + logType + '\'' +
                ", parameter='" + parameter + '\'' +
                ", ipSource='" + ipSource + '\'' +
                '}';
    }
}
