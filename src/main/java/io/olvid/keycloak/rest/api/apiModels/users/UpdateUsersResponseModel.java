/*
 * Holds the JSON body that reports a bulk user update. The updated users, with their password
 * models, go under "usersUpdated", and the per-user failures go under "usersErrors". Equality,
 * hashing and the text form all cover both lists.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.List;
import java.util.Objects;

public class UpdateUsersResponseModel {
    @JsonProperty("usersUpdated")
    List<CustomUserBasicWithPasswordModel> usersUpdated;

    @JsonProperty("usersErrors")
    List<UpdateUserErrorModel> usersErrors;

    public List<CustomUserBasicWithPasswordModel> getUsersUpdated() {
        return usersUpdated;
    }

    public void setUsersUpdated(List<CustomUserBasicWithPasswordModel> usersUpdated) {
        this.usersUpdated = usersUpdated;
    }

    public List<UpdateUserErrorModel> getUsersErrors() {
        return usersErrors;
    }

    public void setUsersErrors(List<UpdateUserErrorModel> usersErrors) {
        this.usersErrors = usersErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateUsersResponseModel that = (UpdateUsersResponseModel) o;
        // Objects.equals makes two responses with null lists compare equal. List equality also
        // depends on order, so the same users in a different order are not equal.
        return Objects.equals(usersUpdated, that.usersUpdated) && Objects.equals(usersErrors, that.usersErrors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersUpdated, usersErrors);
    }

    @Override
    public String toString() {
        return "UpdateUsersResponseModel{" +
                "usersUpdated=" + usersUpdated +
                ", usersErrors=" + usersErrors +
                '}';
    }
}
