/*
 * Base for JSON handlers: entryPoint passes the request body to the subclass handler and converts
 * any exception into an internal-error reply, and protected helpers build the replies a handler
 * returns. Two error formats coexist: the Device helpers write a plain map holding a numeric error
 * and a message, and the others write a GenericReponseModel marked with the error status. Both
 * answer HTTP 200 and fall back to a bare 500 only when the mapper cannot serialize the reply.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

public abstract class AbstractEntryPoint {

    protected final KeycloakSession session;
    protected final EntityManager em;
    protected final ObjectMapper objectMapper;
    protected static final Logger logger = Logger.getLogger(AbstractEntryPoint.class);


    public AbstractEntryPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        this.session = session;
        this.em = em;
        this.objectMapper = objectMapper;
    }

    public Response entryPoint(byte[] postData) {
        try {
            return handler(postData);
        } catch (Exception e) {
            logger.error("Unexpected error occurred during EntryPoint handling:", e);
            // Unhandled failures are reported in the device format with code 1, not in the
            // GenericReponseModel format.
            return internalErrorDevice();
        }
    }

    abstract protected Response handler(byte[] postData);

    protected Response success() {
        try {
            // A success reply carries only a status field set to success.
            return Response.ok(objectMapper.writeValueAsBytes(Collections.singletonMap("status", "success")), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    protected Response permissionDeniedDevice() {
        // Both formats use the same code for the same meaning: 1 internal error, 2 permission
        // denied, 3 invalid request; 4, 6 and 8 occur only in the device format and 5 only in the
        // other.
        return createDeviceErrorResponse(2, "permission denied");
    }

    protected Response invalidRequestDevice() {
        return createDeviceErrorResponse(3, "invalid request");
    }

    protected Response identityAlreadyUploaded() {
        return createDeviceErrorResponse(4, "identity already uploaded, use override option");
    }

    protected Response identityWasRevoked() {
        return createDeviceErrorResponse(6, "Identity has been revoked");
    }

    protected Response identityNotUploadedYet() {
        return createDeviceErrorResponse(8, "Identity was not uploaded yet");
    }

    protected Response internalErrorDevice() {
        return createDeviceErrorResponse(1, "internal error");
    }

    private Response createDeviceErrorResponse(int errorCode, String message) {
        // Built as a HashMap, so the order of the two keys in the JSON is not fixed.
        Map<String, Object> response = new HashMap<>();
        response.put("error", errorCode);
        response.put("message", message);
        try {
            // Errors travel with status 200, so clients have to read the error field rather than
            // the HTTP status.
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    protected Response internalError() {
        return createErrorResponse(1, "internal error");
    }

    protected Response internalError(String message) {
        // The caller's message replaces the default text while the code stays 1;
        // invalidRequest(String) below does the same with code 3.
        return createErrorResponse(1, message);
    }

    protected Response permissionDenied() {
        return createErrorResponse(2, "permission denied");
    }

    protected Response badRealmType() {
        return createErrorResponse(5, "cannot access data for this realm");
    }

    protected Response invalidRequest() {
        return createErrorResponse(3, "invalid request");
    }

    protected Response invalidRequest(String message) {
        return createErrorResponse(3, message);
    }

    private Response createErrorResponse(int errorCode, String message) {
        GenericReponseModel response = new GenericReponseModel();
        response.setUpGenericResponseModel(null, new ResponseConstants().STATUS_ERROR, errorCode, message, false);
        try {
            // As in the device variant, the error rides in a 200 reply; only a serialization
            // failure changes the HTTP status.
            return Response.status(Response.Status.OK)
                    .entity(objectMapper.writeValueAsBytes(response))
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }
}
