/*
 * Deletes the circle visibility user rows that the named query getUserWithDeletedCircle reports,
 * all inside one transaction of a fresh Keycloak session, then records how the run ended. run
 * opens the session, makes it the thread's current session and removes each reported row. It
 * commits only if every step got through, and otherwise rolls back. After that it writes an
 * OlvidLogsBackend entry with the start time, the end time and a success or failed message, and
 * finally puts back whatever session the thread held before.
 */
package io.olvid.keycloak.timer.cronTask.circlesVisibility;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityUser;
import io.olvid.keycloak.jpa.OlvidLogsBackend;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.utils.KeycloakSessionUtil;

public class CleanUpOlvidVisibilityCircleUsers implements Runnable {
    /**
     * Opens the session used for the cleanup, and is also handed to persistInOwnTransaction to
     * write the log entry.
     */
    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public CleanUpOlvidVisibilityCircleUsers(KeycloakSessionFactory factory, Logger logger) {
        this.factory = factory;
        this.logger = logger;
    }

     @Override
    public void run() {
        logger.info("Starting Clean up OlvidVisibilityCircleUsers task");

        long currentTimestamp = System.currentTimeMillis();

        // Saved before the new session is installed, so the outer finally can put it back whatever
        // it was.
        KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
        //noinspection TryFinallyCanBeTryWithResources
        try (KeycloakSession session = factory.create()) {
            KeycloakSessionUtil.setKeycloakSession(session);

            KeycloakTransactionManager transactionManager = session.getTransactionManager();

            ObjectMapper jsonObjectMapper = new ObjectMapper();
            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            boolean transactionCompletedSuccessfully = false;
            try {
                transactionManager.begin();

                CALLBACK_GET_USER_WITH_DELETED_CIRCLE:
                {
                    TypedQuery<OlvidCircleVisibilityUser> q = em.createNamedQuery("OlvidCircleVisibilityUser.getUserWithDeletedCircle", OlvidCircleVisibilityUser.class);
                    List<OlvidCircleVisibilityUser> olvidCircleVisibilityUserList = q.getResultList();
                    for (OlvidCircleVisibilityUser olvidCircleVisibilityUser : olvidCircleVisibilityUserList) {
                        // Each reported row is looked up again by its id, and the entity that
                        // lookup returns is the one removed. A row already gone by then raises
                        // NoResultException, which is skipped so the loop goes on.
                        TypedQuery<OlvidCircleVisibilityUser> qSingle = em.createNamedQuery("OlvidCircleVisibilityUser.getUserCircleVisibilityById", OlvidCircleVisibilityUser.class);
                        qSingle.setParameter("id", olvidCircleVisibilityUser.getId());
                        try {
                            OlvidCircleVisibilityUser found = qSingle.getSingleResult();
                            em.remove(found);
                        } catch (NoResultException ignored) {}
                    }
                }

                // Reached only when the query and every removal finished without throwing. Any
                // exception jumps to the catch with the flag still false, so the finally rolls
                // back all removals together.
                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                logger.warn("Exception in Clean up OlvidVisibilityCircleUsers task", e);
            }
            finally {
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }
                logger.info("Ending Clean up OlvidVisibilityCircleUsers task");

                try {
                    // log the task execution
                    OlvidLogsBackend item = new OlvidLogsBackend();
                    item.setLogType(new CronJobModel().cleanUpOlvidCircleVisibilityUser);
                    item.setTimestampStart(currentTimestamp);
                    // An end time of 0 marks a failed run. A successful run gets the time after
                    // commit; for example, a start of 1000 and a commit finishing at 1450 give an
                    // entry from 1000 to 1450.
                    item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis(): 0);
                    item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");

                    // Uses its own transaction because this session's transaction has already been
                    // committed or rolled back at this point. A failure to write the entry is
                    // swallowed so it cannot hide the task's result. If the commit or rollback
                    // above throws, this block is not reached.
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
