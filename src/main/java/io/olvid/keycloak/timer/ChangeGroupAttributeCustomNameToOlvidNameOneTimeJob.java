/*
 * Runs once across all realms to move each group's name from the "custom-name" attribute to
 * "olvid-name", inside a single transaction on a fresh session. An existing "olvid-name" is kept;
 * otherwise the "custom-name" value is copied into it. "custom-name" is then cleared in either
 * case. The transaction is committed only if the whole walk finishes without an exception
 * escaping; otherwise it is rolled back.
 */
package io.olvid.keycloak.timer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.Utils;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;

public class ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob implements Runnable {
    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info("Starting ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob one time job");

        // try-with-resources closes the session after the commit or rollback in the finally block.
        try (KeycloakSession session = factory.create()) {
            KeycloakTransactionManager transactionManager = session.getTransactionManager();

            ObjectMapper jsonObjectMapper = new ObjectMapper();
            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            session.getProvider(JpaConnectionProvider.class).getEntityManager();
            boolean transactionCompletedSuccessfully = false;

            try {
                transactionManager.begin();
                session.realms().getRealmsStream().forEach(realm -> {
                    session.groups().getGroupsStream(realm).forEach(group -> {
                        // Errors on one group are swallowed, so one bad group neither stops the
                        // walk nor forces a rollback.
                        try {
                            String olvidName = Utils.getGroupAttribute(group, "olvid-name");
                            if (olvidName == null) {
                                olvidName = Utils.getGroupAttribute(group, "custom-name");
                            }
                            // olvidName can still be null here when neither attribute was set, and
                            // it is passed on as null.
                            Utils.setGroupAttribute(group, "olvid-name", olvidName);
                            Utils.setGroupAttribute(group, "custom-name", null);
                        } catch (Exception ignored) {
                        }
                    });
                });

                // Set only after both streams are fully consumed; the finally block uses it to
                // choose between commit and rollback.
                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                logger.warn("Exception in ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob", e);
            } finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob one time job");
            }
        }
    }
}
