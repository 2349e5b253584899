/*
 * Holds the user model produced by one user update, so that UpdateUsers can collect each result
 * into its list of updated users.
 */
package io.olvid.keycloak.rest.api.users;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

/**
 * Result of a single-user update operation, returned by
 * {@link UsersManagementHelper#updateSingleUser}.
 */
public class UpdateUserResult {

    private final CustomUserBasicWithPasswordModel updatedUser;

    public UpdateUserResult(CustomUserBasicWithPasswordModel updatedUser) {
        this.updatedUser = updatedUser;
    }

    public CustomUserBasicWithPasswordModel getUpdatedUser() {
        return updatedUser;
    }
}
