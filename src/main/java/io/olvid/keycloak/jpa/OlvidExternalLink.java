/*
 * Maps a configuration-link API key to OLVID_EXTERNAL_LINK as a plain bean with a caller-assigned
 * string id and no named queries. The link's life shows in its columns: createDate when it was
 * made, activatedDate once it is used, and revoked with revokedDate once it is withdrawn.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An API key handed out as a configuration link. The key is mapped to the attribute keyValue
 * (column KEY_VALUE), because KEY is a reserved word in JPQL and in SQL.
 */
@Entity
@Table(name = "OLVID_EXTERNAL_LINK")
public class OlvidExternalLink {

    @Id
    @Column(name = "ID")
    private String id;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "TAG")
    private String tag;

    /**
     * Reached only through getKey and setKey, so Java code says "key" while JPQL queries must name
     * the attribute keyValue.
     */
    @Column(name = "KEY_VALUE")
    private String keyValue;

    /**
     * A primitive long, so it reads 0 until set and is never null, unlike the two nullable dates
     * below.
     */
    @Column(name = "CREATE_DATE")
    private long createDate;

    // Null until the link is used.
    @Column(name = "ACTIVATED_DATE")
    private Long activatedDate;

    /**
     * A Boolean wrapper that can also be null, so code that unboxes it must handle a row where it
     * was never set.
     */
    @Column(name = "REVOKED")
    private Boolean revoked;

    // Null until the link is revoked.
    @Column(name = "REVOKED_DATE")
    private Long revokedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getKey() {
        return keyValue;
    }

    public void setKey(String key) {
        this.keyValue = key;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public Long getActivatedDate() {
        return activatedDate;
    }

    public void setActivatedDate(Long activatedDate) {
        this.activatedDate = activatedDate;
    }

    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }

    public Long getRevokedDate() {
        return revokedDate;
    }

    public void setRevokedDate(Long revokedDate) {
        this.revokedDate = revokedDate;
    }

    @Override
    public String toString() {
        // keyValue is left out, so logging a link does not print its API key.
        return "OlvidExternalLink{" +
                "id='" + id + '\'' +
                ", realmId='" + realmId + '\'' +
                ", tag='" + tag + '\'' +
                ", createDate=" + createDate +
                ", activatedDate=" + activatedDate +
                ", revoked=" + revoked +
                ", revokedDate=" + revokedDate +
                '}';
    }
}
