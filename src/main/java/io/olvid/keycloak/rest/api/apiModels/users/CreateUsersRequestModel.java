/*
 * Models a bulk user creation request that Jackson fills from JSON: a realm name, a list of users
 * carrying passwords, and a set of option flags and strings. The flags are boxed Booleans, so each
 * one may be true, false or null when its key is missing. Nothing here supplies a default, so
 * whoever reads the request decides what null means. The class only stores values; equals,
 * hashCode and toString all cover the same ten fields.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.List;
import java.util.Objects;

/**
 * Jackson drops extra keys in the body instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateUsersRequestModel {
    @JsonProperty("realmName")
    String realmName;

    /**
     * The annotation fixes the JSON key as isNoPassword, next to the accessors getIsNoPassword and
     * setIsNoPassword. Renaming the field or the accessors leaves the key unchanged.
     */
    @JsonProperty("isNoPassword")
    Boolean isNoPassword;

    @JsonProperty("applyCircleManagement")
    Boolean applyCircleManagement;

    @JsonProperty("applyGroupManagement")
    Boolean applyGroupManagement;

    /**
     * The enabledManagement fields below travel with this flag, but the class never checks that
     * they agree. For example, a request may set enabledManagementUseColumn to true while leaving
     * both value strings null.
     */
    @JsonProperty("applyEnabledManagement")
    Boolean applyEnabledManagement;

    @JsonProperty("enabledManagementUseColumn")
    Boolean enabledManagementUseColumn;

    /**
     * Stored exactly as sent, with no trimming or validation in this class.
     */
    @JsonProperty("enabledManagementEnabledValue")
    String enabledManagementEnabledValue;

    @JsonProperty("enabledManagementDisabledValue")
    String enabledManagementDisabledValue;

    @JsonProperty("enabledManagementSetEnabled")
    Boolean enabledManagementSetEnabled;

    /**
     * A missing users key leaves this null rather than an empty list, so a loop over getUsers
     * needs a null check first.
     */
    @JsonProperty("users")
    List<CustomUserBasicWithPasswordModel> users;


    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public Boolean getIsNoPassword() {
        return isNoPassword;
    }

    /**
     * Assigns without this. because the parameter, noPassword, has a different name from the
     * field.
     */
    public void setIsNoPassword(Boolean noPassword) {
        isNoPassword = noPassword;
    }

    public Boolean getApplyCircleManagement() {
        return applyCircleManagement;
    }

    public void setApplyCircleManagement(Boolean applyCircleManagement) {
        this.applyCircleManagement = applyCircleManagement;
    }

    public Boolean getApplyGroupManagement() {
        return applyGroupManagement;
    }

    public void setApplyGroupManagement(Boolean applyGroupManagement) {
        this.applyGroupManagement = applyGroupManagement;
    }

    public Boolean getApplyEnabledManagement() {
        return applyEnabledManagement;
    }

    public void setApplyEnabledManagement(Boolean applyEnabledManagement) {
        this.applyEnabledManagement = applyEnabledManagement;
    }

    public Boolean getEnabledManagementUseColumn() {
        return enabledManagementUseColumn;
    }

    public void setEnabledManagementUseColumn(Boolean enabledManagementUseColumn) {
        this.enabledManagementUseColumn = enabledManagementUseColumn;
    }

    public String getEnabledManagementEnabledValue() {
        return enabledManagementEnabledValue;
    }

    public void setEnabledManagementEnabledValue(String enabledManagementEnabledValue) {
        this.enabledManagementEnabledValue = enabledManagementEnabledValue;
    }

    public String getEnabledManagementDisabledValue() {
        return enabledManagementDisabledValue;
    }

    public void setEnabledManagementDisabledValue(String enabledManagementDisabledValue) {
        this.enabledManagementDisabledValue = enabledManagementDisabledValue;
    }

    public Boolean getEnabledManagementSetEnabled() {
        return enabledManagementSetEnabled;
    }

    public void setEnabledManagementSetEnabled(Boolean enabledManagementSetEnabled) {
        this.enabledManagementSetEnabled = enabledManagementSetEnabled;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this request and in
     * its equals and hashCode.
     */
    public List<CustomUserBasicWithPasswordModel> getUsers() {
        return users;
    }

    public void setUsers(List<CustomUserBasicWithPasswordModel> users) {
        this.users = users;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateUsersRequestModel that = (CreateUsersRequestModel) o;
        // Compares every field with Objects.equals, so a null flag matches only another null,
        // never false. For example, a request with isNoPassword null and one with isNoPassword
        // false are unequal. Lists compare in order.
        return Objects.equals(realmName, that.realmName) && Objects.equals(isNoPassword, that.isNoPassword) && Objects.equals(applyCircleManagement, that.applyCircleManagement) && Objects.equals(applyGroupManagement, that.applyGroupManagement) && Objects.equals(applyEnabledManagement, that.applyEnabledManagement) && Objects.equals(enabledManagementUseColumn, that.enabledManagementUseColumn) && Objects.equals(enabledManagementEnabledValue, that.enabledManagementEnabledValue) && Objects.equals(enabledManagementDisabledValue, that.enabledManagementDisabledValue) && Objects.equals(enabledManagementSetEnabled, that.enabledManagementSetEnabled) && Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, which keeps the two consistent. A new
        // field has to be added to both.
        return Objects.hash(realmName, isNoPassword, applyCircleManagement, applyGroupManagement, applyEnabledManagement, enabledManagementUseColumn, enabledManagementEnabledValue, enabledManagementDisabledValue, enabledManagementSetEnabled, users);
    }

    @Override
    public String toString() {
        // Prints each user through that element's own toString, so what appears for a user depends
        // on CustomUserBasicWithPasswordModel.
        return "CreateUsersRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", isNoPassword=" + isNoPassword +
                ", applyCircleManagement=" + applyCircleManagement +
                ", applyGroupManagement=" + applyGroupManagement +
                ", applyEnabledManagement=" + applyEnabledManagement +
                ", enabledManagementUseColumn=" + enabledManagementUseColumn +
                ", enabledManagementEnabledValue='" + enabledManagementEnabledValue + '\'' +
                ", enabledManagementDisabledValue='" + enabledManagementDisabledValue + '\'' +
                ", enabledManagementSetEnabled=" + enabledManagementSetEnabled +
                ", users=" + users +
                '}';
    }
}
