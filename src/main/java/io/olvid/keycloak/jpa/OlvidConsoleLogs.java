/*
 * Maps one admin console event to the OLVID_CONSOLE_LOGS table and builds a searchable text from
 * four of its columns. A caller fills the fields, calls setFullSearchString, then passes the
 * entity to insert, which persists and flushes it through the given EntityManager. The named
 * update fills fullSearchString on older rows where it is still null. It uses the same joining,
 * but not the accent stripping or the length cut that the Java setter applies.
 */
package io.olvid.keycloak.jpa;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * One admin console event. fullSearchString joins adminUsername, logType, parameter and ipSource
 * with single spaces, a null field counting as empty, both in setFullSearchString and in the
 * 3.0.3 backfill below.
 */
@NamedQueries({
        // Bulk JPQL update that only touches rows whose fullSearchString is null, so running it
        // again leaves filled rows as they are. With adminUsername "a" and the other three fields
        // null, the result is "a" followed by three spaces.
        @NamedQuery(name = "OlvidConsoleLogs.applyVersion30003", query = "UPDATE OlvidConsoleLogs ocl SET ocl.fullSearchString=CONCAT(IFNULL(ocl.adminUsername, ''), ' ', IFNULL(ocl.logType, ''), ' ', IFNULL(ocl.parameter, ''), ' ', IFNULL(ocl.ipSource, '')) WHERE ocl.fullSearchString IS NULL"),
})
@Entity
@Table(name = "OLVID_CONSOLE_LOGS")
public class OlvidConsoleLogs {

    // The database identity column assigns the id, and there is no setter, so getId returns null
    // until the entity has been persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "ADMIN_USERNAME")
    private String adminUsername;

    // A primitive long, so it reads 0 until set and never null, which matches the NOT NULL column.
    @Column(name = "LOG_TIMESTAMP", nullable = false)
    private long timestamp;

    @Column(name = "LOG_TYPE")
    private String logType;

    @Column(name = "PARAMETER")
    private String parameter;

    @Column(name = "IP_SOURCE")
    private String ipSource;

    @Column(name = "FULL_SEARCH_STRING")
    private String fullSearchString = null;

    public Long getId() {
        return id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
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

    public String getFullSearchString() {
        return fullSearchString;
    }

    // Call after the joined fields are set.
    public void setFullSearchString() {
        // Example: adminUsername "Zoé", logType "t", parameter null and ipSource "i" give "Zoe t
        // i". The null parameter leaves two spaces next to each other, and the accent is stripped
        // while the case is kept.
        fullSearchString = Utils.unAccent(emptyIfNull(adminUsername) + " " + emptyIfNull(logType) + " " + emptyIfNull(parameter) + " " + emptyIfNull(ipSource));
        // The length is checked after unAccent, so it is the stripped text that is measured and
        // cut down to its first DEFAULT_STRING_MAX_LENGTH chars.
        if (fullSearchString.length() > Constants.DEFAULT_STRING_MAX_LENGTH) {
            fullSearchString = fullSearchString.substring(0, Constants.DEFAULT_STRING_MAX_LENGTH);
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    // Flushing right after persist raises constraint errors here rather than at commit.
    public static void insert(EntityManager em, OlvidConsoleLogs data) {
        em.persist(data);
        em.flush();
    }

    @Override
    public String toString() {
        // fullSearchString is left out, since it only repeats the other fields.
        return "OlvidConsoleLogs{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", adminUsername='" + adminUsername + '\'' +
                ", timestamp=" + timestamp +
                ", logType='" + logType + '\'' +
                ", parameter='" + parameter + '\'' +
                ", ipSource='" + ipSource + '\'' +
                '}';
    }
}
