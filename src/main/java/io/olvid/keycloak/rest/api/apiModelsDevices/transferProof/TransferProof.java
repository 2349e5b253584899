/*
 * Signs a transfer proof for the authenticated user: it reads a session id and a SAS from the JSON
 * body, adds the user's stored Olvid identity and Keycloak id, and returns that JSON as a JWS
 * signed with the realm's signer context. handler runs these steps in order and stops at the first
 * failure, each with its own device error reply: an unparsable or incomplete body, no identity
 * attribute, no signer for the realm, or any later exception.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.transferProof;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.payload.TransferProofPayloadModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.response.TransferProofJson;
import io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.response.TransferProofResponseModel;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.KeycloakSession;

public class TransferProof extends AbstractUserApiEntryPoint {

    protected static final Logger logger = Logger.getLogger(TransferProof.class);

    public TransferProof(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * Answers 200 with a JSON body whose signature field holds the JWS; the signed payload is the
     * rebuilt TransferProofJson, not the raw request, so extra client fields never enter the
     * proof.
     */
    @Override
    protected Response handler(byte[] postData) {
        try {
            // Assigned inside the inner try so that parse errors get the invalid-request reply
            // rather than the generic internal error of the outer catch.
            String sessionId, sas;

            // parse json
            try {
                TransferProofPayloadModel request = objectMapper.readValue(postData, TransferProofPayloadModel.class);

                sessionId = request.getSessionId();
                sas = request.getSas();

                // Only a missing or JSON null value is rejected here; the values are not otherwise
                // checked.
                if (sessionId == null || sas == null) {
                    return invalidRequestDevice();
                }
            } catch (Exception e) {
                logger.warn("Exception : ", e);
                return invalidRequestDevice();
            }

            // The identity comes from the user's stored attribute, not from the request, so a user
            // without one gets a distinct reply.
            String identity = Utils.getUserAttribute(authenticatedUser, "olvid-identity");
            if (identity == null) {
                return identityNotUploadedYet();
            }
            // Built per request for the user's realm; null means no signer could be set up.
            OlvidUserDetailsSignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, authenticatedUserRealm);

            if (signatureSignerContext == null) {
                return internalErrorDevice();
            }

            TransferProofJson transferProofJson = new TransferProofJson();
            transferProofJson.session_id = sessionId;
            transferProofJson.sas = sas;
            transferProofJson.identity = identity;
            transferProofJson.keycloak_id = authenticatedUser.getId();

            TransferProofResponseModel response = new TransferProofResponseModel();
            JWSBuilder jwsBuilder = new JWSBuilder();

            // JWSBuilder takes the JSON bytes as content and sign returns the compact encoded JWS
            // string.
            response.setSignature(jwsBuilder.content(objectMapper.writeValueAsBytes(transferProofJson)).sign(signatureSignerContext));

            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }
}
