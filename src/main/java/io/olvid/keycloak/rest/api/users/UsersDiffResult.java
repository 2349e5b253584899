/*
 * Pairs two lists of basic user models, one of existing users and one of delete candidates. The
 * lists are stored as passed, without copying, so later changes to them remain visible through the
 * getters.
 */
package io.olvid.keycloak.rest.api.users;

import io.olvid.keycloak.classes.models.users.CustomUserBasicModel;

import java.util.List;

public class UsersDiffResult {

    private final List<CustomUserBasicModel> existingUsers;
    private final List<CustomUserBasicModel> deleteCandidates;

    /**
     * Both references are kept as given; null lists are not replaced with empty ones.
     */
    public UsersDiffResult(List<CustomUserBasicModel> existingUsers, List<CustomUserBasicModel> deleteCandidates) {
        this.existingUsers = existingUsers;
        this.deleteCandidates = deleteCandidates;
    }

    public List<CustomUserBasicModel> getExistingUsers() {
        return existingUsers;
    }

    public List<CustomUserBasicModel> getDeleteCandidates() {
        return deleteCandidates;
    }
}
