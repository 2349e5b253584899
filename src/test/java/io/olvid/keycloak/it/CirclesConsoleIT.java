/*
 * Exercises the console's numbered configuration queries against the running server, through the
 * static query and error helpers, which send a "q" number and a map of arguments. Each test works
 * in a realm named for it, but one StandIn server (at version 99.0.0) and one GreenMail SMTP
 * server serve the whole class. The circles test binds users to identities and then reads each
 * user's device search with that user's own token. The link and dashboard tests compare keys with
 * those StandIn issued, the notification test runs the plugin version job against StandIn, and the
 * mail test points a realm's SMTP at GreenMail.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.createPluginWideRealm;
import static io.olvid.keycloak.it.KeycloakServer.deletePluginWideRealm;
import static io.olvid.keycloak.it.KeycloakServer.error;
import static io.olvid.keycloak.it.KeycloakServer.query;
import static io.olvid.keycloak.it.KeycloakServer.runJob;
import static io.olvid.keycloak.it.KeycloakServer.setConfig;
import static io.olvid.keycloak.it.KeycloakServer.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Console queries of visibility circles (64-75, and their effect on the device search),
 * notifications (76, 77), dashboard (78), external links (58-61) and email templates (85-90),
 * through the configuration route with the master administrator's token.
 */
class CirclesConsoleIT {
    /**
     * Dynamic port, and withPerMethodLifecycle(false) keeps one mail server for every test of the
     * class, so received messages build up across tests; the mail test reads message 0 because it
     * is the only test here that gives a realm an SMTP server.
     */
    @RegisterExtension
    static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /**
     * Started once for the class; its version "99.0.0" is the value the notification test looks
     * for after the version job has run.
     */
    private static StandIn standIn;

    /**
     * Instance handle for realm, user, token and admin REST calls that the static helpers do not
     * cover.
     */
    private final KeycloakServer keycloak = KeycloakServer.get();

    @BeforeAll
    static void startStub() throws Exception {
        standIn = StandIn.start("99.0.0");
    }

    @AfterAll
    static void stopStub() {
        standIn.stop();
    }

    @Test
    void circlesAreManagedAndFilterTheSearch() throws Exception {
        // A realm name used by this test only, so circles and users from other tests cannot change
        // the counts below.
        String realm = "console-circles";
        olvidRealm(realm, "circles-key");
        // Query 44 saves realm settings: circles on, members of one circle see each other, and a
        // search result count of 50 so that the searches below return every match.
        query(Map.of("q", 44, "realmName", realm, "realmSettings", Map.of("enableVisibilityCircle", true,
                "visibilityCircleDefaultRuleBetweenMembers", "SEE_CONTACT", "searchResultCount", 50)));
        // saved again once the default rules exist: new circles may see the default circle
        query(Map.of("q", 44, "realmName", realm, "realmSettings", Map.of("enableVisibilityCircle", true,
                "visibilityCircleDefaultRuleBetweenMembers", "SEE_CONTACT", "visibilityCircleRealmDefaultRuleTo", "SEE_CONTACT", "searchResultCount", 50)));
        // All three users are bound to an identity; ann and cat go into red and bob into blue.
        String ann = olvidUser(realm, "ann");
        String bob = olvidUser(realm, "bob");
        String cat = olvidUser(realm, "cat");

        // Query 69 creates a circle by name and answers with it, including the id that later
        // queries use.
        String red = query(Map.of("q", 69, "realmName", realm, "name", "red")).path("id").asText();
        String blue = query(Map.of("q", 69, "realmName", realm, "name", "blue")).path("id").asText();
        // Query 75 adds users to a circle; usersAdded repeats the ids in the order they were sent.
        assertEquals(List.of(ann, cat), texts(query(Map.of("q", 75, "realmName", realm, "id", red, "list", List.of(ann, cat))).path("usersAdded")));
        query(Map.of("q", 75, "realmName", realm, "id", blue, "list", List.of(bob)));

        // The filter "re" matches "red" but not "blue", so the count is 1 and red holds 2 members,
        // ann and cat.
        JsonNode circles = query(Map.of("q", 64, "realmName", realm, "filters", List.of("re"), "limit", 10));
        assertEquals(1, circles.path("count").asLong());
        assertEquals(2, circles.path("circles").get(0).path("membersCount").asLong());
        // Query 68 lists a circle's members; the expected order is ann, then cat.
        JsonNode members = query(Map.of("q", 68, "realmName", realm, "id", red, "limit", 10));
        assertEquals(List.of("ann", "cat"), texts(members.path("users"), "username"));

        // red may not see blue (the rules of a new circle towards the others say NO)
        assertEquals(Set.of(cat), search(realm, "ann"));
        // Query 72 saves the rule red to blue SEE_CONTACT. After it, ann's search also finds bob,
        // and the returned rule list must contain exactly that from, to and rule triple.
        JsonNode rules = query(Map.of("q", 72, "realmName", realm, "dataObj", List.of(
                Map.of("from", Map.of("id", red), "to", Map.of("id", blue), "visibilityRule", "SEE_CONTACT"))));
        assertEquals(Set.of(cat, bob), search(realm, "ann"));
        assertTrue(StreamSupport.stream(rules.path("rules").spliterator(), false).anyMatch(rule -> red.equals(rule.path("from").path("id").asText())
                && blue.equals(rule.path("to").path("id").asText()) && "SEE_CONTACT".equals(rule.path("visibilityRule").asText())), rules.toString());
        // Query 67 answers the rules of each circle of the listed users; bob is the only member of
        // blue, so each rule's members must be bob alone.
        JsonNode rulesOfBob = query(Map.of("q", 67, "realmName", realm, "list", List.of(bob)));
        // Without this check the loop below would pass on an empty answer.
        assertFalse(rulesOfBob.isEmpty());
        for (JsonNode rule : rulesOfBob) {
            assertEquals(List.of("bob"), texts(rule.path("circleMembers"), "username"));
        }

        // Query 71 renames blue and answers with the new name.
        assertEquals("navy", query(Map.of("q", 71, "realmName", realm, "id", blue, "name", "navy")).path("name").asText());
        // Query 74 removes the listed users from red; bob was never in red, so only cat is
        // reported as removed.
        assertEquals(List.of(cat), texts(query(Map.of("q", 74, "realmName", realm, "id", red, "list", List.of(cat, bob))).path("usersRemoved")));
        // Query 73 with an empty circle id places bob in the default circle; with cat out of red,
        // that gives the two default members counted below.
        query(Map.of("q", 73, "realmName", realm, "userId", bob, "id", ""));
        // ann still sees both because of the realm default rule to SEE_CONTACT, saved in the
        // second query 44.
        assertEquals(Set.of(cat, bob), search(realm, "ann"), "red sees the default circle");
        // Query 65 answers every circle of the realm together with the member count of the default
        // circle.
        JsonNode all = query(Map.of("q", 65, "realmName", realm));
        assertEquals(2, all.path("defaultCircleMembersCount").asLong());
        // Query 70 deletes red, so the next query 65 lists navy only.
        query(Map.of("q", 70, "realmName", realm, "id", red));
        assertEquals(List.of("navy"), texts(query(Map.of("q", 65, "realmName", realm)).path("circles"), "name"));

        // Once the circle is deleted, its id gives an error reply whose message is checked.
        assertEquals("circle not found", error(Map.of("q", 68, "realmName", realm, "id", red)).path("message").asText());
    }

    @Test
    void externalLinksHoldServerApiKeys() throws Exception {
        // A realm for this test only, with its own key, so the keys StandIn issued can be told
        // apart from other tests.
        String realm = "console-links";
        olvidRealm(realm, "links-key");
        // Query 58 creates an external link. Its answer holds the id, the key value StandIn issued
        // under links-key, and the link URL.
        JsonNode link = query(Map.of("q", 58, "realmName", realm, "name", "partner"));
        String id = link.path("id").asText();
        String key = link.path("key_value").asText();
        // StandIn.issued lists the apiKey values it handed out for the given realm key; the new
        // link's key must be one of them.
        assertTrue(standIn.issued("apiKeys", "apiKey", "links-key").contains(key), key);
        assertTrue(link.path("link").asText().startsWith("https://"), link.toString());

        // Query 61 renames the link; the name comes back in the tag field.
        assertEquals("partner-2", query(Map.of("q", 61, "realmName", realm, "id", id, "name", "partner-2")).path("tag").asText());
        // Query 59 lists the realm's links; only the one renamed above exists.
        JsonNode links = query(Map.of("q", 59, "realmName", realm));
        assertEquals(1, links.size());
        assertEquals("partner-2", links.get(0).path("tag").asText());

        // no answer from the server (a path where it answers 404): the link is not revoked
        setConfig(realm, Map.of("olvid", true, "olvidClient", "admin-cli", "serverUrl", standIn.url() + "/down", "serverKeycloakApiKey", "links-key"));
        // Revoking while the server URL is unreachable gives errorCode 1, and the link stays
        // usable for the retry below.
        assertEquals(1, error(Map.of("q", 60, "realmName", realm, "id", id)).path("errorCode").asInt());
        // Points the realm back at StandIn with the same other settings before the revocation is
        // retried.
        setConfig(realm, Map.of("olvid", true, "olvidClient", "admin-cli", "serverUrl", standIn.url(), "serverKeycloakApiKey", "links-key"));

        // Query 60 revokes the link and StandIn records its key among the revoked ones. A second
        // revocation, and a rename of the revoked link, both give errorCode 3.
        assertTrue(query(Map.of("q", 60, "realmName", realm, "id", id)).path("isRevoked").asBoolean());
        assertTrue(texts(standIn.recorded().path("revokedApiKeys")).contains(key));
        assertEquals(3, error(Map.of("q", 60, "realmName", realm, "id", id)).path("errorCode").asInt());
        assertEquals(3, error(Map.of("q", 61, "realmName", realm, "id", id, "name", "again")).path("errorCode").asInt());
    }

    @Test
    void dashboardCountsUsersAndLicences() throws Exception {
        // Own realm and key, so the dashboard entry found below counts only this test's users and
        // licences.
        String realm = "console-board";
        olvidRealm(realm, "board-key");
        // One bound user and one plain user, which gives a user count of 2 with 1 activated.
        olvidUser(realm, "active");
        keycloak.createUser(realm, "idle", "Passw0rd!");
        // An external link makes StandIn issue one key under board-key; that is the one licence
        // counted below.
        query(Map.of("q", 58, "realmName", realm, "name", "licence"));

        JsonNode board = null;
        // Query 78 answers one dashboard entry per realm; the loop keeps the entry whose realmName
        // matches, the last one if there are several.
        for (JsonNode dashboard : query(Map.of("q", 78)).path("data")) {
            if (realm.equals(dashboard.path("realmName").asText())) {
                board = dashboard;
            }
        }
        assertTrue(board != null, "realm board not on the dashboard");
        assertEquals(2, board.path("users").path("count").asInt());
        assertEquals(1, board.path("users").path("usersActivated").asLong());
        JsonNode licenses = board.path("licenses");
        assertEquals("board-key", licenses.path("apiKey").asText());
        assertFalse(licenses.path("missingInformation").asBoolean());
        // The licence count must agree with the keys StandIn issued for board-key, and both must
        // be 1, the link created above.
        assertEquals(standIn.issued("apiKeys", "apiKey", "board-key").size(), licenses.path("licenseCount").asInt());
        assertEquals(1, licenses.path("licenseCount").asInt());
        // realmNames lists the realms that use this key; here that is this realm alone.
        assertEquals(List.of(realm), texts(licenses.path("realmNames")));
    }

    @Test
    void notificationsAreListedAndMarkedRead() throws Exception {
        // Plugin-wide rows point at StandIn. The finally block removes them even if the job fails,
        // so other tests do not see them.
        createPluginWideRealm("circles-plugin-wide", standIn.url(), "plugin-key");
        try {
            // runJob starts the job and waits for the two log lines it is given.
            runJob("getKeycloakPluginVersionJob", "Starting Get Keycloak Plugin Version task", "Ending Get Keycloak Plugin Version task task.");
        } finally {
            assertTrue(deletePluginWideRealm("circles-plugin-wide"), "plugin-wide rows not removed");
        }

        JsonNode notification = null;
        // Query 76 lists every notification; the loop keeps the last one whose value is StandIn's
        // version.
        for (JsonNode n : query(Map.of("q", 76)).path("notifications")) {
            if ("99.0.0".equals(n.path("value").asText())) {
                notification = n;
            }
        }
        assertTrue(notification != null, "no notification of version 99.0.0");
        String id = notification.path("id").asText();
        // Query 77 marks the notification read and answers it with isRead and the id of the
        // reading user.
        JsonNode read = query(Map.of("q", 77, "id", id));
        assertTrue(read.path("isRead").asBoolean());
        assertFalse(read.path("readerUserId").asText().isEmpty());
        // With value true, the listing leaves out the id that was just marked read.
        assertFalse(texts(query(Map.of("q", 76, "value", true)).path("notifications"), "id").contains(id));
        // An id that matches no notification gives errorCode 3.
        assertEquals(3, error(Map.of("q", 77, "id", "0")).path("errorCode").asInt());
    }

    @Test
    void emailTemplatesAreSavedAndSent() throws Exception {
        String realm = "console-mails";
        // A plain realm, not flagged olvid; templates need only its SMTP settings.
        keycloak.createRealm(realm);
        // The SMTP settings point at GreenMail's dynamic port; the port is sent as a string.
        Map<String, Object> smtp = Map.of("host", "localhost", "port", String.valueOf(GREEN_MAIL.getSmtp().getPort()), "from", "console@example.com");
        // A partial update through the admin API; 204 means the realm now sends mail through
        // GreenMail.
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + realm, keycloak.adminToken(), Map.of("smtpServer", smtp)).statusCode());

        // Query 85 lists templates; a default English createUser template exists before anything
        // is saved.
        assertTrue(StreamSupport.stream(query(Map.of("q", 85, "realmName", realm)).spliterator(), false)
                .anyMatch(t -> "createUser".equals(t.path("templateType").asText()) && "en".equals(t.path("isocode").asText()) && t.path("isDefault").asBoolean()));
        // Query 89 saves a template under the identifier "welcome", with a [[username]]
        // placeholder in its subject and body.
        query(Map.of("q", 89, "realmName", realm, "identifier", "welcome", "templateType", "createUser", "isocode", "en",
                "subject", "Welcome [[username]]", "body", "<p>Hello [[username]]</p>"));
        // Query 86 returns the stored text with the placeholders left as they are.
        JsonNode saved = query(Map.of("q", 86, "realmName", realm, "identifier", "welcome"));
        assertEquals("Welcome [[username]]", saved.path("subject").asText());
        assertEquals("<p>Hello [[username]]</p>", saved.path("body").asText());
        // Query 87 changes the subject only; the mail below shows the new subject.
        query(Map.of("q", 87, "realmName", realm, "identifier", "welcome", "subject", "Welcome aboard [[username]]"));

        // Query 90 sends the template to targetEmail. In the received subject, [[username]] comes
        // out as "admin", the name behind the master token the query is sent with.
        query(Map.of("q", 90, "realmName", realm, "identifier", "welcome", "targetEmail", "reader@example.com"));
        // Waits up to 10000 ms for one message.
        assertTrue(GREEN_MAIL.waitForIncomingEmail(10_000, 1));
        MimeMessage message = GREEN_MAIL.getReceivedMessages()[0];
        assertEquals("Welcome aboard admin", message.getSubject());
        assertEquals("reader@example.com", message.getAllRecipients()[0].toString());

        // Query 88 deletes the template, after which query 86 on the same identifier gives
        // errorCode 3.
        query(Map.of("q", 88, "realmName", realm, "identifier", "welcome"));
        assertEquals(3, error(Map.of("q", 86, "realmName", realm, "identifier", "welcome")).path("errorCode").asInt());
        // A template type that is not known is refused with this message, and the template is not
        // saved.
        assertEquals("unknown template type", error(Map.of("q", 89, "realmName", realm, "identifier", "other",
                "templateType", "noSuchType", "isocode", "en", "subject", "s", "body", "b")).path("message").asText());
    }

    // region helpers

    /** A realm flagged "olvid" that points at the stand-in, whose users may carry olvid-* attributes. */
    private void olvidRealm(String realm, String keycloakApiKey) throws Exception {
        // The realm's key is the given keycloakApiKey, and admin-cli is set as the olvid client.
        keycloak.createOlvidRealm(realm, standIn.url(), keycloakApiKey, Map.of("olvidClient", "admin-cli"));
        // Admin-editable unmanaged attributes let the user attributes that bindUser writes be
        // stored.
        keycloak.unmanagedAttributePolicy(realm, "ADMIN_EDIT");
    }

    /** A user with an Olvid identity (an activated user); returns its id. */
    private String olvidUser(String realm, String username) throws Exception {
        String id = keycloak.createUser(realm, username, "Passw0rd!");
        // The username's UTF-8 bytes serve as the identity, so each user gets a different one;
        // true binds the user as activated.
        keycloak.bindUser(realm, id, username.getBytes(StandardCharsets.UTF_8), true);
        return id;
    }

    /** The ids the device search answers to username (password grant of its realm). */
    private Set<String> search(String realm, String username) throws Exception {
        // The password grant needs the shared password that olvidUser gives every user.
        String token = keycloak.userToken(realm, username, "Passw0rd!");
        // An empty filter list asks for every visible user; json expects status 200.
        JsonNode found = keycloak.json(keycloak.postJson("/realms/" + realm + "/olvid-rest/search", token, Map.of("filter", List.of())), 200);
        // A set, so the order of results does not matter; the searching user does not appear in
        // her own results.
        return new HashSet<>(texts(found.path("results"), "id"));
    }

    // endregion
}
