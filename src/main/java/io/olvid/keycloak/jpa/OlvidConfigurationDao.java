/*
 * Reads and writes per-realm named settings stored as OlvidConfiguration rows, each holding a
 * realm, a name and a text value. The typed getters parse the stored text and fall back to the
 * caller's default when the row is missing or, for numbers, unparsable. setConfiguration creates,
 * updates or deletes the row inside its own transaction, and the typed setters turn values into
 * text before calling it. getRealmIdsForApiKey returns whatever realm ids its named query yields
 * for a key.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.models.utils.KeycloakModelUtils;

public class OlvidConfigurationDao {
    protected static final Logger logger = Logger.getLogger(OlvidConfigurationDao.class);
    /**
     * These strings are the names stored in the rows, so changing one leaves rows saved under the
     * old string unreachable.
     */
    public static final String CONFIG_SERVER_URL = "serverUrl";
    public static final String CONFIG_SERVER_KEYCLOAK_API_KEY = "serverKeycloakApiKey";
    public static final String CONFIG_REVOCATION_ALLOWED = "revocationAllowed";
    public static final String CONFIG_TRANSFER_RESTRICTED = "transferRestricted";
    public static final String CONFIG_ADMIN_REALM = "admin";
    public static final String CONFIG_OLVID_USER_REALM = "olvid";
    public static final String CONFIG_CLIENT = "authClient";
    public static final String CONFIG_KEYCLOAK_URL = "keycloakUrl";
    public static final String CONFIG_KEY_ID = "keyChoosen";
    public static final String CONFIG_KEYCLOAK_PUSH_TOPIC = "keycloakPushTopic";
    public static final String CONFIG_ENABLE_BOTS_MANAGEMENT = "enableBotsManagement";
    public static final String CONFIG_SEARCH_RESULT_COUNT = "searchResultCount";
    public static final String CONFIG_OLD_DEVICE_TIME_LIMIT = "oldDeviceTimeLimit";
    public static final String CONFIG_SEARCH_INCLUDE_NOT_ACTIVATED_USERS = "isSearchIncludeNotActivatedUsers";
    public static final String CONFIG_LAST_RUN_PLUGIN_VERSION = "pluginVersion";
    public static final String CONFIG_ENABLE_VISIBILITY_CIRCLE = "enableVisibilityCircles";
    public static final String CONFIG_LICENSES_COUNT = "licensesCount";
    public static final String CONFIG_ENABLE_IDENTITY_AUTHENTICATION = "enableAuthenticationId";
    public static final String CONFIG_ENABLE_IDENTITY_AUTHENTICATION_MAGIC_LINK = "enableAuthenticationWithOlvidId";
    public static final String CONFIG_FILE_MANAGEMENT = "configFileManagement";


    /**
     * Returns null when no row exists for this realm and name; there is no default.
     */
    public static String getStringConfiguration(EntityManager em, String realmId, String name) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            return oc.getValue();
        }
        return null;
    }

    /**
     * Any parse failure, such as a stored '12a' or the out-of-range '3000000000', falls back to
     * defaultValue instead of throwing.
     */
    public static int getIntConfiguration(EntityManager em, String realmId, String name, int defaultValue) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            try {
                return Integer.parseInt(oc.getValue());
            } catch (Exception ignored) {}
        }
        return defaultValue;
    }

    public static long getLongConfiguration(EntityManager em, String realmId, String name, long defaultValue) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            try {
                return Long.parseLong(oc.getValue());
            } catch (Exception ignored) {}
        }
        return defaultValue;
    }

    /**
     * Unlike the numeric getters this cannot fail to parse: Boolean.parseBoolean gives true only
     * for 'true' in any case, so a stored 'yes' reads as false, not as defaultValue.
     */
    public static boolean getBooleanConfiguration(EntityManager em, String realmId, String name, boolean defaultValue) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            return Boolean.parseBoolean(oc.getValue());
        }
        return defaultValue;
    }

    public static void setConfiguration(EntityManager em, String realmId, String name, String value) {
        OlvidConfiguration oc;

        // Starts a resource-local transaction, and begin() throws IllegalStateException if one is
        // already active on this em. The lookup and the change both run inside it.
        em.getTransaction().begin();
        oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            // Null deletes the setting, so later reads return null or the caller's default.
            if (value == null) {
                em.remove(oc);
            } else {
                oc.setValue(value);
                em.merge(oc);
            }
        } else if (value != null) {
            oc = new OlvidConfiguration();
            // A fresh generated id; lookups use realm and name, not this id.
            oc.setId(KeycloakModelUtils.generateId());
            oc.setRealmId(realmId);
            oc.setName(name);
            oc.setValue(value);
            em.persist(oc);
        }
        em.flush();
        em.getTransaction().commit();
    }

    /**
     * Null deletes the setting; otherwise 'true' or 'false' is stored, which
     * getBooleanConfiguration reads back.
     */
    public static void setBooleanConfiguration(EntityManager em, String realmId, String key, Boolean value) {
        setConfiguration(em, realmId, key, (value == null) ? null : Boolean.toString(value));
    }

    /**
     * Null deletes the setting; otherwise the decimal text is stored, e.g. 50 becomes '50' for
     * getIntConfiguration.
     */
    public static void setIntConfiguration(EntityManager em, String realmId, String key, Integer value) {
        setConfiguration(em, realmId, key, (value == null) ? null : Integer.toString(value));
    }

    /**
     * NoResultException becomes null, but if several rows share realm and name,
     * NonUniqueResultException from getSingleResult is not caught and reaches the caller.
     */
    private static OlvidConfiguration getOlvidConfiguration(EntityManager em, String realmId, String name) {
        final TypedQuery<OlvidConfiguration> q = em.createNamedQuery("OlvidConfiguration.getConfiguration", OlvidConfiguration.class);
        q.setParameter("realmId", realmId);
        q.setParameter("name", name);
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }


    public static List<String> getRealmIdsForApiKey(EntityManager em, String apiKey) {
        // Untyped query, hence the unchecked list return; one key may yield several realm ids.
        Query q = em.createNamedQuery("OlvidConfiguration.getRealmIdsForApiKey");
        q.setParameter("apiKey", apiKey);
        try {
            //noinspection unchecked
            return q.getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }
}
