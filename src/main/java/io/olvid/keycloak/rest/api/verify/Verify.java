/*
 * Checks a posted JWS signature against the current realm's keys and reports whether the signed
 * user details match a stored user. Every reply is HTTP 200 with an octet-stream body: a list
 * built with Encoded. If the request has no readable signature, the list holds the single byte -1.
 * Otherwise it holds byte 0 followed by a boolean. The boolean is true only when the signature
 * verifies, the payload names an existing user by id, and the payload identity equals that user's
 * "olvid-identity" attribute. Every other failure, including exceptions, yields false.
 */
package io.olvid.keycloak.rest.api.verify;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureVerifierContext;
import io.olvid.keycloak.datatypes.encoder.Encoded;
import io.olvid.keycloak.rest.api.AbstractEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureVerifierContext;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class Verify extends AbstractEntryPoint {
    protected static final Logger logger = Logger.getLogger(Verify.class);

    public Verify(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        // try to extract the signature
        String signature;

        try {
            JsonVerifyRequest verifyRequest = objectMapper.readValue(postData, JsonVerifyRequest.class);
            signature = verifyRequest.getSignature();
            // A missing signature field is turned into an exception so it takes the same error
            // path as an unparseable body.
            if (signature == null) {
                throw new Exception("Signature not found in request");
            }
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            // A request-format error is signalled by a one-element list holding byte -1, with no
            // boolean, still under status 200.
            return Response.ok(Encoded.of(new Encoded[]{Encoded.of(new byte[]{-1})}).getBytes(), MediaType.APPLICATION_OCTET_STREAM).build();
        }

        // check signature correctness
        try {
            // A malformed token throws here, is caught below, and produces the false result rather
            // than the -1 code.
            JWSInput input = new JWSInput(signature);
            String signatureKid = input.getHeader().getKeyId();

            // fetch key matching signature kid
            KeyWrapper key = null;
            // Keys come from the realm in the session context, not from the request. The first key
            // whose kid equals the header kid is used; when none matches, key stays null and the
            // reply is false.
            for (KeyWrapper keyCandidate : session.keys().getKeysStream(session.getContext().getRealm()).collect(Collectors.toList())) {
                if (keyCandidate.getKid().equals(signatureKid)) {
                    key = keyCandidate;
                    break;
                }
            }
            if (key != null) {
                SignatureVerifierContext verifierContext = new OlvidUserDetailsSignatureVerifierContext(key);
                // The verified bytes are the UTF-8 encoded signing input (header and payload as
                // sent), checked against the decoded signature with a verifier built from the
                // matched key.
                boolean success = verifierContext.verify(input.getEncodedSignatureInput().getBytes(StandardCharsets.UTF_8), input.getSignature());

                // success means the signature is valid
                if (success) {
                    // The payload is parsed only after the signature has passed, so unsigned
                    // content never reaches the user lookup.
                    OlvidUserDetails olvidUserDetails = objectMapper.readValue(input.readContentAsString(), OlvidUserDetails.class);
                    // An empty or null id, or a null identity, skips the lookup and gives false.
                    if (olvidUserDetails.getId() != null && !olvidUserDetails.getId().isEmpty() && olvidUserDetails.getIdentity() != null) {
                        UserModel user = session.users().getUserById(session.getContext().getRealm(), olvidUserDetails.getId());
                        if (user != null) {
                            String identityAttribute = user.getFirstAttribute("olvid-identity");
                            // Objects.equals makes a user without the attribute (null) fail to
                            // match, since identity is already known to be non-null.
                            if (Objects.equals(olvidUserDetails.getIdentity(), identityAttribute)) {
                                logger.debug("Identities match");
                                // Byte 0 followed by true is the only positive reply.
                                return Response.ok(Encoded.of(new Encoded[]{Encoded.of(new byte[]{0}), Encoded.of(true)}).getBytes(), MediaType.APPLICATION_OCTET_STREAM).build();
                            } else {
                                logger.warn("Identity mismatch: " + olvidUserDetails.getIdentity() + " vs. " + identityAttribute);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from parsing, key lookup, verification or user lookup are logged and fall
            // through to the false reply, not to an error code.
            logger.warn("Exception : ", e);
        }

        // invalid signature or unmatched identity
        return Response.ok(Encoded.of(new Encoded[]{Encoded.of(new byte[]{0}), Encoded.of(false)}).getBytes(), MediaType.APPLICATION_OCTET_STREAM).build();
    }
}
