/*
 * Device endpoint that lists the signed user details visible to the caller, optionally only those
 * created after a timestamp. When the realm's enableVisibilityCircles setting is off, it runs a
 * named query over the whole realm. When the setting is on, it finds the caller's circle and has
 * Search.switchQuery build the query text from the two base queries, then appends the timestamp
 * filter. Each stored detail is read as a JWS and its payload is decoded; entries that fail are
 * logged and skipped.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.listUsers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityUser;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidUser;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.listUsers.payload.ListUsersPayloadModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.listUsers.response.ListUsersResponseModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.search.Search;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;

public class ListUsers extends AbstractUserApiEntryPoint {

    protected static final Logger logger = Logger.getLogger(ListUsers.class);

    /**
     * Base text for the circle case: distinct users of the realm other than the caller,
     * left-joined to their circle rows. DISTINCT keeps a user with several circle rows from
     * appearing more than once.
     */
    public static final String SELECT_QUERY_WITH_CIRCLE = " SELECT  DISTINCT(ou)  FROM OlvidUser ou  LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = ou.userId  WHERE ou.realmId = :realmId  AND ou.userId != :userId ";
    /**
     * Base text with no circle join and no exclusion of the caller; only realmId appears in it.
     */
    public static final String SELECT_QUERY_ALL = "SELECT ou FROM OlvidUser ou WHERE ou.realmId = :realmId";
    /**
     * The filter is strict. With a timestamp of 1000, a user created at 1000 is left out and one
     * created at 1001 is returned. The leading space keeps it apart from the preceding clause when
     * appended.
     */
    public static final String AND_TIMESTAMP = " AND ou.creationTimestamp > :creationTimestamp ";

    public ListUsers(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        Long timestamp;
        try {
            ListUsersPayloadModel query = objectMapper.readValue(postData, ListUsersPayloadModel.class);
            // A null timestamp means no creation filter. A body that cannot be parsed is rejected
            // as an invalid request.
            timestamp = query.timestamp;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }
        try {
            ListUsersResponseModel response = new ListUsersResponseModel();
            response.users = new ArrayList<>();
            // The time is taken before the queries, so the client can send it back as its next
            // timestamp.
            response.timestamp = System.currentTimeMillis();

            boolean circleVisibility;
            try {
                // The third argument makes the setting false when it is not configured, so such
                // realms take the whole-realm path. A failure to read the setting is answered as
                // an invalid request.
                circleVisibility = OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "enableVisibilityCircles", false);
            } catch (Exception e) {
                logger.warn("Exception : ", e);
                return invalidRequestDevice();
            }

            if (circleVisibility) {
                TypedQuery<OlvidCircleVisibilityUser> queryCircleVisibilityUser;
                String circleId;

                queryCircleVisibilityUser = em.createNamedQuery("OlvidCircleVisibilityUser.getUserCircleVisibilityId", OlvidCircleVisibilityUser.class);
                queryCircleVisibilityUser.setParameter("realmId", authenticatedUserRealm.getId());
                queryCircleVisibilityUser.setParameter("id", authenticatedUser.getId());

                try {
                    circleId = queryCircleVisibilityUser.getSingleResult().getCircleVisibilityId();
                } catch (NoResultException ignored) {
                    // A caller with no circle row gets an empty id, which is passed to switchQuery
                    // like any other id.
                    circleId = "";
                }

                // circlesIds starts empty and is handed to switchQuery. It is then bound as the
                // circleIds parameter of the built query.
                List<String> circlesIds = new ArrayList<>();
                StringBuilder sb;
                sb = Search.switchQuery(em, authenticatedUserRealm.getId(), circleId, circlesIds, SELECT_QUERY_WITH_CIRCLE, SELECT_QUERY_ALL);
                if (timestamp != null)
                    sb.append(AND_TIMESTAMP);

                TypedQuery<OlvidUser> queryOlvidUser;

                queryOlvidUser = em.createQuery(sb.toString(), OlvidUser.class);
                queryOlvidUser.setParameter("realmId", authenticatedUserRealm.getId());
                queryOlvidUser.setParameter("circleIds", circlesIds);
                queryOlvidUser.setParameter("userId", authenticatedUser.getId());
                if (timestamp != null)
                    queryOlvidUser.setParameter("creationTimestamp", timestamp);

                List<OlvidUser> queryResultList = queryOlvidUser.getResultList();
                for (OlvidUser olvidUser : queryResultList) {
                    try {
                        // Only the payload of the stored JWS is decoded into the response entry.
                        JWSInput jwsInput = new JWSInput(olvidUser.getSignedDetails());
                        OlvidUserDetails olvidUserDetails = objectMapper.readValue(jwsInput.getContent(), OlvidUserDetails.class);
                        response.users.add(olvidUserDetails);
                    } catch (Exception e) {
                        // A bad record is skipped so the rest of the list is still returned.
                        logger.warn("Error parsing OlvidUser signed details", e);
                    }
                }
            } else {
                TypedQuery<OlvidUser> queryOlvidUser;
                if (timestamp == null) {
                    queryOlvidUser = em.createNamedQuery("OlvidUser.getAllByRealmId", OlvidUser.class);
                    queryOlvidUser.setParameter("realmId", authenticatedUserRealm.getId());
                } else {
                    queryOlvidUser = em.createNamedQuery("OlvidUser.getAllCreatedAfterByRealmId", OlvidUser.class);
                    queryOlvidUser.setParameter("realmId", authenticatedUserRealm.getId());
                    queryOlvidUser.setParameter("creationTimestamp", timestamp);
                }
                List<OlvidUser> queryResultList = queryOlvidUser.getResultList();
                for (OlvidUser olvidUser : queryResultList) {
                    try {
                        JWSInput jwsInput = new JWSInput(olvidUser.getSignedDetails());
                        response.users.add(objectMapper.readValue(jwsInput.getContent(), OlvidUserDetails.class));
                    } catch (Exception e) {
                        logger.warn("Error parsing OlvidUser signed details", e);
                    }
                }
            }

            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }

}
