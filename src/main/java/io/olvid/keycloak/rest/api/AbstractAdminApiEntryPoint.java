package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Parent entry point class for handling admin api requests.
 * Requests are only dispatched to the handler when the caller is authenticated.
 */
public abstract class AbstractAdminApiEntryPoint extends AbstractEntryPoint {
    protected final RealmModel authenticatedUserRealm;
    protected final UserModel authenticatedUser;

    protected static final Logger logger = Logger.getLogger(AbstractAdminApiEntryPoint.class);

    public AbstractAdminApiEntryPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
        // Authentication runs once, in the constructor, before entryPoint. RestProvider builds a
        // new instance per request, so the result applies to that request only.
        this.authenticatedUser = isUserLoggedIn(session);
        this.authenticatedUserRealm = session.getContext().getRealm();
    }

    @Override
    public Response entryPoint(byte[] postData) {
        try {
            if (this.authenticatedUser == null) {
                // Admin denials use the generic error body with code 2, not the device form.
                return permissionDenied();
            }
            return handler(postData);
        } catch (Exception e) {
            logger.warn("Unexpected error occurred during AbstractAdminApiEntryPoint handling:", e);
            return internalError();
        }
    }

    /**
     * Check if the received Keycloak auth data is an authenticated user.
     *
     * @param session The Keycloak session
     * @return null if invalid credentials, a UserModel otherwise
     */
    private UserModel isUserLoggedIn(KeycloakSession session) {

        // The identity cookie is tried first, and the true flag requires its session to still be
        // active. A bearer token is checked only when the cookie fails.
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult != null)
            return authResult.user();

        authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        if (authResult != null)
            return authResult.user();
        return null;
    }

}
