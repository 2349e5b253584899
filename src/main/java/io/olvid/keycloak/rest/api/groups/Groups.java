/*
 * Answers an authenticated user's group sync request with JSON holding signed blobs for the user's
 * enabled groups, signed group deletions for the whole realm, and the user's own signed kicks. An
 * optional posted timestamp limits all three to changes after it. Without one, every group blob is
 * returned and revocations go back only a default maximum age. The response also carries the
 * server time read at the start of the request.
 */
package io.olvid.keycloak.rest.api.groups;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidGroupDao;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class Groups extends AbstractUserApiEntryPoint {

    public Groups(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        UserModel user = authResult.getUser();

        JsonGroupsRequest query = null;
        // A missing, empty or unparsable body leaves query null and is handled as a full sync, not
        // an error; parse failures are only logged.
        if (postData != null && postData.length > 0) {
            try {
                query = objectMapper.readValue(postData, JsonGroupsRequest.class);
            } catch (Exception e) {
                logger.warn("Unable to parse Groups post data. ", e);
            }
        }

        // if timestamp == null, we return all groups
        Long queryTimestamp = (query == null) ? null : query.getTimestamp();
        // Read once and used both as the response timestamp and as the base of the default
        // revocation window.
        long currentTimestamp = System.currentTimeMillis();

        try {
            JsonGroupsResponse response = new JsonGroupsResponse();
            response.currentTimestamp = currentTimestamp;

            List<String> signedGroupBlobs = new ArrayList<>();

            user.getGroupsStream()
                    .forEach(groupModel -> {
                        // Groups with no Olvid record, or disabled ones, are skipped. The
                        // timestamp test is strict: with timestamp 1000, a group last modified at
                        // 1000 is left out and one modified at 1001 is included.
                        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realm.getId(), groupModel.getId());
                        if (olvidGroup != null && olvidGroup.isEnabled()) {
                            if (queryTimestamp == null || queryTimestamp < olvidGroup.getLastModificationTimestamp()) {
                                signedGroupBlobs.add(olvidGroup.getSignedGroupBlob());
                            }
                        }
                    });

            // even if queryTimestamp is null, we will fetch group deletions/kicks for the last 60 days
            long earliestRevocationTimestamp = queryTimestamp != null ? queryTimestamp : currentTimestamp - Constants.DEFAULT_REVOCATION_LISTS_MAX_AGE_MILLIS;
            // Group deletions cover the whole realm.
            TypedQuery<String> q = em.createNamedQuery("OlvidGroupDeletion.getGroupDeletionList", String.class);
            // The same cutoff goes to both revocation queries. With no timestamp and current time
            // T, it is T minus DEFAULT_REVOCATION_LISTS_MAX_AGE_MILLIS; with timestamp 1000 it is
            // 1000.
            q.setParameter("realmId", realm.getId());
            q.setParameter("timestamp", earliestRevocationTimestamp);
            List<String> signedGroupDeletions = q.getResultList();

            TypedQuery<String> queryKicks = em.createNamedQuery("OlvidGroupMemberKicked.getGroupKickList", String.class);
            queryKicks.setParameter("realmId", realm.getId());
            // Unlike deletions, kicks are filtered to the requesting user.
            queryKicks.setParameter("userId", user.getId());
            queryKicks.setParameter("timestamp", earliestRevocationTimestamp);
            List<String> signedGroupKicks = queryKicks.getResultList();


            // Empty lists are not assigned, so those response fields keep their default values
            // instead of holding empty lists.
            if (!signedGroupBlobs.isEmpty()) {
                response.signedGroupBlobs = signedGroupBlobs;
            }
            if (!signedGroupDeletions.isEmpty()) {
                response.signedGroupDeletions = signedGroupDeletions;
            }
            if (!signedGroupKicks.isEmpty()) {
                response.signedGroupKicks = signedGroupKicks;
            }

            return Response
                    .ok(objectMapper.writeValueAsBytes(response), "application/json")
                    .build();
        } catch (Exception e) {
            // Any failure in the queries or in serialization is logged and returned as the base
            // class's internal error response, not thrown.
            logger.warn(e);
            return internalErrorDevice();
        }
    }
}
