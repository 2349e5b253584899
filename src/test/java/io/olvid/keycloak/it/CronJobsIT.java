package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.CONFIGURATION;
import static io.olvid.keycloak.it.KeycloakServer.await;
import static io.olvid.keycloak.it.KeycloakServer.count;
import static io.olvid.keycloak.it.KeycloakServer.error;
import static io.olvid.keycloak.it.KeycloakServer.log;
import static io.olvid.keycloak.it.KeycloakServer.query;
import static io.olvid.keycloak.it.KeycloakServer.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled jobs, through the running server: a job is run at once with console query 62 (or
 * awaited on the 30 s poll), its start and end are read in the server log, and its effect through
 * the provider's routes and the admin API.
 */
class CronJobsIT {
    private final KeycloakServer keycloak = KeycloakServer.get();

    @Test
    void versionUpgradeJobRunsOnceAtStart() throws Exception {
        await(() -> log().contains("Ending ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob one time job"), 120);
        String log = log();
        assertEquals(1, count(log, "Starting PluginVersionUpgradeOneTimeJob one time job"));
        assertTrue(log.contains("Performing 3.0.3 version migration") && log.contains("Performing 4.0.1 version migration"));
        assertFalse(log.contains("Exception in PluginVersionUpgradeOneTimeJob"));
        assertFalse(log.contains("Exception in ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob"));
    }

    @Test
    void cleanUpRealmsDropsTheConfigurationOfADeletedRealm() throws Exception {
        String token = keycloak.adminToken();
        Map<String, Object> realm = Map.of("id", "cron-deleted-realm-id", "realm", "cron-deleted", "enabled", true);
        assertEquals(201, keycloak.postJson("/admin/realms", token, realm).statusCode());
        setConfig("cron-deleted", Map.of("serverUrl", "http://localhost:1"));
        assertEquals("http://localhost:1", realmConfig("cron-deleted").path("serverUrl").asText());
        assertEquals(204, keycloak.send("DELETE", "/admin/realms/cron-deleted", token, null).statusCode());

        runJob("cleanUpRealms", "Starting Clean up Realms task", "Ending Clean up Realms task.");

        // the same realm id again: its old rows would show up, were they still there
        assertEquals(201, keycloak.postJson("/admin/realms", keycloak.adminToken(), realm).statusCode());
        assertTrue(realmConfig("cron-deleted").path("serverUrl").isMissingNode() || realmConfig("cron-deleted").path("serverUrl").isNull());
    }

    @Test
    void detectUserModificationsUnbindsADisabledBoundUser() throws Exception {
        String realm = "cron-users";
        keycloak.createRealm(realm);
        keycloak.unmanagedAttributePolicy(realm, "ADMIN_EDIT");
        String token = keycloak.adminToken();
        setConfig(realm, Map.of("olvid", true));
        String userId = keycloak.createUser(realm, "bound", "Passw0rd!");
        ObjectNode user = (ObjectNode) keycloak.getJson("/admin/realms/" + realm + "/users/" + userId, token);
        user.put("enabled", false);
        user.putObject("attributes").putArray("olvid-identity").add(Base64.getEncoder().encodeToString(new byte[32]));
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + realm + "/users/" + userId, token, user).statusCode());

        String run = runJob("detectUserModificationsJob", "Starting User modification detection task", "Ending User modification detection task");

        assertTrue(run.contains("Ending User modification detection task: success"), run);
        JsonNode attributes = keycloak.getJson("/admin/realms/" + realm + "/users/" + userId, keycloak.adminToken()).path("attributes");
        assertTrue(attributes.has("olvid-unbound"), attributes.toString());
        JsonNode revocations = query(Map.of("q", 12, "realmName", realm, "limit", 10));
        assertEquals(1, revocations.path("count").asLong());
        assertEquals(2, revocations.path("revocations").get(0).path("revocationType").asInt());
    }

    @Test
    void ensureConsoleClientRecreatesTheClientOnThePoll() throws Exception {
        String realm = "cron-admin";
        keycloak.createRealm(realm);
        setConfig(realm, Map.of("admin", true));
        String clients = "/admin/realms/" + realm + "/clients?clientId=olvid-console";
        String id = keycloak.getJson(clients, keycloak.adminToken()).get(0).path("id").asText();
        assertEquals(204, keycloak.send("DELETE", "/admin/realms/" + realm + "/clients/" + id, keycloak.adminToken(), null).statusCode());
        assertEquals(0, keycloak.getJson(clients, keycloak.adminToken()).size());

        await(() -> keycloak.getJson(clients, keycloak.adminToken()).size() == 1, 120);
    }

    @Test
    void pluginVersionJobAsksTheServerAndKeepsANewerVersion() throws Exception {
        StandIn standIn = StandIn.start("99.0.0");
        // plugin-wide rows live under the realm id "master": a realm with that id carries them
        Map<String, Object> realm = Map.of("id", "master", "realm", "cron-plugin-wide", "enabled", true);
        try {
            HttpResponse<String> created = keycloak.postJson("/admin/realms", keycloak.adminToken(), realm);
            assertEquals(201, created.statusCode(), created.body());
            setConfig("cron-plugin-wide", Map.of("serverUrl", standIn.url(), "serverKeycloakApiKey", "cron-key"));

            String run = runJob("getKeycloakPluginVersionJob", "Starting Get Keycloak Plugin Version task", "Ending Get Keycloak Plugin Version task task.");

            assertTrue(run.contains("Got Keycloak Plugin version from server: 99.0.0"), run);
            assertFalse(run.contains("Internal error in new version notifications"), run);
            String requests = standIn.recorded().toString();
            assertTrue(requests.contains("\"q\":9"), requests);
            boolean notified = false;
            for (JsonNode notification : query(Map.of("q", 76)).path("notifications")) {
                notified |= "pluginVersion".equals(notification.path("notificationType").asText())
                        && "99.0.0".equals(notification.path("value").asText());
            }
            assertTrue(notified, "no pluginVersion notification for 99.0.0");
        } finally {
            standIn.stop();
            // no assertion here: the server rows go, so that later polls do not call a dead stand-in
            Map<String, Object> none = new HashMap<>();
            none.put("name", "cron-plugin-wide");
            keycloak.postJson(CONFIGURATION, keycloak.adminToken(), Map.of("q", 6, "realmListSettings", Map.of("realmList", List.of(none))));
            keycloak.send("DELETE", "/admin/realms/cron-plugin-wide", keycloak.adminToken(), null);
        }
    }

    @Test
    void cleanUpOlvidDataJobRuns() throws Exception {
        String run = runJob("cleanUpOlvidDataJob", "Starting Clean up OlvidData task", "Ending Clean up OlvidData task.");
        assertFalse(run.contains("Exception in Clean up OlvidData task"), run);
    }

    @Test
    void cleanUpCircleVisibilityJobsRun() throws Exception {
        String run = runJob("cleanUpOlvidCircleVisibilityUser", "Starting Clean up OlvidVisibilityCircleUsers task", "Ending Clean up OlvidVisibilityCircleUsers task")
                + runJob("cleanUpOlvidCircleVisibilityRules", "Starting Clean up OlvidVisibilityCircleRules task", "Ending Clean up OlvidVisibilityCircleRules task");
        assertFalse(run.contains("Exception in Clean up OlvidVisibilityCircle"), run);
    }

    @Test
    void unknownJobNameIsRefused() throws Exception {
        error(Map.of("q", 62, "data", "noSuchJob"));
    }

    // region helpers

    /**
     * Runs the job through query 62, waits until a run started after the query has ended, checks
     * that no job failed meanwhile, and returns the log written meanwhile.
     */
    private String runJob(String name, String startLine, String endLine) throws Exception {
        String before = log();
        int started = count(before, startLine);
        query(Map.of("q", 62, "data", name));
        await(() -> {
            String log = log();
            return count(log, startLine) > started && count(log, endLine) >= count(log, startLine);
        }, 120);
        String run = log().substring(before.length());
        assertFalse(run.contains("WARN  [io.olvid.keycloak.timer.CronScheduler]"), run);
        return run;
    }

    /** Query 3: the configuration of one realm. */
    private JsonNode realmConfig(String realmName) throws Exception {
        for (JsonNode realm : query(Map.of("q", 3)).path("realmList")) {
            if (realmName.equals(realm.path("name").asText())) {
                return realm;
            }
        }
        throw new AssertionError("realm " + realmName + " not listed");
    }

    // endregion
}
