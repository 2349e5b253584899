/*
 * Describes the input for creating a manager: five text fields, with no id and no enabled flag.
 * CustomManagerModel adds those two fields for a manager that already exists. Unknown JSON keys
 * are ignored, so a client can send a fuller object to this type without an error. Equality,
 * hashing and the text form cover all five fields.
 */
package io.olvid.keycloak.classes.models.managers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A manager to create in the admin realm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomManagerBasicModel {
    /**
     * The only identifying field here, since this type carries no id.
     */
    @JsonProperty("username")
    String username;

    @JsonProperty("firstName")
    String firstName;

    @JsonProperty("lastName")
    String lastName;

    @JsonProperty("email")
    String email;

    /**
     * Value of the manager's olvid-role attribute.
     */
    @JsonProperty("role")
    String role;

    /**
     * Empty constructor for Jackson; each field stays null until its key is read.
     */
    public CustomManagerBasicModel() {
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
        CustomManagerBasicModel that = (CustomManagerBasicModel) o;
        // Every field goes through the null-safe Objects.equals, so two managers that differ only
        // in role are unequal.
        return Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(username, firstName, lastName, email, role);
    }

    @Override
    public String toString() {
        // Prints every field in quotes, and a null field shows as 'null'.
        return "CustomManagerBasicModel{" +
                "username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", role='" + role + '\'' +
                '}';
    }
}
