/*
 * Deletes OlvidData rows that no group photo refers to, all in one transaction of a fresh Keycloak
 * session. run first gathers the realm id and data uid key of every OlvidData row into a set,
 * waits two seconds, and then strikes from the set each key that matches a group's photo uid in
 * the same realm. Whatever keys remain are fetched one by one and removed. The transaction commits
 * only if every step finished and otherwise rolls back; an OlvidLogsBackend entry then records the
 * start, end and outcome before the thread's previous session is restored.
 */
package io.olvid.keycloak.timer.cronTask.generic;

import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidData;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidLogsBackend;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.utils.KeycloakSessionUtil;

public class CleanUpOlvidDataJob implements Runnable {
    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public CleanUpOlvidDataJob(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

     @Override
    public void run() {
        logger.info("Starting Clean up OlvidData task");

        long currentTimestamp = System.currentTimeMillis();

        KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
        //noinspection TryFinallyCanBeTryWithResources
        try (KeycloakSession session = factory.create()) {
            KeycloakSessionUtil.setKeycloakSession(session);

            KeycloakTransactionManager transactionManager = session.getTransactionManager();

            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            boolean transactionCompletedSuccessfully = false;
            try {
                transactionManager.begin();

                // Holds the candidate keys for deletion; removing group keys from it works only if
                // OlvidDataId compares by realm id and data uid. Because the set is filled before
                // the groups are read, rows written after the first query are never candidates in
                // this run.
                HashSet<OlvidData.OlvidDataId> olvidDataIds = new HashSet<>();
                CALLBACK_GET_ALL_GROUP_DATA:
                {
                    TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getAll", OlvidData.class);
                    List<OlvidData> olvidDataList = q.getResultList();
                    for (OlvidData olvidData: olvidDataList) {
                        olvidDataIds.add(new OlvidData.OlvidDataId(olvidData.getRealmId(), olvidData.getDataUid()));
                    }
                }

                // sleep 2s before looking up the groups with a photo; an interruption (the
                // scheduler stopping) keeps the thread's interrupt status and ends the run with
                // nothing deleted
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                }

                CALLBACK_GET_ALL_GROUPS_WITH_PHOTO:
                {
                    TypedQuery<OlvidGroup> q = em.createNamedQuery("OlvidGroup.getAllWithPhoto", OlvidGroup.class);
                    List<OlvidGroup> olvidGroupList = q.getResultList();
                    for (OlvidGroup group: olvidGroupList) {
                        // A group whose photo uid is null protects no data row.
                        if (group.getGroupPhotoUid() != null) {
                            // The photo uid bytes are turned into standard Base64 text before
                            // comparing, so bytes 0x01 0x02 become "AQI=", and a data row in the
                            // same realm with uid "AQI=" drops out of the set and is kept.
                            String dataUid = Base64.getEncoder().encodeToString(group.getGroupPhotoUid());
                            olvidDataIds.remove(new OlvidData.OlvidDataId(group.getRealmId(), dataUid));
                        }
                    }
                }

                // An empty set means every data row is in use, so no deletion query runs and the
                // count message is not logged.
                if (!olvidDataIds.isEmpty()) {
                    logger.infof("Found %d unused OlvidData to clean up", olvidDataIds.size());

                    CALLBACK_DELETE_UNUATHORIZED_DATA:
                    {
                        for (OlvidData.OlvidDataId olvidDataId: olvidDataIds) {
                            // Each remaining key is fetched again by realm id and data uid. A row
                            // no longer present raises NoResultException, which is skipped.
                            TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getByUid", OlvidData.class);
                            q.setParameter("realmId", olvidDataId.getRealmId());
                            q.setParameter("dataUid", olvidDataId.getDataUid());
                            try {
                                OlvidData olvidData = q.getSingleResult();
                                em.remove(olvidData);
                            } catch (NoResultException ignored) {}
                        }
                    }
                }

                // Set only after all deletions, so an exception anywhere, including the rethrown
                // interruption, leaves it false and rolls back every removal.
                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                logger.warn("Exception in Clean up OlvidData task", e);
            }
            finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending Clean up OlvidData task.");

                try {
                    // log the task execution
                    OlvidLogsBackend item = new OlvidLogsBackend();
                    item.setLogType(new CronJobModel().cleanUpOlvidDataJob);
                    item.setTimestampStart(currentTimestamp);
                    // An end time of 0 together with the message "failed" marks a rolled-back run.
                    item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis(): 0);
                    item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");

                    // Written through a separate transaction because this one has just ended.
                    // Errors here are dropped, so logging the outcome never throws out of run.
                    OlvidLogsBackend.persistInOwnTransaction(factory, item);
                } catch (Exception ignored) {
                }
            }
        } finally {
            // the pooled thread does not keep the closed session
            KeycloakSessionUtil.setKeycloakSession(previousSession);
        }
    }
}
