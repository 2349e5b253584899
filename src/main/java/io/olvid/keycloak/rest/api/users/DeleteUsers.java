/*
 * Deletes or disables users, named by username, in an Olvid-enabled realm and reports the outcome
 * for each user. After the same parse, permission, realm and "olvid" flag checks as the other user
 * endpoints, it validates the revocation type and resolves each username to an id. The resolved
 * ids go in a single call to UsersManagementHelper.deleteUsersWithReport. The returned
 * DeleteUsersReport is mapped back to usernames through a local id-to-username map, and lookup
 * misses and helper failures are merged into one error list.
 */
package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.DeleteUserErrorModel;
import io.olvid.keycloak.rest.api.apiModels.users.DeleteUsersRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.DeleteUsersResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class DeleteUsers extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(DeleteUsers.class);

    public DeleteUsers(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        DeleteUsersRequestModel request;
        try {
            request = objectMapper.readValue(postData, DeleteUsersRequestModel.class);
        } catch (Exception e) {
            logger.warn("DeleteUsers: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_DELETE, role)) {
            return permissionDenied();
        }
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
            logger.error("Cannot access olvid users of a non olvid realm");
            return badRealmType();
        }
        if (request.getUsernames() == null || request.getUsernames().isEmpty()) {
            return invalidRequest();
        }
        // A missing revocationType means delete. Only the delete and disable constants are
        // accepted, and any other value is rejected before any user is looked up.
        int revocationType = request.getRevocationType() == null ? Constants.REVOCATION_TYPE_DELETE_USER : request.getRevocationType();
        if (revocationType != Constants.REVOCATION_TYPE_DELETE_USER && revocationType != Constants.REVOCATION_TYPE_DISABLE_USER) {
            return invalidRequest();
        }
        List<DeleteUserErrorModel> usersErrors = new ArrayList<>();
        List<String> resolvedUserIds = new ArrayList<>();
        Map<String, String> idToUsername = new HashMap<>();
        // A username with no matching user is recorded as "user not found" and skipped. A username
        // sent twice adds the same id twice to resolvedUserIds, while the map keeps a single entry
        // for it.
        for (String username : request.getUsernames()) {
            UserModel userModel = session.users().getUserByUsername(realmModel, username);
            if (userModel == null) {
                usersErrors.add(new DeleteUserErrorModel(username, "user not found"));
                continue;
            }
            resolvedUserIds.add(userModel.getId());
            idToUsername.put(userModel.getId(), username);
        }
        try {
            List<String> usersDeleted = new ArrayList<>();
            // The helper is not called when no username resolved, so the response then lists only
            // the not-found errors, still with success status.
            if (!resolvedUserIds.isEmpty()) {
                DeleteUsersReport report = UsersManagementHelper.deleteUsersWithReport(em, session, realmModel, objectMapper, resolvedUserIds, revocationType, authenticatedUser.getUsername());
                for (DeleteUsersReport.DeletedUser deletedUser : report.getUsersDeleted()) {
                    // The username from the report is used when present; otherwise the name from
                    // the request is recovered through the id map.
                    String username = deletedUser.getUsername() != null ? deletedUser.getUsername() : idToUsername.get(deletedUser.getUserId());
                    usersDeleted.add(username);
                }
                for (DeleteUsersReport.DeleteFailure failure : report.getUsersErrors()) {
                    // Failures carry only an id, so the map turns it back into the requested
                    // username, and the raw id is reported when it is not found there. For
                    // example, with ["a","b"] where b does not exist, errors hold "b: user not
                    // found" and usersDeleted holds "a" if the helper succeeded.
                    String username = idToUsername.getOrDefault(failure.getUserId(), failure.getUserId());
                    usersErrors.add(new DeleteUserErrorModel(username, failure.getErrorMessage()));
                }
            }
            DeleteUsersResponseModel responseModel = new DeleteUsersResponseModel();
            responseModel.setUsersDeleted(usersDeleted);
            responseModel.setUsersErrors(usersErrors);
            GenericReponseModel response = new GenericReponseModel();
            ResponseConstants responseConstants = new ResponseConstants();
            response.setUpGenericResponseModel(responseModel, responseConstants.STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            logger.warn("DeleteUsers: unexpected error", e);
            return internalError(e.getMessage());
        }
    }
}
