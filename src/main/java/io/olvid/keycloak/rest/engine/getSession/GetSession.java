/*
 * Completes a challenge-response login. The client posts a signed reply together with the nonce it
 * used when asking for a challenge, and on success gets back a serialized session and token. The
 * handler takes the challenge that RequestChallenge stored under that nonce out of the shared
 * action-token cache and loads the user it was issued for. It rebuilds the signed message from a
 * fixed prefix, the stored challenge and the reply's first 16 bytes, then verifies the rest of the
 * reply against the server-authentication key in the user's stored identity. Realm configuration
 * then decides whether this user may log in this way and which client the session is created for.
 */
package io.olvid.keycloak.rest.engine.getSession;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.crypto.Identity;
import io.olvid.keycloak.datatypes.crypto.Signature;
import io.olvid.keycloak.datatypes.crypto.Suite;
import io.olvid.keycloak.datatypes.crypto.keys.ServerAuthenticationECSdsaPublicKey;
import io.olvid.keycloak.datatypes.crypto.keys.SignaturePublicKey;
import io.olvid.keycloak.datatypes.encoder.DecodingException;
import io.olvid.keycloak.datatypes.encoder.Encoded;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractEngineEntryPoint;
import io.olvid.keycloak.rest.engine.requestChallenge.RequestChallenge;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Base64;

import org.infinispan.Cache;
import org.jboss.logging.Logger;
import org.keycloak.connections.infinispan.InfinispanConnectionProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class GetSession extends AbstractEngineEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetSession.class);

    public GetSession(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        // decode both challenge response and nonce
        byte[] challengeResponse;
        byte[] nonce;

        try {
            // The body must be a list with the challenge response first and the nonce second. A
            // short list, a wrong element type and a bad length all end in the same parsing error.
            Encoded[] list = new Encoded(postData).decodeList();

            challengeResponse = list[0].decodeBytes();
            // Two response lengths are accepted. In both cases the first 16 bytes are treated as
            // client data and the remaining bytes as the signature.
            if (challengeResponse.length != Constants.RESPONSE_LENGTH
                    && challengeResponse.length != Constants.RESPONSE_LENGTH_SHA512) {
                throw new Exception("Bad response length");
            }

            nonce = list[1].decodeBytes();
            if (nonce.length != Constants.NONCE_LENGTH) {
                throw new Exception("Bad nonce length");
            }
        } catch (Exception e) {
            return parsingError();
        }

        // fetch challenge from cache
        RequestChallenge.EncodedChallenge encodedChallenge;
        try {
            InfinispanConnectionProvider provider = session.getProvider(InfinispanConnectionProvider.class);
            Cache<String, String> actionTokenCache = provider.getCache(InfinispanConnectionProvider.ACTION_TOKEN_CACHE);
            // The nonce is the only link back to the earlier challenge request, so the key is
            // derived from it with the same method RequestChallenge uses when storing.
            String cacheKey = RequestChallenge.EncodedChallenge.getCacheKey(nonce);
            if (!actionTokenCache.containsKey(cacheKey)) {
                throw new Exception("Challenge not foud in cache");
            }

            // Calling remove rather than get means each challenge can be redeemed once; a replayed
            // response finds no entry. Entries also expire 60 seconds after RequestChallenge
            // stores them.
            encodedChallenge = RequestChallenge.EncodedChallenge.decode(
                    actionTokenCache.remove(cacheKey)
            );
        } catch (Exception e) {
            logger.error("getSession: challenge not found");
            return permissionDenied();
        }

        // The user id comes from the cached challenge, not from this request, so the signature is
        // checked against the key of the user the challenge was issued for.
        UserModel userModel = session.users().getUserById(session.getContext().getRealm(), encodedChallenge.userId);
        if (userModel == null) {
            logger.warn("getSession: user not found");
            return permissionDenied();
        }

        // Only the first olvid-identity attribute value is used. It holds the Base64 of the
        // encoded identity whose public key is checked below.
        String identityString = userModel.getAttributeStream("olvid-identity").findFirst().orElse(null);
        if (identityString == null) {
            logger.warn("getSession: user identity not found");
            return permissionDenied();
        }

        Identity identity;
        try {
            identity = Identity.of(Base64.getDecoder().decode(identityString));
        } catch (DecodingException e) {
            logger.error("getSession: cannot decode user identity");
            return permissionDenied();
        }

        // check the challenge response
        byte[] formattedChallenge = new byte[Constants.TOKEN_SIGNATURE_PREFIX.length + encodedChallenge.challenge.length + 16];

        System.arraycopy(Constants.TOKEN_SIGNATURE_PREFIX, 0, formattedChallenge, 0, Constants.TOKEN_SIGNATURE_PREFIX.length);
        System.arraycopy(encodedChallenge.challenge, 0, formattedChallenge, Constants.TOKEN_SIGNATURE_PREFIX.length, encodedChallenge.challenge.length);
        System.arraycopy(challengeResponse, 0, formattedChallenge, Constants.TOKEN_SIGNATURE_PREFIX.length + encodedChallenge.challenge.length, 16);

        byte[] signature = Arrays.copyOfRange(challengeResponse, 16, challengeResponse.length);
        ServerAuthenticationECSdsaPublicKey publicKey = identity.getServerAuthenticationPublicKey();
        SignaturePublicKey spk = publicKey.getSignaturePublicKey();
        Signature signer = Suite.getSignature(spk);
        // A false result and an exception thrown by verify lead to the same denial; the exception
        // thrown inside the try only serves to reach the shared catch.
        try {
            if (!signer.verify(spk, formattedChallenge, signature)) {
                logger.error("getSession: signature verification failed");
                throw new Exception("Invalid response");
            }
        } catch (Exception e) {
            logger.error("getSession: signature verification failed", e);
            return permissionDenied();
        }

        // at this point we know that the challenge response is valid, the identity is now verified
        boolean identityAuthenticationEnabled = OlvidConfigurationDao.getBooleanConfiguration(em, session.getContext().getRealm().getId(), "enableAuthenticationId", false);
        if (!identityAuthenticationEnabled && !Utils.isBotUser(userModel)) {
            logger.error("getSession: identity authentication disabled for realm");
            return permissionDenied();
        }

        // At this point the signature has passed. A missing client id or unknown client therefore
        // yields a general error rather than a permission denial.
        String olvidClientId = OlvidConfigurationDao.getStringConfiguration(em, session.getContext().getRealm().getId(), "authClient");
        if (olvidClientId == null) {
            logger.error("getSession: client id not found");
            return generalError();
        }

        ClientModel clientModel = session.getContext().getRealm().getClientByClientId(olvidClientId);
        if (clientModel == null) {
            logger.error("getSession: client not found");
            return generalError();
        }

        try {
            // The reply is a two-element list: the OK status and the JSON bytes of the
            // session-and-token object. Any failure while creating or serializing it becomes a
            // general error.
            byte[] sessionAndTokenBytes = objectMapper.writeValueAsBytes(Utils.createSessionAndToken(session, session.getContext().getRealm(), clientModel, userModel, true));
            return getResponse(Encoded.of(new Encoded[] {
                    Encoded.of(STATUS_OK),
                    Encoded.of(sessionAndTokenBytes),
            }));
        } catch (Exception e) {
            logger.error("getSession: cannot create session", e);
            return generalError();
        }


    }
}
