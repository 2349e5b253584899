package io.olvid.keycloak.classes.models.realms;

/**
 * Names of the scheduled jobs, written as OlvidLogsBackend.logType (read off an instance:
 * new CronJobModel().cleanUpRealms).
 */
public class CronJobModel {
    public final String cleanUpOlvidDataJob = "cleanUpOlvidDataJob";
    public final String cleanUpOlvidCircleVisibilityRules = "cleanUpOlvidCircleVisibilityRules";
    public final String cleanUpOlvidCircleVisibilityUser = "cleanUpOlvidCircleVisibilityUser";
    public final String cleanUpRealms = "cleanUpRealms";
    public final String detectUserModificationsJob = "detectUserModificationsJob";
    public final String getKeycloakPluginVersionJob = "getKeycloakPluginVersionJob";
}
