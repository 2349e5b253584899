/*
 * Carries a full user, including a clear-text password, position, company, group names, a circle
 * name and free attributes, between JSON and Java. Jackson fills it through the empty constructor.
 * Equality and hashing cover all thirteen fields, password included. toString is the one member
 * that hides the password, so logging the object does not print it, while getPassword still
 * returns the raw value.
 */
package io.olvid.keycloak.classes.models.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A user as sent to and answered by the users REST API (create / update) and the console.
 * Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomUserBasicWithPasswordModel {
    /**
     * Keycloak id; ignored on creation.
     */
    @JsonProperty("id")
    String id;

    /**
     * Compared like the other fields; a change in username alone makes two models unequal.
     */
    @JsonProperty("username")
    String username;

    @JsonProperty("firstName")
    String firstName;

    @JsonProperty("lastName")
    String lastName;

    /**
     * Stored as given; this class does no format check.
     */
    @JsonProperty("email")
    String email;

    /**
     * Clear-text password: on input the one to set (null lets the server choose one,
     * unless isNoPassword), on output the one that was set. toString masks it.
     */
    @JsonProperty("password")
    String password;

    /**
     * A boxed Boolean, so null means the caller gave no state, kept apart from false.
     */
    @JsonProperty("enabled")
    Boolean enabled;

    /**
     * User attribute olvid-position.
     */
    @JsonProperty("position")
    String position;

    /**
     * User attribute olvid-company.
     */
    @JsonProperty("company")
    String company;

    /**
     * Names of the groups the user belongs to (applyGroupManagement).
     */
    @JsonProperty("groups")
    List<String> groups;

    /**
     * Name of the user's visibility circle (applyCircleManagement).
     */
    @JsonProperty("circleVisibility")
    String circleVisibility;

    /**
     * Raw value of the enabled column of an import, compared with the request's
     * enabledManagementEnabledValue / enabledManagementDisabledValue when enabledManagementUseColumn.
     */
    @JsonProperty("enabledColumnValue")
    String enabledColumnValue;

    /**
     * Other user attributes, by name (managedAttributes names those an update manages).
     */
    @JsonProperty("attributes")
    Map<String, String> attributes;

    /**
     * Empty constructor for Jackson; every field, lists and map included, stays null until set.
     */
    public CustomUserBasicWithPasswordModel() {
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

    /**
     * Returns the clear-text value; only toString masks it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    public List<String> getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in this model.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public String getCircleVisibility() {
        return circleVisibility;
    }

    public void setCircleVisibility(String circleVisibility) {
        this.circleVisibility = circleVisibility;
    }

    public String getEnabledColumnValue() {
        return enabledColumnValue;
    }

    public void setEnabledColumnValue(String enabledColumnValue) {
        this.enabledColumnValue = enabledColumnValue;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's map reference as given.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomUserBasicWithPasswordModel that = (CustomUserBasicWithPasswordModel) o;
        // password is part of the comparison, so two models that print the same can still be
        // unequal when only their passwords differ. groups uses the ordered List.equals, while
        // attributes uses Map.equals, which ignores entry order.
        return Objects.equals(id, that.id) && Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(password, that.password) && Objects.equals(enabled, that.enabled) && Objects.equals(position, that.position) && Objects.equals(company, that.company) && Objects.equals(groups, that.groups) && Objects.equals(circleVisibility, that.circleVisibility) && Objects.equals(enabledColumnValue, that.enabledColumnValue) && Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        // Includes password in the hash, matching equals.
        return Objects.hash(id, username, firstName, lastName, email, password, enabled, position, company, groups, circleVisibility, enabledColumnValue, attributes);
    }

    @Override
    public String toString() {
        // A non-null password prints as '***' whatever its content, and a null one as null. For
        // example, password "abc" appears as password='***'.
        return "CustomUserBasicWithPasswordModel{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", password=" + (password != null ? "'***'" : "null") +
                ", enabled=" + enabled +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                ", groups=" + groups +
                ", circleVisibility='" + circleVisibility + '\'' +
                ", enabledColumnValue='" + enabledColumnValue + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}
