/*
 * Handles the diff query for an Olvid-enabled realm. After parsing, the permission check for the
 * get-diff query, the realm lookup by trimmed name and the realm's "olvid" flag check, it passes
 * the requested usernames to UsersManagementHelper.findExistingAndDeleteCandidates. It then copies
 * the two lists of the returned UsersDiffResult into the response model inside a generic success
 * envelope.
 */
package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.GetUsersDiffRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.GetUsersDiffResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * Compares a list of usernames provided by the caller with the users of the realm
 * and returns the existing users and the delete candidates.
 */
public class GetUsersDiff extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetUsersDiff.class);

    public GetUsersDiff(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        GetUsersDiffRequestModel request;
        try {
            request = objectMapper.readValue(postData, GetUsersDiffRequestModel.class);
        } catch (Exception e) {
            logger.warn("GetUsersDiff: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        // The role comes from the caller's "olvid-role" attribute, and the check is made against
        // the realm the caller authenticated in, not the realm named in the request.
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_GET_DIFF, role)) {
            return permissionDenied();
        }
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        // The "olvid" flag defaults to false when it is absent, so such realms get badRealmType.
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
            logger.error("Cannot access olvid users of a non olvid realm");
            return badRealmType();
        }
        try {
            // Unlike the create and delete handlers, this one does not check the username list for
            // null or empty here; it is handed to the helper as sent.
            UsersDiffResult diffResult = UsersManagementHelper.findExistingAndDeleteCandidates(session, realmModel, request.getUsernames());
            GetUsersDiffResponseModel responseModel = new GetUsersDiffResponseModel();
            responseModel.setExistingUsers(diffResult.getExistingUsers());
            responseModel.setDeleteCandidates(diffResult.getDeleteCandidates());
            GenericReponseModel response = new GenericReponseModel();
            ResponseConstants responseConstants = new ResponseConstants();
            // Success is reported with code 0 and an empty message.
            response.setUpGenericResponseModel(responseModel, responseConstants.STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            logger.warn("GetUsersDiff: unexpected error", e);
            // An exception from the diff computation or from serialization becomes internalError
            // carrying its message.
            return internalError(e.getMessage());
        }
    }
}
