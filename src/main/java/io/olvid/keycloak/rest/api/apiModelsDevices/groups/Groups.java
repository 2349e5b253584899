/*
 * Device endpoint that returns the caller's group state since an optional timestamp. It collects
 * the signed blobs of the enabled groups the caller belongs to that changed after that timestamp.
 * It adds realm-wide group deletions and this user's kicks since a revocation cut-off. These are
 * returned with the server time read at the start of the call, so the device can send that time
 * back next time. A body that is empty or fails to parse counts as having no timestamp, which
 * returns every enabled group.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.groups;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidGroupDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.groups.payload.JsonGroupsPayloadModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.groups.response.JsonGroupsResponseModel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class Groups extends AbstractUserApiEntryPoint {
    public Groups(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        JsonGroupsPayloadModel query = null;
        if (postData != null && postData.length > 0) {
            try {
                query = objectMapper.readValue(postData, JsonGroupsPayloadModel.class);
            } catch (Exception e) {
                // A parse error leaves query null, so the call goes on as a full reload instead of
                // failing.
                logger.warn("Unable to parse Groups post data. ", e);
                // nevermind
            }
        }
        Long queryTimestamp = query == null ? null : query.getTimestamp();
        // This time is read before any query runs. An entry modified during this call therefore
        // gets a later timestamp and is returned on the next call rather than missed.
        long currentTimestamp = System.currentTimeMillis();

        // always reload user for group query as user groups might change
        UserModel user = session.users().getUserById(authenticatedUserRealm, authenticatedUser.getId());
        // if the user was flagged as unbound, they might have joined olvid groups => force bind & group reload
        if (Utils.isUnboundUser(user)) {
            // Removing the attribute clears the flag tested just above, so later calls skip this
            // branch.
            user.setAttribute("olvid-unbound", null);
            Utils.updateUserSignedDetailsAndAssociatedGroups(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
        }
        try {
            JsonGroupsResponseModel response = new JsonGroupsResponseModel();
            response.setCurrentTimestamp(currentTimestamp);

            List<String> signedGroupBlobs = new ArrayList<>();
            authenticatedUser.getGroupsStream()
                    .forEach(groupModel -> {
                        // Only Keycloak groups that have an enabled Olvid group record in this
                        // realm are counted; the others are skipped.
                        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, authenticatedUserRealm.getId(), groupModel.getId());
                        if (olvidGroup != null && olvidGroup.isEnabled()) {
                            // The comparison is strict. With a query timestamp of 5000, a group
                            // last modified at 5000 is left out and one modified at 5001 is sent.
                            if (queryTimestamp == null || queryTimestamp < olvidGroup.getLastModificationTimestamp()) {
                                signedGroupBlobs.add(olvidGroup.getSignedGroupBlob());
                            }
                        }
                    });

            // without a query timestamp, look back 60 days
            long earliestRevocationTimestamp = queryTimestamp != null ? queryTimestamp : (currentTimestamp - Constants.DEFAULT_REVOCATION_LISTS_MAX_AGE_MILLIS);


            // Deletions are fetched for the whole realm, while kicks below are limited to this
            // user.
            TypedQuery<String> q = em.createNamedQuery("OlvidGroupDeletion.getGroupDeletionList", String.class);
            q.setParameter("realmId", authenticatedUserRealm.getId());
            // Deletions and kicks share one cut-off: the client's timestamp when given, otherwise
            // the default maximum age counted back from now.
            q.setParameter("timestamp", earliestRevocationTimestamp);
            List <String> signedGroupDeletions = q.getResultList();

            TypedQuery<String> queryKicks = em.createNamedQuery("OlvidGroupMemberKicked.getGroupKickList", String.class);
            queryKicks.setParameter("realmId", authenticatedUserRealm.getId());
            queryKicks.setParameter("userId", authenticatedUser.getId());
            queryKicks.setParameter("timestamp", earliestRevocationTimestamp);
            List <String> signedGroupKicks = queryKicks.getResultList();


            // Each list is set only when it is non-empty, so an empty result leaves that response
            // field at its default.
            if (!signedGroupBlobs.isEmpty()) {
                response.setSignedGroupBlobs(signedGroupBlobs);
            }
            if (!signedGroupDeletions.isEmpty()) {
                response.setSignedGroupDeletions(signedGroupDeletions);
            }
            if (!signedGroupKicks.isEmpty()) {
                response.setSignedGroupKicks(signedGroupKicks);
            }

            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json")
                    .build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }
}
