/*
 * Carries a realm's settings out through the REST API as a JSON object whose keys are fixed by the
 * @JsonProperty annotations on its fields. A caller fills one from a RealmSettingsModel through
 * initGetRealmSettingsResponseModel, which returns a fresh instance populated via the setters and
 * leaves the instance it is called on unchanged. Boxed Boolean fields stay null until set, while
 * the int and boolean fields start at 0 and false. equals, hashCode and toString each cover only
 * some of the fields, so two instances can compare equal while differing in other settings.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.realms;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;

import java.util.Objects;

public class GetRealmSettingsResponseModel {
    /**
     * Boxed, so it can be null when the source never supplied a value; the accessor
     * getwriteAllowed yields the same property name, writeAllowed, so it lines up with this key.
     */
    @JsonProperty("writeAllowed")
    Boolean writeAllowed;


    @JsonProperty("enableBotsManagement")
    Boolean enableBotsManagement;


    /**
     * Public primitive that defaults to false, and together with the magic-link flag below it is
     * left out of equals, hashCode and toString.
     */
    @JsonProperty("enableAuthenticationWithId")
    public boolean enableAuthenticationWithId;

    @JsonProperty("enableAuthenticationWithIdMagicLink")
    public boolean enableAuthenticationWithIdMagicLink;

    /**
     * Primitive, so an instance that was never filled reports 0 rather than null here and in
     * oldDeviceTimeLimit.
     */
    @JsonProperty("searchResultCount")
    int searchResultCount;


    /**
     * The explicit annotation keeps the is prefix in the JSON key, as it also does for
     * isVerifyProfile and isBotUserExist.
     */
    @JsonProperty("isSearchIncludeNotActivatedUsers")
    Boolean isSearchIncludeNotActivatedUsers;


    @JsonProperty("oldDeviceTimeLimit")
    int oldDeviceTimeLimit;

    @JsonProperty("configLink")
    String configLink;

    @JsonProperty("isVerifyProfile")
    Boolean isVerifyProfile;

    @JsonProperty("isBotUserExist")
    Boolean isBotUserExist;
    /**
     * Declared as Object, so Jackson writes whatever runtime type the source model handed over, or
     * null when unset.
     */
    @JsonProperty("passwordKeycloakPolicy")
    Object passwordKeycloakPolicy;

    @JsonProperty("enableVisibilityCircle")
    boolean enableVisibilityCircle;

    /**
     * Filled by the init method as plain strings along with the two rules below; nothing here
     * checks their values.
     */
    @JsonProperty("visibilityCircleRealmDefaultRuleFrom")
    String visibilityCircleRealmDefaultRuleFrom;

    @JsonProperty("visibilityCircleRealmDefaultRuleTo")
    String visibilityCircleRealmDefaultRuleTo;

    @JsonProperty("visibilityCircleDefaultRuleBetweenMembers")
    String visibilityCircleDefaultRuleBetweenMembers;

    public String getVisibilityCircleDefaultRuleBetweenMembers() {
        return visibilityCircleDefaultRuleBetweenMembers;
    }

    public void setVisibilityCircleDefaultRuleBetweenMembers(String visibilityCircleDefaultRuleBetweenMembers) {
        this.visibilityCircleDefaultRuleBetweenMembers = visibilityCircleDefaultRuleBetweenMembers;
    }

    public String getVisibilityCircleRealmDefaultRuleTo() {
        return visibilityCircleRealmDefaultRuleTo;
    }

    public void setVisibilityCircleRealmDefaultRuleTo(String visibilityCircleRealmDefaultRuleTo) {
        this.visibilityCircleRealmDefaultRuleTo = visibilityCircleRealmDefaultRuleTo;
    }

    public String getVisibilityCircleRealmDefaultRuleFrom() {
        return visibilityCircleRealmDefaultRuleFrom;
    }

    public void setVisibilityCircleRealmDefaultRuleFrom(String visibilityCircleRealmDefaultRuleFrom) {
        this.visibilityCircleRealmDefaultRuleFrom = visibilityCircleRealmDefaultRuleFrom;
    }

    public void setIsVerifyProfile(Boolean isVerifyProfile) {
        this.isVerifyProfile = isVerifyProfile;
    }

    public boolean getIsVerifyProfile() {
        return isVerifyProfile;
    }

    /**
     * An is-style accessor on a primitive, from which Jackson derives enableVisibilityCircle, the
     * same key the field annotation names.
     */
    public boolean isEnableVisibilityCircle() {
        return enableVisibilityCircle;
    }

    public void setEnableVisibilityCircle(boolean enableVisibilityCircle) {
        this.enableVisibilityCircle = enableVisibilityCircle;
    }

    public Boolean getwriteAllowed() {
        return writeAllowed;
    }

    public void setwriteAllowed(Boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
    }

    public Boolean getenableBotsManagement() {
        return enableBotsManagement;
    }

    public void setenableBotsManagement(Boolean enableBotsManagement) {
        this.enableBotsManagement = enableBotsManagement;
    }

    public int getSearchResultCount() {
        return searchResultCount;
    }

    public void setSearchResultCount(int searchResultCount) {
        this.searchResultCount = searchResultCount;
    }

    public Boolean getIsSearchIncludeNotActivatedUsers() {
        return isSearchIncludeNotActivatedUsers;
    }

    public void setIsSearchIncludeNotActivatedUsers(Boolean isSearchIncludeNotActivatedUsers) {
        this.isSearchIncludeNotActivatedUsers = isSearchIncludeNotActivatedUsers;
    }

    public int getOldDeviceTimeLimit() {
        return oldDeviceTimeLimit;
    }

    public void setOldDeviceTimeLimit(int oldDeviceTimeLimit) {
        this.oldDeviceTimeLimit = oldDeviceTimeLimit;
    }

    public String getConfigLink() {
        return configLink;
    }

    public void setConfigLink(String configLink) {
        this.configLink = configLink;
    }

    public Boolean getIsBotUserExist() {
        return isBotUserExist;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this qualifier.
     */
    public void setIsBotUserExist(Boolean botUserExist) {
        isBotUserExist = botUserExist;
    }

    public Object getPasswordKeycloakPolicy() {
        return passwordKeycloakPolicy;
    }

    public void setPasswordKeycloakPolicy(Object passwordKeycloakPolicy) {
        this.passwordKeycloakPolicy = passwordKeycloakPolicy;
    }

    public boolean getEnableAuthenticationWithId() {
        return enableAuthenticationWithId;
    }

    public void setEnableAuthenticationWithId(boolean enableAuthenticationWithId) {
        this.enableAuthenticationWithId = enableAuthenticationWithId;
    }

    public boolean getEnableAuthenticationWithIdMagicLink() {
        return enableAuthenticationWithIdMagicLink;
    }

    public void setEnableAuthenticationWithIdMagicLink(boolean enableAuthenticationWithIdMagicLink) {
        this.enableAuthenticationWithIdMagicLink = enableAuthenticationWithIdMagicLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        GetRealmSettingsResponseModel that = (GetRealmSettingsResponseModel) o;
        // Primitives are compared with == and boxed or reference fields with Objects.equals, so
        // two nulls count as equal; the two authentication flags are not compared, so instances
        // differing only in them are equal.
        return searchResultCount == that.searchResultCount && oldDeviceTimeLimit == that.oldDeviceTimeLimit && enableVisibilityCircle == that.enableVisibilityCircle && Objects.equals(writeAllowed, that.writeAllowed) && Objects.equals(enableBotsManagement, that.enableBotsManagement) && Objects.equals(isSearchIncludeNotActivatedUsers, that.isSearchIncludeNotActivatedUsers) && Objects.equals(configLink, that.configLink) && Objects.equals(isVerifyProfile, that.isVerifyProfile) && Objects.equals(isBotUserExist, that.isBotUserExist) && Objects.equals(passwordKeycloakPolicy, that.passwordKeycloakPolicy) && Objects.equals(visibilityCircleRealmDefaultRuleFrom, that.visibilityCircleRealmDefaultRuleFrom) && Objects.equals(visibilityCircleRealmDefaultRuleTo, that.visibilityCircleRealmDefaultRuleTo) && Objects.equals(visibilityCircleDefaultRuleBetweenMembers, that.visibilityCircleDefaultRuleBetweenMembers);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the thirteen fields that equals compares, which keeps equal instances'
        // hashes equal; adding a field to one method without the other would break that.
        return Objects.hash(writeAllowed, enableBotsManagement, searchResultCount, isSearchIncludeNotActivatedUsers, oldDeviceTimeLimit, configLink, isVerifyProfile, isBotUserExist, passwordKeycloakPolicy, enableVisibilityCircle, visibilityCircleRealmDefaultRuleFrom, visibilityCircleRealmDefaultRuleTo, visibilityCircleDefaultRuleBetweenMembers);
    }

    @Override
    public String toString() {
        // Omits isVerifyProfile and both authentication flags; string fields are wrapped in single
        // quotes, so an unset configLink prints as configLink='null'.
        return "GetRealmSettingsResponseModel{" +
                "writeAllowed=" + writeAllowed +
                ", enableBotsManagement=" + enableBotsManagement +
                ", searchResultCount=" + searchResultCount +
                ", isSearchIncludeNotActivatedUsers=" + isSearchIncludeNotActivatedUsers +
                ", oldDeviceTimeLimit=" + oldDeviceTimeLimit +
                ", configLink='" + configLink + '\'' +
                ", isBotUserExist=" + isBotUserExist +
                ", passwordKeycloakPolicy=" + passwordKeycloakPolicy +
                ", enableVisibilityCircle=" + enableVisibilityCircle +
                ", visibilityCircleRealmDefaultRuleFrom='" + visibilityCircleRealmDefaultRuleFrom + '\'' +
                ", visibilityCircleRealmDefaultRuleTo='" + visibilityCircleRealmDefaultRuleTo + '\'' +
                ", visibilityCircleDefaultRuleBetweenMembers='" + visibilityCircleDefaultRuleBetweenMembers + '\'' +
                '}';
    }

    /**
     * Ignores the receiver and builds a new instance, copying every field from the argument; a
     * null argument throws NullPointerException at the first getter call, and the setter order
     * does not matter because each one touches a single field.
     */
    public GetRealmSettingsResponseModel initGetRealmSettingsResponseModel(RealmSettingsModel realmSettingsModel) {
        GetRealmSettingsResponseModel getRealmSettingsResponseModel = new GetRealmSettingsResponseModel();
        getRealmSettingsResponseModel.setConfigLink(realmSettingsModel.getConfigLink());
        getRealmSettingsResponseModel.setIsBotUserExist(realmSettingsModel.getIsBotUserExist());
        getRealmSettingsResponseModel.setwriteAllowed(realmSettingsModel.getWriteAllowed());
        getRealmSettingsResponseModel.setenableBotsManagement(realmSettingsModel.getEnableBotsManagement());
        getRealmSettingsResponseModel.setEnableAuthenticationWithId(realmSettingsModel.getEnableAuthenticationWithId());
        getRealmSettingsResponseModel.setEnableAuthenticationWithIdMagicLink(realmSettingsModel.getEnableAuthenticationWithIdMagicLink());
        getRealmSettingsResponseModel.setOldDeviceTimeLimit(realmSettingsModel.getOldDeviceTimeLimit());
        getRealmSettingsResponseModel.setSearchResultCount(realmSettingsModel.getSearchResultCount());
        getRealmSettingsResponseModel.setIsSearchIncludeNotActivatedUsers(realmSettingsModel.getIsSearchIncludeNotActivatedUsers());
        getRealmSettingsResponseModel.setPasswordKeycloakPolicy(realmSettingsModel.getPasswordKeycloakPolicy());
        getRealmSettingsResponseModel.setEnableVisibilityCircle(realmSettingsModel.getEnableVisibilityCircle());
        getRealmSettingsResponseModel.setVisibilityCircleRealmDefaultRuleFrom(realmSettingsModel.getVisibilityCircleRealmDefaultRuleFrom());
        getRealmSettingsResponseModel.setVisibilityCircleRealmDefaultRuleTo(realmSettingsModel.getVisibilityCircleRealmDefaultRuleTo());
        getRealmSettingsResponseModel.setVisibilityCircleDefaultRuleBetweenMembers(realmSettingsModel.getVisibilityCircleDefaultRuleBetweenMembers());
        getRealmSettingsResponseModel.setIsVerifyProfile(realmSettingsModel.getIsVerifyProfile());
        return getRealmSettingsResponseModel;
    }
}
