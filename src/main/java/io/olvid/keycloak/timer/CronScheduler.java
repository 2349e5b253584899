package io.olvid.keycloak.timer;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.timer.cronTask.circlesVisibility.CleanUpOlvidVisibilityCircleRules;
import io.olvid.keycloak.timer.cronTask.circlesVisibility.CleanUpOlvidVisibilityCircleUsers;
import io.olvid.keycloak.timer.cronTask.generic.CleanUpOlvidDataJob;
import io.olvid.keycloak.timer.cronTask.generic.CleanUpRealms;
import io.olvid.keycloak.timer.cronTask.generic.EnsureOlvidConsoleClientJob;
import io.olvid.keycloak.timer.cronTask.notifications.GetKeycloakPluginVersionJob;
import io.olvid.keycloak.timer.cronTask.users.DetectUserModificationsJob;
import io.olvid.keycloak.timer.oneTimeJob.PluginVersionUpgradeOneTimeJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Runs the scheduled jobs on one thread of its own, one job at a time: the one-time jobs it is
 * handed, and every periodic job in turn, again CRON_JOBS_POLL_INTERVAL after the previous round
 * ended. Started once Keycloak has migrated (ConfigurationJpaEntityProviderFactory, on
 * PostMigrationEvent), stopped when that factory closes.
 */
public class CronScheduler {
    private static final Logger logger = Logger.getLogger(CronScheduler.class);

    /**
     * The periodic jobs that log under a CronJobModel name, by that name, in the order they run
     * each round (after EnsureOlvidConsoleClientJob, which has no name).
     */
    private static final Map<String, Function<KeycloakSessionFactory, Runnable>> NAMED_JOBS = namedJobs();

    private static volatile ScheduledExecutorService executor;
    private static volatile KeycloakSessionFactory sessionFactory;

    public static synchronized void start(KeycloakSessionFactory factory) {
        if (executor != null) {
            return;
        }
        sessionFactory = factory;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "olvid-cron-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        logger.info("Starting the Olvid cron scheduler (poll interval " + Constants.CRON_JOBS_POLL_INTERVAL + " ms)");

        scheduleOneTimeJob(new PluginVersionUpgradeOneTimeJob(factory, Logger.getLogger(PluginVersionUpgradeOneTimeJob.class)));

        List<Runnable> periodicJobs = new ArrayList<>();
        periodicJobs.add(new EnsureOlvidConsoleClientJob(factory, Logger.getLogger(EnsureOlvidConsoleClientJob.class)));
        NAMED_JOBS.values().forEach(createJob -> periodicJobs.add(createJob.apply(factory)));
        executor.scheduleWithFixedDelay(() -> periodicJobs.forEach(CronScheduler::runJob),
                Constants.CRON_JOBS_POLL_INTERVAL, Constants.CRON_JOBS_POLL_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stop() {
        if (executor == null) {
            return;
        }
        logger.info("Stopping the Olvid cron scheduler");
        // interrupts the running job (its own catch rolls it back) and drops the queued ones
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warn("An Olvid cron job is still running after shutdown");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
        sessionFactory = null;
    }

    /**
     * Queues a job to run once, after the job running now and those queued before it.
     */
    public static void scheduleOneTimeJob(Runnable job) {
        // not synchronized: a running job calls it, possibly while stop() waits for that job
        ScheduledExecutorService current = executor;
        if (current == null) {
            logger.warn("Olvid cron scheduler not running: one-time job " + job.getClass().getSimpleName() + " dropped");
            return;
        }
        try {
            current.execute(() -> runJob(job));
        } catch (RejectedExecutionException e) {
            logger.warn("Olvid cron scheduler stopping: one-time job " + job.getClass().getSimpleName() + " dropped");
        }
    }

    /**
     * Queues the periodic job logging under the given CronJobModel name (console query 62). Returns
     * false for an unknown name or when the scheduler is not running.
     */
    public static boolean scheduleOneTimeJobByName(String cronJobName) {
        KeycloakSessionFactory sessionFactory = CronScheduler.sessionFactory;
        if (executor == null || sessionFactory == null || cronJobName == null) {
            return false;
        }
        Function<KeycloakSessionFactory, Runnable> createJob = NAMED_JOBS.get(cronJobName);
        if (createJob == null) {
            return false;
        }
        scheduleOneTimeJob(createJob.apply(sessionFactory));
        return true;
    }

    private static Map<String, Function<KeycloakSessionFactory, Runnable>> namedJobs() {
        CronJobModel names = new CronJobModel();
        Map<String, Function<KeycloakSessionFactory, Runnable>> jobs = new LinkedHashMap<>();
        jobs.put(names.cleanUpRealms, factory -> new CleanUpRealms(factory, Logger.getLogger(CleanUpRealms.class)));
        jobs.put(names.cleanUpOlvidDataJob, factory -> new CleanUpOlvidDataJob(factory, Logger.getLogger(CleanUpOlvidDataJob.class)));
        jobs.put(names.cleanUpOlvidCircleVisibilityUser, factory -> new CleanUpOlvidVisibilityCircleUsers(factory, Logger.getLogger(CleanUpOlvidVisibilityCircleUsers.class)));
        jobs.put(names.cleanUpOlvidCircleVisibilityRules, factory -> new CleanUpOlvidVisibilityCircleRules(factory, Logger.getLogger(CleanUpOlvidVisibilityCircleRules.class)));
        jobs.put(names.detectUserModificationsJob, factory -> new DetectUserModificationsJob(factory, Logger.getLogger(DetectUserModificationsJob.class)));
        jobs.put(names.getKeycloakPluginVersionJob, factory -> new GetKeycloakPluginVersionJob(factory, Logger.getLogger(GetKeycloakPluginVersionJob.class)));
        return Collections.unmodifiableMap(jobs);
    }

    // An exception escaping a periodic task would cancel every later round.
    private static void runJob(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            logger.warn("Olvid cron job " + job.getClass().getSimpleName() + " failed", t);
        }
    }
}
