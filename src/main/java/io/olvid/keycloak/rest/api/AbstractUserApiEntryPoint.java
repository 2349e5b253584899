/*
 * Base for JSON handlers that require a bearer token. The constructor authenticates once per
 * instance, and entryPoint answers with the device permission error before the subclass handler
 * runs when no user was found.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Parent entry point class for handling user api requests.
 * Requests are only dispatched to the handler when a valid bearer token was presented.
 */
public abstract class AbstractUserApiEntryPoint extends AbstractEntryPoint {
    /**
     * Kept so subclasses can use more of the token check than the user; null when no valid bearer
     * token was presented.
     */
    protected final AuthenticationManager.AuthResult authResult;
    protected final RealmModel authenticatedUserRealm;
    protected final UserModel authenticatedUser;

    public AbstractUserApiEntryPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
        this.authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        this.authenticatedUser = (authResult != null) ? authResult.user() : null;
        // The realm comes from the request context, not from the token.
        this.authenticatedUserRealm = session.getContext().getRealm();
    }

    @Override
    public Response entryPoint(byte[] postData) {
        try {
            if (this.authenticatedUser == null) {
                // The reply is device error code 2 in an HTTP 200 response.
                return permissionDeniedDevice();
            }
            return handler(postData);
        } catch (Exception e) {
            logger.warn("Unexpected error occurred during AbstractUserApiEntryPoint handling:", e);
            // This logs at warn level where the base class logs at error; the reply is still
            // device error code 1.
            return internalErrorDevice();
        }
    }
}
