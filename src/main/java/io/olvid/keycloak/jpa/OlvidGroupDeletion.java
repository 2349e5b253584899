/*
 * Maps the signed record of a group deletion to OLVID_GROUP_DELETION, with a generated id and NOT
 * NULL realm, group, time and signature columns. The named query returns only the signature
 * strings of one realm, and only those newer than a given time. A caller that passes the last time
 * it synced therefore gets just the deletions made since then.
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
 * The signed record of a group deletion, handed to every device of the realm.
 */
@NamedQueries({
        // Strictly later than :timestamp, like OlvidRevocation.getMeRevocationsList.
        @NamedQuery(name = "OlvidGroupDeletion.getGroupDeletionList", query = "SELECT ogd.keycloakSignature FROM OlvidGroupDeletion ogd WHERE ogd.realmId = :realmId AND ogd.timestamp > :timestamp"),
})
@Entity
@Table(name = "OLVID_GROUP_DELETION")
public class OlvidGroupDeletion {

    // The database identity column assigns the id, and there is no setter, so only persistence
    // sets it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "KEYCLOAK_GROUP_ID", nullable = false)
    private String keycloakGroupId;

    // The Java field is named timestamp while the column is DELETION_TIMESTAMP. JPQL, including
    // getGroupDeletionList, must use the field name.
    @Column(name = "DELETION_TIMESTAMP", nullable = false)
    private long timestamp;

    // Compact JWS over the GroupDeletionData JSON.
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
        return "OlvidGroupDeletion{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", keycloakGroupId='" + keycloakGroupId + '\'' +
                ", timestamp=" + timestamp +
                ", keycloakSignature='" + keycloakSignature + '\'' +
                '}';
    }
}
