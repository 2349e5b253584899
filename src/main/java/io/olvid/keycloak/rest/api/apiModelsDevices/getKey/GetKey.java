/*
 * Device endpoint that returns the signed details of another user in the caller's realm. The body
 * is parsed into a payload carrying a user id, and that id is looked up only in the authenticated
 * user's realm. Utils then produces a signature string, which is wrapped in a JSON response.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.getKey;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.getKey.payload.GetKeyPayloadModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.getKey.response.GetKeyResponseModel;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class GetKey extends AbstractUserApiEntryPoint {
    public GetKey(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        UserModel otherUser = null;
        GetKeyPayloadModel request;
        try {
            request = objectMapper.readValue(postData, GetKeyPayloadModel.class);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            // A body that cannot be parsed gets the same invalid-request answer as an unknown
            // user.
            return invalidRequestDevice();
        }

        String userId = request.getUserId();
        if (userId != null && !userId.isEmpty()) {
            otherUser = session.users().getUserById(authenticatedUserRealm, userId);
        }

        // Each of these gives the same invalid-request answer: a missing or empty id, an id not
        // found in this realm, a disabled account, or an account flagged unbound.
        if (otherUser == null || !otherUser.isEnabled() || Utils.isUnboundUser(otherUser)) {
            return invalidRequestDevice();
        }

        try {
            String signedDetails = Utils.getSignedUserDetails(session, em, objectMapper, authenticatedUserRealm, otherUser);
            // A null from the signer is treated as a server-side failure, not a bad request, so it
            // returns an internal error.
            if (signedDetails == null) {
                return internalErrorDevice();
            }

            GetKeyResponseModel getKeyResponseModel = new GetKeyResponseModel();
            getKeyResponseModel.setSignature(signedDetails);
            String response = objectMapper.writeValueAsString(getKeyResponseModel);
            return Response.ok(response, "application/json")
                    .build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }
}
