/*
 * Answers the configuration queries on visibility circles, notifications, the dashboard, external
 * links and email templates. handle switches on the query code and passes most realm-scoped
 * handlers through inOlvidRealm or inRealm, which hand them the resolved RealmModel. Handlers read
 * and write JPA entities through the EntityManager shared from ConfigurationQueries and build
 * their answer with reply or error. Circles keep a table of visibility rules in which a null end
 * stands for the default circle, meaning users in no circle; adding a circle creates its rules,
 * and deleting one removes them along with its memberships. The dashboard and external-link
 * handlers also call the messaging server through OlvidServerApiHelper, and the email handlers
 * combine default templates from EmailTemplateDefaults with custom templates stored per realm.
 */
package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ConstantsCircleVisibility;
import io.olvid.keycloak.classes.models.circleVisibility.CircleVisibilityModel;
import io.olvid.keycloak.classes.models.circleVisibility.CirclesVisibilityRulesModel;
import io.olvid.keycloak.classes.models.dashboard.DashboardJPAModel;
import io.olvid.keycloak.classes.models.dashboard.DashboardLicensesModel;
import io.olvid.keycloak.classes.models.dashboard.DashboardModel;
import io.olvid.keycloak.classes.models.dashboard.DashboardOldDataModel;
import io.olvid.keycloak.classes.models.dashboard.DashboardUsersModel;
import io.olvid.keycloak.classes.models.externalLinks.ExternalLinkModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidEmailTemplate;
import io.olvid.keycloak.jpa.OlvidExternalLink;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidNotifications;
import io.olvid.keycloak.jpa.OlvidNotificationsDao;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.dashboard.GetDashboardResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.rest.api.users.UsersManagementHelper;
import io.olvid.keycloak.utils.mail.Email;
import io.olvid.keycloak.utils.mail.EmailSender;
import io.olvid.keycloak.utils.mail.EmailTemplateDefaults;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Configuration queries of visibility circles (64-75), notifications (76, 77), dashboard (78),
 * external links (58-61) and email templates (85-90). Configuration dispatches these codes here
 * after its permission check; answers and errors have the same shape as Configuration's.
 */
class ConfigurationCircles extends ConfigurationQueries {
    protected static final Logger logger = Logger.getLogger(ConfigurationCircles.class);

    /**
     * Reserved rule ids (see OlvidCircleVisibilityRules): the realm defaults copied into the rules
     * of a new circle, and the rule between members of the default circle.
     */
    private static final String RULE_DEFAULT_FROM = "default-from";
    private static final String RULE_DEFAULT_TO = "default-to";
    private static final String RULE_DEFAULT_BETWEEN_MEMBERS = "defaultCircleBetweenMembers";

    ConfigurationCircles(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel authenticatedUserRealm, UserModel authenticatedUser) {
        super(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
    }

    /**
     * Dispatches on query.q. Each circle and external-link case goes through inOlvidRealm and each
     * email-template case through inRealm, so the handler receives a realm rather than a realm
     * name. The notification and dashboard cases take no realm and are called directly. Any code
     * not listed here gets invalidRequest.
     */
    Response handle(QueryJson query) throws Exception {
        switch (query.q) {
            case QueryJson.QUERY_GET_GROUPS_VISIBILITIES_FILTERED:
                return inOlvidRealm(query, realm -> getCirclesFiltered(realm, query));
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> getCircleVisibility(realm, query));
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_CIRCLES:
                return inOlvidRealm(query, realm -> getRulesByCircles(realm, query));
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_USERS:
                return inOlvidRealm(query, realm -> getRulesByUsers(realm, query));
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_MEMBERS:
                return inOlvidRealm(query, realm -> getCircleMembers(realm, query));
            case QueryJson.QUERY_ADD_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> addCircle(realm, query));
            case QueryJson.QUERY_DELETE_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> deleteCircle(realm, query));
            case QueryJson.QUERY_EDIT_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> editCircle(realm, query));
            case QueryJson.QUERY_EDIT_CIRCLE_VISIBILITY_RULES:
                return inOlvidRealm(query, realm -> editCircleRules(realm, query));
            case QueryJson.QUERY_EDIT_USER_CIRCLE_VISIBILITY_RULES:
                return inOlvidRealm(query, realm -> editUserCircle(realm, query));
            case QueryJson.QUERY_REMOVE_USERS_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> removeCircleUsers(realm, query));
            case QueryJson.QUERY_ADD_USERS_CIRCLE_VISIBILITY:
                return inOlvidRealm(query, realm -> addCircleUsers(realm, query));
            // Notifications and the dashboard are not scoped by the query's realm: both handlers
            // read their data without a realm argument.
            case QueryJson.QUERY_GET_NOTIFICATIONS:
                return getNotifications(query);
            case QueryJson.QUERY_SET_NOTIFICATION_READ:
                return setNotificationRead(query);
            case QueryJson.QUERY_GET_DASHBOARD:
                return getDashboard(query);
            case QueryJson.QUERY_CREATE_EXTERNAL_LINK:
                return inOlvidRealm(query, realm -> createExternalLink(realm, query));
            case QueryJson.QUERY_GET_EXTERNAL_LINK:
                return inOlvidRealm(query, realm -> getExternalLinks(realm, query));
            case QueryJson.QUERY_REVOKE_EXTERNAL_LINK:
                return inOlvidRealm(query, realm -> revokeExternalLink(realm, query));
            case QueryJson.QUERY_EDIT_EXTERNAL_LINK:
                return inOlvidRealm(query, realm -> editExternalLink(realm, query));
            // The email-template queries resolve their realm through inRealm, not inOlvidRealm
            // like the circle and external-link queries above.
            case QueryJson.QUERY_GET_EMAIL_TEMPLATES:
                return inRealm(query, realm -> getEmailTemplates(realm, query));
            case QueryJson.QUERY_GET_EMAIL_TEMPLATE:
                return inRealm(query, realm -> getEmailTemplate(realm, query));
            case QueryJson.QUERY_UPDATE_EMAIL_TEMPLATE:
                return inRealm(query, realm -> updateEmailTemplate(realm, query));
            case QueryJson.QUERY_DELETE_EMAIL_TEMPLATE:
                return inRealm(query, realm -> deleteEmailTemplate(realm, query));
            case QueryJson.QUERY_CREATE_EMAIL_TEMPLATE:
                return inRealm(query, realm -> createEmailTemplate(realm, query));
            case QueryJson.QUERY_SEND_TEST_EMAIL:
                return inRealm(query, realm -> sendTestEmail(realm, query));
            default:
                return invalidRequest();
        }
    }

    // region visibility circles

    /**
     * Input: realmName (an Olvid realm), filters (on the circle name), limit, offset. Data:
     * {"circles": [CircleVisibilityModel with membersCount, ...] sorted by name, "count": long}.
     */
    private Response getCirclesFiltered(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // The same filter clauses and bound values go into both the list query and the count
        // query, so count matches the set of circles the page is taken from.
        List<String> filters = nonBlank(query.filters);
        String filter = filterClauses(" AND LOWER(olgv.name) LIKE :?", filters);
        TypedQuery<OlvidCircleVisibility> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_CIRCLE_VISIBILITY + filter + " ORDER BY olgv.name", OlvidCircleVisibility.class);
        TypedQuery<Long> countQuery = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_CIRCLE_VISIBILITY + filter, Long.class);
        // Both queries share the realmId parameter and the filter placeholders, so they are bound
        // in one loop rather than twice by hand.
        for (TypedQuery<?> typedQuery : List.of(q, countQuery)) {
            typedQuery.setParameter("realmId", realmModel.getId());
            bindFilters(typedQuery, filters);
        }
        // Paging applies only to the list query. The count query stays unpaged, so count reports
        // every matching circle: for example, 25 matches read with a page of 10 still return count
        // 25.
        page(q, query);

        Map<String, Object> data = new HashMap<>();
        // Member counts come from a single grouped query over all of the realm's memberships, not
        // from one query per circle on the page.
        data.put("circles", circleModelsWithCounts(realmModel, q.getResultList()));
        data.put("count", countQuery.getSingleResult());
        return reply(data);
    }

    /**
     * Input: realmName, optional id. With an id, data is that circle (CircleVisibilityModel with
     * membersCount); without, {"circles": [every circle, sorted by name], "defaultCircleMembersCount":
     * the number of users in no circle}.
     */
    private Response getCircleVisibility(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // With an id, the answer is only that circle. A blank or missing id falls through to the
        // full listing with the default-circle count.
        if (!isBlank(query.id)) {
            OlvidCircleVisibility circle = findCircle(realmModel, query.id);
            if (circle == null) {
                return circleNotFound();
            }
            return reply(toCircleModel(circle, countCircleMembers(realmModel, circle.getId())));
        }
        List<CircleVisibilityModel> circles = circleModelsWithCounts(realmModel, getCircles(realmModel));
        // The default circle has no row of its own. Its size is the number of realm users with no
        // membership, so it is counted by a separate query.
        TypedQuery<Long> countDefault = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_MEMBERS_WITHOUT_CIRCLE_VISIBILITY, Long.class);
        countDefault.setParameter("realmId", realmModel.getId());
        Map<String, Object> data = new HashMap<>();
        data.put("circles", circles);
        data.put("defaultCircleMembersCount", countDefault.getSingleResult());
        return reply(data);
    }

    /**
     * Input: realmName, optional id (only the rules from or to that circle). Data: {"circles":
     * [CircleVisibilityModel, ...], "rules": [CirclesVisibilityRulesModel, ...]}. A rule end left
     * out (null) is the default circle; the rule between members of the default circle has both
     * ends null. The two realm defaults for new circles are not listed.
     */
    private Response getRulesByCircles(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        return rulesByCircles(realmModel, circleModels(realmModel), query.id);
    }

    /**
     * GET_CIRCLE_VISIBILITY_RULES_BY_CIRCLES with the realm's circles (circleModels) already loaded.
     */
    private Response rulesByCircles(RealmModel realmModel, Map<String, CircleVisibilityModel> circles, String id) throws JsonProcessingException {
        TypedQuery<OlvidCircleVisibilityRules> q;
        // An id that is not among the realm's circles is refused before any rule is read. This
        // keeps a circle of another realm, or a stale id, from returning rules.
        if (!isBlank(id)) {
            if (!circles.containsKey(id)) {
                return circleNotFound();
            }
            // fromId and toId are bound to the same id, so the named query returns the rules where
            // the circle is at either end.
            q = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromTo", OlvidCircleVisibilityRules.class);
            q.setParameter("fromId", id);
            q.setParameter("toId", id);
        } else {
            q = em.createNamedQuery("OlvidCircleVisibilityRules.getAllByRealm", OlvidCircleVisibilityRules.class);
        }
        q.setParameter("realmId", realmModel.getId());
        // The reserved realm defaults are dropped here. Each remaining rule is sorted by the name
        // of its from end and then its to end. circleName turns a null end into "", so rules that
        // touch the default circle come before the others.
        List<CirclesVisibilityRulesModel> rules = q.getResultList().stream()
                .filter(rule -> !RULE_DEFAULT_FROM.equals(rule.getId()) && !RULE_DEFAULT_TO.equals(rule.getId()))
                .map(rule -> toRuleModel(rule, circles))
                .sorted(Comparator.comparing((CirclesVisibilityRulesModel rule) -> circleName(rule.getFrom()))
                        .thenComparing(rule -> circleName(rule.getTo())))
                .collect(Collectors.toList());
        Map<String, Object> data = new HashMap<>();
        data.put("circles", new ArrayList<>(circles.values()));
        data.put("rules", rules);
        return reply(data);
    }

    /**
     * Input: realmName, optional list (user ids). Data: [CirclesVisibilityRulesModel, ...], each
     * rule touching the circle of a member with circleMembers = those members (users in no circle
     * are left out).
     */
    private Response getRulesByUsers(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // A null or empty list means no id filter, so the rules of every member in the realm are
        // returned.
        boolean byIds = query.list != null && !query.list.isEmpty();
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_CIRCLE_MEMBERS_WITH_INFORMATIONS
                + (byIds ? ConfigurationDbQuery.SELECT_QUERY_FILTER_ID_IN_LIST : ""), Object[].class);
        q.setParameter("realmId", realmModel.getId());
        if (byIds) {
            q.setParameter("list", query.list);
        }
        Map<String, CircleVisibilityModel> circles = circleModels(realmModel);
        // A LinkedHashMap keeps the rules in the order their first row arrives, and that order is
        // the order of the answer.
        Map<String, CirclesVisibilityRulesModel> rules = new LinkedHashMap<>();
        // A user can come back on several rows for the same rule. This set per rule id lets each
        // user be added to circleMembers only once.
        Map<String, Set<String>> ruleMemberIds = new HashMap<>();
        for (Object[] row : q.getResultList()) {
            UserEntity userEntity = (UserEntity) row[0];
            OlvidCircleVisibility circle = (OlvidCircleVisibility) row[2];
            OlvidCircleVisibilityRules rule = (OlvidCircleVisibilityRules) row[3];
            // Rows without a user or without a rule contribute nothing. This drops users who are
            // in no circle.
            if (userEntity == null || rule == null) {
                continue;
            }
            // The rule model is built the first time its id is seen, with an empty member list
            // that the following rows fill in.
            CirclesVisibilityRulesModel ruleModel = rules.computeIfAbsent(rule.getId(), id -> {
                CirclesVisibilityRulesModel model = toRuleModel(rule, circles);
                model.setCircleMembers(new ArrayList<>());
                return model;
            });
            // add returns true only the first time this user is seen for this rule, so the user
            // model is built only once per rule.
            if (ruleMemberIds.computeIfAbsent(rule.getId(), id -> new HashSet<>()).add(userEntity.getId())) {
                ruleModel.getCircleMembers().add(Configuration.createOlvidUserFromUserEntity(em, session, realmModel, userEntity, circle));
            }
        }
        return reply(new ArrayList<>(rules.values()));
    }

    /**
     * Input: realmName, id (a circle; blank for the default circle, i.e. users in no circle),
     * filters, limit, offset. Data: {"users": [CustomUserModel, ...] sorted by username, "count":
     * long}.
     */
    private Response getCircleMembers(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // A non-blank id must be a circle of this realm. Its members are then read by id, and
        // paging and filtering are left to usersByIdsReply.
        if (!isBlank(query.id)) {
            if (findCircle(realmModel, query.id) == null) {
                return circleNotFound();
            }
            return reply(usersByIdsReply(realmModel, getCircleMemberIds(realmModel, query.id), query));
        }
        // A blank id means the default circle. Its users are found by a query for users with no
        // membership, filtered and paged the same way as the circle list.
        List<String> filters = nonBlank(query.filters);
        String filter = filterClauses(ConfigurationDbQuery.SELECT_QUERY_FILTER_AND, filters);
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_USERS_WITHOUT_CIRCLE_VISIBILITY + filter + " ORDER BY u.username", Object[].class);
        TypedQuery<Long> countQuery = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_USERS_WITHOUT_CIRCLE_VISIBILITY + filter, Long.class);
        for (TypedQuery<?> typedQuery : List.of(q, countQuery)) {
            typedQuery.setParameter("realmId", realmModel.getId());
            bindFilters(typedQuery, filters);
        }
        // Only the user query is paged, so count reports every user in no circle that matches the
        // filters.
        page(q, query);
        return reply(usersReply(toUsers(realmModel, q.getResultList()), countQuery.getSingleResult()));
    }

    /**
     * Input: realmName, name. Creates the circle and its rules: from the default circle to it the
     * realm's 'default-from' visibility, from it to the default circle 'default-to' (both "NO" when
     * unset), between its members SEE_CONTACT, and "NO" both ways with every other circle. Data:
     * the new CircleVisibilityModel.
     */
    private Response addCircle(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // A name that is empty after trimming is refused, so a circle is never created with a
        // blank name.
        String name = Utils.emptyStringOrTrim(query.name);
        if (name.isEmpty()) {
            return invalidRequest();
        }
        String realmId = realmModel.getId();
        OlvidCircleVisibility circle = new OlvidCircleVisibility();
        circle.setId(KeycloakModelUtils.generateId());
        circle.setRealmId(realmId);
        circle.setName(name);

        // The existing circles are read before the new one is persisted, so the new circle is not
        // in this list. If it were, the loop below would give it two "NO" rules with itself
        // alongside its SEE_CONTACT rule.
        List<OlvidCircleVisibility> others = getCircles(realmModel);
        em.persist(circle);
        // The rule from the default circle (null) to the new circle takes the realm's reserved
        // 'from' visibility, and the next line copies the 'to' default in the other direction.
        insertRule(realmId, null, circle.getId(), getReservedRuleVisibility(realmModel, "OlvidCircleVisibilityRules.getDefaultRealmCircleRuleFrom"));
        insertRule(realmId, circle.getId(), null, getReservedRuleVisibility(realmModel, "OlvidCircleVisibilityRules.getDefaultRealmCircleRuleTo"));
        insertRule(realmId, circle.getId(), circle.getId(), ConstantsCircleVisibility.VISIBILITY_SEE_CONTACT);
        // Two "NO" rules are inserted per existing circle. With 3 existing circles, the new circle
        // gets 3 + 2 × 3 = 9 rules in total.
        for (OlvidCircleVisibility other : others) {
            insertRule(realmId, circle.getId(), other.getId(), ConstantsCircleVisibility.VISIBILITY_NO);
            insertRule(realmId, other.getId(), circle.getId(), ConstantsCircleVisibility.VISIBILITY_NO);
        }
        // The flush writes the circle and its rules before the log entry is recorded and the model
        // is returned.
        em.flush();
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_CIRCLE_VISIBILITY_CREATE, OlvidConsoleLogsDao.PARAMETER_CIRCLE_VISIBILITY_CREATION + " " + name);
        return reply(toCircleModel(circle, 0L));
    }

    /**
     * Input: realmName, id. Deletes the circle, its rules and its memberships (its members go to
     * the default circle). No data.
     */
    private Response deleteCircle(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidCircleVisibility circle = findCircle(realmModel, query.id);
        if (circle == null) {
            return circleNotFound();
        }
        // A bulk delete removes every rule that has this circle at either end. Its row count is
        // kept for the log line.
        int rules = em.createNamedQuery("OlvidCircleVisibilityRules.deleteAllCircleRules")
                .setParameter("realmId", realmModel.getId())
                .setParameter("id", circle.getId())
                .executeUpdate();
        // The memberships are removed by a bulk delete, so the former members have no circle and
        // now count as the default circle.
        int members = em.createQuery("DELETE FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId AND ocvu.circleVisibilityId = :id")
                .setParameter("realmId", realmModel.getId())
                .setParameter("id", circle.getId())
                .executeUpdate();
        // The circle is removed only after its rules and memberships. Its name is still readable
        // from the detached instance for the log line below.
        em.remove(circle);
        em.flush();
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_CIRCLE_VISIBILITY_DELETE, OlvidConsoleLogsDao.PARAMETER_CIRCLE_VISIBILITY_DELETION
                + " " + circle.getName() + " (" + rules + " rules, " + members + " members)");
        return reply(null);
    }

    /**
     * Input: realmName, id, name. Renames the circle. Data: the CircleVisibilityModel.
     */
    private Response editCircle(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidCircleVisibility circle = findCircle(realmModel, query.id);
        if (circle == null) {
            return circleNotFound();
        }
        String name = Utils.emptyStringOrTrim(query.name);
        if (name.isEmpty()) {
            return invalidRequest();
        }
        // The old name is kept so that the log shows the rename as "old -> new".
        String oldName = circle.getName();
        circle.setName(name);
        em.flush();
        logCircleEdit(realmModel, " " + oldName + " -> " + name);
        return reply(toCircleModel(circle, countCircleMembers(realmModel, circle.getId())));
    }

    /**
     * Input: realmName, dataObj = [{"from": {"id": ..} or null, "to": {"id": ..} or null,
     * "visibilityRule": "SEE_CONTACT" | "NO"}, ...] (null = the default circle; any other value
     * counts as "NO"). Every circle is checked before anything is written; each rule is updated, or
     * inserted when missing, then duplicates are removed. Data: as GET_CIRCLE_VISIBILITY_RULES_BY_CIRCLES.
     */
    private Response editCircleRules(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        List<CirclesVisibilityRulesModel> rules;
        try {
            // dataObj that cannot be converted into a list of rule models raises
            // IllegalArgumentException. That is caught and treated like a missing dataObj, so both
            // cases give invalidRequest.
            rules = query.dataObj == null ? null : objectMapper.convertValue(query.dataObj, new TypeReference<List<CirclesVisibilityRulesModel>>() {});
        } catch (IllegalArgumentException e) {
            rules = null;
        }
        if (rules == null) {
            return invalidRequest();
        }
        Map<String, CircleVisibilityModel> circles = circleModels(realmModel);
        // This first pass only validates. A null entry or an unknown circle at either end stops
        // the request before anything is written, so a bad entry never leaves half of the rules
        // updated.
        for (CirclesVisibilityRulesModel rule : rules) {
            if (rule == null) {
                return invalidRequest();
            }
            String fromId = circleId(rule.getFrom());
            String toId = circleId(rule.getTo());
            if ((fromId != null && !circles.containsKey(fromId)) || (toId != null && !circles.containsKey(toId))) {
                return circleNotFound();
            }
        }

        String realmId = realmModel.getId();
        StringBuilder changes = new StringBuilder();
        for (CirclesVisibilityRulesModel rule : rules) {
            String fromId = circleId(rule.getFrom());
            String toId = circleId(rule.getTo());
            // sanitizeVisibility normalizes the requested value before it is written and logged.
            String visibility = ConstantsCircleVisibility.sanitizeVisibility(rule.getVisibilityRule());
            int count;
            // Both ends null is the rule between members of the default circle. It lives under the
            // reserved id RULE_DEFAULT_BETWEEN_MEMBERS, so it is created with that id when the
            // update touches no row.
            if (fromId == null && toId == null) {
                count = em.createNamedQuery("OlvidCircleVisibilityRules.updateDefaultCircleRuleBetweenMembers")
                        .setParameter("realmId", realmId)
                        .setParameter("visibility", visibility)
                        .executeUpdate();
                if (count == 0) {
                    OlvidCircleVisibilityRules betweenMembers = new OlvidCircleVisibilityRules();
                    betweenMembers.setId(RULE_DEFAULT_BETWEEN_MEMBERS);
                    betweenMembers.setRealmId(realmId);
                    betweenMembers.setVisibility(visibility);
                    em.persist(betweenMembers);
                }
            } else {
                jakarta.persistence.Query update;
                // One end null means a rule between a circle and the default circle. Each case
                // uses its own named query, and the default-circle end has no id parameter.
                if (fromId == null) {
                    update = em.createNamedQuery("OlvidCircleVisibilityRules.updateCircleRulesDefaultCircleFrom").setParameter("toId", toId);
                } else if (toId == null) {
                    update = em.createNamedQuery("OlvidCircleVisibilityRules.updateCircleRulesDefaultCircleTo").setParameter("fromId", fromId);
                } else {
                    update = em.createNamedQuery("OlvidCircleVisibilityRules.updateCircleRules").setParameter("fromId", fromId).setParameter("toId", toId);
                }
                count = update.setParameter("realmId", realmId).setParameter("visibility", visibility).executeUpdate();
                // An update that matched no row means the rule does not exist yet, so it is
                // inserted with a new generated id.
                if (count == 0) {
                    insertRule(realmId, fromId, toId, visibility);
                }
            }
            // Flushing after each entry writes an inserted rule before the next entry's bulk
            // update runs. A later entry for the same pair then updates that row instead of
            // inserting another one.
            em.flush();
            // circles.get(null) returns null and circleName turns that into "", so the default
            // circle shows as an empty name. For example, a circle Sales with the default circle
            // logs as "Sales -> : NO".
            changes.append("\n  ").append(circleName(circles.get(fromId))).append(" -> ").append(circleName(circles.get(toId)))
                    .append(": ").append(visibility);
        }
        // Duplicate removal runs once, after every entry has been written.
        new CirclesVisibilityRulesModel().checkRulesDuplicate(em);
        if (changes.length() > 0) {
            logCircleEdit(realmModel, changes.toString());
        }
        // The answer reuses the circles loaded before the writes and lists every rule, without an
        // id filter.
        return rulesByCircles(realmModel, circles, null);
    }

    /**
     * Input: realmName, userId, id (the new circle; blank for the default circle). Moves the user.
     * Data: the user (CustomUserModel).
     */
    private Response editUserCircle(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // A blank userId, or one unknown in this realm, gives userNotFound before the circle is
        // looked up.
        UserModel userModel = isBlank(query.userId) ? null : session.users().getUserById(realmModel, query.userId);
        if (userModel == null) {
            return userNotFound();
        }
        OlvidCircleVisibility circle = null;
        if (!isBlank(query.id)) {
            circle = findCircle(realmModel, query.id);
            if (circle == null) {
                return circleNotFound();
            }
        }
        // Passing a null circle id places the user in the default circle.
        // UsersManagementHelper.setUserCircle makes the move.
        UsersManagementHelper.setUserCircle(em, realmModel, userModel, circle == null ? null : circle.getId());
        logCircleEdit(realmModel, " user " + userModel.getUsername() + " -> " + (circle == null ? "default circle" : circle.getName()));
        // The UserEntity is read back after the move so the reply reflects the user's new circle.
        UserEntity userEntity = em.find(UserEntity.class, userModel.getId());
        return reply(Configuration.createOlvidUserFromUserEntity(em, session, realmModel, userEntity, circle));
    }

    /**
     * Input: realmName, id (circle), list (user ids). The listed members go back to the default
     * circle. Data: {"usersRemoved": [id, ...]} (the ids that were members).
     */
    private Response removeCircleUsers(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidCircleVisibility circle = findCircle(realmModel, query.id);
        if (circle == null) {
            return circleNotFound();
        }
        if (query.list == null) {
            return invalidRequest();
        }
        // Only ids that are current members of this circle are removed. Other ids are ignored
        // silently and do not cause an error.
        List<String> members = getCircleMemberIds(realmModel, circle.getId());
        // Duplicates are collapsed. For example, a list [a, b, a, x] with members [a, b] removes
        // [a, b], and x is left out of usersRemoved.
        List<String> removed = query.list.stream().filter(members::contains).distinct().collect(Collectors.toList());
        // With nothing to remove, no delete runs and no log entry is written, but the reply still
        // carries an empty usersRemoved.
        if (!removed.isEmpty()) {
            em.createQuery("DELETE FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId AND ocvu.circleVisibilityId = :id AND ocvu.userId IN :list")
                    .setParameter("realmId", realmModel.getId())
                    .setParameter("id", circle.getId())
                    .setParameter("list", removed)
                    .executeUpdate();
            logCircleEdit(realmModel, " " + circle.getName() + ", members removed: " + usernames(realmModel, removed));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("usersRemoved", removed);
        return reply(data);
    }

    /**
     * Input: realmName, id (circle), list (user ids). Each user leaves its former circle (a user is
     * in one circle at most) and joins this one. Data: {"usersAdded": [id, ...], "usersErrors":
     * [unknown ids]}.
     */
    private Response addCircleUsers(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidCircleVisibility circle = findCircle(realmModel, query.id);
        if (circle == null) {
            return circleNotFound();
        }
        if (query.list == null) {
            return invalidRequest();
        }
        List<String> added = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Duplicate ids are processed once. A null id or an id unknown in the realm goes to
        // usersErrors, and a null id is reported as null.
        for (String userId : query.list.stream().distinct().collect(Collectors.toList())) {
            UserModel userModel = userId == null ? null : session.users().getUserById(realmModel, userId);
            if (userModel == null) {
                errors.add(userId);
                continue;
            }
            // setUserCircle also takes the user out of any former circle, so adding a user already
            // in this circle still lists that user in usersAdded.
            UsersManagementHelper.setUserCircle(em, realmModel, userModel, circle.getId());
            added.add(userModel.getId());
        }
        if (!added.isEmpty()) {
            logCircleEdit(realmModel, " " + circle.getName() + ", members added: " + usernames(realmModel, added));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("usersAdded", added);
        data.put("usersErrors", errors);
        return reply(data);
    }

    /**
     * Inserts one rule row under a newly generated id. A null fromId or toId stands for the
     * default circle.
     */
    private void insertRule(String realmId, String fromId, String toId, String visibility) {
        OlvidCircleVisibilityRules rule = new OlvidCircleVisibilityRules();
        rule.setId(KeycloakModelUtils.generateId());
        rule.setRealmId(realmId);
        rule.setCircleVisibilityId1From(fromId);
        rule.setCircleVisibilityId2To(toId);
        rule.setVisibility(visibility);
        em.persist(rule);
    }

    /**
     * The visibility of a realm default for new circles, read by that named query
     * (getDefaultRealmCircleRuleFrom or getDefaultRealmCircleRuleTo); "NO" when unset.
     */
    private String getReservedRuleVisibility(RealmModel realmModel, String namedQuery) {
        List<OlvidCircleVisibilityRules> rules = em.createNamedQuery(namedQuery, OlvidCircleVisibilityRules.class)
                .setParameter("realmId", realmModel.getId())
                .getResultList();
        // Only the first matching row is used. With no row, sanitizeVisibility receives null,
        // which the method comment documents as "NO".
        return ConstantsCircleVisibility.sanitizeVisibility(rules.isEmpty() ? null : rules.get(0).getVisibility());
    }

    /**
     * The circle of the realm with that id; null when id is blank or unknown.
     */
    private OlvidCircleVisibility findCircle(RealmModel realmModel, String id) {
        // em.find looks up the primary key across every realm, so the realm comparison below turns
        // a circle of another realm into null, the same result as an unknown id.
        OlvidCircleVisibility circle = isBlank(id) ? null : em.find(OlvidCircleVisibility.class, id);
        return circle != null && realmModel.getId().equals(circle.getRealmId()) ? circle : null;
    }

    /**
     * Every circle of the realm, ordered by name with no filter or paging. It feeds the full
     * listings and the rule tables.
     */
    private List<OlvidCircleVisibility> getCircles(RealmModel realmModel) {
        return em.createQuery(ConfigurationDbQuery.SELECT_QUERY_CIRCLE_VISIBILITY + " ORDER BY olgv.name", OlvidCircleVisibility.class)
                .setParameter("realmId", realmModel.getId())
                .getResultList();
    }

    /**
     * The realm's circles by id, sorted by name; membersCount is left null.
     */
    private Map<String, CircleVisibilityModel> circleModels(RealmModel realmModel) {
        Map<String, CircleVisibilityModel> circles = new LinkedHashMap<>();
        for (OlvidCircleVisibility circle : getCircles(realmModel)) {
            circles.put(circle.getId(), toCircleModel(circle, null));
        }
        return circles;
    }

    /**
     * The member user ids of one circle, in no particular order. removeCircleUsers checks ids
     * against this list.
     */
    private List<String> getCircleMemberIds(RealmModel realmModel, String circleId) {
        return em.createQuery("SELECT ocvu.userId FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId AND ocvu.circleVisibilityId = :id", String.class)
                .setParameter("realmId", realmModel.getId())
                .setParameter("id", circleId)
                .getResultList();
    }

    /**
     * The models of those circles, in their order, each with its membersCount (one query for all).
     */
    private List<CircleVisibilityModel> circleModelsWithCounts(RealmModel realmModel, List<OlvidCircleVisibility> circles) {
        Map<String, Long> counts = new HashMap<>();
        // Circles without members produce no group row, so they are absent from the counts map.
        for (Object[] row : em.createQuery("SELECT ocvu.circleVisibilityId, COUNT(ocvu) FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId GROUP BY ocvu.circleVisibilityId", Object[].class)
                .setParameter("realmId", realmModel.getId())
                .getResultList()) {
            counts.put((String) row[0], (Long) row[1]);
        }
        List<CircleVisibilityModel> models = new ArrayList<>();
        for (OlvidCircleVisibility circle : circles) {
            // A circle missing from the grouped counts has no members, so getOrDefault gives it 0.
            models.add(toCircleModel(circle, counts.getOrDefault(circle.getId(), 0L)));
        }
        return models;
    }

    private long countCircleMembers(RealmModel realmModel, String circleId) {
        // The query's :id parameter takes a collection, so the single circle id is wrapped in
        // List.of.
        Long count = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_CIRCLE_VISIBILITY_MEMBERS_BY_CIRCLE_ID, Long.class)
                .setParameter("realmId", realmModel.getId())
                .setParameter("id", List.of(circleId))
                .getSingleResult();
        // A null count becomes 0, so the method always returns a number.
        return count == null ? 0 : count;
    }

    /**
     * membersCount is passed as a Long so callers can leave it null, as circleModels does when no
     * count is needed.
     */
    private static CircleVisibilityModel toCircleModel(OlvidCircleVisibility circle, Long membersCount) {
        CircleVisibilityModel model = new CircleVisibilityModel();
        model.setId(circle.getId());
        model.setRealmId(circle.getRealmId());
        model.setName(circle.getName());
        model.setMembersCount(membersCount);
        return model;
    }

    private static CirclesVisibilityRulesModel toRuleModel(OlvidCircleVisibilityRules rule, Map<String, CircleVisibilityModel> circles) {
        CirclesVisibilityRulesModel model = new CirclesVisibilityRulesModel();
        model.id = rule.getId();
        // Each end is looked up in the preloaded circles map. A null end stays null, and that null
        // marks the default circle in the answer.
        model.setFrom(rule.getCircleVisibilityId1From() == null ? null : circles.get(rule.getCircleVisibilityId1From()));
        model.setTo(rule.getCircleVisibilityId2To() == null ? null : circles.get(rule.getCircleVisibilityId2To()));
        model.setVisibilityRule(rule.getVisibility());
        return model;
    }

    /**
     * A missing circle or a blank id both map to null, which the rule code treats as the default
     * circle.
     */
    private static String circleId(CircleVisibilityModel circle) {
        return circle == null || isBlank(circle.getId()) ? null : circle.getId();
    }

    /**
     * Never returns null. Sorting and log lines use "" for the default circle or a nameless
     * circle.
     */
    private static String circleName(CircleVisibilityModel circle) {
        return circle == null || circle.getName() == null ? "" : circle.getName();
    }

    /**
     * User ids that no longer resolve in the realm are skipped. The remaining usernames are joined
     * with ", " for the log line.
     */
    private String usernames(RealmModel realmModel, List<String> userIds) {
        return userIds.stream()
                .map(id -> session.users().getUserById(realmModel, id))
                .filter(Objects::nonNull)
                .map(UserModel::getUsername)
                .collect(Collectors.joining(", "));
    }

    /**
     * Logs an edition of circles or of their rules or members; detail follows the log parameter.
     */
    private void logCircleEdit(RealmModel realmModel, String detail) {
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_CIRCLE_VISIBILITY_EDIT, OlvidConsoleLogsDao.PARAMETER_CIRCLE_VISIBILITY_EDITION + detail);
    }

    /**
     * Code 3 with a fixed message, shared by every circle query that gets an unknown or foreign
     * circle id.
     */
    private Response circleNotFound() throws JsonProcessingException {
        return error(3, "circle not found");
    }

    // endregion

    // region notifications

    /**
     * Notifications are plugin-wide: they are kept under the realm id "master". Input: value
     * (optional, true = unread only). Data: {"notifications": [OlvidNotifications, ...] newest
     * first, "unreadCount": int}.
     */
    private Response getNotifications(QueryJson query) throws JsonProcessingException {
        // Only Boolean.TRUE in value selects the unread-only named query. A false or null value
        // lists every notification.
        TypedQuery<OlvidNotifications> q = em.createNamedQuery(Boolean.TRUE.equals(query.value)
                ? "OlvidNotifications.getAllUnreadByRealm" : "OlvidNotifications.getAllByRealm", OlvidNotifications.class);
        q.setParameter("realmId", "master");
        List<OlvidNotifications> notifications = new ArrayList<>(q.getResultList());
        // The list is sorted on a copy, newest first. A null createdDate counts as 0, so such
        // notifications end up last.
        notifications.sort(Comparator.comparing((OlvidNotifications n) -> n.getCreatedDate() == null ? 0L : n.getCreatedDate()).reversed());
        // as OlvidNotifications.getAllUnreadByRealm (isRead = false, which skips null), on the loaded list
        long unread = notifications.stream().filter(n -> Boolean.FALSE.equals(n.getIsRead())).count();
        Map<String, Object> data = new HashMap<>();
        data.put("notifications", notifications);
        data.put("unreadCount", unread);
        return reply(data);
    }

    /**
     * Input: id (the notification id). Marks it read by the caller. Data: the notification.
     */
    private Response setNotificationRead(QueryJson query) throws JsonProcessingException {
        OlvidNotifications notification = null;
        try {
            // The id is parsed as a Long. A non-numeric id raises NumberFormatException, which is
            // swallowed so the request falls through to "not found".
            notification = query.id == null ? null : em.find(OlvidNotifications.class, Long.valueOf(query.id.trim()));
        } catch (NumberFormatException ignored) {
        }
        // A notification kept under any realm id other than "master" is answered as not found, the
        // same as an unknown id.
        if (notification == null || !"master".equals(notification.getRealmId())) {
            return error(3, "notification not found");
        }
        // Only the first read is recorded. Marking an already-read notification again leaves its
        // reader and read date unchanged.
        if (!Boolean.TRUE.equals(notification.getIsRead())) {
            notification.setIsRead(true);
            notification.setReadDate(System.currentTimeMillis());
            notification.setReaderUserId(authenticatedUser.getId());
            em.flush();
        }
        return reply(notification);
    }

    // endregion

    // region dashboard

    /**
     * Data: GetDashboardResponseModel, one DashboardModel per Olvid realm sorted by name: users
     * (count, usersActivated), licenses (the realm's serverKeycloakApiKey, the licence count the
     * messaging server reports for it through the api-key synchronisation, the activated users of
     * this realm and of every realm sharing that key; missingInformation when the server gave no
     * count, the stored "licensesCount" then standing in) and oldData.
     */
    private Response getDashboard(QueryJson query) throws JsonProcessingException {
        // The dashboard query returns rows tagged with a realm id. They are grouped by realm so
        // that per-realm counts and the api key can be read from each group.
        List<Object[]> rows = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_GET_DASHBOARD, Object[].class).getResultList();
        Map<String, List<DashboardJPAModel>> rowsByRealm = new HashMap<>();
        for (Object[] row : rows) {
            DashboardJPAModel model = DashboardJPAModel.initDashboardJPAModel(row);
            rowsByRealm.computeIfAbsent(model.getRealmId(), id -> new ArrayList<>()).add(model);
        }
        // Activated counts for all realms are computed before the main loop, because a realm's
        // over-realms total needs the counts of the other realms that share its key.
        Map<String, Long> activatedByRealm = new HashMap<>();
        for (Map.Entry<String, List<DashboardJPAModel>> entry : rowsByRealm.entrySet()) {
            activatedByRealm.put(entry.getKey(), entry.getValue().stream().filter(m -> m.getUsername() != null && m.isActivated()).count());
        }

        // Caches one synchronisation per api key, so realms sharing a key make a single server
        // call. HashMap.computeIfAbsent stores nothing when the call returns null, so a failed
        // synchronisation is tried again for the next realm with that key.
        Map<String, OlvidServerApiHelper.UnknownApiKeysAndPushTopics> synchronizations = new HashMap<>();
        List<DashboardModel> dashboards = new ArrayList<>();
        for (Map.Entry<String, List<DashboardJPAModel>> entry : rowsByRealm.entrySet()) {
            RealmModel realmModel = session.realms().getRealm(entry.getKey());
            // A realm id that no longer resolves to a realm is skipped and gets no dashboard
            // entry.
            if (realmModel == null) {
                continue;
            }
            List<DashboardJPAModel> realmRows = entry.getValue();
            DashboardModel dashboard = new DashboardModel();
            dashboard.setRealmId(realmModel.getId());
            dashboard.setRealmName(realmModel.getName());

            DashboardUsersModel users = new DashboardUsersModel();
            // Rows with a null username are not users and are left out of the count. Only rows
            // with a username add to count and to usersActivated.
            users.setCount((int) realmRows.stream().filter(m -> m.getUsername() != null).count());
            users.setUsersActivated(activatedByRealm.get(realmModel.getId()));
            dashboard.setUsers(users);

            // The api key is read from the first row of the realm. The list is never empty,
            // because a realm entry exists only once a row has been added to it.
            String apiKey = realmRows.get(0).getValue();
            DashboardLicensesModel licenses = new DashboardLicensesModel();
            licenses.setApiKey(apiKey);
            licenses.setOlvidApiKeyCount(activatedByRealm.get(realmModel.getId()));
            // Without an api key, the realm counts as sharing with itself only. Otherwise every
            // realm configured with the same key is included.
            List<String> sharingRealmIds = apiKey == null ? List.of(realmModel.getId()) : OlvidConfigurationDao.getRealmIdsForApiKey(em, apiKey);
            // Sums the activated users of every sharing realm, treating a realm with no rows as 0.
            // For example, with two realms on one key that have 4 and 6 activated users, both
            // report 10.
            licenses.setOlvidApiKeyCountOverRealms(sharingRealmIds.stream().mapToLong(id -> activatedByRealm.getOrDefault(id, 0L)).sum());
            // Sharing realms that no longer resolve are dropped, and the names are sorted
            // alphabetically.
            licenses.setRealmNames(sharingRealmIds.stream()
                    .map(id -> session.realms().getRealm(id))
                    .filter(Objects::nonNull)
                    .map(RealmModel::getName)
                    .sorted()
                    .collect(Collectors.toList()));
            OlvidServerApiHelper.UnknownApiKeysAndPushTopics synchronization = null;
            if (apiKey != null) {
                synchronization = synchronizations.computeIfAbsent(apiKey, key -> synchronizeApiKeys(realmModel, key, sharingRealmIds));
            }
            // A count reported by the server wins and clears missingInformation. Otherwise the
            // stored CONFIG_LICENSES_COUNT, or 0 when unset, is used and flagged as missing.
            if (synchronization != null && synchronization.licenseCount != null) {
                licenses.setLicenseCount(synchronization.licenseCount);
                licenses.setMissingInformation(false);
            } else {
                licenses.setLicenseCount(OlvidConfigurationDao.getLongConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_LICENSES_COUNT, 0));
                licenses.setMissingInformation(true);
            }
            dashboard.setLicenses(licenses);

            int oldDeviceTimeLimit = OlvidConfigurationDao.getIntConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_OLD_DEVICE_TIME_LIMIT, Constants.OLD_DEVICE_TIME_LIMIT);
            // The limit in days is turned into a millisecond timestamp. The long factors keep the
            // product from overflowing int: 30 days gives 30 × 24 × 3600 × 1000 = 2,592,000,000
            // ms, which is larger than Integer.MAX_VALUE.
            long limit = System.currentTimeMillis() - oldDeviceTimeLimit * 24L * 3600L * 1000L;
            DashboardOldDataModel oldData = new DashboardOldDataModel();
            oldData.setOldDeviceTimeLimit(oldDeviceTimeLimit);
            oldData.setOldUsersCount(em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_OLD_USERs, Long.class)
                    .setParameter("realmId", realmModel.getId())
                    .setParameter("oldDeviceTimeLimit", limit)
                    .getSingleResult());
            oldData.setUsersWithOldDevicesCount(em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_USER_OLD_DEVICES, Long.class)
                    .setParameter("realmId", realmModel.getId())
                    .setParameter("oldDeviceTimeLimit", limit)
                    .getSingleResult());
            dashboard.setOldData(oldData);
            dashboards.add(dashboard);
        }
        dashboards.sort(Comparator.comparing(DashboardModel::getRealmName));

        GetDashboardResponseModel response = new GetDashboardResponseModel();
        response.setData(dashboards);
        // writeAllowed tells the caller whether its role may run QUERY_SET_REALMS_CONFIG, the
        // query that writes realm configuration.
        response.setWriteAllowed(UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_SET_REALMS_CONFIG,
                authenticatedUser.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_ROLE)));
        response.setVersion(Constants.OLVID_PLUGIN_VERSION);
        response.setNotificationUnreadCount(OlvidNotificationsDao.getOlvidNotificationsVersion(em).size());
        return reply(response);
    }

    /**
     * Api-key synchronisation of the messaging server (its q=6) for apiKey, with the api keys and
     * push topics the realms sharing it know of; null when the realm has no server url or the call
     * fails.
     */
    private OlvidServerApiHelper.UnknownApiKeysAndPushTopics synchronizeApiKeys(RealmModel realmModel, String apiKey, List<String> realmIds) {
        String serverUrl = OlvidConfigurationDao.getStringConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_SERVER_URL);
        // No server url for the realm whose turn it is, or no sharing realm, means no call. The
        // null result then makes the dashboard fall back to the stored licence count.
        if (serverUrl == null || serverUrl.isEmpty() || realmIds.isEmpty()) {
            return null;
        }
        // Collects the api keys the sharing realms know of: users' api-key attribute values, and
        // below, the keys of links that are not revoked.
        Set<String> knownApiKeys = new HashSet<>(em.createQuery("SELECT DISTINCT attr.value FROM UserEntity u JOIN u.attributes attr WHERE u.realmId IN :realmIds AND attr.name = :name", String.class)
                .setParameter("realmIds", realmIds)
                .setParameter("name", Constants.USER_ATTRIBUTE_OLVID_API_KEY)
                .getResultList());
        // A link with a null revoked flag counts as active, like one explicitly set to false.
        knownApiKeys.addAll(em.createQuery("SELECT oel.keyValue FROM OlvidExternalLink oel WHERE oel.realmId IN :realmIds AND (oel.revoked IS NULL OR oel.revoked = false)", String.class)
                .setParameter("realmIds", realmIds)
                .getResultList());
        // A null value from either query is dropped before the set is sent to the server.
        knownApiKeys.remove(null);
        Set<String> knownPushTopics = new HashSet<>();
        // Push topics are gathered from each sharing realm's own configured topic and from its
        // groups that have one.
        for (String realmId : realmIds) {
            String pushTopic = OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC);
            if (pushTopic != null) {
                knownPushTopics.add(pushTopic);
            }
            em.createNamedQuery("OlvidGroup.getAllWithAPushTopicByRealm", OlvidGroup.class)
                    .setParameter("realmId", realmId)
                    .getResultList()
                    .forEach(group -> knownPushTopics.add(group.getPushTopic()));
        }
        // The named OlvidServerApiHelper call performs the server exchange with the collected
        // sets. Its result, or null, is cached per api key by the caller.
        return OlvidServerApiHelper.apiKeySynchronization(session, serverUrl, apiKey, objectMapper, knownApiKeys, knownPushTopics, em);
    }

    // endregion

    // region external links

    /**
     * Input: realmName, name (the tag; data is read when name is absent). Asks the messaging
     * server for a new api key and stores it as a link. Data: the ExternalLinkModel.
     */
    private Response createExternalLink(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // name wins over data when both are given, and the chosen value is passed through
        // Utils.emptyStringOrTrim.
        String tag = Utils.emptyStringOrTrim(query.name != null ? query.name : query.data);
        // The server is asked for the key before anything is stored, so a failed request leaves no
        // link behind and returns error 1.
        String apiKey = OlvidServerApiHelper.requestNewApiKey(session, em, realmModel.getId(), objectMapper);
        if (apiKey == null) {
            return error(1, "unable to get an api key from the server");
        }
        OlvidExternalLink link = new OlvidExternalLink();
        link.setId(KeycloakModelUtils.generateId());
        link.setRealmId(realmModel.getId());
        link.setTag(tag);
        link.setKey(apiKey);
        link.setCreateDate(System.currentTimeMillis());
        // A new link starts as not revoked. revokeExternalLink and editExternalLink only accept
        // links in that state.
        link.setRevoked(false);
        em.persist(link);
        em.flush();
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_EXTERNAL_LINKS, OlvidConsoleLogsDao.PARAMETER_EXTERNAL_LINKS_CREATED + " " + tag + " (" + link.getId() + ")");
        return reply(linkModel(realmModel, link));
    }

    /**
     * Input: realmName. Data: [ExternalLinkModel, ...], newest first.
     */
    private Response getExternalLinks(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // Lists every link of the realm, revoked ones included, newest first by createDate.
        List<ExternalLinkModel> links = em.createQuery("SELECT oel FROM OlvidExternalLink oel WHERE oel.realmId = :realmId ORDER BY oel.createDate DESC", OlvidExternalLink.class)
                .setParameter("realmId", realmModel.getId())
                .getResultList().stream()
                .map(link -> linkModel(realmModel, link))
                .collect(Collectors.toList());
        return reply(links);
    }

    /**
     * Input: realmName, id. Revokes the key on the messaging server, then marks the link revoked.
     * A link already revoked is refused. Data: the ExternalLinkModel.
     */
    private Response revokeExternalLink(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidExternalLink link = findExternalLink(realmModel, query.id);
        if (link == null) {
            return error(3, "external link not found");
        }
        // Revoking twice is refused with the same error code as an unknown link.
        if (Boolean.TRUE.equals(link.getRevoked())) {
            return error(3, "external link already revoked");
        }
        // The server revocation happens first. If it fails, the link stays unrevoked locally and
        // the request can be retried.
        if (!OlvidServerApiHelper.revokeApiKey(session, em, realmModel.getId(), objectMapper, link.getKey())) {
            return error(1, "unable to revoke the api key on the server");
        }
        // The link is marked revoked with its date only after the server has accepted the
        // revocation.
        link.setRevoked(true);
        link.setRevokedDate(System.currentTimeMillis());
        em.flush();
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_EXTERNAL_LINKS, OlvidConsoleLogsDao.PARAMETER_EXTERNAL_LINKS_REVOKED + " " + link.getTag() + " (" + link.getId() + ")");
        return reply(linkModel(realmModel, link));
    }

    /**
     * Input: realmName, id, name (new tag; data is read when name is absent). A revoked link is
     * refused. Data: the ExternalLinkModel.
     */
    private Response editExternalLink(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidExternalLink link = findExternalLink(realmModel, query.id);
        if (link == null) {
            return error(3, "external link not found");
        }
        if (Boolean.TRUE.equals(link.getRevoked())) {
            return error(3, "external link already revoked");
        }
        String oldTag = link.getTag();
        // The tag is replaced even when the new value comes out empty after
        // Utils.emptyStringOrTrim, since nothing here checks the result.
        link.setTag(Utils.emptyStringOrTrim(query.name != null ? query.name : query.data));
        em.flush();
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_EXTERNAL_LINKS, OlvidConsoleLogsDao.PARAMETER_EXTERNAL_LINKS_EDITED + " " + oldTag + " -> " + link.getTag() + " (" + link.getId() + ")");
        return reply(linkModel(realmModel, link));
    }

    /**
     * ExternalLinkModel.initExternalLinkModel builds the answer model from the link with the realm
     * and the shared mapper.
     */
    private ExternalLinkModel linkModel(RealmModel realmModel, OlvidExternalLink link) {
        return new ExternalLinkModel().initExternalLinkModel(em, realmModel, objectMapper, link);
    }

    private OlvidExternalLink findExternalLink(RealmModel realmModel, String id) {
        // As with findCircle, em.find looks up the id in every realm, so the realm comparison
        // makes a link of another realm count as not found.
        OlvidExternalLink link = isBlank(id) ? null : em.find(OlvidExternalLink.class, id);
        return link != null && realmModel.getId().equals(link.getRealmId()) ? link : null;
    }

    // endregion

    // region email templates

    /**
     * Input: realmName. Data: [template, ...]: every default template {templateType, isocode,
     * isDefault: true, subject} and then the realm's custom templates {templateType, isocode,
     * identifier, isDefault: false, subject}, sorted by type, language and identifier.
     */
    private Response getEmailTemplates(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        List<Map<String, Object>> templates = new ArrayList<>();
        // One class loader from templatesClassLoader is used for both listing the default keys and
        // reading their subjects.
        ClassLoader classLoader = templatesClassLoader();
        for (String[] key : EmailTemplateDefaults.getAllKeys(classLoader)) {
            Map<String, Object> template = new LinkedHashMap<>();
            template.put("templateType", key[0]);
            template.put("isocode", key[1]);
            template.put("isDefault", true);
            template.put("subject", EmailTemplateDefaults.get(classLoader, key[0], key[1], "subject"));
            templates.add(template);
        }
        // The defaults are sorted among themselves here. The custom templates are appended after
        // them, so every default comes before every custom template.
        templates.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("templateType")).thenComparing(t -> (String) t.get("isocode")));
        // Objects.toString with "" as fallback makes the sort accept null type, isocode or
        // identifier values.
        getCustomTemplates(realmModel).stream()
                .sorted(Comparator.comparing((OlvidEmailTemplate t) -> Objects.toString(t.getTemplateType(), ""))
                        .thenComparing(t -> Objects.toString(t.getIsocode(), ""))
                        .thenComparing(t -> Objects.toString(t.getIdentifier(), "")))
                .forEach(t -> {
                    Map<String, Object> template = customTemplate(t);
                    // The body is dropped from list entries, so the full content is returned only
                    // by GET_EMAIL_TEMPLATE.
                    template.remove("body");
                    templates.add(template);
                });
        return reply(templates);
    }

    /**
     * Input: realmName, and identifier (a custom template of the realm) or templateType and
     * isocode (a default template). Data: {templateType, isocode, identifier, isDefault: false,
     * subject, body} or {templateType, isocode, isDefault: true, subject, bodyText, bodyHtml}.
     */
    private Response getEmailTemplate(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        // A non-blank identifier wins: templateType and isocode are then ignored, and only the
        // custom templates are searched.
        if (!isBlank(query.identifier)) {
            OlvidEmailTemplate template = findCustomTemplate(realmModel, query.identifier);
            if (template == null) {
                return templateNotFound();
            }
            return reply(customTemplate(template));
        }
        // An unknown or null type is refused with its own error before the default content is
        // read.
        if (!templateTypeExists(query.templateType)) {
            return unknownTemplateType();
        }
        // A null result from defaultTemplate means this type has no default for that isocode,
        // which is answered as template not found.
        Map<String, String> content = defaultTemplate(query.templateType, query.isocode);
        if (content == null) {
            return templateNotFound();
        }
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("templateType", query.templateType);
        template.put("isocode", query.isocode);
        template.put("isDefault", true);
        template.putAll(content);
        return reply(template);
    }

    /**
     * Input: realmName, identifier (new, unique in the realm), templateType (a type of the default
     * templates), isocode, subject, body. Data: the template, as GET_EMAIL_TEMPLATE.
     */
    private Response createEmailTemplate(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        String identifier = Utils.emptyStringOrTrim(query.identifier);
        // identifier and isocode must be non-blank. subject and body are stored as given, and
        // either may be null.
        if (identifier.isEmpty() || isBlank(query.isocode)) {
            return invalidRequest();
        }
        if (!templateTypeExists(query.templateType)) {
            return unknownTemplateType();
        }
        // The identifier must not already be used by a custom template in the realm. Templates of
        // other realms do not count.
        if (findCustomTemplate(realmModel, identifier) != null) {
            return error(3, "email template identifier already used");
        }
        OlvidEmailTemplate template = new OlvidEmailTemplate();
        template.setId(KeycloakModelUtils.generateId());
        template.setRealmId(realmModel.getId());
        template.setIdentifier(identifier);
        template.setTemplateType(query.templateType);
        template.setIsocode(query.isocode.trim());
        template.setSubject(query.subject);
        template.setBody(query.body);
        em.persist(template);
        em.flush();
        return reply(customTemplate(template));
    }

    /**
     * Input: realmName, identifier (an existing custom template), and the fields to change:
     * newIdentifier, templateType, isocode, subject, body (absent ones are kept). Data: the
     * template, as GET_EMAIL_TEMPLATE.
     */
    private Response updateEmailTemplate(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidEmailTemplate template = findCustomTemplate(realmModel, query.identifier);
        if (template == null) {
            return templateNotFound();
        }
        if (query.templateType != null && !templateTypeExists(query.templateType)) {
            return unknownTemplateType();
        }
        // A rename happens only when the trimmed new identifier differs from the current one.
        // Keeping the same identifier therefore never clashes with the template itself.
        if (!isBlank(query.newIdentifier) && !query.newIdentifier.trim().equals(template.getIdentifier())) {
            if (findCustomTemplate(realmModel, query.newIdentifier) != null) {
                return error(3, "email template identifier already used");
            }
            template.setIdentifier(query.newIdentifier.trim());
        }
        if (query.templateType != null) {
            template.setTemplateType(query.templateType);
        }
        // A blank isocode keeps the current one. subject and body are replaced whenever they are
        // not null, so an empty string clears them.
        if (!isBlank(query.isocode)) {
            template.setIsocode(query.isocode.trim());
        }
        if (query.subject != null) {
            template.setSubject(query.subject);
        }
        if (query.body != null) {
            template.setBody(query.body);
        }
        em.flush();
        return reply(customTemplate(template));
    }

    /**
     * Input: realmName, identifier. No data.
     */
    private Response deleteEmailTemplate(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        OlvidEmailTemplate template = findCustomTemplate(realmModel, query.identifier);
        if (template == null) {
            return templateNotFound();
        }
        em.remove(template);
        em.flush();
        return reply(null);
    }

    /**
     * Input: realmName (its SMTP settings are used), targetEmail, and the content: identifier (a
     * custom template, whose body is sent as HTML and, tags removed, as text), or templateType and
     * isocode (a default template), or subject and body. The placeholders of the caller's own
     * account are filled in. No data; an SMTP failure is an internal error with its message.
     */
    private Response sendTestEmail(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        String address = Utils.emptyStringOrTrim(query.targetEmail);
        if (address.isEmpty()) {
            return invalidRequest();
        }
        String subject;
        String bodyText;
        String bodyHtml;
        // The content comes from the first source given, in this order: a custom template by
        // identifier, a default by templateType and isocode, then the subject and body passed in
        // the query.
        if (!isBlank(query.identifier)) {
            OlvidEmailTemplate template = findCustomTemplate(realmModel, query.identifier);
            if (template == null) {
                return templateNotFound();
            }
            subject = template.getSubject();
            bodyHtml = template.getBody();
            bodyText = htmlToText(bodyHtml);
        } else if (!isBlank(query.templateType)) {
            // The type is validated before the default content is read, as in getEmailTemplate.
            if (!templateTypeExists(query.templateType)) {
                return unknownTemplateType();
            }
            Map<String, String> content = defaultTemplate(query.templateType, query.isocode);
            if (content == null) {
                return templateNotFound();
            }
            subject = content.get("subject");
            bodyText = content.get("bodyText");
            bodyHtml = content.get("bodyHtml");
        } else {
            // With no template, the query's body is taken as HTML, and the text part is derived
            // from it by stripping tags.
            subject = query.subject;
            bodyHtml = query.body;
            bodyText = htmlToText(bodyHtml);
        }
        // Placeholders are filled in each part separately, and the HTML flag is set only for the
        // HTML body.
        subject = fill(subject, false);
        bodyText = fill(bodyText, false);
        bodyHtml = fill(bodyHtml, true);
        try {
            // A null subject or text part is sent as "". The HTML body is passed through as it is,
            // possibly null.
            EmailSender.send(session, realmModel, address, subject == null ? "" : subject, bodyText == null ? "" : bodyText, bodyHtml);
        } catch (Exception e) {
            logger.warn("Unable to send the test email", e);
            // Any exception from sending is logged with its stack trace and reported as error 1,
            // with the exception's message in the text.
            return error(1, "unable to send the email: " + e.getMessage());
        }
        return reply(null);
    }

    private String fill(String text, boolean isHtml) {
        // Only the caller's own account supplies values. The other arguments are null, and a null
        // text stays null.
        return text == null ? null : Email.TemplateEngine.replaceTemplateFields(authenticatedUser, null, null, text, isHtml, null);
    }

    private static String htmlToText(String html) {
        // Removes anything between '<' and '>' without decoding entities. For example, "<p>Hi
        // <b>you</b></p>" becomes "Hi you".
        return html == null ? null : html.replaceAll("<[^>]*>", "");
    }

    private boolean templateTypeExists(String templateType) {
        // A type exists only if at least one default template has it, so a custom template cannot
        // introduce a new type.
        return templateType != null && EmailTemplateDefaults.getAllKeys(templatesClassLoader()).stream()
                .anyMatch(key -> key[0].equals(templateType));
    }

    private List<OlvidEmailTemplate> getCustomTemplates(RealmModel realmModel) {
        // Every custom template of the realm, in no set order. getEmailTemplates sorts them
        // itself.
        return em.createQuery("SELECT oet FROM OlvidEmailTemplate oet WHERE oet.realmId = :realmId", OlvidEmailTemplate.class)
                .setParameter("realmId", realmModel.getId())
                .getResultList();
    }

    /**
     * The custom template of the realm with that identifier (trimmed); null when it is blank or unknown.
     */
    private OlvidEmailTemplate findCustomTemplate(RealmModel realmModel, String identifier) {
        // When several templates come back, the first one is used.
        List<OlvidEmailTemplate> templates = customTemplates(realmModel, identifier);
        return templates.isEmpty() ? null : templates.get(0);
    }

    private Response templateNotFound() throws JsonProcessingException {
        return error(3, "email template not found");
    }

    private Response unknownTemplateType() throws JsonProcessingException {
        return error(3, "unknown template type");
    }

    private static Map<String, Object> customTemplate(OlvidEmailTemplate t) {
        // The LinkedHashMap keeps the fields in the order the answer documents. isDefault is
        // always false for a stored template.
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("templateType", t.getTemplateType());
        template.put("isocode", t.getIsocode());
        template.put("identifier", t.getIdentifier());
        template.put("isDefault", false);
        template.put("subject", t.getSubject());
        template.put("body", t.getBody());
        return template;
    }

    // endregion

}
