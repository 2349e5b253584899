/*
 * Builds and carries a per-realm settings snapshot that Jackson serializes by the names in each
 * @JsonProperty. The static initRealmSettings is the only code here that fills an instance. It
 * reads flags from the Olvid configuration table through OlvidConfigurationDao, realm properties
 * and password policy from the Keycloak RealmModel, bot presence from the session's user search,
 * and the between-members circle rule from a JPA named query. The many getters and setters are
 * plain field accessors, and several fields have two or more of them. equals, hashCode and
 * toString cover all seventeen fields.
 */
package io.olvid.keycloak.classes.models.realms;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RequiredActionProviderModel;
import org.keycloak.models.UserModel;

public final class RealmSettingsModel {

    /**
     * Not read from storage: initRealmSettings copies its writeAllowed argument in here unchanged.
     */
    @JsonProperty(value = "writeAllowed")
    public boolean writeAllowed;

    @JsonProperty(value = "enableBotsManagement")
    public boolean enableBotsManagement;

    @JsonProperty(value = "enableAuthenticationWithIdMagicLink")
    public boolean enableAuthenticationWithIdMagicLink;

    @JsonProperty(value = "enableAuthenticationWithId")
    public boolean enableAuthenticationWithId;

    /**
     * Filled from the "searchResultCount" configuration entry, with Constants.SEARCH_COUNT_LIMIT
     * passed as the last argument of the lookup.
     */
    @JsonProperty(value = "searchResultCount")
    public int searchResultCount;

    @JsonProperty(value = "isSearchIncludeNotActivatedUsers")
    public boolean isSearchIncludeNotActivatedUsers;

    @JsonProperty(value = "oldDeviceTimeLimit")
    public int oldDeviceTimeLimit;

    /**
     * initRealmSettings never assigns this field, so an instance it returns has null here unless a
     * caller sets it afterwards.
     */
    @JsonProperty(value = "configLink")
    public String configLink;

    /**
     * Boxed so it can be null on a bare instance; initRealmSettings always sets true or false.
     */
    @JsonProperty(value = "isVerifyProfile")
    public Boolean isVerifyProfile;

    @JsonProperty(value = "isBotUserExist")
    public Boolean isBotUserExist;

    /**
     * Typed as Object. initRealmSettings stores a Map<String, Object> here, which Jackson writes
     * as a nested JSON object.
     */
    @JsonProperty(value = "passwordKeycloakPolicy")
    Object passwordKeycloakPolicy;

    @JsonProperty(value = "enableVisibilityCircle")
    boolean enableVisibilityCircle;
    @JsonProperty(value = "emailAsUsername")
    boolean emailAsUsername;
    @JsonProperty(value = "duplicateEmailsAllowed")
    boolean duplicateEmailsAllowed;

    @JsonProperty(value = "visibilityCircleRealmDefaultRuleFrom")
    String visibilityCircleRealmDefaultRuleFrom;

    @JsonProperty(value = "visibilityCircleRealmDefaultRuleTo")
    String visibilityCircleRealmDefaultRuleTo;

    @JsonProperty(value = "visibilityCircleDefaultRuleBetweenMembers")
    String visibilityCircleDefaultRuleBetweenMembers;

    public Boolean getIsVerifyProfile() {
        return isVerifyProfile;
    }

    public void setIsVerifyProfile(Boolean isVerifyProfile) {
        this.isVerifyProfile = isVerifyProfile;
    }

    public String getVisibilityCircleDefaultRuleBetweenMembers() {
        return visibilityCircleDefaultRuleBetweenMembers;
    }

    /**
     * Despite its name, this writes visibilityCircleDefaultRuleBetweenMembers, the same field as
     * setVisibilityCircleDefaultRuleBetweenMembers; initRealmSettings uses this one.
     */
    public void setVisibilityCircleCreatedDefaultRule(String visibilityCircleDefaultRuleBetweenMembers) {
        this.visibilityCircleDefaultRuleBetweenMembers = visibilityCircleDefaultRuleBetweenMembers;
    }

    public boolean isEnableVisibilityCircle() {
        return enableVisibilityCircle;
    }

    public String getVisibilityCircleRealmDefaultRuleTo() {
        return visibilityCircleRealmDefaultRuleTo;
    }

    public void setVisibilityCircleRealmDefaultRuleTo(String visibilityCircleRealmDefaultRuleTo) {
        this.visibilityCircleRealmDefaultRuleTo = visibilityCircleRealmDefaultRuleTo;
    }

    /**
     * Returns the same field as isEnableVisibilityCircle above.
     */
    public boolean getEnableVisibilityCircle() {
        return enableVisibilityCircle;
    }

    public void setEnableVisibilityCircle(boolean enableVisibilityCircle) {
        this.enableVisibilityCircle = enableVisibilityCircle;
    }

    public boolean isEmailAsUsername() {
        return emailAsUsername;
    }

    /**
     * Same field as isEmailAsUsername; both accessor styles read emailAsUsername.
     */
    public boolean getEmailAsUsername() {
        return emailAsUsername;
    }

    public void setEmailAsUsername(boolean emailAsUsername) {
        this.emailAsUsername = emailAsUsername;
    }

    public boolean isDuplicateEmailsAllowed() {
        return duplicateEmailsAllowed;
    }

    /**
     * Same field as isDuplicateEmailsAllowed.
     */
    public boolean getDuplicateEmailsAllowed() {
        return duplicateEmailsAllowed;
    }

    public void setDuplicateEmailsAllowed(boolean duplicateEmailsAllowed) {
        this.duplicateEmailsAllowed = duplicateEmailsAllowed;
    }


    public String getVisibilityCircleRealmDefaultRuleFrom() {
        return visibilityCircleRealmDefaultRuleFrom;
    }

    public void setVisibilityCircleRealmDefaultRuleFrom(String visibilityCircleRealmDefaultRuleFrom) {
        this.visibilityCircleRealmDefaultRuleFrom = visibilityCircleRealmDefaultRuleFrom;
    }


    public Boolean getIsBotUserExist() {
        return isBotUserExist;
    }

    public void setIsBotUserExist(Boolean isBotUserExist) {
        this.isBotUserExist = isBotUserExist;
    }



    public boolean getWriteAllowed() {
        return writeAllowed;
    }

    public void setWriteAllowed(boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
    }

    public boolean getEnableBotsManagement() {
        return enableBotsManagement;
    }

    public void setEnableBotsManagement(boolean enableBotsManagement) {
        this.enableBotsManagement = enableBotsManagement;
    }

    public int getSearchResultCount() {
        return searchResultCount;
    }

    public void setSearchResultCount(int searchResultCount) {
        this.searchResultCount = searchResultCount;
    }

    public boolean getIsSearchIncludeNotActivatedUsers() {
        return isSearchIncludeNotActivatedUsers;
    }

    public void setIsSearchIncludeNotActivatedUsers(boolean isSearchIncludeNotActivatedUsers) {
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

    public boolean isWriteAllowed() {
        return writeAllowed;
    }

    public boolean isEnableBotsManagement() {
        return enableBotsManagement;
    }

    /**
     * Same field as getIsSearchIncludeNotActivatedUsers; both setters on this field write the same
     * value.
     */
    public boolean isSearchIncludeNotActivatedUsers() {
        return isSearchIncludeNotActivatedUsers;
    }

    public void setSearchIncludeNotActivatedUsers(boolean searchIncludeNotActivatedUsers) {
        isSearchIncludeNotActivatedUsers = searchIncludeNotActivatedUsers;
    }

    /**
     * Same field as getIsBotUserExist, and setBotUserExist below mirrors setIsBotUserExist.
     */
    public Boolean getBotUserExist() {
        return isBotUserExist;
    }

    public void setBotUserExist(Boolean botUserExist) {
        isBotUserExist = botUserExist;
    }

    public Object getPasswordKeycloakPolicy() {
        return passwordKeycloakPolicy;
    }

    public void setPasswordKeycloakPolicy(Object passwordKeycloakPolicy) {
        this.passwordKeycloakPolicy = passwordKeycloakPolicy;
    }

    public void setVisibilityCircleDefaultRuleBetweenMembers(String visibilityCircleDefaultRuleBetweenMembers) {
        this.visibilityCircleDefaultRuleBetweenMembers = visibilityCircleDefaultRuleBetweenMembers;
    }

    public boolean getEnableAuthenticationWithIdMagicLink() {
        return enableAuthenticationWithIdMagicLink;
    }

    public void setEnableAuthenticationWithIdMagicLink(boolean enableAuthenticationWithIdMagicLink) {
        this.enableAuthenticationWithIdMagicLink = enableAuthenticationWithIdMagicLink;
    }

    public boolean getEnableAuthenticationWithId() {
        return enableAuthenticationWithId;
    }

    public void setEnableAuthenticationWithId(boolean enableAuthenticationWithId) {
        this.enableAuthenticationWithId = enableAuthenticationWithId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RealmSettingsModel that = (RealmSettingsModel) o;

        // Primitive fields are compared with ==, and reference fields with Objects.equals so that
        // two nulls count as equal. passwordKeycloakPolicy therefore uses the equality of whatever
        // object it holds, which is map equality for instances built by initRealmSettings.
        return isWriteAllowed() == that.isWriteAllowed() && isEnableBotsManagement() == that.isEnableBotsManagement() && enableAuthenticationWithIdMagicLink == that.enableAuthenticationWithIdMagicLink && getEnableAuthenticationWithId() == that.getEnableAuthenticationWithId() && getSearchResultCount() == that.getSearchResultCount() && isSearchIncludeNotActivatedUsers() == that.isSearchIncludeNotActivatedUsers() && getOldDeviceTimeLimit() == that.getOldDeviceTimeLimit() &&  isEnableVisibilityCircle() == that.isEnableVisibilityCircle() && isEmailAsUsername() == that.isEmailAsUsername() && isDuplicateEmailsAllowed() == that.isDuplicateEmailsAllowed() && Objects.equals(getConfigLink(), that.getConfigLink()) && Objects.equals(getIsVerifyProfile(), that.getIsVerifyProfile()) && Objects.equals(getIsBotUserExist(), that.getIsBotUserExist()) && Objects.equals(getPasswordKeycloakPolicy(), that.getPasswordKeycloakPolicy()) && Objects.equals(getVisibilityCircleRealmDefaultRuleFrom(), that.getVisibilityCircleRealmDefaultRuleFrom()) && Objects.equals(getVisibilityCircleRealmDefaultRuleTo(), that.getVisibilityCircleRealmDefaultRuleTo()) && Objects.equals(getVisibilityCircleDefaultRuleBetweenMembers(), that.getVisibilityCircleDefaultRuleBetweenMembers());
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen values that equals compares, so two instances that are equal
        // also share a hash.
        return Objects.hash(isWriteAllowed(), isEnableBotsManagement(), enableAuthenticationWithIdMagicLink, getEnableAuthenticationWithId(), getSearchResultCount(), isSearchIncludeNotActivatedUsers(), getOldDeviceTimeLimit(), getConfigLink(), getIsVerifyProfile(), getIsBotUserExist(), getPasswordKeycloakPolicy(), isEnableVisibilityCircle(), isEmailAsUsername(), isDuplicateEmailsAllowed(), getVisibilityCircleRealmDefaultRuleFrom(), getVisibilityCircleRealmDefaultRuleTo(), getVisibilityCircleDefaultRuleBetweenMembers());
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and passwordKeycloakPolicy prints through
        // its own toString (the whole map when filled by initRealmSettings).
        return "RealmSettingsModel{" +
                "writeAllowed=" + writeAllowed +
                ", enableBotsManagement=" + enableBotsManagement +
                ", enableAuthenticationWithIdMagicLink=" + enableAuthenticationWithIdMagicLink +
                ", enableAuthenticationWithId=" + enableAuthenticationWithId +
                ", searchResultCount=" + searchResultCount +
                ", isSearchIncludeNotActivatedUsers=" + isSearchIncludeNotActivatedUsers +
                ", oldDeviceTimeLimit=" + oldDeviceTimeLimit +
                ", configLink='" + configLink + '\'' +
                ", isVerifyProfile=" + isVerifyProfile +
                ", isBotUserExist=" + isBotUserExist +
                ", passwordKeycloakPolicy=" + passwordKeycloakPolicy +
                ", enableVisibilityCircle=" + enableVisibilityCircle +
                ", emailAsUsername=" + emailAsUsername +
                ", duplicateEmailsAllowed=" + duplicateEmailsAllowed +
                ", visibilityCircleRealmDefaultRuleFrom='" + visibilityCircleRealmDefaultRuleFrom + '\'' +
                ", visibilityCircleRealmDefaultRuleTo='" + visibilityCircleRealmDefaultRuleTo + '\'' +
                ", visibilityCircleDefaultRuleBetweenMembers='" + visibilityCircleDefaultRuleBetweenMembers + '\'' +
                '}';
    }

    /**
     * Builds a new instance from three sources: Olvid configuration rows read through em, Keycloak
     * realm state read from realmModel, and the session's user provider. writeAllowed is
     * auto-unboxed at setWriteAllowed, so passing null throws NullPointerException. A realm-scoped
     * lookup failure from the named query other than "no row" propagates to the caller.
     */
    public static RealmSettingsModel initRealmSettings(EntityManager em, KeycloakSession session, RealmModel realmModel, Boolean writeAllowed) {
        RealmSettingsModel realmSettings = new RealmSettingsModel();
        // search for bot users
        boolean isBotUserExist = session.users().searchForUserByUserAttributeStream(realmModel, "olvid-is-bot", "true").findAny().isPresent();
        // The bot check runs before bots management is set because the next line ORs it in: one
        // user with olvid-is-bot=true enables bots management even when the stored flag is false.
        realmSettings.setIsBotUserExist(isBotUserExist);
        // bots management is enabled if configured or if a bot user exists
        realmSettings.setEnableBotsManagement(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableBotsManagement", false) || isBotUserExist);

        // The stored configuration keys differ from the JSON names:
        // "enableAuthenticationWithOlvidId" feeds enableAuthenticationWithIdMagicLink here, and
        // "enableAuthenticationId" feeds enableAuthenticationWithId next. A rename must keep both
        // sides in step.
        realmSettings.setEnableAuthenticationWithIdMagicLink(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationWithOlvidId", false));
        realmSettings.setEnableAuthenticationWithId(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationId", false));
        realmSettings.setSearchResultCount(OlvidConfigurationDao.getIntConfiguration(em, realmModel.getId(), "searchResultCount", Constants.SEARCH_COUNT_LIMIT));
        realmSettings.setIsSearchIncludeNotActivatedUsers(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "isSearchIncludeNotActivatedUsers", false));
        realmSettings.setOldDeviceTimeLimit(OlvidConfigurationDao.getIntConfiguration(em, realmModel.getId(), "oldDeviceTimeLimit", Constants.OLD_DEVICE_TIME_LIMIT));
        // Stored under the plural key "enableVisibilityCircles" but exposed as
        // enableVisibilityCircle.
        realmSettings.setEnableVisibilityCircle(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableVisibilityCircles", false));
        // These two come from the Keycloak realm itself, not from the Olvid configuration table.
        realmSettings.setEmailAsUsername(realmModel.isRegistrationEmailAsUsername());
        realmSettings.setDuplicateEmailsAllowed(realmModel.isDuplicateEmailsAllowed());
        realmSettings.setWriteAllowed(writeAllowed);
        // Collected into a list because the code below searches the providers several times, and a
        // Stream can only be traversed once.
        List<RequiredActionProviderModel> requiredActionProviders =
                realmModel.getRequiredActionProvidersStream().collect(Collectors.toList());
        // Matches the provider whose id equals the enum name VERIFY_PROFILE. A realm with no such
        // provider registered gets false, and a registered one reports its own enabled flag.
        if (requiredActionProviders.stream().anyMatch(provider -> provider.getProviderId().contentEquals(UserModel.RequiredAction.VERIFY_PROFILE.name()))) {
            boolean found = requiredActionProviders.stream()
                    .anyMatch(provider -> provider.getProviderId().contentEquals(UserModel.RequiredAction.VERIFY_PROFILE.name()));
            if (found) {
                // get() cannot throw here, since a matching provider was already found in the same
                // list.
                realmSettings.setIsVerifyProfile(requiredActionProviders.stream().filter(provider -> provider.getProviderId().contentEquals(UserModel.RequiredAction.VERIFY_PROFILE.name())).findFirst().get().isEnabled());

            } else {
                realmSettings.setIsVerifyProfile(false);
            }
        } else {
            realmSettings.setIsVerifyProfile(false);
        }

        // Assembles the password policy view. "passwordPolicies" holds the set of policy ids.
        // "passwordPoliciesDetails" maps each id to its config; for example, policies {"length",
        // "digits"} give two entries keyed "length" and "digits". The remaining keys keep their
        // getter-style names such as "getHashIterations", and JSON consumers see them with those
        // names.
        Map<String, Object> passwordPolicies = new HashMap<>();
        Set<String> policies = realmModel.getPasswordPolicy().getPolicies();
        passwordPolicies.put("passwordPolicies", policies);
        Map<String, Object> passwordPolicy = new HashMap<>();
        // One getPolicyConfig call per policy id. An empty policy set leaves
        // passwordPoliciesDetails as an empty map rather than omitting it.
        policies.forEach(policy -> {
            passwordPolicy.put(policy, realmModel.getPasswordPolicy().getPolicyConfig(policy));
        });
        passwordPolicies.put("passwordPoliciesDetails", passwordPolicy);
        passwordPolicies.put("getExpiredPasswords", realmModel.getPasswordPolicy().getExpiredPasswords());
        passwordPolicies.put("getDaysToExpirePassword", realmModel.getPasswordPolicy().getDaysToExpirePassword());
        passwordPolicies.put("getHashAlgorithm", realmModel.getPasswordPolicy().getHashAlgorithm());
        passwordPolicies.put("getHashIterations", realmModel.getPasswordPolicy().getHashIterations());
        passwordPolicies.put("getMaxAuthAge", realmModel.getPasswordPolicy().getMaxAuthAge());
        passwordPolicies.put("getRecoveryCodesWarningThreshold", realmModel.getPasswordPolicy().getRecoveryCodesWarningThreshold());

        realmSettings.setPasswordKeycloakPolicy(passwordPolicies);

        // Defaults are empty strings, so the serialized settings carry "" rather than null when no
        // rule is stored.
        String circleDefaultRuleFrom = "";
        String circleDefaultRuleTo = "";
        String circleDefaultRule = "";

        try {
            // getSingleResult throws NoResultException when the realm has no default
            // between-members rule. The catch below absorbs that and keeps circleDefaultRule at
            // "". A NonUniqueResultException for several rows is not caught and propagates.
            TypedQuery<OlvidCircleVisibilityRules> qDefaultRule = em.createNamedQuery("OlvidCircleVisibilityRules.getDefaultCircleRuleBetweenMembers", OlvidCircleVisibilityRules.class);
            qDefaultRule.setParameter("realmId", realmModel.getId());
            circleDefaultRule = qDefaultRule.getSingleResult().getVisibility();
        } catch (NoResultException e) {
        }

        realmSettings.setVisibilityCircleRealmDefaultRuleFrom(circleDefaultRuleFrom);
        realmSettings.setVisibilityCircleRealmDefaultRuleTo(circleDefaultRuleTo);
        // The between-members rule found by the query, or "" when there was none, is stored
        // through setVisibilityCircleCreatedDefaultRule.
        realmSettings.setVisibilityCircleCreatedDefaultRule(circleDefaultRule);

        return realmSettings;
    }

}
