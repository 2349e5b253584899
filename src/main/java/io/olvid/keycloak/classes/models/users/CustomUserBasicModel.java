/*
 * Holds a short view of a Keycloak user, with no password, position, groups or attributes, for
 * JSON exchange. Jackson builds it through the empty constructor and skips unknown keys. Equality,
 * hashing and the text form all use the six fields, so a match needs the same id and the same
 * details.
 */
package io.olvid.keycloak.classes.models.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Short view of a Keycloak user (users/diff lists existingUsers and deleteCandidates).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomUserBasicModel {
    /**
     * Keycloak id; it takes part in equality like every other field.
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
     * A boxed Boolean, so an unknown state stays null instead of reading as false.
     */
    @JsonProperty("enabled")
    Boolean enabled;

    /**
     * Empty constructor for Jackson.
     */
    public CustomUserBasicModel() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomUserBasicModel that = (CustomUserBasicModel) o;
        // Every field is compared null-safe, so two users with the same id but a changed email are
        // unequal. Matching by id alone would need a separate check.
        return Objects.equals(id, that.id) && Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(id, username, firstName, lastName, email, enabled);
    }

    @Override
    public String toString() {
        // enabled is printed unquoted and the string fields are quoted.
        return "CustomUserBasicModel{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
