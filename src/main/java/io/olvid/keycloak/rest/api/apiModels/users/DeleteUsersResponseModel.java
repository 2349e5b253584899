/*
 * Reports the outcome of a bulk user deletion as JSON: a list of strings for the users that were
 * removed and a list of DeleteUserErrorModel entries for those that were not. Both lists come from
 * whoever builds the response, and either stays null if it is never set.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class DeleteUsersResponseModel {
    @JsonProperty("usersDeleted")
    List<String> usersDeleted;

    @JsonProperty("usersErrors")
    List<DeleteUserErrorModel> usersErrors;

    /**
     * Returns the stored list itself rather than a copy, so edits through it change this response.
     */
    public List<String> getUsersDeleted() {
        return usersDeleted;
    }

    public void setUsersDeleted(List<String> usersDeleted) {
        this.usersDeleted = usersDeleted;
    }

    public List<DeleteUserErrorModel> getUsersErrors() {
        return usersErrors;
    }

    public void setUsersErrors(List<DeleteUserErrorModel> usersErrors) {
        this.usersErrors = usersErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeleteUsersResponseModel that = (DeleteUsersResponseModel) o;
        // Order matters in both lists: [a, b] and [b, a] make two responses unequal, and hashCode
        // follows the same order.
        return Objects.equals(usersDeleted, that.usersDeleted) && Objects.equals(usersErrors, that.usersErrors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersDeleted, usersErrors);
    }

    @Override
    public String toString() {
        return "DeleteUsersResponseModel{" +
                "usersDeleted=" + usersDeleted +
                ", usersErrors=" + usersErrors +
                '}';
    }
}
