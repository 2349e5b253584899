/*
 * Maps each realm user's signed details to OLVID_USER, keyed by the pair realmId and userId
 * through the OlvidUserId class. Utils.getOlvidUser runs getById. Utils.updateSignedUserDetails
 * creates the row, or overwrites its signature and, unless told to keep it, resets
 * creationTimestamp to now. Because of this reset, getAllCreatedAfterByRealmId returns both new
 * users and re-signed users since a given time.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * The signed details of one Keycloak user, as listed to the devices of the realm.
 */
@NamedQueries({
        // Both key columns are compared, so it matches at most one row. Utils.getOlvidUser turns
        // NoResultException into null.
        @NamedQuery(name = "OlvidUser.getById", query = "SELECT ou FROM OlvidUser ou WHERE ou.realmId = :realmId AND ou.userId = :userId"),
        @NamedQuery(name = "OlvidUser.getAllByRealmId", query = "SELECT ou FROM OlvidUser ou WHERE ou.realmId = :realmId"),
        // Strictly later than :creationTimestamp, like the circle variant in ListUsers.
        @NamedQuery(name = "OlvidUser.getAllCreatedAfterByRealmId", query = "SELECT ou FROM OlvidUser ou WHERE ou.realmId = :realmId AND ou.creationTimestamp > :creationTimestamp"),
})
@Entity
@IdClass(OlvidUser.OlvidUserId.class)
@Table(name = "OLVID_USER")
public class OlvidUser {

    // Forms the key together with userId, so the same userId can have one row in each realm.
    @Id
    @Column(name = "REALM_ID")
    private String realmId;

    @Id
    @Column(name = "USER_ID")
    private String userId;

    // Compact JWS over the OlvidUserDetails JSON.
    @Column(name = "SIGNED_DETAILS")
    private String signedDetails;

    // Also serves as the time of last change. Example: a row created at 1000 and re-signed at 5000
    // now holds 5000, so a getAllCreatedAfterByRealmId call with 3000 returns it, while one with
    // 6000 does not.
    @Column(name = "CREATION_TIMESTAMP")
    private Long creationTimestamp;

    // Utils sets it to 0 when it creates the row.
    @Column(name = "LAST_SYNC")
    private Long lastSync;

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSignedDetails() {
        return signedDetails;
    }

    public void setSignedDetails(String signedDetails) {
        this.signedDetails = signedDetails;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Long getLastSync() {
        return lastSync;
    }

    public void setLastSync(Long lastSync) {
        this.lastSync = lastSync;
    }

    // Composite key class for @IdClass. Its field names and types must match the two @Id fields of
    // OlvidUser.
    public static class OlvidUserId implements Serializable {
        private String realmId;
        private String userId;

        public OlvidUserId() {
        }

        public OlvidUserId(String realmId, String userId) {
            this.realmId = realmId;
            this.userId = userId;
        }

        public String getRealmId() {
            return realmId;
        }

        public String getUserId() {
            return userId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OlvidUserId that = (OlvidUserId) o;
            // Objects.equals also matches two null parts, and hashCode hashes the same two fields,
            // which keeps the two methods consistent.
            return Objects.equals(realmId, that.realmId) && Objects.equals(userId, that.userId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(realmId, userId);
        }
    }

    @Override
    public String toString() {
        // The signed details are printed in full, so logging a user row can be long.
        return "OlvidUser{" +
                "realmId='" + realmId + '\'' +
                ", userId='" + userId + '\'' +
                ", signedDetails='" + signedDetails + '\'' +
                ", creationTimestamp=" + creationTimestamp +
                ", lastSync=" + lastSync +
                '}';
    }
}
