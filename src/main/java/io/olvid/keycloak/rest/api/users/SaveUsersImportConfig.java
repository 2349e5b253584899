/*
 * Stores a users import configuration for a realm requested by an administrator and returns the
 * saved result as JSON. The handler parses the body into a SaveUsersImportConfigRequestModel and
 * checks the caller's role for this query. It then resolves the target realm and requires that
 * realm's "olvid" configuration flag. Only then does it hand the config to
 * ImportConfigManagementHelper.saveImportConfig and wrap the returned model in a
 * GenericReponseModel. The checks run in a fixed order: a malformed body gives invalidRequest
 * before any permission check, and a missing config is detected only after the permission and
 * realm checks pass.
 */
package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.ImportConfigResponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.SaveUsersImportConfigRequestModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class SaveUsersImportConfig extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(SaveUsersImportConfig.class);

    public SaveUsersImportConfig(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        SaveUsersImportConfigRequestModel request;
        try {
            // Any exception from Jackson, including a body that is not JSON, ends the request here
            // as invalidRequest.
            request = objectMapper.readValue(postData, SaveUsersImportConfigRequestModel.class);
        } catch (Exception e) {
            logger.warn("SaveUsersImportConfig: invalid request payload", e);
            return invalidRequest();
        }

        // The role comes from the caller's "olvid-role" attribute and is checked in the caller's
        // own realm, not in the target realm named in the request.
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_SET_IMPORT_CONFIG, role)) {
            return permissionDenied();
        }

        // The realm name is trimmed before lookup; an unknown name is reported as badRealmType
        // rather than as a not-found error.
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        // The flag defaults to false, so a realm with no "olvid" configuration entry is rejected
        // the same way as one set to false.
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
            logger.error("Cannot access olvid users of a non olvid realm");
            return badRealmType();
        }

        // A caller without permission gets permissionDenied even when config is absent, because
        // this check comes after the role check.
        if (request.getConfig() == null) {
            return invalidRequest();
        }

        try {
            // The caller's user id is passed along with the realm id, and the helper's returned
            // model becomes the response payload.
            ImportConfigResponseModel responseModel = ImportConfigManagementHelper.saveImportConfig(
                    em, objectMapper, realmModel.getId(), request.getConfig(), authenticatedUser.getId());

            GenericReponseModel response = new GenericReponseModel();
            response.setUpGenericResponseModel(responseModel, new ResponseConstants().STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("SaveUsersImportConfig: unexpected error", e);
            // Failures from saving or from serialising the response both end here, and the
            // exception message is passed to internalError.
            return internalError(e.getMessage());
        }
    }
}
