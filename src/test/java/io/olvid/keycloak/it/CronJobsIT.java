/*
 * Drives the scheduled jobs of the running server, then checks what they did. A test either
 * triggers a job with runJob, which returns the logged text between the start and end lines it is
 * given, or polls with await until the effect shows. Effects are read through console queries, the
 * admin REST API and StandIn's record of requests. All tests share one server, so each uses its
 * own realm name, and plugin-wide rows and StandIn are removed in finally blocks.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.await;
import static io.olvid.keycloak.it.KeycloakServer.count;
import static io.olvid.keycloak.it.KeycloakServer.createPluginWideRealm;
import static io.olvid.keycloak.it.KeycloakServer.deletePluginWideRealm;
import static io.olvid.keycloak.it.KeycloakServer.error;
import static io.olvid.keycloak.it.KeycloakServer.log;
import static io.olvid.keycloak.it.KeycloakServer.query;
import static io.olvid.keycloak.it.KeycloakServer.realmEntry;
import static io.olvid.keycloak.it.KeycloakServer.runJob;
import static io.olvid.keycloak.it.KeycloakServer.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled jobs, through the running server: a job is run at once with console query 62 (or
 * awaited on the 30 s poll), its start and end are read in the server log, and its effect through
 * the provider's routes and the admin API.
 */
class CronJobsIT {
    /**
     * Instance handle for admin tokens and admin REST calls.
     */
    private final KeycloakServer keycloak = KeycloakServer.get();

    @Test
    void versionUpgradeJobRunsOnceAtStart() throws Exception {
        // Waits, with a limit of 120, until the group attribute one-time job has logged its end;
        // the log is then read once for every check below.
        await(() -> log().contains("Ending ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob one time job"), 120);
        String log = log();
        // Exactly one start line: the upgrade job ran once over the life of the server, even
        // though many tests ran against it.
        assertEquals(1, count(log, "Starting PluginVersionUpgradeOneTimeJob one time job"));
        assertTrue(log.contains("Performing 3.0.3 version migration") && log.contains("Performing 4.0.1 version migration"));
        assertFalse(log.contains("Exception in PluginVersionUpgradeOneTimeJob"));
        assertFalse(log.contains("Exception in ChangeGroupAttributeCustomNameToOlvidNameOneTimeJob"));
    }

    @Test
    void cleanUpRealmsDropsTheConfigurationOfADeletedRealm() throws Exception {
        String token = keycloak.adminToken();
        // A fixed realm id, so the realm can be created again below with the same id.
        Map<String, Object> realm = Map.of("id", "cron-deleted-realm-id", "realm", "cron-deleted", "enabled", true);
        assertEquals(201, keycloak.postJson("/admin/realms", token, realm).statusCode());
        // A distinctive server URL that query 3 must echo back for this realm.
        setConfig("cron-deleted", Map.of("serverUrl", "http://localhost:1"));
        // Query 3 answers the configuration of every realm; realmEntry picks this realm's entry.
        assertEquals("http://localhost:1", realmEntry(query(Map.of("q", 3)), "cron-deleted").path("serverUrl").asText());
        // Deleting the realm through the admin API leaves the plugin's rows for that id until the
        // job removes them.
        assertEquals(204, keycloak.send("DELETE", "/admin/realms/cron-deleted", token, null).statusCode());

        runJob("cleanUpRealms", "Starting Clean up Realms task", "Ending Clean up Realms task.");

        // the same realm id again: its old rows would show up, were they still there
        assertEquals(201, keycloak.postJson("/admin/realms", keycloak.adminToken(), realm).statusCode());
        // A missing or null serverUrl shows the old row is gone rather than picked up again under
        // the reused id.
        JsonNode serverUrl = realmEntry(query(Map.of("q", 3)), "cron-deleted").path("serverUrl");
        assertTrue(serverUrl.isMissingNode() || serverUrl.isNull());
    }

    @Test
    void detectUserModificationsUnbindsADisabledBoundUser() throws Exception {
        String realm = "cron-users";
        // The realm allows admin-edited unmanaged attributes, so the olvid-unbound attribute can
        // be stored.
        keycloak.createRealm(realm);
        keycloak.unmanagedAttributePolicy(realm, "ADMIN_EDIT");
        setConfig(realm, Map.of("olvid", true));
        String userId = keycloak.createUser(realm, "bound", "Passw0rd!");
        // A 32-byte all-zero identity, bound with the flag false, unlike the true used for
        // activated users elsewhere.
        keycloak.bindUser(realm, userId, new byte[32], false);

        // The text between the start and end lines must show success and no cleanup exception.
        String run = runJob("detectUserModificationsJob", "Starting User modification detection task", "Ending User modification detection task");

        assertTrue(run.contains("Ending User modification detection task: success"), run);
        assertFalse(run.contains("Exception during cleanup"), run);
        JsonNode attributes = keycloak.getJson("/admin/realms/" + realm + "/users/" + userId, keycloak.adminToken()).path("attributes");
        assertTrue(attributes.has("olvid-unbound"), attributes.toString());
        // Query 12 lists revocations; the job left exactly one, of revocationType 2.
        JsonNode revocations = query(Map.of("q", 12, "realmName", realm, "limit", 10));
        assertEquals(1, revocations.path("count").asLong());
        assertEquals(2, revocations.path("revocations").get(0).path("revocationType").asInt());
    }

    @Test
    void ensureConsoleClientRecreatesTheClientOnThePoll() throws Exception {
        String realm = "cron-admin";
        keycloak.createRealm(realm);
        // Setting "admin" makes the server create the olvid-console client, found by the lookup
        // below.
        setConfig(realm, Map.of("admin", true));
        String clients = "/admin/realms/" + realm + "/clients?clientId=olvid-console";
        String id = keycloak.getJson(clients, keycloak.adminToken()).get(0).path("id").asText();
        assertEquals(204, keycloak.send("DELETE", "/admin/realms/" + realm + "/clients/" + id, keycloak.adminToken(), null).statusCode());
        // The client is gone before polling starts, so only the server's own periodic check can
        // bring it back.
        assertEquals(0, keycloak.getJson(clients, keycloak.adminToken()).size());

        // No job is triggered here; the test waits, limit 120, for the client to reappear.
        await(() -> keycloak.getJson(clients, keycloak.adminToken()).size() == 1, 120);
    }

    @Test
    void pluginVersionJobAsksTheServerAndKeepsANewerVersion() throws Exception {
        // Its own StandIn at 99.0.0, stopped in the finally block together with the plugin-wide
        // rows.
        StandIn standIn = StandIn.start("99.0.0");
        try {
            createPluginWideRealm("cron-plugin-wide", standIn.url(), "cron-key");

            String run = runJob("getKeycloakPluginVersionJob", "Starting Get Keycloak Plugin Version task", "Ending Get Keycloak Plugin Version task task.");

            assertTrue(run.contains("Got Keycloak Plugin version from server: 99.0.0"), run);
            assertFalse(run.contains("Internal error in new version notifications"), run);
            String requests = standIn.recorded().toString();
            // StandIn's recorded requests include one with "q":9, the job's query to the server.
            assertTrue(requests.contains("\"q\":9"), requests);
            // OR across every notification, so one pluginVersion notification for 99.0.0 is
            // enough.
            boolean notified = false;
            for (JsonNode notification : query(Map.of("q", 76)).path("notifications")) {
                notified |= "pluginVersion".equals(notification.path("notificationType").asText())
                        && "99.0.0".equals(notification.path("value").asText());
            }
            assertTrue(notified, "no pluginVersion notification for 99.0.0");
        } finally {
            standIn.stop();
            deletePluginWideRealm("cron-plugin-wide");
        }
    }

    @Test
    void cleanUpOlvidDataJobRuns() throws Exception {
        String run = runJob("cleanUpOlvidDataJob", "Starting Clean up OlvidData task", "Ending Clean up OlvidData task.");
        assertFalse(run.contains("Exception in Clean up OlvidData task"), run);
    }

    @Test
    void cleanUpCircleVisibilityJobsRun() throws Exception {
        // The two jobs run one after the other; their texts are joined and checked once for an
        // exception line.
        String run = runJob("cleanUpOlvidCircleVisibilityUser", "Starting Clean up OlvidVisibilityCircleUsers task", "Ending Clean up OlvidVisibilityCircleUsers task")
                + runJob("cleanUpOlvidCircleVisibilityRules", "Starting Clean up OlvidVisibilityCircleRules task", "Ending Clean up OlvidVisibilityCircleRules task");
        assertFalse(run.contains("Exception in Clean up OlvidVisibilityCircle"), run);
    }

    @Test
    void unknownJobNameIsRefused() throws Exception {
        // The reply to query 62 with an unknown job name is passed to error, and its body is not
        // inspected further.
        error(Map.of("q", 62, "data", "noSuchJob"));
    }
}
