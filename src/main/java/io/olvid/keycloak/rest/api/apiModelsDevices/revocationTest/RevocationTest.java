/*
 * Checks a nonce sent by a device against the "olvid-nonce" user attributes and replies with a
 * single byte. When the matching user is disabled and still bound to an identity, it also records
 * a disable-user revocation for that user through the configuration code. The reply is 1 when no
 * user holds the nonce or a disabled user was found. It stays 0 when the user is enabled, when the
 * session has no realm, or when the user model cannot be loaded.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.revocationTest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractEntryPoint;
import io.olvid.keycloak.rest.api.configuration.Configuration;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;

public class RevocationTest extends AbstractEntryPoint {
    protected static final Logger logger = Logger.getLogger(RevocationTest.class);

    public RevocationTest(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        JsonRevocationTestRequest request;
        try {
            request = objectMapper.readValue(postData, JsonRevocationTestRequest.class);
        } catch (Exception e) {
            logger.warn("Unable to parse revocationTest post data. ", e);
            return invalidRequestDevice();
        }
        // The default reply is 0, and it is replaced by 1 only in the cases below.
        byte[] response = new byte[]{0};

        // The query searches every attribute named "olvid-nonce" with no realm filter, and
        // getSingleResult expects exactly one match.
        TypedQuery<UserAttributeEntity> query = em.createQuery("SELECT attr FROM UserAttributeEntity attr WHERE attr.name = :name AND attr.value = :nonce", UserAttributeEntity.class).setParameter("name", "olvid-nonce").setParameter("nonce", request.getNonce());
        try {
            UserAttributeEntity userAttribute = query.getSingleResult();
            UserEntity userEntity = userAttribute.getUser();
            RealmModel realmModel = session.getContext().getRealm();

            if (!userEntity.isEnabled() && realmModel != null) {
                // user corresponding to the nonce is disabled
                try {
                    UserModel userModel = session.users().getUserById(realmModel, userEntity.getId());
                    if (userModel != null) {
                        String identity = Utils.getUserAttribute(userModel, "olvid-identity");
                        // Unbound users and users with no stored identity still get a 1 reply, but
                        // no revocation is generated for them.
                        if (identity != null && !Utils.isUnboundUser(userModel)) {
                            // generate a revocation test
                            ObjectMapper jsonObjectMapper = new ObjectMapper();
                            // A separate mapper is passed so that any JSON it writes leaves out
                            // null fields.
                            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                            Configuration.subProcessRevokeUsers(em, session, "revocationTest", realmModel.getName(), Collections.singletonList(userModel.getId()), Constants.REVOCATION_TYPE_DISABLE_USER, realmModel, jsonObjectMapper);
                        }
                        response = new byte[]{1};
                    }
                } catch (Exception e) {
                    // A failure while loading the user or generating the revocation returns an
                    // internal error instead of a byte reply.
                    return internalErrorDevice();
                }
            }
        } catch (NoResultException ignored) {
            // no user with that nonce
            response = new byte[]{1};
        }

        // The byte is sent raw as an octet stream; for example, a nonce held by an enabled user
        // gives [0], and a nonce held by nobody gives [1].
        return Response.ok(response, MediaType.APPLICATION_OCTET_STREAM).build();
    }
}
