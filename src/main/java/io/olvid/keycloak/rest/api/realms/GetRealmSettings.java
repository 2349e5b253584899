/*
 * Returns one realm's settings to an admin API caller, wrapped in a GenericReponseModel. The
 * handler parses the request and checks that the caller's olvid-role may run the
 * get-realm-settings query. It then resolves the named realm and asks
 * RealmSettingsManagementHelper for the settings, passing whether the same role may also run the
 * set-realm-settings query. Any exception while building or serializing the answer becomes an
 * internal error that carries the exception message.
 */
package io.olvid.keycloak.rest.api.realms;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.realms.GetRealmSettingsResponseModel;
import io.olvid.keycloak.rest.api.apiModels.realms.GetRealmSettingsRequestModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.rest.api.users.UsersManagementHelper;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class GetRealmSettings extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetRealmSettings.class);

    public GetRealmSettings(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        GetRealmSettingsRequestModel request;

        try {
            request = objectMapper.readValue(postData, GetRealmSettingsRequestModel.class);
        } catch (Exception e) {
            logger.warn("GetRealmSettings: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");

        // Both permission checks look up rules in the caller's own realm, authenticatedUserRealm,
        // not in the realm named by the request.
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_GET_REALM_SETTINGS, role)) {
            return permissionDenied();
        }

        // The requested name passes through Utils.emptyStringOrTrim before the lookup; when no
        // realm matches, the reply is badRealmType.
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }

        boolean writeAllowed = UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_SET_REALM_SETTINGS, role);

        try {
            RealmSettingsModel realmSettings = RealmSettingsManagementHelper.getRealmSettings(em, session, realmModel, writeAllowed);

            GetRealmSettingsResponseModel responseModel = new GetRealmSettingsResponseModel().initGetRealmSettingsResponseModel(realmSettings);
            GenericReponseModel response = new GenericReponseModel();
            response.setUpGenericResponseModel(responseModel, new ResponseConstants().STATUS_SUCCESS, 0, "", true);

            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("GetRealmSettings: unexpected error", e);
            // For example, when the realm config lists no client matching its Olvid client, the
            // helper throws with the message client info not found, and that text becomes this
            // error's text.
            return internalError(e.getMessage());
        }
    }
}
