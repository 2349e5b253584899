/*
 * Builds a per-user summary for JSON output from a Keycloak UserModel, covering identity,
 * federation, password credential, bot, unbound and API key data. initUserModelAttributes reads
 * the user's attributes, linked identity-provider entries and stored credentials. It writes the
 * results into the olvidUser argument rather than into the receiver, then returns that argument.
 * equals and hashCode use the same twelve fields, so two summaries of one user match only if every
 * flag and string matches.
 */
package io.olvid.keycloak.classes.models.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.rest.Utils;

import java.util.Base64;
import java.util.Objects;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class UserModelAttributes {

    @JsonProperty("id")
    String id;

    @JsonProperty("username")
    String username;

    @JsonProperty("credential")
    Boolean credential;

    @JsonProperty("federatedIdentities")
    Boolean federatedIdentities;

    @JsonProperty("federatedUsers")
    Boolean federatedUsers;

    @JsonProperty("olvidIsBot")
    Boolean olvidIsBot;

    @JsonProperty("isActivated")
    Boolean isActivated;

    @JsonProperty("isUnbound")
    Boolean isUnbound;

    @JsonProperty("isEnabled")
    Boolean isEnabled;

    @JsonProperty("apiKey")
    String apiKey;

    @JsonProperty("olvidIdentity")
    String olvidIdentity;

    /**
     * Serialized under the upper-case key LDAP_ENTRY_DN, unlike the camel-case keys of the other
     * fields; initUserModelAttributes fills it with the caller's stringSearched value as given.
     */
    @JsonProperty("LDAP_ENTRY_DN")
    String ldapEntryDn;

    /**
     * getActivated/setActivated and getIsActivated/setIsActivated read and write the same
     * isActivated field, so either pair may be used.
     */
    public Boolean getActivated() {
        return isActivated;
    }

    public void setActivated(Boolean activated) {
        isActivated = activated;
    }

    public Boolean getIsUnbound() {
        return isUnbound;
    }

    public void setIsUnbound(Boolean isUnbound) {
        this.isUnbound = isUnbound;
    }

    public String getLdapEntryDn() {
        return ldapEntryDn;
    }

    public void setLdapEntryDn(String ldapEntryDn) {
        this.ldapEntryDn = ldapEntryDn;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getOlvidIdentity() {
        return olvidIdentity;
    }

    public void setOlvidIdentity(String olvidIdentity) {
        this.olvidIdentity = olvidIdentity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getCredential() {
        return credential;
    }

    public void setCredential(Boolean credential) {
        this.credential = credential;
    }

    public Boolean getFederatedIdentities() {
        return federatedIdentities;
    }

    public void setFederatedIdentities(Boolean federatedIdentities) {
        this.federatedIdentities = federatedIdentities;
    }

    public Boolean getFederatedUsers() {
        return federatedUsers;
    }

    public void setFederatedUsers(Boolean federatedUsers) {
        this.federatedUsers = federatedUsers;
    }

    public Boolean getOlvidIsBot() {
        return olvidIsBot;
    }

    public void setOlvidIsBot(Boolean olvidIsBot) {
        this.olvidIsBot = olvidIsBot;
    }

    public Boolean getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(Boolean activated) {
        isActivated = activated;
    }

    public void setIsEnabled(Boolean isEnabled) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserModelAttributes that = (UserModelAttributes) o;
        // Compares all twelve fields and reads isEnabled directly because it has no getter;
        // hashCode hashes the same list, and the two must stay in step so equal objects hash
        // alike.
        return Objects.equals(getId(), that.getId()) && Objects.equals(getUsername(), that.getUsername()) && Objects.equals(getCredential(), that.getCredential()) && Objects.equals(getFederatedIdentities(), that.getFederatedIdentities()) && Objects.equals(getFederatedUsers(), that.getFederatedUsers()) && Objects.equals(getOlvidIsBot(), that.getOlvidIsBot()) && Objects.equals(getIsActivated(), that.getIsActivated()) && Objects.equals(getIsUnbound(), that.getIsUnbound()) && Objects.equals(isEnabled, that.isEnabled) && Objects.equals(getApiKey(), that.getApiKey()) && Objects.equals(getOlvidIdentity(), that.getOlvidIdentity()) && Objects.equals(getLdapEntryDn(), that.getLdapEntryDn());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getUsername(), getCredential(), getFederatedIdentities(), getFederatedUsers(), getOlvidIsBot(), getIsActivated(), getIsUnbound(), isEnabled, getApiKey(), getOlvidIdentity(), getLdapEntryDn());
    }

    @Override
    public String toString() {
        return "UserModelAttributes{" + "id='" + id + '\'' + ", username='" + username + '\'' + ", credential=" + credential + ", federatedIdentities=" + federatedIdentities + ", federatedUsers=" + federatedUsers + ", olvidIsBot=" + olvidIsBot + ", isActivated=" + isActivated + ", isUnbound=" + isUnbound + ", isEnabled=" + isEnabled + ", apiKey='" + apiKey + '\'' + ", olvidIdentity='" + olvidIdentity + '\'' + ", ldapEntryDn='" + ldapEntryDn + '\'' + '}';
    }

    /**
     * Fills olvidUser from user and returns olvidUser, so the instance this is called on is only a
     * handle. Each field is overwritten on a non-null user except olvidIdentity, which is set only
     * when the attribute decodes as Base64.
     */
    public UserModelAttributes initUserModelAttributes(KeycloakSession session, RealmModel realmModel, UserModelAttributes olvidUser, UserModel user, String stringSearched) {
        // With a null user the method returns null and leaves olvidUser exactly as it was.
        if (user != null) {
            olvidUser.setUsername(user.getUsername());
            olvidUser.setId(user.getId());

            String identityString = Utils.getUserAttribute(user, "olvid-identity");
            if (identityString != null) {
                try {
                    // The decode only validates; the stored value is the original string, not the
                    // decoded bytes. On invalid Base64 the exception is swallowed and
                    // olvidIdentity keeps its previous value, which is null on a fresh object.
                    Base64.getDecoder().decode(identityString);
                    olvidUser.setOlvidIdentity(identityString);
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Reset to false first so the flag ends up true only when an identity is present after
            // the step above.
            olvidUser.setIsActivated(false);

            if (olvidUser.getOlvidIdentity() != null) {
                olvidUser.setIsActivated(true);
            }

            try {
                // True when either the LDAP_ID or the KERBEROS_PRINCIPAL attribute is present; any
                // exception while reading them yields false instead of failing the whole summary.
                olvidUser.setFederatedUsers(Utils.getUserAttribute(user, "LDAP_ID") != null || Utils.getUserAttribute(user, "KERBEROS_PRINCIPAL") != null);
            }catch (Exception ignore){
                olvidUser.setFederatedUsers(false);
            }

            try {
                // findAny stops at the first linked identity-provider entry for this realm, so the
                // flag only says whether at least one exists; errors fall back to false.
                olvidUser.setFederatedIdentities(session.users().getFederatedIdentitiesStream(realmModel, user).findAny().isPresent());
            }catch (Exception ignore){
                olvidUser.setFederatedIdentities(false);
            }

            // Only credentials of type "password" count; a user with stored credentials of other
            // types only gets false here.
            olvidUser.setCredential(user.credentialManager().getStoredCredentialsByTypeStream("password").findAny().isPresent());
            olvidUser.setOlvidIsBot(Utils.isBotUser(user));
            olvidUser.setIsUnbound(Utils.isUnboundUser(user));
            olvidUser.setIsEnabled(user.isEnabled());
            olvidUser.setApiKey(Utils.getUserAttribute(user, "olvid-api-key"));
            olvidUser.setLdapEntryDn(stringSearched);

            return olvidUser;
        } else {
            return null;
        }
    }
}
