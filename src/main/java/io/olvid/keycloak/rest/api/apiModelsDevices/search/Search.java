/*
 * Answers a device's user-directory search: the posted filter terms become JPQL queries over the
 * realm's users, capped at a per-realm result limit, and each hit is returned with name, position,
 * company and identity. handler reads three realm settings (result limit, whether not-activated
 * users are included, whether visibility circles apply) and runs a page query from buildQuery.
 * When that page is full it runs a count query; when it is not, a second query for not-activated
 * users fills the remaining slots. With circles enabled, switchQuery finds the circles the caller
 * may see, appends the matching restriction to the base query text and fills the list that the
 * builders bind as :circleIds. The builders append text in a fixed order: base query, any circle
 * clause, one filter clause per non-blank term, then ORDER BY for select queries.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.search;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityUser;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * The caller (authenticatedUser), its realm (authenticatedUserRealm), em and objectMapper are not
 * declared here; they come from the superclass, and every query builder below relies on em.
 */
public class Search extends AbstractUserApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(Search.class);

    /**
     * Counts enabled realm users other than the caller that have an 'olvid-identity' attribute and
     * no 'olvid-unbound' attribute with a non-null value. The text ends open so switchQuery can
     * append the clause that uses the ocvu join. COUNT(DISTINCT u) is needed because the attribute
     * and circle joins can produce several rows for one user.
     */
    public static final String COUNT_QUERY_WITH_CIRCLE =
            "SELECT  COUNT(DISTINCT u) " +
                    " FROM UserEntity u " +
                    " JOIN u.attributes attr_id " +
                    " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
                    " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
                    " WHERE u.realmId = :realmId " +
                    " AND u.id != :userId " +
                    " AND u.enabled = true " +
                    " AND attr_unbound.value is null " +
                    " AND attr_id.name = 'olvid-identity' ";

    /**
     * Same users as COUNT_QUERY_WITH_CIRCLE, plus a second attribute join, attr_full, which the
     * appended QUERY_FILTER clauses narrow to the 'olvid-search' attribute.
     */
    public static final String COUNT_QUERY_FILTERED_WITH_CIRCLE =
            "SELECT  COUNT(DISTINCT u) " +
                    " FROM UserEntity u " +
                    " JOIN u.attributes attr_id " +
                    " JOIN u.attributes attr_full " +
                    " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
                    " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
                    " WHERE u.realmId = :realmId " +
                    " AND u.id != :userId " +
                    " AND u.enabled = true " +
                    " AND attr_unbound.value is null " +
                    " AND attr_id.name = 'olvid-identity' ";

    /**
     * Page query over the same users as COUNT_QUERY_WITH_CIRCLE; switchQuery appends the circle
     * clause and buildQuery then appends QUERY_ORDER. DISTINCT removes the duplicate rows the
     * joins create.
     */
    public static final String SELECT_QUERY_WITH_CIRCLE =
            "SELECT  DISTINCT u " +
                    " FROM UserEntity u " +
                    " JOIN u.attributes attr_id " +
                    " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
                    " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
                    " WHERE u.realmId = :realmId " +
                    " AND u.id != :userId " +
                    " AND u.enabled = true " +
                    " AND attr_unbound.value is null " +
                    " AND attr_id.name = 'olvid-identity' ";

    /**
     * Filtered page query with circles. The circle clause must come before the filter clauses and
     * ORDER BY, which is the order buildQuery appends them in.
     */
    public static final String SELECT_QUERY_FILTERED_WITH_CIRCLE =
            "SELECT  DISTINCT u " +
                    " FROM UserEntity u " +
                    " JOIN u.attributes attr_id " +
                    " JOIN u.attributes attr_full " +
                    " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
                    " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
                    " WHERE u.realmId = :realmId " +
                    " AND u.id != :userId " +
                    " AND u.enabled = true " +
                    " AND attr_unbound.value is null " +
                    " AND attr_id.name = 'olvid-identity' ";


    /**
     * Keeps only users whose circle row points into the visible circle list. A user with no
     * OlvidCircleVisibilityUser row has a null ocvu.circleVisibilityId, so the IN test fails and
     * that user is left out.
     */
    public static final String AND_USERS_IN_CIRCLE = " AND ocvu.circleVisibilityId in :circleIds ";
    /**
     * Also admits users with no circle row, whose left-joined circleVisibilityId is null.
     * switchQuery chooses this variant when a SEE_CONTACT rule applies to those users.
     */
    public static final String AND_USERS_IN_CIRCLE_AND_USERS_FROM_DEFAULT_CIRCLE = " AND (ocvu.circleVisibilityId in :circleIds " +
            " OR ocvu.circleVisibilityId is null) ";

    /**
     * A "not activated" user is any enabled user of the realm outside the subquery set. That set is the
     * users that have an 'olvid-identity' attribute and no 'olvid-unbound' value.
     */
    public static final String SELECT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE = " SELECT  DISTINCT u " +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Filtered not-activated page with circles. The attr_full join, limited by QUERY_FILTER to
     * 'olvid-search', means a user needs a matching search attribute to appear. The attr_id join
     * has no name condition here, so it only requires that the user has at least one attribute
     * row.
     */
    public static final String SELECT_QUERY_FILTERED_NOT_ACTIVATED_WITH_CIRCLE = " SELECT  DISTINCT u " +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " JOIN u.attributes attr_full " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * The text is identical to SELECT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE. For unfiltered
     * searches, buildQueryWithUnActivatedUsersWithCircle passes this one as the circle variant and
     * the other as the no-circle variant.
     */
    public static final String SELECT_QUERY_NOT_ACTIVATED_WITH_CIRCLE = " SELECT  DISTINCT u " +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Counts not-activated users by starting from the visibility rules rather than from the circle
     * list. It takes the realm's rules from :circleId that have visibility 'SEE_CONTACT' and joins
     * them to the members of each rule's target circle; when the target is null, it joins them to
     * every circle membership row. It binds a single :circleId rather than :circleIds, and
     * switchQuery adds nothing to it.
     */
    public static final String COUNT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE = " SELECT  COUNT(DISTINCT u) " +
            " FROM OlvidCircleVisibilityRules ocvr " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on (ocvr.circleVisibilityId2To = ocvu.circleVisibilityId or ocvr.circleVisibilityId2To is null) LEFT JOIN UserEntity u on u.id = ocvu.userId " +
            " JOIN u.attributes attr_id " +
            " WHERE ocvr.realmId = :realmId " +
            " AND ocvr.circleVisibilityId1From = :circleId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND ocvr.visibility = 'SEE_CONTACT'" +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Filtered form of COUNT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE. Its inner attr_full join lets
     * the appended QUERY_FILTER clauses require a matching 'olvid-search' value.
     */
    public static final String COUNT_QUERY_FILTERED_NOT_ACTIVATED_WITH_CIRCLE = " SELECT  COUNT(DISTINCT u) " +
            " FROM OlvidCircleVisibilityRules ocvr " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on (ocvr.circleVisibilityId2To = ocvu.circleVisibilityId or ocvr.circleVisibilityId2To is null) LEFT JOIN UserEntity u on u.id = ocvu.userId " +
            " JOIN u.attributes attr_id " +
            " JOIN u.attributes attr_full " +
            " WHERE ocvr.realmId = :realmId " +
            " AND ocvr.circleVisibilityId1From = :circleId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND ocvr.visibility = 'SEE_CONTACT'" +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Count of activated users without any circle restriction. It is used when circles are
     * disabled, or when switchQuery receives a null circleId.
     */
    public static final String COUNT_QUERY_ALL =
            "SELECT  COUNT(DISTINCT u) " +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND attr_unbound.value is null " +
            " AND attr_id.name = 'olvid-identity' ";

    /**
     * Filtered count without circles. Unlike the select queries it gets no ORDER BY, since it
     * returns a single number.
     */
    public static final String COUNT_QUERY_FILTERED =
            "SELECT COUNT(DISTINCT u)" +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " JOIN u.attributes attr_full " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND attr_unbound.value is null " +
            " AND attr_id.name = 'olvid-identity' ";


    /**
     * Unfiltered page of activated users without circles; buildQuery appends only QUERY_ORDER to
     * it.
     */
    public static final String SELECT_QUERY_ALL =
            "SELECT DISTINCT u FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND attr_unbound.value is null " +
            " AND attr_id.name = 'olvid-identity' ";

    /**
     * Filtered page of activated users without circles; filter clauses and then QUERY_ORDER follow
     * it.
     */
    public static final String SELECT_QUERY_FILTERED =
            "SELECT  DISTINCT u " +
                    " FROM UserEntity u " +
                    " JOIN u.attributes attr_id " +
                    " JOIN u.attributes attr_full " +
                    " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
                    " WHERE u.realmId = :realmId " +
                    " AND u.id != :userId " +
                    " AND u.enabled = true " +
                    " AND attr_unbound.value is null " +
                    " AND attr_id.name = 'olvid-identity' ";

    /**
     * Unfiltered not-activated page without circles. It has no attribute join, so users with no
     * attributes at all also match.
     */
    public static final String SELECT_QUERY_ALL_NOT_ACTIVATED = " SELECT DISTINCT u FROM UserEntity u " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Filtered not-activated page without circles. Because attr_full is an inner join, a user
     * needs an 'olvid-search' attribute matching every term to appear.
     */
    public static final String SELECT_QUERY_FILTERED_NOT_ACTIVATED = " SELECT  DISTINCT u " +
            " FROM UserEntity u " +
            " JOIN u.attributes attr_id " +
            " JOIN u.attributes attr_full " +
            " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Count matching SELECT_QUERY_ALL_NOT_ACTIVATED. It has no attribute join, so users without
     * attributes are counted too.
     */
    public static final String COUNT_QUERY_ALL_NOT_ACTIVATED = " SELECT COUNT(DISTINCT u) FROM UserEntity u " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Here attr_full is a left join, but the QUERY_FILTER conditions sit in WHERE and still
     * require a matching 'olvid-search' row for each non-blank term. If every term is blank, no
     * clause is added and all not-activated users are counted.
     */
    public static final String COUNT_QUERY_FILTERED_NOT_ACTIVATED = " SELECT COUNT(DISTINCT u) FROM UserEntity u " +
            " LEFT JOIN u.attributes attr_full " +
            " WHERE u.realmId = :realmId " +
            " AND u.id != :userId " +
            " AND u.enabled = true " +
            " AND u.id not in (" +
            " SELECT u.id FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
            " AND u.enabled = true " +
            " WHERE u.realmId = :realmId " +
            " AND attr_unbound.value is null " +
            " AND (attr.name = 'olvid-identity'))";

    /**
     * Template for one filter term. The builders replace '?' with s0, s1, … so ':?' becomes a
     * named parameter such as ':s0'. Every term is ANDed against the same attr_full alias, so a
     * single 'olvid-search' value must contain all the terms.
     */
    public static final String QUERY_FILTER =
            " AND ( attr_full.name = 'olvid-search'" +
                    " AND attr_full.value LIKE :?) ";

    /**
     * Sorts by last name, then first name. It is appended only to the select queries, after any
     * circle and filter clauses, because ORDER BY must close the statement.
     */
    public static final String QUERY_ORDER = " ORDER BY u.lastName ASC, u.firstName ASC ";

    /**
     * Passes the session, entity manager and JSON mapper to the base entry point; the builders
     * here read em and objectMapper from there.
     */
    public Search(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * Request flow: parse the filters, read the realm settings, run the page query, then either a
     * count query or the not-activated query, and finally split the hits into activated and
     * not-activated result lists. An unreadable body or a failing settings read is answered with
     * invalidRequestDevice; a failure after that is answered with internalErrorDevice.
     */
    @Override
    protected Response handler(byte[] postData) {
        String userId = authenticatedUser.getId();

        List<String> filters;
        try {
            // The body must map onto JsonSearchRequest, and any parse failure returns
            // invalidRequestDevice. A null filter list is accepted, because every builder treats
            // null like an empty list.
            JsonSearchRequest query = objectMapper.readValue(postData, JsonSearchRequest.class);
            filters = query.filter;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }

        int searchResultCount;
        try {
            // Per-realm result limit, falling back to Constants.SEARCH_COUNT_LIMIT. It caps the
            // page query and also the combined list of activated and not-activated hits.
            searchResultCount = OlvidConfigurationDao.getIntConfiguration(em, authenticatedUserRealm.getId(), "searchResultCount", Constants.SEARCH_COUNT_LIMIT);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }

        boolean searchIncludeNotActivatedUsers;
        try {
            // When false, the second query never runs, and hits without a usable identity are
            // dropped from the response.
            searchIncludeNotActivatedUsers = OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "isSearchIncludeNotActivatedUsers", false);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }

        boolean circleVisibility;
        try {
            // Chooses between the circle-aware query variants and the plain ones for this realm.
            circleVisibility = OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "enableVisibilityCircles", false);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }

        try {
            // get data
            JsonSearchResponse response = new JsonSearchResponse();
            // results is created up front so the mapping loops can add to it directly.
            // resultsUnactivatedUsers stays null until the first not-activated hit arrives.
            response.setResults(new ArrayList<>());

            if (circleVisibility) {
                // get authenticated user circle id
                TypedQuery<OlvidCircleVisibilityUser> queryCircleVisibilityUser = em.createNamedQuery("OlvidCircleVisibilityUser.getUserCircleVisibilityId",
                        OlvidCircleVisibilityUser.class);
                queryCircleVisibilityUser.setParameter("realmId", authenticatedUserRealm.getId());
                queryCircleVisibilityUser.setParameter("id", userId);

                String circleId;
                try {
                    // A caller with no circle row gets the empty string, which switchQuery treats
                    // as the default circle. circleId is therefore never null in this branch, so
                    // the circle variants are the ones built.
                    circleId = queryCircleVisibilityUser.getSingleResult().getCircleVisibilityId();
                } catch (NoResultException e) {
                    circleId = "";
                }

                // build query with circles
                TypedQuery<UserEntity> queryWithCircle = buildQuery(authenticatedUserRealm.getId(), userId, searchResultCount, filters, circleId);
                // buildQuery returns null only when em.createQuery rejects the assembled text.
                if (queryWithCircle == null) {
                    // Error
                    return internalErrorDevice();
                }
                List<UserEntity> queryResultList = queryWithCircle.getResultList();
                // A page shorter than the limit already holds every match, so its size is the
                // exact count and no count query is needed. Example: with a limit of 20 and 15
                // hits, the count is 15 and 5 slots remain for not-activated users.
                if (queryResultList.size() < searchResultCount) {
                    // do second request : not activated users
                    response.setCount((long) queryResultList.size());

                    if (searchIncludeNotActivatedUsers) {
                        // Failures while fetching not-activated users are logged at info level and
                        // swallowed. The search then answers with whatever has been gathered so
                        // far instead of returning an error.
                        try {
                            TypedQuery<UserEntity> queryUnactivatedUsers;
                            // The limit passed is the number of free slots; with a limit of 20 and
                            // 15 activated hits, at most 5 not-activated users are fetched.
                            queryUnactivatedUsers = buildQueryWithUnActivatedUsersWithCircle(authenticatedUserRealm.getId(), userId, searchResultCount - queryResultList.size(), filters, circleId);
                            if (queryUnactivatedUsers == null) {
                                // Error
                                return internalErrorDevice();
                            }

                            List<UserEntity> queryResultUnactivatedUsersList;
                            queryResultUnactivatedUsersList = queryUnactivatedUsers.getResultList();
                            if (!queryResultUnactivatedUsersList.isEmpty()) {
                                queryResultList.addAll(queryResultUnactivatedUsersList);
                                // The combined list reaches the limit only when the second query
                                // filled every free slot, so more not-activated users may exist
                                // and a real count is run. With a limit of 20, 15 + 5 triggers the
                                // count query, while 15 + 3 simply reports 3.
                                if (queryResultList.size() == searchResultCount) {
                                    TypedQuery<Long> countQueryWithUnActivatedUsers = buildCountQueryWithUnActivatedUsersWithCircle(authenticatedUserRealm.getId(), userId, filters, circleId);
                                    response.setCountUnactivatedUsers(countQueryWithUnActivatedUsers.getSingleResult());
                                } else {
                                    response.setCountUnactivatedUsers((long) queryResultUnactivatedUsersList.size());
                                }
                            }
                        } catch (Exception e) {
                            logger.info(e.getMessage());
                        }
                    }

                } else {
                    // do second request : full count query
                    TypedQuery<Long> countQuery = buildCountQueryWithCircle(authenticatedUserRealm.getId(), userId, filters, circleId);
                    // The page is full, so its size says nothing about the total; a separate count
                    // without a limit supplies it.
                    response.setCount(countQuery.getSingleResult());
                }

                // Turns each entity into an OlvidUserDetails. Names come from the entity, and
                // position, company and identity come from the attributes with those names.
                for (UserEntity entity : queryResultList) {
                    OlvidUserDetails userDetails = new OlvidUserDetails();
                    userDetails.setId(entity.getId());
                    userDetails.setFirstname(entity.getFirstName());
                    userDetails.setLastname(entity.getLastName());
                    for (UserAttributeEntity attr : entity.getAttributes()) {
                        if (attr.getName() != null) {
                            switch (attr.getName()) {
                                case "olvid-position":
                                    userDetails.setPosition(attr.getValue());
                                    break;
                                case "olvid-company":
                                    userDetails.setCompany(attr.getValue());
                                    break;
                                case "olvid-identity":
                                    try {
                                        // The identity is kept only if it decodes with the basic
                                        // Base64 decoder; a value in the URL-safe alphabet, for
                                        // example, throws and is skipped. The break inside the
                                        // catch leaves the switch, so the identity stays null.
                                        Base64.getDecoder().decode(attr.getValue());
                                    } catch (IllegalArgumentException e) {
                                        break;
                                    }
                                    userDetails.setIdentity(attr.getValue());
                                    break;
                            }
                        }
                    }

                    // A hit without a usable identity goes to the not-activated list, or is
                    // dropped when that setting is off. This also covers hits from the activated
                    // query whose identity failed to decode.
                    if (userDetails.getIdentity() == null) {
                        if (searchIncludeNotActivatedUsers) {
                            // The not-activated list is created lazily, so it stays null in the
                            // JSON-bound response when there are no such hits.
                            if (response.resultsUnactivatedUsers == null) {
                                response.setResultsUnactivatedUsers(new ArrayList<>());
                            }
                            response.resultsUnactivatedUsers.add(userDetails);
                        }
                    } else {
                        response.results.add(userDetails);
                    }
                }
            } else {
                // build first query
                TypedQuery<UserEntity> query = buildQuery(authenticatedUserRealm.getId(), userId, searchResultCount, filters, null);
                if (query == null) {
                    // Error
                    return internalErrorDevice();
                }
                List<UserEntity> queryResultList = query.getResultList();
                if (queryResultList.size() < searchResultCount) {
                    // do second request : not activated users
                    response.setCount((long) queryResultList.size());

                    // Unlike the circle branch, this step has no local catch. A failure here
                    // reaches the outer catch and is answered with internalErrorDevice, and
                    // buildQueryWithUnActivatedUsers never returns null.
                    if (searchIncludeNotActivatedUsers) {
                        TypedQuery<UserEntity> queryUnactivatedUsers;
                        queryUnactivatedUsers = buildQueryWithUnActivatedUsers(authenticatedUserRealm.getId(), userId, searchResultCount - queryResultList.size(), filters);

                        List<UserEntity> queryResultUnactivatedUsersList;
                        queryResultUnactivatedUsersList = queryUnactivatedUsers.getResultList();
                        if (!queryResultUnactivatedUsersList.isEmpty()) {
                            queryResultList.addAll(queryResultUnactivatedUsersList);
                            // Same rule as the circle branch: a full combined list triggers an
                            // exact count of not-activated users, and otherwise the fetched size
                            // is the count.
                            if (queryResultList.size() == searchResultCount) {
                                TypedQuery<Long> countQueryWithUnActivatedUsers = buildCountQueryWithUnActivatedUsers(authenticatedUserRealm.getId(), userId, filters);
                                response.setCountUnactivatedUsers(countQueryWithUnActivatedUsers.getSingleResult());
                            } else {
                                response.setCountUnactivatedUsers((long) queryResultUnactivatedUsersList.size());
                            }
                        }
                    }

                } else {
                    // do second request : full count query
                    TypedQuery<Long> countQuery = buildCountQuery(authenticatedUserRealm.getId(), userId, filters);
                    response.setCount(countQuery.getSingleResult());
                }

                // Same mapping and routing as in the circle branch: a decodable 'olvid-identity'
                // marks a hit as activated.
                for (UserEntity entity : queryResultList) {
                    OlvidUserDetails userDetails = new OlvidUserDetails();
                    userDetails.setId(entity.getId());
                    userDetails.setFirstname(entity.getFirstName());
                    userDetails.setLastname(entity.getLastName());
                    for (UserAttributeEntity attr : entity.getAttributes()) {
                        if (attr.getName() != null) {
                            switch (attr.getName()) {
                                case "olvid-position":
                                    userDetails.setPosition(attr.getValue());
                                    break;
                                case "olvid-company":
                                    userDetails.setCompany(attr.getValue());
                                    break;
                                case "olvid-identity":
                                    try {
                                        Base64.getDecoder().decode(attr.getValue());
                                    } catch (IllegalArgumentException e) {
                                        break;
                                    }
                                    userDetails.setIdentity(attr.getValue());
                                    break;
                            }
                        }
                    }

                    if (userDetails.getIdentity() == null) {
                        if (searchIncludeNotActivatedUsers) {
                            if (response.resultsUnactivatedUsers == null) {
                                response.setResultsUnactivatedUsers(new ArrayList<>());
                            }
                            response.resultsUnactivatedUsers.add(userDetails);
                        }
                    } else {
                        response.results.add(userDetails);
                    }
                }

            }
            // The response is serialized with the same ObjectMapper that parsed the request. Any
            // exception from the queries or the serialization ends in the catch below.
            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }


    // Builds the base query and restricts it to the circles the user can see
    public static StringBuilder switchQuery(EntityManager em, String realmId, String circleId, List<String> circlesIds, String queryWithCircle, String queryWithoutCircle) {
        // circlesIds is an output parameter. The caller passes an empty list and afterwards binds
        // it as :circleIds, so it must be filled here. A null circleId selects the plain query and
        // leaves the list empty, which matches the callers binding :circleIds only when circleId
        // is non-null.
        StringBuilder sb = new StringBuilder();
        if (circleId == null) {
            sb.append(queryWithoutCircle);
        } else {
            TypedQuery<OlvidCircleVisibility> queryCircleVisibilitySeeContact;
            // A real circle id looks up the circles that its SEE_CONTACT rules reach. The empty
            // string, used for a caller without a circle row, runs the default-circle lookup,
            // which is keyed by realm only.
            if (!circleId.isEmpty()) {
                queryCircleVisibilitySeeContact = em.createNamedQuery("OlvidCircleVisibility.getCircleForRuleSeeContactFromCircleId",
                        OlvidCircleVisibility.class);
                queryCircleVisibilitySeeContact.setParameter("realmId", realmId);
                queryCircleVisibilitySeeContact.setParameter("circleId", circleId);
            } else {
                queryCircleVisibilitySeeContact = em.createNamedQuery("OlvidCircleVisibility.getCircleForRuleSeeContactDefaultCircle",
                        OlvidCircleVisibility.class);
                queryCircleVisibilitySeeContact.setParameter("realmId", realmId);
            }
            List<OlvidCircleVisibility> queryCircleCanBeSee = queryCircleVisibilitySeeContact.getResultList();
            // Only the ids are kept; they become the values tested by 'ocvu.circleVisibilityId in
            // :circleIds'.
            circlesIds.addAll(queryCircleCanBeSee.stream().map(OlvidCircleVisibility::getId).collect(Collectors.toList()));

            try {
                TypedQuery<OlvidCircleVisibilityRules> queryCircleVisibilityDefaultCircleSeeContact = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromDefaultCircleSeeContact",
                        OlvidCircleVisibilityRules.class);
                queryCircleVisibilityDefaultCircleSeeContact.setParameter("realmId", realmId);
                queryCircleVisibilityDefaultCircleSeeContact.setParameter("circleId", circleId);
                // The base text goes in before the rule is probed, so the circle clause appended
                // next follows it directly and comes before any filter or ORDER BY text the caller
                // appends.
                sb.append(queryWithCircle);

                try {
                    // If the named query finds one rule, the variant that also admits users
                    // without a circle row is used. No rule raises NoResultException and falls
                    // through to the default-circle check below.
                    queryCircleVisibilityDefaultCircleSeeContact.getSingleResult();
                    sb.append(Search.AND_USERS_IN_CIRCLE_AND_USERS_FROM_DEFAULT_CIRCLE);
                } catch (NoResultException e) {
                    final String circleDefaultRule;
                    // For a caller in the default circle, the rule between default-circle members
                    // decides whether they see each other; a realm without that rule counts as NO.
                    if (circleId.isEmpty()) {
                        TypedQuery<OlvidCircleVisibilityRules> qDefaultRule = em.createNamedQuery("OlvidCircleVisibilityRules.getDefaultCircleRuleBetweenMembers",
                                OlvidCircleVisibilityRules.class);
                        qDefaultRule.setParameter("realmId", realmId);
                        // When no rule row exists, the value falls back to 'NO'. Example: if the
                        // default-members rule is 'SEE_CONTACT', a default-circle caller also sees
                        // other users without a circle row; any other value restricts them to
                        // circlesIds.
                        circleDefaultRule = qDefaultRule.getResultStream().findFirst().map(OlvidCircleVisibilityRules::getVisibility).orElse("NO");
                    }else {
                        circleDefaultRule = ""; // Otherwise empty as this only applies to the default circle
                    }

                    if ("SEE_CONTACT".contentEquals(circleDefaultRule)) {
                        sb.append(Search.AND_USERS_IN_CIRCLE_AND_USERS_FROM_DEFAULT_CIRCLE);
                    } else {
                        sb.append(Search.AND_USERS_IN_CIRCLE);
                    }
                }

            } catch (Exception e) {
                // Any other failure is only logged at info level, and the builder is returned with
                // whatever text it holds at that point.
                logger.info("Exception : ", e);
            }
        }
        return sb;
    }

    /**
     * Builds the capped page query of activated users, with or without circles. Filter parameters
     * are named by a counter that counts only non-blank terms, and the same skip rule is used when
     * binding, so the names line up. Example: filters ["", "ann", "lee"] produce :s0 and :s1,
     * bound to "%ann%" and "%lee%" after unAccent.
     */
    private TypedQuery<UserEntity> buildQuery(String realmId, String userId, Integer searchResultCount, List<String> filters, String circleId) {
        List<String> circlesIds = new ArrayList<>();
        StringBuilder sb;
        if (filters != null && !filters.isEmpty()) {
           sb = switchQuery(em, realmId, circleId, circlesIds, Search.SELECT_QUERY_FILTERED_WITH_CIRCLE, Search.SELECT_QUERY_FILTERED);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    // Replacing '?' turns ':?' into ':s0', ':s1', and so on; count advances only
                    // for terms that produced a clause.
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count++;
                }
            }
            sb.append(Search.QUERY_ORDER);
        } else {
            sb = switchQuery(em, realmId, circleId, circlesIds, Search.SELECT_QUERY_WITH_CIRCLE, Search.SELECT_QUERY_ALL);
            sb.append(Search.QUERY_ORDER);
        }


        TypedQuery<UserEntity> query;
        try {
            // Malformed query text is logged and reported as null, which handler turns into
            // internalErrorDevice.
            query = em.createQuery(sb.toString(), UserEntity.class);
        } catch (Exception e){
            logger.warn("Exception : ", e);
            return null;
        }

        // Caps the page at the realm limit; the matching count queries run without a cap.
        query.setMaxResults(searchResultCount);
        query.setParameter("realmId", realmId);
        // :circleIds exists in the text only when switchQuery added a circle clause, which happens
        // only for a non-null circleId, so the binding must follow the same condition.
        if (circleId != null) {
            query.setParameter("circleIds", circlesIds);
        }

        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    // Each term is unaccented and wrapped in '%', so it matches anywhere inside
                    // the 'olvid-search' value.
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count++;
                }
            }
        }
        return query;
    }
    /**
     * Not-activated page without circles, capped at the free slots the handler computed. Query
     * creation is not guarded, so malformed text throws to the handler instead of returning null.
     */
    private TypedQuery<UserEntity> buildQueryWithUnActivatedUsers(String realmId, String userId, Integer limit, List<String> filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null && !filters.isEmpty()) {
            sb.append(Search.SELECT_QUERY_FILTERED_NOT_ACTIVATED);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count++;
                }
            }
            sb.append(Search.QUERY_ORDER);
        } else {
            sb.append(Search.SELECT_QUERY_ALL_NOT_ACTIVATED);
            sb.append(Search.QUERY_ORDER);
        }
        TypedQuery<UserEntity> query = em.createQuery(sb.toString(), UserEntity.class);
        query.setMaxResults(limit);
        query.setParameter("realmId", realmId);
        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count++;
                }
            }
        }
        return query;
    }

    /**
     * Not-activated page with circles. It goes through switchQuery, so the ids of the visible
     * circles are filled into circlesIds and later bound as :circleIds. The circle variant of the
     * text is passed first and the no-circle variant second.
     */
    private TypedQuery<UserEntity> buildQueryWithUnActivatedUsersWithCircle(String realmId, String userId, Integer limit,
                                                                            List<String> filters, String circleId) {
        List<String> circlesIds = new ArrayList<>();
        StringBuilder sb;
        if (filters != null && !filters.isEmpty()) {
            sb = switchQuery(em, realmId, circleId, circlesIds, Search.SELECT_QUERY_FILTERED_NOT_ACTIVATED_WITH_CIRCLE, Search.SELECT_QUERY_FILTERED_NOT_ACTIVATED);

            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count++;
                }
            }
            sb.append(Search.QUERY_ORDER);
        } else {
            sb = switchQuery(em, realmId, circleId, circlesIds, Search.SELECT_QUERY_NOT_ACTIVATED_WITH_CIRCLE, Search.SELECT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE);
            sb.append(Search.QUERY_ORDER);
        }
        TypedQuery<UserEntity> query;
        try {
            query = em.createQuery(sb.toString(), UserEntity.class);
        } catch (Exception e){
            // Only the message is logged; the null return makes handler answer with
            // internalErrorDevice.
            logger.info(e.getMessage());
            return null;
        }
        query.setMaxResults(limit);
        query.setParameter("realmId", realmId);
        if (circleId != null) {
            query.setParameter("circleIds", circlesIds);
        }
        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count++;
                }
            }
        }
        return query;
    }

    /**
     * Total count of activated users without circles, used only when the page query filled the
     * limit. It has no ORDER BY and no result cap.
     */
    private TypedQuery<Long> buildCountQuery(String realmId, String userId, List<String> filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null && !filters.isEmpty()) {
            sb.append(Search.COUNT_QUERY_FILTERED);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count ++;
                }
            }
        } else {
            sb.append(Search.COUNT_QUERY_ALL);
        }
        TypedQuery<Long> query = em.createQuery(sb.toString(), Long.class);
        query.setParameter("realmId", realmId);
        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count ++;
                }
            }
        }
        return query;
    }

    /**
     * Total count of activated users with circles. It runs the same switchQuery lookups as
     * buildQuery, so the count covers the same circle restriction as the capped page.
     */
    private TypedQuery<Long> buildCountQueryWithCircle(String realmId, String userId, List<String> filters, String circleId) {
        List<String> circlesIds = new ArrayList<>();
        StringBuilder sb;
        if (filters != null && !filters.isEmpty()) {
            sb = switchQuery(em, realmId, circleId, circlesIds, Search.COUNT_QUERY_FILTERED_WITH_CIRCLE, Search.COUNT_QUERY_FILTERED);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count++;
                }
            }
        } else {
            sb = switchQuery(em, realmId, circleId, circlesIds, Search.COUNT_QUERY_WITH_CIRCLE, Search.COUNT_QUERY_ALL);
        }
        TypedQuery<Long> query = em.createQuery(sb.toString(), Long.class);
        query.setParameter("realmId", realmId);
        if (circleId != null) {
            query.setParameter("circleIds", circlesIds);
            query.setParameter("userId", userId);
        }
        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count ++;
                }
            }
        }
        return query;
    }

    /**
     * Total count of not-activated users without circles, used only when the combined list reached
     * the limit. It binds the same s0, s1… names as the page query.
     */
    private TypedQuery<Long> buildCountQueryWithUnActivatedUsers(String realmId, String userId, List<String> filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null && !filters.isEmpty()) {
            sb.append(Search.COUNT_QUERY_FILTERED_NOT_ACTIVATED);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count ++;
                }
            }
        } else {
            sb.append(Search.COUNT_QUERY_ALL_NOT_ACTIVATED);
        }
        TypedQuery<Long> query = em.createQuery(sb.toString(), Long.class);
        query.setParameter("realmId", realmId);
        query.setParameter("userId", userId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count ++;
                }
            }
        }
        return query;
    }

    /**
     * Total count of not-activated users with circles. It uses the rule-based count text and never
     * calls switchQuery, so no circle list is built.
     */
    private TypedQuery<Long> buildCountQueryWithUnActivatedUsersWithCircle(String realmId, String userId,
                                                                           List<String> filters, String circleId) {
        StringBuilder sb = new StringBuilder();
        if (filters != null && !filters.isEmpty()) {
            sb.append(Search.COUNT_QUERY_FILTERED_NOT_ACTIVATED_WITH_CIRCLE);
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    sb.append(Search.QUERY_FILTER.replace("?", "s" + count));
                    count++;
                }
            }
        } else {
            sb.append(Search.COUNT_QUERY_ALL_NOT_ACTIVATED_WITH_CIRCLE);
        }
        TypedQuery<Long> query = em.createQuery(sb.toString(), Long.class);
        query.setParameter("realmId", realmId);
        query.setParameter("userId", userId);
        // The caller's own circle id, possibly the empty string, is bound as the rules' source
        // circle.
        query.setParameter("circleId", circleId);
        if (filters != null) {
            int count = 0;
            for (String filter : filters) {
                if (filter != null && !filter.trim().isEmpty()) {
                    query.setParameter("s" + count, "%" + Utils.unAccent(filter) + "%");
                    count ++;
                }
            }
        }
        return query;
    }
}
