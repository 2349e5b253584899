/*
 * Base for handlers that answer with binary Encoded payloads instead of JSON. entryPoint hands the
 * body to the subclass handler and turns any exception into the general-error status. Each status
 * helper wraps one status byte array in an Encoded list.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.datatypes.encoder.Encoded;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

public abstract class AbstractEngineEntryPoint {

    protected final KeycloakSession session;
    protected final EntityManager em;
    protected final ObjectMapper objectMapper;
    /**
     * Created from getClass(), so log lines name the concrete handler rather than this base class.
     */
    protected final Logger logger;

    // STATUSES
    public final static byte[] STATUS_OK = {0};
    public final static byte[] STATUS_PERMISSION_DENIED = new byte[]{14};
    public final static byte[] STATUS_PARSING_ERROR = new byte[]{-2};
    public final static byte[] STATUS_GENERAL_ERROR = new byte[]{-1};

    public AbstractEngineEntryPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        this.logger = Logger.getLogger(getClass());
        this.session = session;
        this.em = em;
        this.objectMapper = objectMapper;
    }

    public Response entryPoint(byte[] postData) {
        try {
            return handler(postData);
        } catch (Exception e) {
            logger.warn("Unexpected error occurred during entryPoint handling:", e);
            return generalError();
        }
    }

    abstract protected Response handler(byte[] postData);

    protected Response getResponse(Encoded response) {
        // Every outcome, errors included, is an HTTP 200 with an octet-stream body; callers tell
        // results apart by the status inside it.
        return Response.ok(response.getBytes(), MediaType.APPLICATION_OCTET_STREAM).build();
    }

    protected Response success() {
        // success() encodes a one-element list whose only item is the single byte 0; the other
        // helpers differ only in that byte.
        return getResponse(Encoded.of(new Encoded[]{Encoded.of(STATUS_OK)}));
    }

    protected Response permissionDenied() {
        return getResponse(Encoded.of(new Encoded[]{Encoded.of(STATUS_PERMISSION_DENIED)}));
    }

    protected Response generalError() {
        return getResponse(Encoded.of(new Encoded[]{Encoded.of(STATUS_GENERAL_ERROR)}));
    }

    protected Response parsingError() {
        return getResponse(Encoded.of(new Encoded[]{Encoded.of(STATUS_PARSING_ERROR)}));
    }
}
