/*
 * Pairs the username of a user whose deletion failed with the message that explains why. The
 * two-argument constructor fills both fields to build an error entry, and the empty one serves
 * Jackson. equals, hashCode and toString use both fields, so two entries match only when both the
 * username and the message are the same.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A user that could not be deleted, with the reason.
 */
public class DeleteUserErrorModel {
    @JsonProperty("username")
    String username;

    @JsonProperty("message")
    String message;

    public DeleteUserErrorModel() {
    }

    /**
     * Neither argument is checked, so a null is stored as it is and later compares equal to
     * another null.
     */
    public DeleteUserErrorModel(String username, String message) {
        this.username = username;
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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
        DeleteUserErrorModel that = (DeleteUserErrorModel) o;
        return Objects.equals(username, that.username) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, message);
    }

    @Override
    public String toString() {
        return "DeleteUserErrorModel{" +
                "username='" + username + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
