package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.classes.models.users.CustomUserModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidEmailTemplate;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.utils.mail.EmailTemplateDefaults;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * What the console query handlers (ConfigurationUsers, ConfigurationGroups, ConfigurationCircles)
 * share: the caller's context as Configuration passes it, the target realm of a query, the answers
 * in Configuration's shape (GenericReponseModel JSON, errors with HTTP 200), the console log, and
 * the filtered and paged user lists.
 */
abstract class ConfigurationQueries {
    protected final KeycloakSession session;
    protected final EntityManager em;
    protected final ObjectMapper objectMapper;
    protected final RealmModel authenticatedUserRealm;
    protected final UserModel authenticatedUser;

    /**
     * A query that runs in the realm its caller has found.
     */
    @FunctionalInterface
    interface RealmQuery {
        Response run(RealmModel realm) throws Exception;
    }

    ConfigurationQueries(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel authenticatedUserRealm, UserModel authenticatedUser) {
        this.session = session;
        this.em = em;
        this.objectMapper = objectMapper;
        this.authenticatedUserRealm = authenticatedUserRealm;
        this.authenticatedUser = authenticatedUser;
    }

    // region target realm

    /**
     * The realm named by realmName, or null.
     */
    RealmModel targetRealm(QueryJson query) {
        return session.realms().getRealmByName(Utils.emptyStringOrTrim(query.realmName));
    }

    /**
     * The realm named by realmName when it is an Olvid realm (flagged "olvid"), else null.
     */
    RealmModel olvidRealm(QueryJson query) {
        RealmModel realm = targetRealm(query);
        if (realm == null || !OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            return null;
        }
        return realm;
    }

    /**
     * Runs body in the realm named by realmName; badRealmType when there is none.
     */
    Response inRealm(QueryJson query, RealmQuery body) throws Exception {
        RealmModel realm = targetRealm(query);
        return realm == null ? badRealmType() : body.run(realm);
    }

    /**
     * Runs body in the Olvid realm named by realmName; badRealmType when there is none.
     */
    Response inOlvidRealm(QueryJson query, RealmQuery body) throws Exception {
        RealmModel realm = olvidRealm(query);
        return realm == null ? badRealmType() : body.run(realm);
    }

    // endregion

    // region answers

    Response reply(Object data) throws JsonProcessingException {
        GenericReponseModel response = new GenericReponseModel();
        response.setUpGenericResponseModel(data, new ResponseConstants().STATUS_SUCCESS, 0, "", true);
        return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
    }

    /**
     * The error form of AbstractEntryPoint (its builders are not reachable from here).
     */
    Response error(int errorCode, String message) throws JsonProcessingException {
        GenericReponseModel response = new GenericReponseModel();
        response.setUpGenericResponseModel(null, new ResponseConstants().STATUS_ERROR, errorCode, message, false);
        return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
    }

    Response invalidRequest() throws JsonProcessingException {
        return invalidRequest("invalid request");
    }

    Response invalidRequest(String message) throws JsonProcessingException {
        return error(3, message);
    }

    Response userNotFound() throws JsonProcessingException {
        return error(3, "user not found");
    }

    Response badRealmType() throws JsonProcessingException {
        return error(5, "cannot access data for this realm");
    }

    // endregion

    // region console log

    void log(RealmModel realm, String logType, String parameter) {
        OlvidConsoleLogsDao.logUserEvent(em, session, realm, authenticatedUser.getUsername(), realm.getName(), logType, parameter, new HashMap<>());
    }

    // endregion

    // region email templates

    /**
     * The class loader that reads the default email templates (EmailTemplateDefaults).
     */
    ClassLoader templatesClassLoader() {
        return EmailTemplateDefaults.class.getClassLoader();
    }

    /**
     * The default template of that type and language: {"subject", "bodyText", "bodyHtml"},
     * placeholders kept; null when it has no subject (unknown type or language).
     */
    Map<String, String> defaultTemplate(String templateType, String isocode) {
        ClassLoader classLoader = templatesClassLoader();
        String subject = EmailTemplateDefaults.get(classLoader, templateType, isocode, "subject");
        if (subject == null) {
            return null;
        }
        Map<String, String> template = new LinkedHashMap<>();
        template.put("subject", subject);
        template.put("bodyText", EmailTemplateDefaults.get(classLoader, templateType, isocode, "bodyText"));
        template.put("bodyHtml", EmailTemplateDefaults.get(classLoader, templateType, isocode, "bodyHtml"));
        return template;
    }

    /**
     * The realm's custom templates with that identifier (trimmed); none when it is blank.
     */
    List<OlvidEmailTemplate> customTemplates(RealmModel realm, String identifier) {
        if (isBlank(identifier)) {
            return new ArrayList<>();
        }
        return em.createQuery("SELECT oet FROM OlvidEmailTemplate oet WHERE oet.realmId = :realmId AND oet.identifier = :identifier", OlvidEmailTemplate.class)
                .setParameter("realmId", realm.getId())
                .setParameter("identifier", identifier.trim())
                .getResultList();
    }

    // endregion

    // region user lists

    /**
     * The users of rows [UserEntity, OlvidCircleVisibility] (the user queries of
     * ConfigurationDbQuery), in their order.
     */
    List<CustomUserModel> toUsers(RealmModel realm, List<Object[]> rows) {
        List<CustomUserModel> users = new ArrayList<>();
        for (Object[] row : rows) {
            users.add(Configuration.createOlvidUserFromUserEntity(em, session, realm, (UserEntity) row[0], (OlvidCircleVisibility) row[1]));
        }
        return users;
    }

    /**
     * Data of a user list: {"users": [CustomUserModel, ...], "count": long}.
     */
    static Map<String, Object> usersReply(List<CustomUserModel> users, long count) {
        Map<String, Object> data = new HashMap<>();
        data.put("users", users);
        data.put("count", count);
        return data;
    }

    /**
     * The users with those ids, sorted by username; none when ids is empty.
     */
    List<CustomUserModel> usersByIds(RealmModel realm, List<String> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_USERS_BY_IDS + " ORDER BY u.username", Object[].class);
        q.setParameter("realmId", realm.getId());
        q.setParameter("list", ids);
        return toUsers(realm, q.getResultList());
    }

    /**
     * Data (usersReply) of the users with those ids that match the query's filters
     * (ConfigurationDbQuery.SELECT_QUERY_FILTER_AND), sorted by username and paged by its offset
     * and limit; count is every match. No users and a count of 0 when ids is empty.
     */
    Map<String, Object> usersByIdsReply(RealmModel realm, List<String> ids, QueryJson query) {
        if (ids.isEmpty()) {
            return usersReply(new ArrayList<>(), 0L);
        }
        List<String> filters = nonBlank(query.filters);
        String filter = filterClauses(ConfigurationDbQuery.SELECT_QUERY_FILTER_AND, filters);
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_USERS_BY_IDS + filter + " ORDER BY u.username", Object[].class);
        TypedQuery<Long> countQuery = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT + ConfigurationDbQuery.SELECT_QUERY_FILTER_ID_IN_LIST + filter, Long.class);
        for (TypedQuery<?> typedQuery : List.of(q, countQuery)) {
            typedQuery.setParameter("realmId", realm.getId());
            typedQuery.setParameter("list", ids);
            bindFilters(typedQuery, filters);
        }
        page(q, query);
        return usersReply(toUsers(realm, q.getResultList()), countQuery.getSingleResult());
    }

    // endregion

    // region filters and pages

    static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * The query's filters without the blank ones.
     */
    static List<String> nonBlank(List<String> filters) {
        if (filters == null) {
            return new ArrayList<>();
        }
        return filters.stream().filter(filter -> filter != null && !filter.isBlank()).collect(Collectors.toList());
    }

    /**
     * One copy of fragment per filter, its "?" named s0, s1...; bindFilters binds them.
     */
    static String filterClauses(String fragment, List<String> filters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filters.size(); i++) {
            sb.append(fragment.replace("?", "s" + i));
        }
        return sb.toString();
    }

    /**
     * Binds s0, s1... of filterClauses: each filter, trimmed and in lower case, anywhere in the value.
     */
    static void bindFilters(TypedQuery<?> q, List<String> filters) {
        for (int i = 0; i < filters.size(); i++) {
            q.setParameter("s" + i, "%" + filters.get(i).trim().toLowerCase(Locale.ROOT) + "%");
        }
    }

    /**
     * The query's offset and limit (0: from the first, no limit).
     */
    static void page(TypedQuery<?> q, QueryJson query) {
        if (query.offset > 0) {
            q.setFirstResult(query.offset);
        }
        if (query.limit > 0) {
            q.setMaxResults(query.limit);
        }
    }

    // endregion
}
