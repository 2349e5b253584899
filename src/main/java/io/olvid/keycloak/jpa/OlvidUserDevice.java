/*
 * Maps each device of a user to OLVID_USER_DEVICE with a generated id, a NOT NULL realm, user and
 * device uid, and optional name, platform, dates and flags. getByIdAndDeviceUid looks up one
 * device uid of a user, while getById lists all of that user's devices. Unlike OlvidUser.getById,
 * which returns a single row, getById here can return several rows.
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
 * One device of a user, as reported by the app through me and myDevices.
 */
@NamedQueries({
        // Matches the realm, the user and the app-reported device uid, so the same device uid
        // under another user is a separate row.
        @NamedQuery(name = "OlvidUserDevice.getByIdAndDeviceUid", query = "SELECT oud FROM OlvidUserDevice oud WHERE oud.realmId = :realmId AND oud.userId = :userId AND oud.deviceUid = :deviceUid"),
        @NamedQuery(name = "OlvidUserDevice.getById", query = "SELECT oud FROM OlvidUserDevice oud WHERE oud.realmId = :realmId AND oud.userId = :userId"),
})
@Entity
@Table(name = "OLVID_USER_DEVICE")
public class OlvidUserDevice {

    // The database identity column assigns the id, and there is no setter, so getId returns null
    // before persist.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "USER_ID", nullable = false)
    private String userId;

    // The device identifier reported by the app. Together with realmId and userId it is what
    // getByIdAndDeviceUid matches.
    @Column(name = "DEVICE_UID", nullable = false)
    private String deviceUid;

    @Column(name = "DISPLAY_NAME")
    private String displayName;

    @Column(name = "PLATFORM")
    private String platform;

    // Long wrappers, so both dates may be null on a device row, unlike the primitive timestamps of
    // the log entities.
    @Column(name = "CREATE_DATE")
    private Long createDate;

    @Column(name = "LAST_SYNC")
    private Long lastSync;

    // Starts null, since there is no initializer, while isKnown starts at true. Code that unboxes
    // it must allow for null.
    @Column(name = "IS_ACTIVE")
    private Boolean isActive;

    // Devices of bot users are created without setting this, so they count as known.
    @Column(name = "IS_KNOWN")
    private Boolean isKnown = true;

    public Long getId() {
        return id;
    }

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

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public Long getLastSync() {
        return lastSync;
    }

    public void setLastSync(Long lastSync) {
        this.lastSync = lastSync;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsKnown() {
        return isKnown;
    }

    public void setIsKnown(Boolean isKnown) {
        this.isKnown = isKnown;
    }

    @Override
    public String toString() {
        // Prints every field, including both flags, which may print as null.
        return "OlvidUserDevice{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceUid='" + deviceUid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", platform='" + platform + '\'' +
                ", createDate=" + createDate +
                ", lastSync=" + lastSync +
                ", isActive=" + isActive +
                ", isKnown=" + isKnown +
                '}';
    }
}
