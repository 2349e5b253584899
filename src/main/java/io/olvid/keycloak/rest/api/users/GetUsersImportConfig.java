/*
 * Returns the users-import configuration saved for the calling manager in an Olvid-enabled realm.
 * After the parse, permission, realm and "olvid" flag checks, it asks
 * ImportConfigManagementHelper.getImportConfig for the entry keyed by the authenticated user's id,
 * so each manager reads only the entry stored under their own id. The helper yields null both when
 * nothing is saved and when the stored map cannot be parsed.
 */
package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.GetUsersImportConfigRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.ImportConfigResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class GetUsersImportConfig extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetUsersImportConfig.class);

    public GetUsersImportConfig(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        GetUsersImportConfigRequestModel request;
        try {
            // The request body is parsed only for the realm name; the manager key comes from the
            // authenticated user, not from the payload.
            request = objectMapper.readValue(postData, GetUsersImportConfigRequestModel.class);
        } catch (Exception e) {
            logger.warn("GetUsersImportConfig: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_GET_IMPORT_CONFIG, role)) {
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
        try {
            // The key is authenticatedUser.getId(), not the username, so an entry is found only if
            // it was saved under that same id.
            ImportConfigResponseModel responseModel = ImportConfigManagementHelper.getImportConfig(em, objectMapper, realmModel.getId(), authenticatedUser.getId());
            GenericReponseModel response = new GenericReponseModel();
            ResponseConstants responseConstants = new ResponseConstants();
            // A null config from the helper is still sent as the payload of a success envelope
            // rather than as an error.
            response.setUpGenericResponseModel(responseModel, responseConstants.STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            logger.warn("GetUsersImportConfig: unexpected error", e);
            // Only exceptions from serialization, or other unexpected errors, reach here, because
            // the helper turns a map that cannot be parsed into null.
            return internalError(e.getMessage());
        }
    }
}
