/*
 * Describes an existing manager as sent to or read from JSON. It has the fields of
 * CustomManagerBasicModel plus a Keycloak id and an enabled flag. Jackson fills it through the
 * empty constructor and skips unknown keys. Equality, hashing and the text form use all seven
 * fields.
 */
package io.olvid.keycloak.classes.models.managers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A manager of the admin realm with its role.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomManagerModel {
    /**
     * Not present in CustomManagerBasicModel; it identifies the stored manager.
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
     * A boxed Boolean, so an absent key leaves null, which equals treats as different from both
     * true and false.
     */
    @JsonProperty("enabled")
    Boolean enabled;

    /**
     * Value of the manager's olvid-role attribute.
     */
    @JsonProperty("role")
    String role;

    /**
     * Empty constructor for Jackson.
     */
    public CustomManagerModel() {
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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomManagerModel that = (CustomManagerModel) o;
        // id takes part in the comparison like the other fields. Two objects with the same id but,
        // for example, different roles are therefore unequal.
        return Objects.equals(id, that.id) && Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(enabled, that.enabled) && Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals.
        return Objects.hash(id, username, firstName, lastName, email, enabled, role);
    }

    @Override
    public String toString() {
        // enabled is printed without quotes because it is a Boolean; the other fields are quoted.
        return "CustomManagerModel{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", enabled=" + enabled +
                ", role='" + role + '\'' +
                '}';
    }
}
