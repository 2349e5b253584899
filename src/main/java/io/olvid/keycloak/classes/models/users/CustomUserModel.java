/*
 * Holds one user's profile, Olvid attributes, credential flags and visibility-circle link as a
 * mutable Jackson bean, each field tied by @JsonProperty to a fixed JSON key and exposed through a
 * matching getter and setter. Unknown keys are ignored when reading, and keys missing from the
 * input leave their fields null. Equality, hashing and the string form each cover all twenty
 * fields, so two instances match only when every value, nulls included, matches.
 */
package io.olvid.keycloak.classes.models.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Console view of a user, built from a UserEntity and its visibility circle
 * (Configuration.createOlvidUserFromUserEntity).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomUserModel {
    /**
     * The JSON key is spelled out on each field, so renaming a field does not change the wire
     * format; the fields are package-private, so code in this package can set them without the
     * setters.
     */
    @JsonProperty("id")
    String id;

    @JsonProperty("username")
    String username;

    @JsonProperty("firstName")
    String firstName;

    @JsonProperty("lastName")
    String lastName;

    @JsonProperty("email")
    String email;

    /**
     * Boxed rather than primitive, so input without this key leaves it null, which is distinct
     * from false; the same holds for every Boolean and the Long below.
     */
    @JsonProperty("enabled")
    Boolean enabled;

    /**
     * Stored and written back as given, with no unit conversion here.
     */
    @JsonProperty("createdTimestamp")
    Long createdTimestamp;

    @JsonProperty("position")
    String position;

    @JsonProperty("company")
    String company;

    /**
     * User attribute olvid-role.
     */
    @JsonProperty("role")
    String role;

    /**
     * User attribute olvid-identity, kept only when it is valid Base64.
     */
    @JsonProperty("olvidIdentity")
    String olvidIdentity;

    @JsonProperty("apiKey")
    String apiKey;

    @JsonProperty("olvidIsBot")
    Boolean olvidIsBot;

    /**
     * The accessors getIsActivated and setIsActivated yield the JSON name isActivated, the same as
     * this annotation, so Jackson sees one property rather than two; isUnbound and olvidIsBot
     * follow the same pattern.
     */
    @JsonProperty("isActivated")
    Boolean isActivated;

    @JsonProperty("isUnbound")
    Boolean isUnbound;

    /**
     * True for users of a user federation (LDAP_ID or KERBEROS_PRINCIPAL).
     */
    @JsonProperty("federatedUsers")
    Boolean federatedUsers;

    @JsonProperty("credentialPassword")
    Boolean credentialPassword;

    @JsonProperty("credentialMagicLink")
    Boolean credentialMagicLink;

    @JsonProperty("circleVisibilityId")
    String circleVisibilityId;

    @JsonProperty("circleVisibilityName")
    String circleVisibilityName;

    /**
     * Jackson builds an empty instance through this constructor and then fills the annotated
     * properties.
     */
    public CustomUserModel() {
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOlvidIdentity() {
        return olvidIdentity;
    }

    public void setOlvidIdentity(String olvidIdentity) {
        this.olvidIdentity = olvidIdentity;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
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

    public void setIsActivated(Boolean isActivated) {
        this.isActivated = isActivated;
    }

    public Boolean getIsUnbound() {
        return isUnbound;
    }

    public void setIsUnbound(Boolean isUnbound) {
        this.isUnbound = isUnbound;
    }

    public Boolean getFederatedUsers() {
        return federatedUsers;
    }

    public void setFederatedUsers(Boolean federatedUsers) {
        this.federatedUsers = federatedUsers;
    }

    public Boolean getCredentialPassword() {
        return credentialPassword;
    }

    public void setCredentialPassword(Boolean credentialPassword) {
        this.credentialPassword = credentialPassword;
    }

    public Boolean getCredentialMagicLink() {
        return credentialMagicLink;
    }

    public void setCredentialMagicLink(Boolean credentialMagicLink) {
        this.credentialMagicLink = credentialMagicLink;
    }

    public String getCircleVisibilityId() {
        return circleVisibilityId;
    }

    public void setCircleVisibilityId(String circleVisibilityId) {
        this.circleVisibilityId = circleVisibilityId;
    }

    public String getCircleVisibilityName() {
        return circleVisibilityName;
    }

    public void setCircleVisibilityName(String circleVisibilityName) {
        this.circleVisibilityName = circleVisibilityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain CustomUserModel, which keeps equality symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        CustomUserModel that = (CustomUserModel) o;
        // Objects.equals counts two nulls as equal, so two fresh instances compare equal, while
        // enabled null against enabled false makes them unequal.
        return Objects.equals(id, that.id) && Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(enabled, that.enabled) && Objects.equals(createdTimestamp, that.createdTimestamp) && Objects.equals(position, that.position) && Objects.equals(company, that.company) && Objects.equals(role, that.role) && Objects.equals(olvidIdentity, that.olvidIdentity) && Objects.equals(apiKey, that.apiKey) && Objects.equals(olvidIsBot, that.olvidIsBot) && Objects.equals(isActivated, that.isActivated) && Objects.equals(isUnbound, that.isUnbound) && Objects.equals(federatedUsers, that.federatedUsers) && Objects.equals(credentialPassword, that.credentialPassword) && Objects.equals(credentialMagicLink, that.credentialMagicLink) && Objects.equals(circleVisibilityId, that.circleVisibilityId) && Objects.equals(circleVisibilityName, that.circleVisibilityName);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty fields that equals compares, so equal objects get equal hashes;
        // every field is mutable, so changing one after the object is stored in a HashSet or used
        // as a HashMap key leaves it under its old hash.
        return Objects.hash(id, username, firstName, lastName, email, enabled, createdTimestamp, position, company, role, olvidIdentity, apiKey, olvidIsBot, isActivated, isUnbound, federatedUsers, credentialPassword, credentialMagicLink, circleVisibilityId, circleVisibilityName);
    }

    @Override
    public String toString() {
        // Quotes the String fields and leaves Boolean and Long values bare, so a null String
        // prints as 'null' inside quotes.
        return "CustomUserModel{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", enabled=" + enabled +
                ", createdTimestamp=" + createdTimestamp +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                ", role='" + role + '\'' +
                ", olvidIdentity='" + olvidIdentity + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", olvidIsBot=" + olvidIsBot +
                ", isActivated=" + isActivated +
                ", isUnbound=" + isUnbound +
                ", federatedUsers=" + federatedUsers +
                ", credentialPassword=" + credentialPassword +
                ", credentialMagicLink=" + credentialMagicLink +
                ", circleVisibilityId='" + circleVisibilityId + '\'' +
                ", circleVisibilityName='" + circleVisibilityName + '\'' +
                '}';
    }
}
