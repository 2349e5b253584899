/*
 * Drives the console's user-management queries as the master admin through KeycloakServer.query
 * and error, against one realm set up once per class. The PER_CLASS lifecycle lets the non-static
 * setUp and tearDown hold a StandIn process and a GreenMail SMTP server, both of which the realm
 * points at. Tests share that realm, so each creates its users under its own names. Emails are
 * checked by polling GreenMail for a message to an address whose subject or body contains a given
 * text. Configuration links are checked by base64url-decoding the JSON after their '#' and logging
 * in through getMagicSession.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.error;
import static io.olvid.keycloak.it.KeycloakServer.freePort;
import static io.olvid.keycloak.it.KeycloakServer.query;
import static io.olvid.keycloak.it.KeycloakServer.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The console's user-management queries (ConfigurationUsers) through the configuration route, with
 * the master admin: one Olvid realm pointing at the messaging-server stand-in and at GreenMail.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UsersConsoleIT {
    private static final String REALM = "users-console";
    /**
     * Every tabChose value sent to query 9 below, the empty string included; the loop requires
     * only that each query succeed, not any particular result.
     */
    private static final String[] TABS = {"", "withoutolvidpassword", "credentialPassword", "credentialMagicLink", "activated",
            "notactivated", "enabled", "disabled", "bot", "withuntrusteddevice", "inactivefortoolong", "selected"};

    private final KeycloakServer keycloak = KeycloakServer.get();
    private GreenMail mail;
    private StandIn standIn;

    @BeforeAll
    void setUp() throws Exception {
        // StandIn starts first because its url goes into the realm's serverUrl row below.
        standIn = StandIn.start();
        // GreenMail listens on a free port, and that port is written into the realm's smtpServer
        // so that every email the realm sends lands here.
        mail = new GreenMail(new ServerSetup(freePort(), "localhost", "smtp"));
        mail.start();

        keycloak.createRealm(REALM);
        String token = keycloak.adminToken();
        ObjectNode realm = (ObjectNode) keycloak.getJson("/admin/realms/" + REALM, token);
        // Keycloak's realm representation holds SMTP settings as strings, hence String.valueOf for
        // the port; from is the sender of every email of the realm.
        realm.putObject("smtpServer").put("host", "localhost").put("port", String.valueOf(mail.getSmtp().getPort())).put("from", "console@example.com");
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + REALM, token, realm).statusCode());
        // ADMIN_EDIT lets bindUser write olvid-identity through the admin API, and lets adminUser
        // read back attributes such as olvid-unbound.
        keycloak.unmanagedAttributePolicy(REALM, "ADMIN_EDIT");
        // setConfig replaces every row of the realm; olvidClient admin-cli is the cid that
        // magicLinkLogsInThroughGetMagicSession expects in configuration links.
        setConfig(REALM, Map.of("olvid", true, "serverUrl", standIn.url(), "serverKeycloakApiKey", "users-key", "olvidClient", "admin-cli"));
        // Query 44 turns on the bot and magic-link features that later tests use;
        // refusesBotsAndMagicLinksWhenTheRealmTurnsThemOff uses another realm without them.
        query(Map.of("q", 44, "realmName", REALM, "realmSettings", Map.of("enableBotsManagement", true,
                "enableAuthenticationWithIdMagicLink", true, "enableAuthenticationWithId", true, "searchResultCount", 50, "oldDeviceTimeLimit", 30)));
    }

    @AfterAll
    void tearDown() {
        // Either field is still null if setUp threw before assigning it.
        if (mail != null) {
            mail.stop();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    void listsUsersOfEachTabWithFilters() throws Exception {
        keycloak.createUser(REALM, "alice", "Passw0rd!");
        keycloak.createUser(REALM, "bob", "Passw0rd!");

        // The filter is upper case yet matches exactly one user, so matching ignores case; the
        // other user's name and email hold no such substring.
        JsonNode found = query(Map.of("q", 9, "realmName", REALM, "filters", List.of("ALI"), "limit", 10));
        assertEquals(1, found.path("count").asLong());
        assertEquals("alice", found.path("users").get(0).path("username").asText());
        assertTrue(found.path("users").get(0).path("credentialPassword").asBoolean());
        // Only success of each tab query is required here, through query's own assertion.
        for (String tab : TABS) {
            query(Map.of("q", 9, "realmName", REALM, "tabChose", tab, "filters", List.of("b"), "usersUsernameList", List.of("bob"), "limit", 10));
        }
        JsonNode selected = query(Map.of("q", 9, "realmName", REALM, "tabChose", "selected", "usersUsernameList", List.of("bob")));
        assertEquals("bob", selected.path("users").get(0).path("username").asText());
        assertEquals(2, query(Map.of("q", 25, "realmName", REALM, "usersUsernameList", List.of("alice", "bob"))).path("count").asLong());
        assertEquals("bob", query(Map.of("q", 56, "realmName", REALM, "username", "bob")).path("username").asText());

        assertEquals(3, error(Map.of("q", 56, "realmName", REALM, "username", "nobody")).path("errorCode").asInt());
        assertEquals(5, error(Map.of("q", 9, "realmName", "no-such-realm")).path("errorCode").asInt());
    }

    @Test
    void createsUsersAndEmailsTheirPasswords() throws Exception {
        // No password is given, so the answer's user.password is a generated one, which must then
        // appear in the email.
        JsonNode created = query(Map.of("q", 24, "realmName", REALM, "isocode", "en",
                "user", Map.of("username", "carol", "email", "carol@example.com", "firstName", "Carol")));
        String password = created.path("user").path("password").asText();
        assertFalse(created.path("smtpError").asBoolean());
        // the "createUser" email, in the realm's language, with the configuration link of its authClient
        assertTrue(awaitMail("carol@example.com", password).contains("Votre compte Olvid\n"));
        assertTrue(awaitMail("carol@example.com", password).contains("/#"));

        // A username that does not exist lands in errors while the existing one is reset and
        // emailed; the new password must appear in that email.
        JsonNode reset = query(Map.of("q", 23, "realmName", REALM, "usersUsernameList", List.of("carol", "nobody"), "password", "N3w-Passw0rd!"));
        assertEquals("nobody", reset.path("errors").get(0).asText());
        assertTrue(reset.path("data").get(0).path("emailSent").asBoolean());
        awaitMail("carol@example.com", "N3w-Passw0rd!");
        // Query 18 resends with an explicit password and emailType, and the new password must
        // reach the mailbox.
        query(Map.of("q", 18, "realmName", REALM, "username", "carol", "password", "Thr33-Passw0rd", "emailType", "createUser"));
        awaitMail("carol@example.com", "Thr33-Passw0rd");
        assertEquals("Your Olvid account", query(Map.of("q", 22, "emailType", "resetPassword", "isocode", "en")).path("subject").asText());
        // a language without default templates gets the French ones
        assertFalse(query(Map.of("q", 18, "realmName", REALM, "username", "carol", "password", "F0ur-Passw0rd", "emailType", "createUser", "isocode", "de")).path("smtpError").asBoolean());
        assertTrue(awaitMail("carol@example.com", "F0ur-Passw0rd").contains("Votre compte Olvid\n"));

        // One username is new and one already exists from earlier in this test, giving exactly one
        // entry in usersCreated and one in usersErrors.
        JsonNode batch = query(Map.of("q", 27, "realmName", REALM, "isNoPassword", true,
                "usersList", List.of(Map.of("username", "dave"), Map.of("username", "carol"))));
        assertEquals(1, batch.path("usersCreated").size());
        assertEquals(1, batch.path("usersErrors").size());
    }

    @Test
    void updatesDisablesAndSignsOutUsers() throws Exception {
        String userId = keycloak.createUser(REALM, "frank", "Passw0rd!");
        JsonNode updated = query(Map.of("q", 26, "realmName", REALM, "user", Map.of("id", userId, "firstName", "Franck", "position", "CTO")));
        assertEquals("Franck", updated.path("firstName").asText());
        assertEquals("CTO", updated.path("position").asText());

        // The password grant opens a session, so the user has one session before query 13 and none
        // after.
        assertTrue(keycloak.userToken(REALM, "frank", "Passw0rd!") != null);
        assertEquals(1, keycloak.getJson("/admin/realms/" + REALM + "/users/" + userId + "/sessions", keycloak.adminToken()).size());
        query(Map.of("q", 13, "realmName", REALM, "username", "frank"));
        assertEquals(0, keycloak.getJson("/admin/realms/" + REALM + "/users/" + userId + "/sessions", keycloak.adminToken()).size());

        // Query 82 takes either a list of ids or a single id; disabling a user with no identity
        // adds no olvid-unbound attribute.
        query(Map.of("q", 82, "realmName", REALM, "list", List.of(userId), "value", false));
        assertFalse(adminUser(userId).path("enabled").asBoolean());
        assertFalse(adminUser(userId).path("attributes").has("olvid-unbound"));
        query(Map.of("q", 82, "realmName", REALM, "id", userId, "value", true));
        assertTrue(adminUser(userId).path("enabled").asBoolean());

        // a bound user (with an identity) is unbound when disabled
        keycloak.bindUser(REALM, userId, new byte[32], true);
        // After bindUser, disabling adds olvid-unbound, unlike the same query above on the unbound
        // user.
        query(Map.of("q", 82, "realmName", REALM, "list", List.of(userId), "value", false));
        assertFalse(adminUser(userId).path("enabled").asBoolean());
        assertTrue(adminUser(userId).path("attributes").has("olvid-unbound"));
    }

    @Test
    void createsBotsAndResetsTheirLink() throws Exception {
        // Query 19 creates a bot and returns a configuration link whose fragment carries the magic
        // username and token.
        JsonNode link = magicOf(query(Map.of("q", 19, "realmName", REALM, "user", Map.of("username", "bot1", "firstName", "Bot"))).path("configurationUrl").asText());
        assertEquals("bot1", link.path("magic").path("username").asText());
        assertTrue(link.path("keycloak").path("server").asText().endsWith("/realms/" + REALM + "/"));
        assertTrue(link.path("server").asText().startsWith("http://localhost:"));
        String firstToken = link.path("magic").path("token").asText();
        assertTrue(magicSession("bot1", firstToken).has("access_token"));

        // A count of 1 holds because only this test creates a bot in REALM; bot2 elsewhere targets
        // another realm.
        JsonNode bots = query(Map.of("q", 45, "realmName", REALM));
        assertEquals(1, bots.path("count").asLong());
        assertTrue(bots.path("users").get(0).path("olvidIsBot").asBoolean());
        String botId = bots.path("users").get(0).path("id").asText();
        assertEquals("roleReadOnly", query(Map.of("q", 81, "realmName", REALM, "id", botId, "data", "roleReadOnly")).path("role").asText());

        // Query 46 issues a new link; the new token must differ, the old one must then be refused
        // and the new one accepted.
        String secondToken = magicOf(query(Map.of("q", 46, "realmName", REALM, "id", botId)).path("configurationUrl").asText()).path("magic").path("token").asText();
        assertNotEquals(firstToken, secondToken);
        assertEquals(3, magicSession("bot1", firstToken).path("error").asInt());
        assertTrue(magicSession("bot1", secondToken).has("access_token"));
    }

    @Test
    void magicLinkLogsInThroughGetMagicSession() throws Exception {
        String userId = keycloak.createUser(REALM, "erin", "Passw0rd!");
        // Query 1000 builds a magic link for an existing user; its cid comes from the olvidClient
        // row set in setUp.
        String url = query(Map.of("q", 1000, "realmName", REALM, "userId", userId, "isocode", "en")).path("configurationUrl").asText();
        JsonNode link = magicOf(url);
        assertEquals("admin-cli", link.path("keycloak").path("cid").asText());
        String token = link.path("magic").path("token").asText();
        // The email must contain the whole configuration url, fragment included.
        awaitMail("erin@example.com", url);

        assertTrue(magicSession("erin", token).path("access_token").asText().length() > 20);
        assertEquals(3, magicSession("erin", "wrong-token").path("error").asInt());
        // After the link is issued, the user is counted in the credentialMagicLink tab.
        assertTrue(query(Map.of("q", 9, "realmName", REALM, "tabChose", "credentialMagicLink", "filters", List.of("erin"))).path("count").asLong() == 1);

        // Query 1001 revokes the link, after which the same token is refused.
        query(Map.of("q", 1001, "realmName", REALM, "userId", userId));
        assertEquals(3, magicSession("erin", token).path("error").asInt());

        // With isMagicLink the created user gets a link and no password field at all, hence
        // isMissingNode.
        JsonNode jill = query(Map.of("q", 24, "realmName", REALM, "isMagicLink", true, "user", Map.of("username", "jill", "email", "jill@example.com")));
        assertTrue(jill.path("user").path("password").isMissingNode());
        awaitMail("jill@example.com", jill.path("configurationUrl").asText());
        assertTrue(magicSession("jill", magicOf(jill.path("configurationUrl").asText()).path("magic").path("token").asText()).has("access_token"));
    }

    @Test
    void listsDevicesRecordedByMeAndSendsAlerts() throws Exception {
        String userId = keycloak.createUser(REALM, "gina", "Passw0rd!");
        // The user's own token posts a deviceUid to /me, which records the device as not yet
        // known.
        HttpResponse<String> me = keycloak.postJson("/realms/" + REALM + "/olvid-rest/me", keycloak.userToken(REALM, "gina", "Passw0rd!"), Map.of("deviceUid", "device-gina"));
        assertEquals(200, me.statusCode(), me.body());

        JsonNode devices = query(Map.of("q", 51, "realmName", REALM, "userId", userId));
        assertEquals(1, devices.path("count").asLong());
        JsonNode device = devices.path("devices").get(0);
        assertEquals("device-gina", device.path("deviceUid").asText());
        assertFalse(device.path("isKnown").asBoolean());
        assertEquals("gina", device.path("user").path("username").asText());
        // Query 51 filters devices by its own tab names; the unknown device also puts the user in
        // the withuntrusteddevice tab of query 9.
        assertEquals(1, query(Map.of("q", 51, "realmName", REALM, "tabChose", "Devices UnKnown", "filters", List.of("gina"))).path("count").asLong());
        assertEquals(1, query(Map.of("q", 9, "realmName", REALM, "tabChose", "withuntrusteddevice", "filters", List.of("gina"))).path("count").asLong());

        // Query 52 marks the device known, after which it leaves the Devices UnKnown tab.
        assertTrue(query(Map.of("q", 52, "realmName", REALM, "userId", userId, "id", "device-gina", "value", true)).path("isKnown").asBoolean());
        assertEquals(0, query(Map.of("q", 51, "realmName", REALM, "tabChose", "Devices UnKnown", "filters", List.of("gina"))).path("count").asLong());

        // Query 53 emails an alert whose subject or body names both Old Device Alert and the
        // device id.
        assertFalse(query(Map.of("q", 53, "realmName", REALM, "userId", userId, "id", "device-gina", "isocode", "en")).path("smtpError").asBoolean());
        assertTrue(awaitMail("gina@example.com", "device-gina").contains("Old Device Alert"));
        assertEquals(3, error(Map.of("q", 54, "realmName", REALM, "userId", userId, "id", "no-such-device")).path("errorCode").asInt());
    }

    @Test
    void exportsTheUsersListAsCsv() throws Exception {
        // The first name holds a comma and quotes to exercise CSV quoting.
        query(Map.of("q", 24, "realmName", REALM, "isNoPassword", true,
                "user", Map.of("username", "henry", "email", "henry@example.com", "firstName", "Henry, \"Jr\"")));
        JsonNode export = query(Map.of("q", 55, "realmName", REALM, "format", "csv", "from", "From Page Users",
                "filters", List.of("henry"), "dataArray", List.of("username", "email", "firstname")));
        // Columns follow dataArray and lines end in CRLF; the field Henry, "Jr" is wrapped in
        // quotes with each inner quote doubled, giving "Henry, ""Jr""".
        assertEquals("username,email,firstname\r\nhenry,henry@example.com,\"Henry, \"\"Jr\"\"\"\r\n", export.path("content").asText());
        assertEquals(3, error(Map.of("q", 55, "realmName", REALM, "format", "xlsx")).path("errorCode").asInt());
    }

    @Test
    void refusesBotsAndMagicLinksWhenTheRealmTurnsThemOff() throws Exception {
        // This realm has only the olvid flag and no query 44 settings, so bots and magic links
        // stay off here.
        String realm = "users-console-off";
        keycloak.createRealm(realm);
        setConfig(realm, Map.of("olvid", true));
        String userId = keycloak.createUser(realm, "ivy", "Passw0rd!");

        assertEquals(2, error(Map.of("q", 19, "realmName", realm, "username", "bot2")).path("errorCode").asInt());
        assertEquals(2, error(Map.of("q", 45, "realmName", realm)).path("errorCode").asInt());
        assertEquals(2, error(Map.of("q", 1000, "realmName", realm, "userId", userId)).path("errorCode").asInt());
        assertEquals(2, error(Map.of("q", 24, "realmName", realm, "isMagicLink", true, "user", Map.of("username", "kim"))).path("errorCode").asInt());
        // On REALM, where magic links are on, an unknown user id gives a different error code from
        // the turned-off case.
        assertEquals(3, error(Map.of("q", 1000, "realmName", REALM, "userId", "no-such-user")).path("errorCode").asInt());
    }

    // region helpers

    private JsonNode adminUser(String userId) throws Exception {
        // Read fresh on each call, so each assertion sees the state after the latest query.
        return keycloak.getJson("/admin/realms/" + REALM + "/users/" + userId, keycloak.adminToken());
    }

    private JsonNode magicSession(String username, String token) throws Exception {
        // Sent without a token; a refused token still answers HTTP 200 with an error field, so
        // json does not throw and callers read error.
        return keycloak.json(keycloak.postJson("/realms/" + REALM + "/olvid-rest/getMagicSession", null, Map.of("username", username, "token", token)), 200);
    }

    /** The JSON carried by a configuration link, after its '#'. */
    private JsonNode magicOf(String configurationUrl) throws Exception {
        // Decodes what follows the first '#'; with no '#', indexOf gives -1 and the whole string
        // is decoded.
        return keycloak.mapper().readTree(Base64.getUrlDecoder().decode(configurationUrl.substring(configurationUrl.indexOf('#') + 1)));
    }

    /** The decoded text of the first email to that address that contains the text (waits 15 s). */
    private String awaitMail(String to, String text) throws Exception {
        // Polls every 200 ms for 15 s and rescans all received messages each pass, so an earlier
        // email can satisfy a later call; the first match is returned.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            for (MimeMessage message : mail.getReceivedMessages()) {
                for (Address address : message.getAllRecipients()) {
                    // Recipients are compared by exact string, which holds for bare addresses with
                    // no display name.
                    String content = message.getSubject() + "\n" + text(message);
                    if (address.toString().equals(to) && content.contains(text)) {
                        return content;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no email to " + to + " containing " + text);
    }

    /**
     * Recurses through nested multiparts, joining each part's text with a newline; any other
     * content goes through String.valueOf, which keeps text parts as they are.
     */
    private static String text(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((Multipart) content).getCount(); i++) {
                sb.append(text(((Multipart) content).getBodyPart(i))).append('\n');
            }
            return sb.toString();
        }
        return String.valueOf(content);
    }

    // endregion
}
