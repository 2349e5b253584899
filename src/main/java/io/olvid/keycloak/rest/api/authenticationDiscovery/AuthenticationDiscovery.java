/*
 * Answers two browser queries about the Keycloak identity cookie of the current realm: whether
 * someone is signed in and who, and signing that user out. handler parses the body as
 * ConfigurationQueryJson.QueryJson and dispatches on q; any other value or a parse error yields a
 * 500 with an HTML type. A successful sign-in check logs an authentication event once per session
 * id, tracked in the shared static userSessions set. When nobody is signed in on master, the reply
 * names the first non-master realm whose admin configuration is true.
 */
package io.olvid.keycloak.rest.api.authenticationDiscovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.rest.api.AbstractEntryPoint;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.services.managers.AuthenticationManager;

public class AuthenticationDiscovery extends AbstractEntryPoint {
    protected static final Logger logger = Logger.getLogger(AuthenticationDiscovery.class);
    /**
     * Session ids already logged, shared by all instances and request threads, hence the
     * concurrent set; add returning false is what suppresses repeat logs.
     */
    public static final Set<String> userSessions = ConcurrentHashMap.newKeySet();


    public AuthenticationDiscovery(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        try {
            ConfigurationQueryJson.QueryJson query = objectMapper.readValue(postData, ConfigurationQueryJson.QueryJson.class);
            // The case labels resolve to this class's nested QueryJson, not the
            // ConfigurationQueryJson one, so q=1 verifies authentication and q=2 signs out; any
            // other value leaves the switch and reaches the error below.
            switch (query.q) {
                case QueryJson.AUTH_VERIFICATION -> {
                    return processIsAuth();
                }
                case QueryJson.SIGN_OUT -> {
                    return processSignOut();
                }
            }
        } catch (Exception e) {
            logger.warn("Exception : ", e);
        }
        // Reached after an unmatched q or any exception in parsing or dispatch.
        return Response.serverError().type(MediaType.TEXT_HTML).build();
    }

    /**
     * Answers 200 with an Authentication object whose filled fields depend on the case: username
     * and email only when the cookie authenticates, realmName also in the master fallback.
     */
    protected Response processIsAuth() {
        Authentication authentication = new Authentication();

        // Passing true asks that the session also be checked as active; null means no valid
        // signed-in session in this realm.
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult != null) {
            authentication.realmName = session.getContext().getRealm().getName();
            authentication.username = authResult.user().getUsername();
            authentication.email = authResult.user().getEmail();

            // log to console
            try {
                String sessionId = authResult.session().getId();
                // Set.add returns true only for a new id, so the event is logged on the first
                // check of each session, not on every poll; logging errors are caught so they
                // never change the reply.
                if (userSessions.add(sessionId)) {
                    Map<String, Object> ret = new HashMap<>();
                    OlvidConsoleLogsDao.logUserEvent(em, session, session.getContext().getRealm(), authentication.username, authentication.realmName, "authentication", "Realm: "+ authentication.realmName, ret);
                }
            } catch (Exception e) {
                logger.warn("Exception : ", e);
            }
        } else {
            // Only master gets a fallback: an unauthenticated caller there is pointed at the admin
            // realm by name, with no user fields.
            if ("master".equals(session.getContext().getRealm().getName())) {
                // getBooleanConfiguration defaults to false, so realms without the admin setting
                // are excluded, and master is excluded even if flagged.
                Predicate<RealmModel> predicate = realmModel -> OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "admin", false) && !"master".equals(realmModel.getName());
                RealmModel[] filteredArray = session.realms().getRealmsStream().filter(predicate).toArray(RealmModel[]::new);

                if (filteredArray.length != 0) {
                    // If several realms match, the first in the realms stream order wins.
                    RealmModel adminRealm = filteredArray[0];

                    if (adminRealm != null) {
                        authentication.realmName = adminRealm.getName();
                    }
                } else {
                    logger.warn("No admin realm");
                    // With no admin realm, realmName carries this marker text and session carries
                    // the KeycloakSession's toString output.
                    authentication.realmName = "No admin realm";
                    authentication.session = session.toString();
                }
            } else {
                logger.warn("User not signed in: neither on master nor on an admin realm");
            }
        }

        try {
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(authentication)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            return Response.serverError().type(MediaType.TEXT_HTML).build();
        }
    }

    /**
     * Removes every session of the cookie's user in this realm, not only the current one, and
     * returns the JSON boolean true, or false when nobody was signed in.
     */
    private Response processSignOut() {
        boolean remove = false;

        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult != null) {
            remove = true;
            session.sessions().removeUserSessions(session.getContext().getRealm(), authResult.user());
        }

        try {
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(remove)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            return Response.serverError().type(MediaType.TEXT_HTML).build();
        }
    }

    /**
     * Query codes for this endpoint only; neither 1 nor 2 is among the ConfigurationQueryJson
     * constants.
     */
    public static class QueryJson {
        public static final int AUTH_VERIFICATION = 1;
        public static final int SIGN_OUT = 2;
    }

    /**
     * Reply body of processIsAuth; every field is optional and set per case.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Authentication {
        public String realmName;
        public String username;
        public String email;
        public String session;
    }

}
