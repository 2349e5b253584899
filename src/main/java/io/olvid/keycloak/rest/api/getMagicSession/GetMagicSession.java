/*
 * Lets a device exchange a username and a magic token for a new Keycloak user session and token.
 * The handler parses the body and finds the user in the realm of the current request. It applies
 * the realm's authentication switches to non-bot users and checks the token with
 * MagicTokenCredentialProvider. It then resolves the client named by the authClient setting and
 * hands user and client to Utils.createSessionAndToken, whose result becomes the JSON response
 * body.
 */
package io.olvid.keycloak.rest.api.getMagicSession;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.credentials.MagicTokenCredentialProvider;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class GetMagicSession extends AbstractEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetMagicSession.class);

    public GetMagicSession(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        JsonGetMagicSessionRequest request;

        try {
            request = objectMapper.readValue(postData, JsonGetMagicSessionRequest.class);
        } catch (Exception e) {
            logger.error("Unable to parse magic post data. ", e);
            return invalidRequestDevice();
        }

        RealmModel realmModel = session.getContext().getRealm();
        UserModel userModel = session.users().getUserByUsername(realmModel, request.username);
        // An unknown user, a disabled method and a bad token all produce the same invalid-request
        // reply.
        if (userModel == null) {
            return invalidRequestDevice();
        }

        // Bot users skip both switches; every other user needs enableAuthenticationId and
        // enableAuthenticationWithOlvidId to be true, and each counts as false when it is not
        // stored.
        if (!Utils.isBotUser(userModel)) {
            if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationId", false)) {
                logger.error("Internal Error: ID-based authentication is disabled");
                return invalidRequestDevice();
            }

            if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationWithOlvidId", false)) {
                logger.error("Internal Error: magic links are disabled");
                return invalidRequestDevice();
            }
        }

        if (!MagicTokenCredentialProvider.isUserMagicTokenValid(userModel, request.token)) {
            return invalidRequestDevice();
        }

        // Once the token is accepted, a missing authClient setting or a missing client returns the
        // plain internalError, not a device variant.
        String olvidClientId = OlvidConfigurationDao.getStringConfiguration(em, session.getContext().getRealm().getId(), "authClient");
        if (olvidClientId == null) {
            logger.error("GetMagicSession: client id not found");
            return internalError();
        }
        ClientModel clientModel = session.getContext().getRealm().getClientByClientId(olvidClientId);
        if (clientModel == null) {
            logger.error("GetMagicSession: client not found");
            return internalError();
        }

        // all is good, return a user token
        return Response.ok(Utils.createSessionAndToken(session, session.getContext().getRealm(), clientModel, userModel, true), "application/json").build();
    }
}
