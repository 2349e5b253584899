/*
 * Removes OlvidConfiguration and OlvidEmailTemplate rows whose realm id belongs to no existing
 * realm, using two bulk deletes in one transaction of a fresh Keycloak session. The current realm
 * ids plus the literal "master" form the keep list. The transaction commits only if both deletes
 * succeed, and otherwise both are rolled back. An OlvidLogsBackend entry then records the run's
 * start, end and outcome; this task does not install the session as the thread's current session.
 */
package io.olvid.keycloak.timer.cronTask.generic;

import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidLogsBackend;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.RealmModel;

public class CleanUpRealms implements Runnable {
    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public CleanUpRealms(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

     @Override
    public void run() {
        logger.info("Starting Clean up Realms task");

        long currentTimestamp = System.currentTimeMillis();

        //noinspection TryFinallyCanBeTryWithResources
        try (KeycloakSession session = factory.create()) {
            KeycloakTransactionManager transactionManager = session.getTransactionManager();

            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            boolean transactionCompletedSuccessfully = false;
            try {
                transactionManager.begin();

                // With realms whose ids are "a1" and "b2", the keep list is ["a1", "b2",
                // "master"], and a configuration or template row for realm "c3" is deleted by the
                // queries below.
                List<String> realmIds = session.realms().getRealmsStream().map(RealmModel::getId).collect(Collectors.toList());
                // Appending the literal "master" keeps rows stored under that key even when no
                // realm has exactly that id.
                realmIds.add("master");

                Query q;

                // delete all OlvidConfiguration item that no longer have an associated realm_id
                q = em.createNamedQuery("OlvidConfiguration.cleanUselessConfiguration");
                q.setParameter("realmIds", realmIds);
                q.executeUpdate();

                // delete all OlvidEmailTemplate that no longer have an associated realm_id
                q = em.createNamedQuery("OlvidEmailTemplate.deleteByRealmIdNotIn");
                q.setParameter("realmIds", realmIds);
                // Runs in the same transaction as the configuration delete, so if it throws, the
                // configuration delete is undone too.
                q.executeUpdate();

                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                logger.warn("Exception in Clean up Realms task", e);
            }
            finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending Clean up Realms task.");

                try {
                    // log the task execution
                    OlvidLogsBackend item = new OlvidLogsBackend();
                    item.setLogType(new CronJobModel().cleanUpRealms);
                    item.setTimestampStart(currentTimestamp);
                    // A failed run is logged with an end time of 0.
                    item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis(): 0);
                    item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");

                    // Uses a separate transaction because the session's own transaction has ended;
                    // any error while writing the entry is ignored.
                    OlvidLogsBackend.persistInOwnTransaction(factory, item);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
