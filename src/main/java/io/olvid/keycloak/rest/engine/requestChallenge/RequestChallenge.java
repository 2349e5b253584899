/*
 * Issues a fresh random challenge for a given user id and nonce; the client signs it and redeems
 * it through GetSession. The challenge and user id are stored in the action-token cache, as Base64
 * of an encoded list, under a key derived from the nonce, and expire after 60 seconds. The nested
 * EncodedChallenge type holds that pair and defines both the key format and the value format, so
 * the storing and reading sides agree.
 */
package io.olvid.keycloak.rest.engine.requestChallenge;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.crypto.PRNGHolder;
import io.olvid.keycloak.datatypes.encoder.Encoded;
import io.olvid.keycloak.rest.api.AbstractEngineEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.infinispan.Cache;
import org.jboss.logging.Logger;
import org.keycloak.connections.infinispan.InfinispanConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class RequestChallenge extends AbstractEngineEntryPoint {
    protected static final Logger logger = Logger.getLogger(RequestChallenge.class);

    public RequestChallenge(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        String userId;
        byte[] nonce;
        try {
            Encoded[] list = new Encoded(postData).decodeList();

            userId = list[0].decodeString();
            nonce = list[1].decodeBytes();

            if (nonce.length != Constants.NONCE_LENGTH) {
                throw new IllegalArgumentException("Invalid nonce length");
            }
        } catch (Exception e) {
            return parsingError();
        }

        // The reply is built before the user is looked up. An unknown user, or one without an
        // identity, therefore gets a response of the same shape with a random challenge; only the
        // cache write is skipped, and GetSession later denies that challenge.
        byte[] challenge = PRNGHolder.get().bytes(Constants.CHALLENGE_LENGTH);
        Response response = getResponse(Encoded.of(new Encoded[] {
                Encoded.of(STATUS_OK),
                Encoded.of(challenge),
                Encoded.of(nonce),
        }));

        UserModel userModel = session.users().getUserById(session.getContext().getRealm(), userId);
        if (userModel == null) {
            logger.warn("requestChallenge: user not found");
            return response;
        }

        String identityString = userModel.getAttributeStream("olvid-identity").findFirst().orElse(null);
        if (identityString == null) {
            logger.warn("requestChallenge: user identity not found");
            return response;
        }

        InfinispanConnectionProvider provider = session.getProvider(InfinispanConnectionProvider.class);
        Cache<String, String> actionTokenCache = provider.getCache(InfinispanConnectionProvider.ACTION_TOKEN_CACHE);

        // Putting a value under an existing key replaces it, so reusing a nonce within 60 seconds
        // replaces the earlier challenge stored for it.
        actionTokenCache.put(EncodedChallenge.getCacheKey(nonce), new EncodedChallenge(userId, challenge).encode(), 60, TimeUnit.SECONDS);

        return response;
    }

    public static class EncodedChallenge {
        public final String userId;
        public final byte[] challenge;

        public EncodedChallenge(String userId, byte[] challenge) {
            this.userId = userId;
            this.challenge = challenge;
        }

        /**
         * The key is a fixed prefix plus the standard Base64 of the nonce. GetSession derives the
         * same key from the nonce it receives.
         */
        public static String getCacheKey(byte[] nonce) {
            return "challenge-" + Base64.getEncoder().encodeToString(nonce);
        }

        public String encode() {
            Encoded encoded = Encoded.of(new Encoded[] {
                    Encoded.of(userId),
                    Encoded.of(challenge),
            });
            return Base64.getEncoder().encodeToString(encoded.getBytes());
        }

        /**
         * Reverses encode: it decodes the Base64, then reads a two-element list of user id and
         * challenge. Malformed input throws, and GetSession treats that the same as a missing
         * challenge.
         */
        public static EncodedChallenge decode(String encodedChallenge) throws Exception {
            byte[] bytesEncodedChallenge = Base64.getDecoder().decode(encodedChallenge);
            Encoded[] list = new Encoded(bytesEncodedChallenge).decodeList();
            return new EncodedChallenge(list[0].decodeString(), list[1].decodeBytes());
        }
    }
}
