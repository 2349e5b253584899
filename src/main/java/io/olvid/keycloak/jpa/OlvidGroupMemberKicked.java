/*
 * Maps the signed record of a member removed from a group to OLVID_GROUP_MEMBER_KICKED, with a
 * generated id and NOT NULL columns. The named query filters on realm, on the removed user's id
 * and on a strictly later time, and returns only the signature strings. Each user thus receives
 * only the removals that concern that user, newer than the time the caller passes.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * The signed record of a member removed from a group, handed to that member's devices only.
 */
@NamedQueries({
        // Strictly later than :timestamp, like OlvidRevocation.getMeRevocationsList.
        @NamedQuery(name = "OlvidGroupMemberKicked.getGroupKickList", query = "SELECT ogmk.keycloakSignature FROM OlvidGroupMemberKicked ogmk WHERE ogmk.realmId = :realmId AND ogmk.userId = :userId AND ogmk.timestamp > :timestamp"),
})
@Entity
@Table(name = "OLVID_GROUP_MEMBER_KICKED")
public class OlvidGroupMemberKicked {

    // The database identity column assigns the id, and there is no setter, so only persistence
    // sets it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    // Id of the group the member was removed from. The kick list query does not filter on it, so
    // one call returns removals from every group of the realm.
    @Column(name = "KEYCLOAK_GROUP_ID", nullable = false)
    private String keycloakGroupId;

    // Keycloak id of the removed member.
    @Column(name = "USER_ID", nullable = false)
    private String userId;

    // The Java field is named timestamp while the column is KICK_TIMESTAMP. getGroupKickList
    // compares on this field name.
    @Column(name = "KICK_TIMESTAMP", nullable = false)
    private long timestamp;

    // Compact JWS over the GroupMemberKickedData JSON.
    @Column(name = "KEYCLOAK_SIGNATURE", nullable = false)
    private String keycloakSignature;

    public Long getId() {
        return id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getKeycloakGroupId() {
        return keycloakGroupId;
    }

    public void setKeycloakGroupId(String keycloakGroupId) {
        this.keycloakGroupId = keycloakGroupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getKeycloakSignature() {
        return keycloakSignature;
    }

    public void setKeycloakSignature(String keycloakSignature) {
        this.keycloakSignature = keycloakSignature;
    }

    @Override
    public String toString() {
        // The full signature is printed, so log lines for this entity can be long.
        return "OlvidGroupMemberKicked{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", keycloakGroupId='" + keycloakGroupId + '\'' +
                ", userId='" + userId + '\'' +
                ", timestamp=" + timestamp +
                ", keycloakSignature='" + keycloakSignature + '\'' +
                '}';
    }
}
