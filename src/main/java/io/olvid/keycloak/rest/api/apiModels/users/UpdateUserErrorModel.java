/*
 * Holds one failed user update and the reason it failed, read and written by Jackson under the
 * keys "user" and "message". Jackson uses the no-argument constructor and setters, and code can
 * fill both fields at once through the two-argument constructor. Both fields may be null.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.Objects;

/**
 * A user that could not be updated, with the reason.
 */
public class UpdateUserErrorModel {
    @JsonProperty("user")
    CustomUserBasicWithPasswordModel user;

    @JsonProperty("message")
    String message;

    public UpdateUserErrorModel() {
    }

    public UpdateUserErrorModel(CustomUserBasicWithPasswordModel user, String message) {
        this.user = user;
        this.message = message;
    }

    public CustomUserBasicWithPasswordModel getUser() {
        return user;
    }

    public void setUser(CustomUserBasicWithPasswordModel user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateUserErrorModel that = (UpdateUserErrorModel) o;
        // Objects.equals treats two nulls as equal, so two errors with no user and no message are
        // equal. The user part relies on CustomUserBasicWithPasswordModel's own equals.
        return Objects.equals(user, that.user) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, message);
    }

    @Override
    public String toString() {
        return "UpdateUserErrorModel{" +
                "user=" + user +
                ", message='" + message + '\'' +
                '}';
    }
}
