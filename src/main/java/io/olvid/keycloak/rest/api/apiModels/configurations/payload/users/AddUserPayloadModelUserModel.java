/*
 * Carries one user's fields from an add-user JSON payload as plain strings that Jackson binds by
 * property name, and it drops unknown JSON keys when reading. Jackson builds the object through
 * the empty constructor and then fills each field by name. The getters and setters only read and
 * write the fields and check nothing, so any field may be null. equals and hashCode cover all
 * seven fields, password included, while toString prints every field but hides a present password.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The user of an add-user query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddUserPayloadModelUserModel {
    @JsonProperty("username")
    String username;

    @JsonProperty("firstName")
    String firstName;

    @JsonProperty("lastName")
    String lastName;

    @JsonProperty("email")
    String email;

    /**
     * toString masks it.
     */
    @JsonProperty("password")
    String password;

    @JsonProperty("position")
    String position;

    @JsonProperty("company")
    String company;

    /**
     * Jackson calls this constructor before setting properties, and every field stays null until
     * it is set.
     */
    public AddUserPayloadModelUserModel() {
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means an instance of a subclass is
        // never equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        AddUserPayloadModelUserModel that = (AddUserPayloadModelUserModel) o;
        return Objects.equals(username, that.username) && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) && Objects.equals(password, that.password) && Objects.equals(position, that.position) && Objects.equals(company, that.company);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so objects that are equal also hash alike.
        // Changing a field after the object is placed in a hash set makes it unreachable there.
        return Objects.hash(username, firstName, lastName, email, password, position, company);
    }

    @Override
    public String toString() {
        // A non-null password such as "secret1" prints as password='***', and only a null one
        // prints as null. A log therefore shows whether a password was given but not its value.
        return "AddUserPayloadModelUserModel{" +
                "username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", password=" + (password != null ? "'***'" : "null") +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                '}';
    }
}
