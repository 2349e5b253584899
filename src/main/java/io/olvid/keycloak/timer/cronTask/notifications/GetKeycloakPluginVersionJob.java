/*
 * Asks the Olvid server for the latest plugin version and keeps the master realm's pluginVersion
 * notifications in step with it. run opens its own Keycloak session and transaction and fetches
 * the version through Utils. It then either marks stored version notifications at or below "4.7.0"
 * as read, or creates an unread notification for the newer version if none exists yet. The
 * transaction commits unless the fetch failed or an exception escaped, and each run then tries to
 * record a success or failure log entry with its start time.
 */
package io.olvid.keycloak.timer.cronTask.notifications;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidLogsBackend;
import io.olvid.keycloak.jpa.OlvidNotifications;
import io.olvid.keycloak.jpa.OlvidNotificationsDao;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.timer.oneTimeJob.PluginVersionUpgradeOneTimeJob;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;

public class GetKeycloakPluginVersionJob implements Runnable {
	/**
	 * Used to open a fresh session for each run and again to write the job log entry.
	 */
	private final KeycloakSessionFactory factory;
	private final Logger logger;

	public GetKeycloakPluginVersionJob(KeycloakSessionFactory factory, Logger logger) {
		this.factory = factory;
		this.logger = logger;
	}

	@Override
	public void run() {
		logger.info("Starting Get Keycloak Plugin Version task");
		// Taken once, so the log start time and any read or created dates set during this run
		// share one value.
		long currentTimestamp = System.currentTimeMillis();
		try (KeycloakSession session = factory.create()) {
			KeycloakTransactionManager transactionManager = session.getTransactionManager();
			ObjectMapper jsonObjectMapper = new ObjectMapper();
			jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
			boolean transactionCompletedSuccessfully = false;
			try {
				transactionManager.begin();

				OlvidServerApiHelper.RequestGetKeycloakPluginVersionResponseJson requestGetKeycloakPluginVersionResponseJson = Utils.getRequestGetKeycloakPluginVersionResponseJson(session, jsonObjectMapper);
				if (requestGetKeycloakPluginVersionResponseJson == null || requestGetKeycloakPluginVersionResponseJson.version == null) {
					logger.warn("Failed to get Keycloak Plugin version from server");
					// Returning here leaves the success flag false, so the finally block rolls
					// back and logs the run as failed.
					return;
				}
				logger.info("Got Keycloak Plugin version from server: " + requestGetKeycloakPluginVersionResponseJson.version);

				try {
					// Both versions pass through the same string-to-int conversion, so this is an
					// integer comparison, not a string one.
					if (PluginVersionUpgradeOneTimeJob.getPluginVersionFromString("4.7.0") >= PluginVersionUpgradeOneTimeJob.getPluginVersionFromString(requestGetKeycloakPluginVersionResponseJson.version)) {
						// current version is >= the latest available: mark as read all previous existing "pluginVersion" notifications
						markAsReadAllExistingVersionNotifications(em, currentTimestamp);
					} else {
						createVersionNotificationIfNotExists(em, requestGetKeycloakPluginVersionResponseJson, currentTimestamp);
					}
				} catch (Exception e) {
					// A failure in the notification step is only logged: the flag below is still
					// set and any changes already made are committed.
					logger.warn("Internal error in new version notifications", e);
				}

				transactionCompletedSuccessfully = true;
			} catch (Exception e) {
				logger.warn("Exception in Get Keycloak Plugin Version task task", e);
			} finally {
				if (transactionCompletedSuccessfully) {
					transactionManager.commit();
				} else {
					transactionManager.rollback();
				}
				logger.info("Ending Get Keycloak Plugin Version task task.");
				try {
					OlvidLogsBackend item = new OlvidLogsBackend();
					item.setLogType(new CronJobModel().getKeycloakPluginVersionJob);
					item.setTimestampStart(currentTimestamp);
					// A failed run gets an end timestamp of 0 instead of the current time.
					item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis(): 0);
					item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");
					// Saved through the factory rather than the job's em, whose transaction has
					// already ended here; any failure is ignored.
					OlvidLogsBackend.persistInOwnTransaction(factory, item);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Marks read, with the run's timestamp and "cronJob" as reader, each stored version
	 * notification whose value converts to a number no higher than that of "4.7.0"; higher ones
	 * stay unread. Merges join the caller's transaction and last only if it commits.
	 */
	private void markAsReadAllExistingVersionNotifications(EntityManager em, long currentTimestamp) {
		int currentVersion = PluginVersionUpgradeOneTimeJob.getPluginVersionFromString("4.7.0");
		List<OlvidNotifications> onList = OlvidNotificationsDao.getOlvidNotificationsVersion(em);
		onList.forEach(on -> {
			if (PluginVersionUpgradeOneTimeJob.getPluginVersionFromString(on.getValue()) <= currentVersion) {
				on.setIsRead(true);
				on.setReadDate(currentTimestamp);
				on.setReaderUserId("cronJob");
				em.merge(on);
			}
		});
	}

	/**
	 * getSingleResult throws NoResultException when the master realm has no notification for
	 * exactly this version string, and only then is an unread one persisted, so repeated runs for
	 * the same version add nothing more.
	 */
	private static void createVersionNotificationIfNotExists(EntityManager em, OlvidServerApiHelper.RequestGetKeycloakPluginVersionResponseJson requestGetKeycloakPluginVersionResponseJson, long currentTimestamp) {
		try {
			TypedQuery<OlvidNotifications> q = em.createNamedQuery("OlvidNotifications.getKeycloakPluginVersionNotificationByRealm", OlvidNotifications.class);
			q.setParameter("realmId", "master");
			q.setParameter("value", requestGetKeycloakPluginVersionResponseJson.version);
			q.getSingleResult(); // if no result in exception below - if a result exists, then do nothing
		} catch (NoResultException e) {
			// no notification for this version yet: create one
			OlvidNotifications olvidNotifications = new OlvidNotifications();
			olvidNotifications.setCreatedDate(currentTimestamp);
			olvidNotifications.setRealmId("master");
			olvidNotifications.setNotificationType(OlvidNotifications.NotificationType.pluginVersion.getStringValue());
			olvidNotifications.setIsRead(false);
			olvidNotifications.setValue(requestGetKeycloakPluginVersionResponseJson.version);
			em.persist(olvidNotifications);
		}
	}
}
