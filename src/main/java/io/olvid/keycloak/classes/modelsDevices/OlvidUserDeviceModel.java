/*
 * Models one registered user device together with its owning user for JSON output.
 * newOlvidUserDevice turns one result row into a fresh model. The row is an Object array whose
 * first element is an OlvidUserDevice entity and whose second is a Keycloak UserEntity. Device
 * columns are copied field by field, and the user part comes from
 * Configuration.createOlvidUserFromUserEntity using the caller's EntityManager, session, realm and
 * circle visibility. equals, hashCode and toString cover the same ten fields, including the nested
 * user.
 */
package io.olvid.keycloak.classes.modelsDevices;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidUserDevice;
import io.olvid.keycloak.rest.api.configuration.Configuration;

import jakarta.persistence.EntityManager;

import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.entities.UserEntity;

public class OlvidUserDeviceModel {

    protected static final Logger logger = Logger.getLogger(OlvidUserDeviceModel.class);

    // User device
    @JsonProperty("realmId")
    public String realmId;

    @JsonProperty("deviceUid")
    public String deviceUid;

    @JsonProperty("userId")
    public String userId;

    @JsonProperty("displayName")
    public String displayName;

    @JsonProperty("createDate")
    public Long createDate;

    @JsonProperty("lastSync")
    public Long lastSync;

    @JsonProperty("isKnown")
    public Boolean isKnown;

    @JsonProperty("isActive")
    public Boolean isActive;

    @JsonProperty("platform")
    public String platform;

    // User
    @JsonProperty("user")
    public CustomUserModel user;


    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public Boolean getIsKnown() {
        return isKnown;
    }

    public void setIsKnown(Boolean isKnown) {
        this.isKnown = isKnown;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public CustomUserModel getUser() {
        return user;
    }

    public void setUser(CustomUserModel user) {
        this.user = user;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OlvidUserDeviceModel that = (OlvidUserDeviceModel) o;
        // Covers every field, including the nested user, and matches the field list in hashCode so
        // equal devices hash alike.
        return Objects.equals(realmId, that.realmId) && Objects.equals(deviceUid, that.deviceUid) && Objects.equals(userId, that.userId) && Objects.equals(displayName, that.displayName) && Objects.equals(createDate, that.createDate) && Objects.equals(lastSync, that.lastSync) && Objects.equals(isKnown, that.isKnown) && Objects.equals(isActive, that.isActive) && Objects.equals(platform, that.platform) && Objects.equals(user, that.user);
    }

    @Override
    public String toString() {
        // Prints the nested user through its own toString, so the output grows with whatever that
        // model includes.
        return "OlvidUserDeviceModel{" + "realmId='" + realmId + '\'' + ", deviceUid='" + deviceUid + '\'' + ", userId='" + userId + '\'' + ", displayName='" + displayName + '\'' + ", createDate=" + createDate + ", lastSync=" + lastSync + ", isKnown=" + isKnown + ", isActive=" + isActive + ", platform='" + platform + '\'' + ", user=" + user + '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmId, deviceUid, userId, displayName, createDate, lastSync, isKnown, isActive, platform, user);
    }

    /**
     * Neither reads nor changes the receiver and always returns a new object. data must hold at
     * least two elements with an OlvidUserDevice at index 0 and a UserEntity at index 1. Otherwise
     * the casts throw ClassCastException or the access throws ArrayIndexOutOfBoundsException.
     */
    public OlvidUserDeviceModel newOlvidUserDevice(EntityManager em, KeycloakSession session, RealmModel realmModel, Object[] data, OlvidCircleVisibility olvidCircleVisibility) {
        OlvidUserDeviceModel olvidUserDeviceModel = new OlvidUserDeviceModel();
        // data[0] is cast again for each copied field; if it is null, the first getter call throws
        // NullPointerException before anything is returned.
        olvidUserDeviceModel.setDisplayName(((OlvidUserDevice) data[0]).getDisplayName());
        olvidUserDeviceModel.setDeviceUid(((OlvidUserDevice) data[0]).getDeviceUid());
        olvidUserDeviceModel.setUserId(((OlvidUserDevice) data[0]).getUserId());
        olvidUserDeviceModel.setCreateDate(((OlvidUserDevice) data[0]).getCreateDate());
        olvidUserDeviceModel.setLastSync(((OlvidUserDevice) data[0]).getLastSync());
        olvidUserDeviceModel.setRealmId(((OlvidUserDevice) data[0]).getRealmId());
        olvidUserDeviceModel.setIsActive(((OlvidUserDevice) data[0]).getIsActive());
        olvidUserDeviceModel.setIsKnown(((OlvidUserDevice) data[0]).getIsKnown());
        olvidUserDeviceModel.setPlatform(((OlvidUserDevice) data[0]).getPlatform());

        // The user conversion receives the same EntityManager, session and realm the caller passed
        // in, and olvidCircleVisibility is handed on unchanged; a null data[1] is passed through
        // as is.
        olvidUserDeviceModel.setUser(Configuration.createOlvidUserFromUserEntity(em, session, realmModel, ((UserEntity) data[1]), olvidCircleVisibility));
        return olvidUserDeviceModel;
    }


}
