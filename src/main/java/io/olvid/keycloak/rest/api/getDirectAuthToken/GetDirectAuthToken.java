/*
 * Serves a device request that trades a username and nonce for a stored direct-auth token,
 * answering with a JSON body that holds that token. The handler parses the posted bytes and asks
 * DirectAuthTokenCredentialProvider for the token. Each failure maps to its own device error:
 * unreadable input gives invalid-request, no match gives permission-denied, and a serialization
 * failure gives internal-error.
 */
package io.olvid.keycloak.rest.api.getDirectAuthToken;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.credentials.DirectAuthTokenCredentialProvider;
import io.olvid.keycloak.rest.api.AbstractEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

public class GetDirectAuthToken extends AbstractEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetDirectAuthToken.class);

    public GetDirectAuthToken(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        JsonGetDirectAuthTokenRequest request;

        try {
            request = objectMapper.readValue(postData, JsonGetDirectAuthTokenRequest.class);
        } catch (Exception e) {
            logger.warn("Unable to parse magic post data. ", e);
            return invalidRequestDevice();
        }

        // look up the direct-auth-token matching the given nonce
        String token = DirectAuthTokenCredentialProvider.getUserTokenFromNonce(session, request.username, request.nonce);
        // A null result covers any username and nonce pair with no matching token, and the reply
        // does not say which part failed.
        if (token == null) {
            logger.error("Invalid nonce");
            return permissionDeniedDevice();
        }

        // return the direct-auth-token
        try {
            return Response.ok(objectMapper.writeValueAsBytes(new JsonGetDirectAuthTokenResponse(token)), "application/json").build();
        } catch (Exception e) {
            return internalErrorDevice();
        }
    }
}
