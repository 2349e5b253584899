package io.olvid.keycloak.rest.api.getData;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidData;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Base64;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

/**
 * Serves a stored data item (a group photo) to an authenticated user of the realm.
 * The request body is the raw uid bytes, as carried in the signed group blob (photoUid); the reply
 * is the stored payload as application/octet-stream, still encrypted with the key that the group
 * blob carries next to the uid. An empty body or an unknown uid gets the device error 3.
 */
public class GetData extends AbstractUserApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(GetData.class);

    public GetData(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        if (postData == null || postData.length == 0) {
            return invalidRequestDevice();
        }

        TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getByUid", OlvidData.class);
        q.setParameter("realmId", authenticatedUserRealm.getId());
        q.setParameter("dataUid", Base64.getEncoder().encodeToString(postData));
        OlvidData olvidData;
        try {
            olvidData = q.getSingleResult();
        } catch (NoResultException e) {
            logger.warn("getData: no data for this uid");
            return invalidRequestDevice();
        }
        if (olvidData.getData() == null) {
            return invalidRequestDevice();
        }
        return Response.ok(olvidData.getData(), MediaType.APPLICATION_OCTET_STREAM).build();
    }
}
