/*
 * Holds the outcome of a password reset for one user: the id, username, email, new password and
 * whether an email was sent, all mapped to JSON by Jackson. Unlike the request models here, it has
 * no ignoreUnknown annotation, so reading JSON with extra keys follows the mapper's own setting.
 * equals and hashCode include the password, and toString hides it.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Result of a password reset for one user.
 */
public class UpdateUserResetPasswordCallbackModel {
    @JsonProperty("id")
    String id;

    @JsonProperty("username")
    String username;

    @JsonProperty("email")
    String email;

    /**
     * The new password. toString masks it.
     */
    @JsonProperty("password")
    String password;

    /**
     * This is a boxed Boolean, so it can be null as well as true or false. Unboxing it to boolean
     * without a null check throws NullPointerException, and toString prints it as null.
     */
    @JsonProperty("emailSent")
    Boolean emailSent;

    public UpdateUserResetPasswordCallbackModel() {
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

    public Boolean getEmailSent() {
        return emailSent;
    }

    public void setEmailSent(Boolean emailSent) {
        this.emailSent = emailSent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateUserResetPasswordCallbackModel that = (UpdateUserResetPasswordCallbackModel) o;
        return Objects.equals(id, that.id) && Objects.equals(username, that.username) && Objects.equals(email, that.email) && Objects.equals(password, that.password) && Objects.equals(emailSent, that.emailSent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, username, email, password, emailSent);
    }

    @Override
    public String toString() {
        // A non-null password prints as '***', so the reset result can be logged without showing
        // the new password.
        return "UpdateUserResetPasswordCallbackModel{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", password=" + (password != null ? "'***'" : "null") +
                ", emailSent=" + emailSent +
                '}';
    }
}
