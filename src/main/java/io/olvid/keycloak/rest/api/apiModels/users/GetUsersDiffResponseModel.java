/*
 * Returns two lists of CustomUserBasicModel as JSON, under the keys existingUsers and
 * deleteCandidates. The class does not compute the split; it only carries what the caller sets.
 * Nothing here stops one user from appearing in both lists.
 */
package io.olvid.keycloak.rest.api.apiModels.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicModel;

import java.util.List;
import java.util.Objects;

public class GetUsersDiffResponseModel {
    @JsonProperty("existingUsers")
    List<CustomUserBasicModel> existingUsers;

    /**
     * Uses the plain CustomUserBasicModel, not the WithPassword variant that the create and update
     * models in this package use.
     */
    @JsonProperty("deleteCandidates")
    List<CustomUserBasicModel> deleteCandidates;

    public List<CustomUserBasicModel> getExistingUsers() {
        return existingUsers;
    }

    public void setExistingUsers(List<CustomUserBasicModel> existingUsers) {
        this.existingUsers = existingUsers;
    }

    public List<CustomUserBasicModel> getDeleteCandidates() {
        return deleteCandidates;
    }

    public void setDeleteCandidates(List<CustomUserBasicModel> deleteCandidates) {
        this.deleteCandidates = deleteCandidates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetUsersDiffResponseModel that = (GetUsersDiffResponseModel) o;
        // The list comparison is order-sensitive, so the same users in another order give unequal
        // objects and, in general, different hashes.
        return Objects.equals(existingUsers, that.existingUsers) && Objects.equals(deleteCandidates, that.deleteCandidates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(existingUsers, deleteCandidates);
    }

    @Override
    public String toString() {
        return "GetUsersDiffResponseModel{" +
                "existingUsers=" + existingUsers +
                ", deleteCandidates=" + deleteCandidates +
                '}';
    }
}
