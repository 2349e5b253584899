/*
 * Stores and queries audit entries for console actions as OlvidConsoleLogs entities. logUserEvent
 * works out the caller's address and realm id, then hands the entry to insertLog, which writes it
 * in its own transaction and reports the outcome through the caller's map. getLogs returns one
 * page of entries and getLogsCount the matching total. Both build their JPQL text at run time from
 * an optional realm, an optional log type and one LIKE clause per non-blank filter. Named
 * parameters s0, s1, … are numbered in the order filters are kept, and must be bound in that same
 * order.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class OlvidConsoleLogsDao {
    protected static final Logger logger = Logger.getLogger(OlvidConsoleLogsDao.class);

    /**
     * The LOG_TYPE values are stored in logType and matched against tabChose.
     * LOG_TYPE_EXPORT_EXTERNAL_LINKS and LOG_TYPE_EXTERNAL_LINKS share the value "externalLinks",
     * so a logType filter cannot tell those two apart.
     */
    public static final String LOG_TYPE_REVOKE_ID = "idRevocation";
    public static final String LOG_TYPE_REMOVE_USER = "removeUser";
    public static final String LOG_TYPE_UNBOUND_USER = "unboundUser";
    public static final String LOG_TYPE_DISABLED_USER = "disabledUser";
    public static final String LOG_TYPE_ENABLED_USER = "enabledUser";
    public static final String LOG_TYPE_REVOCATION_UNKNOWN = "revocationUnknown";
    public static final String LOG_TYPE_SET_ROLE = "setRole";
    public static final String LOG_TYPE_SET_CONFIG = "setConfig";
    public static final String LOG_TYPE_SET_GLOBAL_SETTINGS = "setGlobalSettings";
    public static final String LOG_TYPE_AUTHENTICATION = "authentication";
    public static final String LOG_TYPE_ADMIN_CREATION = "adminCreation";
    public static final String LOG_TYPE_EXPORT_USERS = "exportUsers";
    public static final String LOG_TYPE_EXPORT_EXTERNAL_LINKS = "externalLinks";
    public static final String LOG_TYPE_EXPORT_DEVICES = "exportDevices";
    public static final String LOG_TYPE_DELETE_USER_REVOKED_DATA = "userRevokedData";
    public static final String LOG_TYPE_USER_CREATION = "userCreation";
    public static final String LOG_TYPE_USER_UPDATE = "userUpdate";
    public static final String LOG_TYPE_USER_GROUP_UPDATE = "userGroupUpdate";
    public static final String LOG_TYPE_RESET_CREDENTIAL = "resetCredential";
    public static final String LOG_TYPE_ADMIN_UPDATE = "adminUpdate";
    public static final String LOG_TYPE_ADMIN_DELETION = "adminDeletion";
    public static final String LOG_TYPE_BOT_CREATION = "botCreation";
    public static final String LOG_TYPE_BOT_RESET_LINK = "botResetLink";
    public static final String LOG_TYPE_BOT_UPDATE = "botUpdate";
    public static final String LOG_TYPE_CREATE_MAGIC_LINK = "createMagicLink";
    public static final String LOG_TYPE_GROUP_CREATE = "groupCreate";
    public static final String LOG_TYPE_GROUP_EDIT = "groupEdit";
    public static final String LOG_TYPE_GROUP_DELETE = "groupDelete";
    public static final String LOG_TYPE_GROUP_MOVE = "groupMove";
    public static final String LOG_TYPE_DUPLICATE_MOVE = "groupDuplicate";
    public static final String LOG_TYPE_EXTERNAL_LINKS = "externalLinks";
    public static final String PARAMETER_EXTERNAL_LINKS_CREATED = "External Links created:";
    public static final String PARAMETER_EXTERNAL_LINKS_EDITED = "External Links edited:";
    public static final String PARAMETER_EXTERNAL_LINKS_REVOKED = "External Links revoked:" ;
    public static final String LOG_TYPE_CIRCLE_VISIBILITY_CREATE = "circleVisibilityCreate";
    public static final String LOG_TYPE_CIRCLE_VISIBILITY_EDIT = "circleVisibilityEdit";
    public static final String LOG_TYPE_CIRCLE_VISIBILITY_DELETE = "circleVisibilityDelete";
    public static final String LOG_TYPE_CRON_ONE_TIME_JOB = "cronOneTimeJob";

    public static final String PARAMETER_CRON_ONE_TIME_JOB = "Cron One Time Job:";
    public static final String PARAMETER_ID_REVOKED = "User's id revoked: ";
    public static final String PARAMETER_USER_REMOVED = "User removed: ";
    public static final String PARAMETER_USER_UNBOUND = "User unbound: ";
    public static final String PARAMETER_USER_BOUND = "User bound: ";
    public static final String PARAMETER_USER_DISABLED = "User disabled: ";
    public static final String PARAMETER_USER_ENABLED = "User enabled: ";
    public static final String PARAMETER_REVOCATION_UNKNOWN = "User revoked: ";
    public static final String PARAMETER_SET_ROLE = "Changes roles of users:\n";
    public static final String PARAMETER_SET_CONFIG = "Realms modified:\n";
    public static final String PARAMETER_AUTHENTICATION = "Realm: ";
    public static final String PARAMETER_ADMIN_CREATION = "Admin created:";
    public static final String PARAMETER_USERS_EXPORTED = "Users exported:";
    public static final String PARAMETER_EXTERNAL_LINKS_EXPORTED = "External links exported:";
    public static final String PARAMETER_DEVICES_EXPORTED = "Devices exported:";
    public static final String PARAMETER_USER_REVOKED = "User revoked:";
    public static final String PARAMETER_USER_CREATION = "User created:";
    public static final String PARAMETER_USER_UPDATED = "User updated:";
    public static final String PARAMETER_USER_GROUP_ROLE_UPDATED = "User updated:";
    public static final String PARAMETER_CREDENTIAL_UPDATED = "Credential updated:";
    public static final String PARAMETER_BOT_UPDATED = "Bot updated:";
    public static final String PARAMETER_ADMIN_UPDATE = "Admin updated:";
    public static final String PARAMETER_ADMIN_DELETION = "Admin deletion:";
    public static final String PARAMETER_BOT_CREATION = "Bot created:";
    public static final String PARAMETER_BOT_RESET_LINK = "Bot's link reseted:";
    public static final String PARAMETER_GROUP_CREATE = "Group created:";
    public static final String PARAMETER_GROUP_EDITION = "Group edited:";
    public static final String PARAMETER_GROUP_MOVE = "Group moved:";
    public static final String PARAMETER_GROUP_DUPLICATE = "Group duplicated:";
    public static final String PARAMETER_MAGIC_LINK_CREATED = "Magic link created:";
    public static final String PARAMETER_CIRCLE_VISIBILITY_CREATION = "Circle visibility created:";
    public static final String PARAMETER_CIRCLE_VISIBILITY_EDITION = "Circle visibility edited:";
    public static final String PARAMETER_CIRCLE_VISIBILITY_DELETION = "Circle visibility deletion:";

    /**
     * Base text that getLogs extends with an optional WHERE clause and an ordering.
     */
    public final static String SELECT_QUERY = "SELECT ocl FROM OlvidConsoleLogs ocl ";
    public final static String SELECT_COUNT_QUERY = "SELECT COUNT(DISTINCT ocl) FROM OlvidConsoleLogs ocl ";
    public final static String SELECT_QUERY_WHERE = " WHERE ";
    /**
     * The "?" is replaced with "s" plus a counter to give a named parameter such as :s0; the text
     * is not valid JPQL until that replacement is made.
     */
    public final static String SELECT_QUERY_FILTER = " (ocl.fullSearchString LIKE :?) ";
    /**
     * getLogsCount uses this AND form for the second and later kept filters.
     */
    public final static String SELECT_QUERY_FILTER_AND = " AND (ocl.fullSearchString LIKE :?) ";

    /**
     * An empty realmId or tabChose means no restriction on that column; neither they nor filters
     * may be null, because isEmpty and iteration are called on them. Example: realmId "r1",
     * tabChose "", filters ["a", " ", "b"] gives "WHERE ocl.realmId = :realmId AND (…LIKE :s0) AND
     * (…LIKE :s1) order by ocl.timestamp DESC", with s0 = "%a%" and s1 = "%b%". The blank filter
     * is skipped and does not use up a number.
     */
    public static List<OlvidConsoleLogs> getLogs(EntityManager em, String realmId, String tabChose, List<String> filters, int limit, int offset) {
        try {
            StringBuilder sb = new StringBuilder(SELECT_QUERY);
            int count = 0;
            // Records whether a condition has already been written, so that AND is only placed
            // between conditions.
            boolean addAnd = false;

            // WHERE is written only when a condition will follow, because a bare WHERE would not
            // parse. hasFilter uses the same blank test as the loop below, so the two always
            // agree.
            if(hasFilter(filters) || !realmId.isEmpty() || !tabChose.isEmpty())
                sb.append(SELECT_QUERY_WHERE);

            if(!realmId.isEmpty()) {
                addAnd = true;
                sb.append(" ocl.realmId = :realmId ");
            }

            if(!tabChose.isEmpty()) {
                if(addAnd)
                    sb.append(" AND ");
                addAnd = true;
                sb.append(" ocl.logType = :tabChose ");
            }

            for(String filter : filters) {
                if(filter == null || filter.trim().isEmpty())
                    continue;

                if(addAnd)
                    sb.append(" AND ");
                addAnd = true;

                sb.append(SELECT_QUERY_FILTER.replace("?", "s" + count));
                count++;
            }

            sb.append(" order by ocl.timestamp DESC");

            TypedQuery<OlvidConsoleLogs> q = em.createQuery(sb.toString(), OlvidConsoleLogs.class);

            // The second pass must skip exactly the same blank filters as the first, so each sN it
            // binds names a parameter that exists in the query. Binding an unknown name makes
            // setParameter throw IllegalArgumentException.
            count = 0;
            for(String filter : filters) {
                if(filter == null || filter.trim().isEmpty())
                    continue;

                // The % wrapping matches the filter anywhere in fullSearchString; any % or _
                // inside the filter also acts as a LIKE wildcard.
                q.setParameter("s" + count, "%" + filter + "%");
                count++;
            }

            if(!realmId.isEmpty()) {
                q.setParameter("realmId", realmId);
            }
            if(!tabChose.isEmpty()) {
                q.setParameter("tabChose", tabChose);
            }

            // offset rows are skipped and at most limit rows are returned, both counted after the
            // newest-first ordering.
            q.setFirstResult(offset);
            q.setMaxResults(limit);
            return q.getResultList();
        } catch(NoResultException e) {
            return null;
        }
    }

    /**
     * Counts the rows that getLogs' conditions select, with no ordering or paging, so it can serve
     * as the total for pagination. It has the same non-null requirements on realmId, tabChose and
     * filters.
     */
    public static Long getLogsCount(EntityManager em, String realmId, String tabChose, List<String> filters) {
        try {
            StringBuilder sb = new StringBuilder(SELECT_COUNT_QUERY);
            int count = 0;
            // Here AND is written only when both the realm and the type conditions are present.
            if(hasFilter(filters) || !realmId.equals("") || !tabChose.equals("")) {
                sb.append(SELECT_QUERY_WHERE);
                if (!realmId.equals("")) {
                    sb.append("ocl.realmId = :realmId");
                }
                if (!realmId.equals("") && !tabChose.equals("")) {
                    sb.append(" AND ");
                }
                if (!tabChose.equals("")) {
                    sb.append("ocl.logType = :tabChose");
                }
            }

            for(String filter : filters) {
                if(filter == null || filter.trim().length() == 0)
                    continue;

                // The first kept filter needs a leading AND only if a realm or type condition was
                // written; later filters take the AND form. Example: empty realm and type with
                // filters ["x", "y"] gives "WHERE (…:s0) AND (…:s1)".
                if(count == 0) {
                    if((!realmId.equals("") || !tabChose.equals(""))) {
                        sb.append(" AND ");
                    }
                    sb.append(SELECT_QUERY_FILTER.replace("?", "s" + count));
                } else {
                    sb.append(SELECT_QUERY_FILTER_AND.replace("?", "s" + count));
                }

                count++;
            }

            TypedQuery<Long> q = em.createQuery(sb.toString(), Long.class);

            count = 0;
            for(String filter : filters) {
                if(filter == null || filter.trim().length() == 0)
                    continue;

                q.setParameter("s" + count, "%" + filter + "%");
                count++;
            }

            if(!realmId.equals("")) {
                q.setParameter("realmId", realmId);
            }
            if(!tabChose.equals("")) {
                q.setParameter("tabChose", tabChose);
            }

            // A COUNT query always yields exactly one Long.
            return q.getSingleResult();
        } catch(NoResultException e) {
            return null;
        }
    }

    /**
     * Whether filters holds a filter that is kept, that is neither null nor only whitespace.
     */
    private static boolean hasFilter(List<String> filters) {
        return filters.stream().anyMatch(filter -> filter != null && !filter.trim().isEmpty());
    }

    /**
     * Returns each distinct logType stored across all realms; any of these values can be passed as
     * tabChose.
     */
    public static List<String> getLogsType(EntityManager em) {
        try {
            TypedQuery<String> q = em.createQuery("SELECT DISTINCT ocl.logType FROM OlvidConsoleLogs ocl", String.class);

            return q.getResultList();
        } catch(NoResultException e) {
            return null;
        }
    }

    /**
     * Writes one entity inside its own resource-local transaction. begin throws
     * IllegalStateException if this EntityManager already has an active transaction. isDone
     * decides in finally whether to commit or roll back.
     */
    private static void insertLog(EntityManager em, String username, long timestamp, String logType, String parameter, String ipSource, String realmId) {
        EntityTransaction tx = null;
        boolean isDone = false;

        try {
            tx = em.getTransaction();
            tx.begin();
            OlvidConsoleLogs ocl = new OlvidConsoleLogs();

            ocl.setAdminUsername(username);
            ocl.setTimestamp(timestamp);
            ocl.setLogType(logType);
            ocl.setParameter(parameter);
            ocl.setIpSource(ipSource);
            // getLogs and getLogsCount match their filters against fullSearchString, which this
            // call sets.
            ocl.setFullSearchString();
            ocl.setRealmId(realmId);
            OlvidConsoleLogs.insert(em, ocl);

            isDone = true;
        } catch(EntityExistsException e) {
            // already logged: the transaction is rolled back below
        } finally {
            // The commit happens only if the insert returned normally. Any exception other than
            // EntityExistsException still leaves through this finally after the rollback, and
            // reaches the caller.
            if(isDone)
                tx.commit();
            else if(tx != null && tx.isActive())
                tx.rollback();
        }
    }

    /**
     * Records one event and reports the result in ret under "status", "message" and "data". The
     * realmModel argument is not read; it is overwritten by a lookup using realmName.
     */
    public static void logUserEvent(EntityManager em, KeycloakSession session, RealmModel realmModel, String username, String realmName, String logType, String parameter, Map<String, Object> ret) {
        try {
            String sourceIp = "";

            try {
                // The X-Forwarded-For header is preferred and stored exactly as sent, and the
                // connection's remote address is the fallback. Any exception leaves sourceIp as
                // the empty string.
                sourceIp = session.getContext().getRequestHeaders().getHeaderString("X-Forwarded-For");
                if (sourceIp == null)
                    sourceIp = session.getContext().getConnection().getRemoteAddr();
            } catch (Exception e) {
            }

            long timestamp = System.currentTimeMillis();

            try {
                // If the realm lookup or the first insert throws, for example because no realm has
                // that name and getId is called on a null result, the entry is written again under
                // the realm id "master".
                realmModel = session.realms().getRealmByName(realmName);
                insertLog(em, username, timestamp, logType, parameter, sourceIp, realmModel.getId());
            } catch (Exception e) {
                insertLog(em, username, timestamp, logType, parameter, sourceIp, "master");
            }

            // SUCCESS is reported once the insert path has returned, and that includes the case
            // where insertLog rolled back an EntityExistsException.
            ret.put("status", "SUCCESS");
            ret.put("message", logType);
            ret.put("data", parameter);
            em.flush();
        } catch (Exception e) {
            // Only the exception message decides the error text: a message containing "Duplicate"
            // reports "Duplicate entry" and any other message reports "error". data always carries
            // the parameter.
            if (e.getMessage().contains("Duplicate")) {
                ret.put("status", "ERROR");
                ret.put("message", "Duplicate entry");
                ret.put("data", parameter);
            } else {
                ret.put("status", "ERROR");
                ret.put("message", "error");
                ret.put("data", parameter);
            }
            logger.warn("Exception : ", e);
        }
    }

}
