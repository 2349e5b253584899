/*
 * Makes sure that each realm whose "admin" configuration flag reads true has the Olvid console
 * client, by calling OlvidConsoleClientHelper.ensureOlvidConsoleClient for it inside one
 * transaction of a fresh Keycloak session. The realms are collected into a list first and then
 * checked one at a time. The flag lookup is given false as its default.
 */
package io.olvid.keycloak.timer.cronTask.generic;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.OlvidConsoleClientHelper;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.RealmModel;

public class EnsureOlvidConsoleClientJob implements Runnable {
    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public EnsureOlvidConsoleClientJob(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info("Starting Ensure Olvid Console Client task");

        //noinspection TryFinallyCanBeTryWithResources
        try (KeycloakSession session = factory.create()) {
            KeycloakTransactionManager transactionManager = session.getTransactionManager();
            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            try {
                transactionManager.begin();

                List<RealmModel> realms = session.realms().getRealmsStream().collect(Collectors.toList());
                for (RealmModel realm: realms) {
                    //noinspection ConstantConditions
                    if (OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), "admin", false)) {
                        OlvidConsoleClientHelper.ensureOlvidConsoleClient(session, realm);
                    }
                }

                // The commit happens inside the try, so an exception from any realm, or from the
                // commit itself, reaches the catch and rolls back the work for all realms. No task
                // log entry is written, and the end message is still logged.
                transactionManager.commit();
            } catch (Exception e) {
                logger.warn("Exception in Ensure Olvid Console Client task", e);
                transactionManager.rollback();
            }

            logger.info("Ending Ensure Olvid Console Client task.");
        }
    }
}
