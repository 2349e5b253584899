/*
 * Holds the outcome of a batch deletion as two lists: users removed, with id and username, and
 * failures, with user id and error message. Both lists start empty and the getters return the live
 * lists, so the producer fills them through those getters. DeleteUsers reads them and maps ids
 * back to the usernames of the request.
 */
package io.olvid.keycloak.rest.api.users;

import java.util.ArrayList;
import java.util.List;

/**
 * Report produced by {@link UsersManagementHelper#deleteUsersWithReport}: the users
 * that were deleted and the users that could not be deleted.
 */
public class DeleteUsersReport {
    /**
     * The username here may be null, in which case DeleteUsers falls back to the username it
     * looked up from the id.
     */
    public static class DeletedUser {
        private final String userId;
        private final String username;
        public DeletedUser(String userId, String username) {
            this.userId = userId;
            this.username = username;
        }
        public String getUserId() { return userId; }
        public String getUsername() { return username; }
    }

    /**
     * A failure records only the user id, so consumers must map it back to a name themselves.
     */
    public static class DeleteFailure {
        private final String userId;
        private final String errorMessage;
        public DeleteFailure(String userId, String errorMessage) {
            this.userId = userId;
            this.errorMessage = errorMessage;
        }
        public String getUserId() { return userId; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * The fields are final and start empty, and getUsersDeleted and getUsersErrors return these
     * same instances rather than copies.
     */
    private final List<DeletedUser> usersDeleted = new ArrayList<>();
    private final List<DeleteFailure> usersErrors = new ArrayList<>();

    public List<DeletedUser> getUsersDeleted() { return usersDeleted; }
    public List<DeleteFailure> getUsersErrors() { return usersErrors; }
}
