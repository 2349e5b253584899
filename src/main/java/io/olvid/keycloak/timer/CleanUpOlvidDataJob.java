/*
 * Deletes stored OlvidData entries that no group photo refers to, then records the outcome in a
 * backend log row. It collects the (realm, data uid) key of every OlvidData and pauses two
 * seconds. It then drops the key of each group photo uid, Base64-encoded to match, and deletes
 * each remaining entry after looking it up again. The cleanup runs in one transaction that is
 * committed only on full success. The log row is written afterwards in a second transaction,
 * whatever the outcome.
 */
package io.olvid.keycloak.timer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidData;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidLogsBackend;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.Base64;
import java.util.HashSet;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;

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

        // Taken before any work, so the log row records when the run started, apart from its end
        // time.
        long currentTimestamp = System.currentTimeMillis();

        try (KeycloakSession session = factory.create()) {
            KeycloakTransactionManager transactionManager = session.getTransactionManager();

            ObjectMapper jsonObjectMapper = new ObjectMapper();
            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            boolean transactionCompletedSuccessfully = false;

            try {
                transactionManager.begin();

                // Photo keys are matched against these through HashSet.remove, which depends on
                // OlvidDataId's equals and hashCode.
                HashSet<OlvidData.OlvidDataId> olvidDataIds = new HashSet<>();

                TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getAll", OlvidData.class);

                for (OlvidData olvidData : q.getResultList()) {
                    olvidDataIds.add(new OlvidData.OlvidDataId(olvidData.getRealmId(), olvidData.getDataUid()));
                }

                try {
                    // An interrupt ends the pause early and the job carries on.
                    Thread.sleep(2_000L);
                } catch (InterruptedException e) {
                }

                TypedQuery<OlvidGroup> qGroups = em.createNamedQuery("OlvidGroup.getAllWithPhoto", OlvidGroup.class);
                for (OlvidGroup group : qGroups.getResultList()) {
                    if (group.getGroupPhotoUid() != null) {
                        // The photo uid is raw bytes, while OlvidData keys use a string uid, so
                        // the bytes are encoded with the standard Base64 encoder first; for
                        // example, bytes 0x01 0x02 0x03 become "AQID".
                        String dataUid = Base64.getEncoder().encodeToString(group.getGroupPhotoUid());
                        olvidDataIds.remove(new OlvidData.OlvidDataId(group.getRealmId(), dataUid));
                    }
                }

                if (!olvidDataIds.isEmpty()) {
                    logger.infof("Found %d unused OlvidData to clean up", olvidDataIds.size());
                    for (OlvidData.OlvidDataId olvidDataId : olvidDataIds) {
                        // Each remaining key is loaded again by realm and uid and removed through
                        // the EntityManager. A row that has disappeared since the first scan
                        // raises NoResultException and is skipped.
                        TypedQuery<OlvidData> qSingle = em.createNamedQuery("OlvidData.getByUid", OlvidData.class);
                        qSingle.setParameter("realmId", olvidDataId.getRealmId());
                        qSingle.setParameter("dataUid", olvidDataId.getDataUid());
                        try {
                            OlvidData olvidData = qSingle.getSingleResult();
                            em.remove(olvidData);
                        } catch (NoResultException e) {
                            // should not happen
                        }
                    }
                }

                // Reached only if every step above completed; any exception leaves the flag false
                // and leads to rollback below.
                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                logger.warn("Exception in Clean up OlvidData task", e);
            } finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending Clean up OlvidData task.");

                try {
                    // A new transaction is opened for the log row, because the cleanup transaction
                    // has already been committed or rolled back.
                    transactionManager.begin();
                    OlvidLogsBackend item = new OlvidLogsBackend();
                    item.setLogType(new CronJobModel().cleanUpOlvidDataJob);
                    item.setTimestampStart(currentTimestamp);
                    // A failed run gets end timestamp 0 and message "failed"; a successful run
                    // gets the current time and "success".
                    item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis() : 0);
                    item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");
                    em.persist(item);
                } catch (Exception ignored){
                } finally {
                    // The commit runs even when building or persisting the log row threw, because
                    // that exception is ignored.
                    transactionManager.commit();
                }
            }
        }
    }
}
