package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * One run of a background job. timestampEnd is 0 when the run failed.
 */
@Entity
@Table(name = "OLVID_LOGS_BACKEND")
public class OlvidLogsBackend {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    // One of the CronJobModel job names.
    @Column(name = "LOG_TYPE")
    private String logType;

    @Column(name = "TIMESTAMP_START")
    private long timestampStart;

    @Column(name = "TIMESTAMP_END")
    private long timestampEnd;

    @Column(name = "MESSAGE")
    private String message;

    public Long getId() {
        return id;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    public void setTimestampStart(long timestampStart) {
        this.timestampStart = timestampStart;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public void setTimestampEnd(long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Persists the entry in a transaction of its own, in a fresh session: a job calls it after its
     * own transaction has ended (committed or rolled back), and that session's transaction manager
     * cannot begin a second transaction.
     */
    public static void persistInOwnTransaction(KeycloakSessionFactory factory, OlvidLogsBackend item) {
        KeycloakModelUtils.runJobInTransaction(factory, logSession -> logSession.getProvider(JpaConnectionProvider.class).getEntityManager().persist(item));
    }

    @Override
    public String toString() {
        return "OlvidLogsBackend{" +
                "id=" + id +
                ", logType='" + logType + '\'' +
                ", timestampStart=" + timestampStart +
                ", timestampEnd=" + timestampEnd +
                ", message='" + message + '\'' +
                '}';
    }
}
