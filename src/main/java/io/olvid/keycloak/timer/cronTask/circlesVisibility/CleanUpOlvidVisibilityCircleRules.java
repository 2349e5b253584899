/*
 * Scheduled task that repairs circle visibility rules within one database transaction. Rules that
 * point at deleted circles on either side are removed, and empty-string visibility, from and to
 * values are set to null; duplicate rules are then handled by CirclesVisibilityRulesModel. The
 * task runs in a Keycloak session it creates and installs as the thread's current session, and
 * restores the previous one at the end. The batch commits only if every step finished; otherwise
 * all of it is rolled back. A log record with start time, end time and outcome is then written in
 * a separate transaction, whatever the outcome.
 */
package io.olvid.keycloak.timer.cronTask.circlesVisibility;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.models.circleVisibility.CirclesVisibilityRulesModel;
import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;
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

public class CleanUpOlvidVisibilityCircleRules implements Runnable {

    private final KeycloakSessionFactory factory;
    private final Logger logger;

    public CleanUpOlvidVisibilityCircleRules(
            KeycloakSessionFactory factory,
            Logger logger
    ) {
        this.factory = factory;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info("Starting Clean up OlvidVisibilityCircleRules task");
        // The start time is taken before any work, so the log record covers the whole run,
        // including a failed one.
        long currentTimestamp = System.currentTimeMillis();

        // The thread's current session, possibly null, is saved so the outer finally can restore
        // it after this task's session is closed.
        KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
        try (KeycloakSession session = factory.create()) {
            // This session is installed as current so that any code reached during the run that
            // asks for the current session gets this one.
            KeycloakSessionUtil.setKeycloakSession(session);
            KeycloakTransactionManager transactionManager = session.getTransactionManager();
            ObjectMapper jsonObjectMapper = new ObjectMapper();
            jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();

            // The flag stays false unless the try block runs to its end. The finally block uses it
            // to choose between commit and rollback and to fill in the log record.
            boolean transactionCompletedSuccessfully = false;

            try {
                transactionManager.begin();

                // Clean up visibility rules which reference deleted circles
                {
                    // Each listed rule is loaded again by id and removed only if it is still
                    // found. When no row matches, NoResultException is caught and the rule is
                    // skipped instead of failing the whole batch.
                    TypedQuery<OlvidCircleVisibilityRules> qFrom = em.createNamedQuery("OlvidCircleVisibilityRules.getRulesWithDeletedCircleFrom", OlvidCircleVisibilityRules.class);
                    List<OlvidCircleVisibilityRules> olvidCircleVisibilityRulesListFrom = qFrom.getResultList();
                    for (OlvidCircleVisibilityRules olvidCircleVisibilityRules : olvidCircleVisibilityRulesListFrom) {
                        TypedQuery<OlvidCircleVisibilityRules> qSingle = em.createNamedQuery("OlvidCircleVisibilityRules.getById", OlvidCircleVisibilityRules.class);
                        qSingle.setParameter("id", olvidCircleVisibilityRules.getId());
                        try {
                            OlvidCircleVisibilityRules found = qSingle.getSingleResult();
                            em.remove(found);
                        } catch (NoResultException ignored) {
                        }
                    }

                    // The same reload-and-remove pattern as the from side, here for the to-side
                    // query.
                    TypedQuery<OlvidCircleVisibilityRules> qTo = em.createNamedQuery("OlvidCircleVisibilityRules.getRulesWithDeletedCircleTo", OlvidCircleVisibilityRules.class);
                    List<OlvidCircleVisibilityRules> olvidCircleVisibilityRulesListTo = qTo.getResultList();
                    for (OlvidCircleVisibilityRules olvidCircleVisibilityRules : olvidCircleVisibilityRulesListTo) {
                        TypedQuery<OlvidCircleVisibilityRules> qSingle = em.createNamedQuery("OlvidCircleVisibilityRules.getById", OlvidCircleVisibilityRules.class);
                        qSingle.setParameter("id", olvidCircleVisibilityRules.getId());
                        try {
                            OlvidCircleVisibilityRules found = qSingle.getSingleResult();
                            em.remove(found);
                        } catch (NoResultException ignored) {
                        }
                    }
                }

                // Clean up visibility rules which have an empty string as visibility value
                {
                    // Rules with an empty-string visibility are kept, and the value is set to
                    // null. merge records the change for the commit below.
                    TypedQuery<OlvidCircleVisibilityRules> qEmptyVisibility = em.createNamedQuery("OlvidCircleVisibilityRules.getRulesWithEmptyStringVisibilityValue", OlvidCircleVisibilityRules.class);
                    List<OlvidCircleVisibilityRules> olvidCircleVisibilityEmptyString = qEmptyVisibility.getResultList();
                    for (OlvidCircleVisibilityRules olvidCircleVisibilityRules : olvidCircleVisibilityEmptyString) {
                        TypedQuery<OlvidCircleVisibilityRules> qSingle = em.createNamedQuery("OlvidCircleVisibilityRules.getById", OlvidCircleVisibilityRules.class);
                        qSingle.setParameter("id", olvidCircleVisibilityRules.getId());
                        try {
                            OlvidCircleVisibilityRules found = qSingle.getSingleResult();
                            found.setVisibility(null);
                            em.merge(found);
                        } catch (NoResultException ignored) {
                        }
                    }
                }

                // Clean up visibility rules which have an empty string as circleVisibilityId1From
                {
                    // Same normalization for an empty from value: it becomes null and the rule is
                    // kept.
                    TypedQuery<OlvidCircleVisibilityRules> qEmptyFrom = em.createNamedQuery("OlvidCircleVisibilityRules.getRulesWithEmptyStringRuleFrom", OlvidCircleVisibilityRules.class);
                    List<OlvidCircleVisibilityRules> olvidCircleFromEmptyString = qEmptyFrom.getResultList();
                    for (OlvidCircleVisibilityRules olvidCircleVisibilityRules : olvidCircleFromEmptyString) {
                        TypedQuery<OlvidCircleVisibilityRules> qSingle = em.createNamedQuery("OlvidCircleVisibilityRules.getById", OlvidCircleVisibilityRules.class);
                        qSingle.setParameter("id", olvidCircleVisibilityRules.getId());
                        try {
                            OlvidCircleVisibilityRules found = qSingle.getSingleResult();
                            found.setCircleVisibilityId1From(null);
                            em.merge(found);
                        } catch (NoResultException ignored) {
                        }
                    }
                }

                // Clean up visibility rules which have an empty string as circleVisibilityId2To
                {
                    // Same normalization for an empty to value.
                    TypedQuery<OlvidCircleVisibilityRules> qEmptyTo = em.createNamedQuery("OlvidCircleVisibilityRules.getRulesWithEmptyStringRuleTo", OlvidCircleVisibilityRules.class);
                    List<OlvidCircleVisibilityRules> olvidCircleToEmptyString = qEmptyTo.getResultList();
                    for (OlvidCircleVisibilityRules olvidCircleVisibilityRules : olvidCircleToEmptyString) {
                        TypedQuery<OlvidCircleVisibilityRules> qSingle = em.createNamedQuery("OlvidCircleVisibilityRules.getById", OlvidCircleVisibilityRules.class);
                        qSingle.setParameter("id", olvidCircleVisibilityRules.getId());
                        try {
                            OlvidCircleVisibilityRules found = qSingle.getSingleResult();
                            found.setCircleVisibilityId2To(null);
                            em.merge(found);
                        } catch (NoResultException ignored) {
                        }
                    }
                }
                // The duplicate check runs last and inside the same transaction, so its changes
                // commit or roll back together with the removals and null settings above.
                new CirclesVisibilityRulesModel().checkRulesDuplicate(em);

                transactionCompletedSuccessfully = true;
            } catch (Exception e) {
                // Any exception, whether from a query, a remove, a merge or the duplicate check,
                // is logged and leaves the flag false, so nothing from this run is kept.
                logger.warn("Exception in Clean up OlvidVisibilityCircleRules task", e);
            } finally {
                // Exactly one of commit or rollback is called to close the transaction begun
                // above.
                if (transactionCompletedSuccessfully) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollback();
                }

                logger.info("Ending Clean up OlvidVisibilityCircleRules task");

                try {
                    // The log record is written through persistInOwnTransaction, apart from the
                    // committed or rolled-back work, so a failed run is still recorded, with end
                    // time 0 and message failed. Errors while writing the record are ignored, and
                    // the task still ends normally.
                    OlvidLogsBackend item = new OlvidLogsBackend();
                    item.setLogType(new CronJobModel().cleanUpOlvidCircleVisibilityRules);
                    item.setTimestampStart(currentTimestamp);
                    item.setTimestampEnd(transactionCompletedSuccessfully ? System.currentTimeMillis() : 0);
                    item.setMessage(transactionCompletedSuccessfully ? "success" : "failed");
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
