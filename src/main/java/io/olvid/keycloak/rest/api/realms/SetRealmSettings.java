/*
 * Handles an admin request that changes the settings of a named realm and answers with that
 * realm's settings as read back after the change. The handler parses the posted JSON, checks the
 * caller's "olvid-role" attribute against the permission for this query, and resolves the realm by
 * its trimmed name. It then applies the settings through RealmSettingsManagementHelper, reads them
 * back, and wraps the result in a generic success envelope. Each early exit returns its own error
 * response from the base class before the apply step runs.
 */
package io.olvid.keycloak.rest.api.realms;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.realms.GetRealmSettingsResponseModel;
import io.olvid.keycloak.rest.api.apiModels.realms.SetRealmSettingsRequestModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.rest.api.users.UsersManagementHelper;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class SetRealmSettings extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(SetRealmSettings.class);

    public SetRealmSettings(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        SetRealmSettingsRequestModel request;
        try {
            // Any parse failure, malformed JSON included, ends in invalidRequest before the
            // permission check runs.
            request = objectMapper.readValue(postData, SetRealmSettingsRequestModel.class);
        } catch (Exception e) {
            logger.warn("SetRealmSettings: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        // The permission check runs after parsing but before the realm lookup, so a caller without
        // the right gets permissionDenied whatever realm name was sent.
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_SET_REALM_SETTINGS, role)) {
            return permissionDenied();
        }
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        // The null check on the settings comes after the realm lookup, so a request with an
        // unknown realm and no settings gets badRealmType, not invalidRequest.
        if (request.getRealmSettings() == null) {
            return invalidRequest();
        }
        try {
            RealmSettingsManagementHelper.applyRealmSettings(em, session, realmModel, request.getRealmSettings(), authenticatedUser.getUsername());
            // The response is built from a fresh read of the realm after the apply step, not from
            // the request body.
            RealmSettingsModel realmSettings = RealmSettingsManagementHelper.getRealmSettings(em, session, realmModel, true);
            GetRealmSettingsResponseModel responseModel = new GetRealmSettingsResponseModel().initGetRealmSettingsResponseModel(realmSettings);
            GenericReponseModel response = new GenericReponseModel();
            ResponseConstants responseConstants = new ResponseConstants();
            // Success is reported with code 0 and an empty message.
            response.setUpGenericResponseModel(responseModel, responseConstants.STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            logger.warn("SetRealmSettings: unexpected error", e);
            // An exception from the apply step, the read-back or serialization becomes
            // internalError carrying the exception message.
            return internalError(e.getMessage());
        }
    }
}
