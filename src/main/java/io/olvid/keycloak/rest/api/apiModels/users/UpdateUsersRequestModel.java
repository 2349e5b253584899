/*
 * Models a bulk user update request read from JSON: a realm name, the users with their data, and
 * option flags like those of CreateUsersRequestModel, plus applyPasswordManagement and a
 * managedAttributes list. Each flag is a boxed Boolean, so true, false and missing (null) stay
 * distinct, and the consumer chooses what null means. The class only stores what Jackson or a
 * caller sets; equals, hashCode and toString all cover the same twelve fields.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.List;
import java.util.Objects;

/**
 * Unrecognised keys are skipped, so a body shaped for the create request still deserializes here,
 * with applyPasswordManagement and managedAttributes left null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUsersRequestModel {
    @JsonProperty("realmName")
    String realmName;

    /**
     * Sits beside isNoPassword, but the class does not link the two, so isNoPassword may be set
     * while this is false or null.
     */
    @JsonProperty("applyPasswordManagement")
    Boolean applyPasswordManagement;

    /**
     * The annotation pins the key to isNoPassword, whatever the accessors getIsNoPassword and
     * setIsNoPassword are called.
     */
    @JsonProperty("isNoPassword")
    Boolean isNoPassword;

    @JsonProperty("applyCircleManagement")
    Boolean applyCircleManagement;

    @JsonProperty("applyGroupManagement")
    Boolean applyGroupManagement;

    /**
     * As in the create model, the enabledManagement fields below are independent values with no
     * cross-check. For example, a null enabledManagementEnabledValue is accepted while
     * enabledManagementUseColumn is true.
     */
    @JsonProperty("applyEnabledManagement")
    Boolean applyEnabledManagement;

    @JsonProperty("enabledManagementUseColumn")
    Boolean enabledManagementUseColumn;

    /**
     * Stored exactly as sent, with no trimming, case folding or validation in this class.
     */
    @JsonProperty("enabledManagementEnabledValue")
    String enabledManagementEnabledValue;

    @JsonProperty("enabledManagementDisabledValue")
    String enabledManagementDisabledValue;

    @JsonProperty("enabledManagementSetEnabled")
    Boolean enabledManagementSetEnabled;

    /**
     * Plain strings with no validation here. A missing key gives null and [] gives an empty list,
     * and equals treats these two as different.
     */
    @JsonProperty("managedAttributes")
    List<String> managedAttributes;

    /**
     * Null when the key is missing, and stored by reference, so edits through getUsers change this
     * request.
     */
    @JsonProperty("users")
    List<CustomUserBasicWithPasswordModel> users;


    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public Boolean getApplyPasswordManagement() {
        return applyPasswordManagement;
    }

    public void setApplyPasswordManagement(Boolean applyPasswordManagement) {
        this.applyPasswordManagement = applyPasswordManagement;
    }

    public Boolean getIsNoPassword() {
        return isNoPassword;
    }

    /**
     * The parameter is called noPassword, so the field is assigned directly without this.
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
     * Returns the stored list, not a copy, so a caller that modifies it also changes this
     * request's equality and hash.
     */
    public List<String> getManagedAttributes() {
        return managedAttributes;
    }

    public void setManagedAttributes(List<String> managedAttributes) {
        this.managedAttributes = managedAttributes;
    }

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
        UpdateUsersRequestModel that = (UpdateUsersRequestModel) o;
        // All twelve fields must match. List.equals makes users and managedAttributes
        // order-sensitive, so ["a","b"] and ["b","a"] give unequal requests, and a null flag never
        // equals false.
        return Objects.equals(realmName, that.realmName) && Objects.equals(applyPasswordManagement, that.applyPasswordManagement) && Objects.equals(isNoPassword, that.isNoPassword) && Objects.equals(applyCircleManagement, that.applyCircleManagement) && Objects.equals(applyGroupManagement, that.applyGroupManagement) && Objects.equals(applyEnabledManagement, that.applyEnabledManagement) && Objects.equals(enabledManagementUseColumn, that.enabledManagementUseColumn) && Objects.equals(enabledManagementEnabledValue, that.enabledManagementEnabledValue) && Objects.equals(enabledManagementDisabledValue, that.enabledManagementDisabledValue) && Objects.equals(enabledManagementSetEnabled, that.enabledManagementSetEnabled) && Objects.equals(managedAttributes, that.managedAttributes) && Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal requests always get equal
        // hashes. A new field has to be added here and in equals.
        return Objects.hash(realmName, applyPasswordManagement, isNoPassword, applyCircleManagement, applyGroupManagement, applyEnabledManagement, enabledManagementUseColumn, enabledManagementEnabledValue, enabledManagementDisabledValue, enabledManagementSetEnabled, managedAttributes, users);
    }

    @Override
    public String toString() {
        // Prints every field, with each user rendered by its element's own toString and both lists
        // shown in their stored order.
        return "UpdateUsersRequestModel{" +
                "realmName='" + realmName + '\'' +
                ", applyPasswordManagement=" + applyPasswordManagement +
                ", isNoPassword=" + isNoPassword +
                ", applyCircleManagement=" + applyCircleManagement +
                ", applyGroupManagement=" + applyGroupManagement +
                ", applyEnabledManagement=" + applyEnabledManagement +
                ", enabledManagementUseColumn=" + enabledManagementUseColumn +
                ", enabledManagementEnabledValue='" + enabledManagementEnabledValue + '\'' +
                ", enabledManagementDisabledValue='" + enabledManagementDisabledValue + '\'' +
                ", enabledManagementSetEnabled=" + enabledManagementSetEnabled +
                ", managedAttributes=" + managedAttributes +
                ", users=" + users +
                '}';
    }
}
