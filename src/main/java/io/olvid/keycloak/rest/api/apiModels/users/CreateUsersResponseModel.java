/*
 * Reports the outcome of a bulk user creation as JSON: the users that were created, per-user error
 * entries and a boxed smtpError flag. The class only holds what the producer sets, and any field
 * left unset stays null.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.List;
import java.util.Objects;

public class CreateUsersResponseModel {
    /**
     * Uses the same element type as the users list of the create request, so created entries come
     * back in the request's shape.
     */
    @JsonProperty("usersCreated")
    List<CustomUserBasicWithPasswordModel> usersCreated;

    @JsonProperty("usersErrors")
    List<CreateUserErrorModel> usersErrors;

    /**
     * Boxed, so it is null when the producer never sets it. A reader must decide whether null
     * counts as false.
     */
    @JsonProperty("smtpError")
    Boolean smtpError;


    public List<CustomUserBasicWithPasswordModel> getUsersCreated() {
        return usersCreated;
    }

    public void setUsersCreated(List<CustomUserBasicWithPasswordModel> usersCreated) {
        this.usersCreated = usersCreated;
    }

    public List<CreateUserErrorModel> getUsersErrors() {
        return usersErrors;
    }

    public void setUsersErrors(List<CreateUserErrorModel> usersErrors) {
        this.usersErrors = usersErrors;
    }

    public Boolean getSmtpError() {
        return smtpError;
    }

    public void setSmtpError(Boolean smtpError) {
        this.smtpError = smtpError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateUsersResponseModel that = (CreateUsersResponseModel) o;
        // All three fields take part. Because List.equals compares element by element, two
        // responses holding the same created users in a different order are unequal.
        return Objects.equals(usersCreated, that.usersCreated) && Objects.equals(usersErrors, that.usersErrors) && Objects.equals(smtpError, that.smtpError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersCreated, usersErrors, smtpError);
    }

    @Override
    public String toString() {
        return "CreateUsersResponseModel{" +
                "usersCreated=" + usersCreated +
                ", usersErrors=" + usersErrors +
                ", smtpError=" + smtpError +
                '}';
    }
}
