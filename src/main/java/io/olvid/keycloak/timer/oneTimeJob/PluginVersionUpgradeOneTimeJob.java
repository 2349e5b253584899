/*
 * Brings the stored plugin data up to version 4.7.0 inside one Keycloak transaction. It reads the
 * last recorded version from the master realm configuration and applies each migration whose
 * threshold the old version is below. It then records "4.7.0" and marks version notifications up
 * to that version as read. Version strings are compared as integers built by
 * getPluginVersionFromString. Any exception rolls the whole transaction back and is only logged,
 * so the old version stays recorded.
 */
package io.olvid.keycloak.timer.oneTimeJob;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidNotifications;
import io.olvid.keycloak.jpa.OlvidNotificationsDao;
import io.olvid.keycloak.timer.ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob;
import io.olvid.keycloak.timer.CronScheduler;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;

public class PluginVersionUpgradeOneTimeJob implements Runnable {
    private final KeycloakSessionFactory factory;
    private final Logger logger;
    public PluginVersionUpgradeOneTimeJob(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info("Starting PluginVersionUpgradeOneTimeJob one time job");
        try (KeycloakSession session = factory.create()) {
            KeycloakTransactionManager transactionManager = session.getTransactionManager();
            // objectMappers
            final ObjectMapper jsonObjectMapper = new ObjectMapper();
            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);


            // get the JPA entity manager
            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            // Set to true only as the last statement of the try block. Reaching the finally with
            // false therefore means some step threw, and everything written through em is rolled
            // back.
            boolean transactionCompletedSuccessfully = false;
            try {
                transactionManager.begin();
                // TODO: onetimeJob = For all realm
                String lastRunPluginVersionString = OlvidConfigurationDao.getStringConfiguration(em, "master", "pluginVersion");
                // Objects.equals tolerates a null stored value. Only an exact match with "4.7.0"
                // skips the work; any other string, lower or higher, enters the branch.
                if (!Objects.equals(lastRunPluginVersionString, "4.7.0")) {
                    // compute the int-value of lastRunPluginVersion
                    int lastRunPluginVersion;
                    // A missing version counts as 0, so a fresh install runs every migration. An
                    // unparseable string also becomes 0 inside getPluginVersionFromString.
                    if (lastRunPluginVersionString == null) {
                        lastRunPluginVersion = 0;
                    } else {
                        lastRunPluginVersion = getPluginVersionFromString(lastRunPluginVersionString);
                    }

                    // then apply the pending migrations
                    if (lastRunPluginVersion < 30003) {
                        // The thresholds are checked in ascending order, and each one raises
                        // lastRunPluginVersion to its own value. Example: stored "3.0.0" gives
                        // 30000, so this block and the 4.0.1 block both run; stored "4.6.2" gives
                        // 40602 and skips both.
                        logger.info("Performing 3.0.3 version migration");
                        em.createNamedQuery("OlvidConsoleLogs.applyVersion30003").executeUpdate();
                        em.createNamedQuery("OlvidRevocation.applyVersion30003").executeUpdate();
                        // The group attribute job is handed to CronScheduler with the same session
                        // factory and logger rather than being run inline in this transaction.
                        CronScheduler.scheduleOneTimeJob(new ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob(this.factory, this.logger));
                        lastRunPluginVersion = 30003;
                    }

                    if (lastRunPluginVersion < 40001) {
                        logger.info("Performing 4.0.1 version migration");
                        OlvidConfigurationDao.setConfiguration(em, "master", "enablePrometheusMetrics", null);
                        lastRunPluginVersion = 40001;
                    }

                    // save the new plugin version
                    OlvidConfigurationDao.setConfiguration(em, "master", "pluginVersion", "4.7.0");

                    // Mark version notifications up to the current version as read
                    final int currentVersion = getPluginVersionFromString("4.7.0");
                    // Each notification's value is parsed as a version string. With currentVersion
                    // 40700, a value of "4.5.0" (40500) is marked read while "4.8.0" (40800) is
                    // left alone. A value that does not parse counts as 0 and is therefore marked.
                    final List<OlvidNotifications> onList = OlvidNotificationsDao.getOlvidNotificationsVersion(em);
                    final long timestamp = System.currentTimeMillis();
                    onList.forEach(on -> {
                        if (getPluginVersionFromString(on.getValue()) <= currentVersion){
                            on.setIsRead(true);
                            on.setReadDate(timestamp);
                            // Every marked notification gets the fixed reader id "cronJob" and the
                            // one timestamp taken before the loop.
                            on.setReaderUserId("cronJob");
                            em.merge(on); // TODO Use Query
                        }
                    });
                }

                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                // The exception is swallowed after logging, so run() returns normally and its
                // caller does not see the failure.
                logger.warn("Exception in PluginVersionUpgradeOneTimeJob", e);
            } finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending PluginVersionUpgradeOneTimeJob one time job");
            }

        }
    }

    /**
     * Get the pluginVersion int value from string
     * <ul>
     * <li>2.5.0 = 20500  </li>
     * <li>2.6.3 = 20603  </li>
     * <li>3.0.0 = 30000  </li>
     * <li>3.0.3 = 30003  </li>
     * <li>3.50.3 = 35003  </li>
     * </ul>
     * Returns 0 if the string cannot be parsed.
     *
     * @param pluginVersionString the version string
     */
    public static int getPluginVersionFromString(String pluginVersionString) {
        try {
            int pluginVersion = 0;

            String[] pluginVersionStringSplit = pluginVersionString.split("\\."); // careful: String.split takes a regex, so "." should be escaped

            for (int i = 0; i < pluginVersionStringSplit.length; i++) {
                if (i == 0) {
                    pluginVersion += Integer.parseInt(pluginVersionStringSplit[i]) * 10000;
                } else if (i == 1) {
                    pluginVersion += Integer.parseInt(pluginVersionStringSplit[i]) * 100;
                } else if (i == 2) {
                    pluginVersion += Integer.parseInt(pluginVersionStringSplit[i]);
                }
            }
            return pluginVersion;
        } catch (Exception e) {
            // A null argument (NullPointerException from split) or a non-numeric part such as
            // "4.x" (NumberFormatException) lands here and yields 0.
            return 0;
        }
    }
}
