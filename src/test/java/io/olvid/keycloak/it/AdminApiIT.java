/*
 * Drives the plugin's REST endpoints over HTTP on a Keycloak started through KeycloakServer and
 * checks the reply envelope (status, success, errorCode, data) of each call. setUp binds a
 * GreenMail SMTP listener to a free loopback port, creates both realms, points the SMTP settings
 * of REALM and master at that listener, and flags REALM as olvid with configuration query q=6.
 * Tests share state through static fields and through the server itself. The manager password
 * captured by the q=16 test is reused by the denial test, and the logs test expects entries
 * written by the tests before it. The helpers unwrap the envelope and pull the plain-text body of
 * captured emails.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.configuration;
import static io.olvid.keycloak.it.KeycloakServer.freePort;
import static io.olvid.keycloak.it.KeycloakServer.realmEntry;
import static io.olvid.keycloak.it.KeycloakServer.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin REST API (users, realm settings, authentication discovery) and the configuration
 * queries, called as a client does at /realms/master/olvid-rest/... with the master admin's token.
 * Realm "adminapi" is an olvid realm, "adminapi-plain" is not; SMTP of both it and master goes to
 * GreenMail. Ordered: the logs test reads what the earlier ones wrote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminApiIT {
    private static final String REALM = "adminapi";
    private static final String PLAIN_REALM = "adminapi-plain";
    private static final String MANAGER = "adminapi-manager";
    /**
     * Prefix for the routes: call appends its route to it.
     */
    private static final String API = "/realms/master/olvid-rest/";

    /**
     * One server handle is shared by every test, so realms, users and logs created by one test
     * remain for the later ones.
     */
    private static final KeycloakServer keycloak = KeycloakServer.get();
    private static GreenMail mail;
    /** Password of MANAGER (read-only olvid-role), read from its email by the q=16 test. */
    private static String managerPassword;

    @BeforeAll
    static void setUp() throws Exception {
        // A free port is picked at run time so GreenMail does not collide with another listener.
        int smtpPort = freePort();
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        keycloak.createRealm(REALM);
        keycloak.createRealm(PLAIN_REALM);
        // Only the smtpServer part of the realm representation is sent. Each PUT must answer 204.
        Map<String, Object> smtp = Map.of("smtpServer", Map.of("host", "127.0.0.1", "port", String.valueOf(smtpPort), "from", "keycloak@example.com"));
        // master is configured too because the manager created by the q=16 query lives there and
        // receives its password by email.
        for (String realm : List.of(REALM, "master")) {
            assertEquals(204, keycloak.send("PUT", "/admin/realms/" + realm, keycloak.adminToken(), smtp).statusCode());
        }
        // Marks REALM as olvid with "account" as its olvidClient. The olvid-only routes then
        // accept it, while PLAIN_REALM, never flagged, gets errorCode 5 later.
        JsonNode reply = configuration(keycloak.adminToken(), Map.of("q", 6, "realmListSettings", Map.of("realmList",
                List.of(Map.of("name", REALM, "olvid", true, "olvidClient", "account")))));
        assertSuccess(reply);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // master's SMTP must not point at a stopped server for the tests that follow
        keycloak.send("PUT", "/admin/realms/master", keycloak.adminToken(), Map.of("smtpServer", Map.of()));
        // mail stays null if setUp failed before GreenMail was created.
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    @Order(1)
    void pingAnswersPong() throws Exception {
        // A null token is passed: ping answers without authentication.
        HttpResponse<String> response = keycloak.get(API + "ping", null);
        assertEquals(200, response.statusCode());
        assertEquals("pong", response.body());
    }

    @Test
    @Order(2)
    void setRealmConfigurationThenReadItBack() throws Exception {
        String token = keycloak.adminToken();
        // A separate realm is used so the full settings set here do not change REALM.
        keycloak.createRealm("adminapi-cfg");
        Map<String, Object> settings = Map.of("name", "adminapi-cfg", "olvid", true, "admin", true, "revocationAllowed", true,
                "serverUrl", "http://127.0.0.1:1", "serverKeycloakApiKey", "cfg-key", "olvidClient", "account",
                "keycloakUrl", "http://localhost:8080", "keycloakPushTopic", "cfg-topic");
        assertSuccess(configuration(token, Map.of("q", 6, "realmListSettings", Map.of("realmList", List.of(settings)))));

        // q=3 lists the realms, and realmEntry picks the one with the given name.
        JsonNode realm = realmEntry(data(configuration(token, Map.of("q", 3))), "adminapi-cfg");
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            // Values are compared as text, so the boolean true sent is matched against "true". The
            // key is the failure message.
            assertEquals(setting.getValue().toString(), realm.get(setting.getKey()).asText(), setting.getKey());
        }
        List<String> clients = new ArrayList<>();
        realm.get("clientsInfo").forEach(client -> clients.add(client.get("name").asText()));
        assertTrue(clients.contains("olvid-console"), "an admin realm gets the console client: " + clients);
        // clients was filled in clientsInfo order, so its index locates the account entry there.
        JsonNode account = realm.get("clientsInfo").get(clients.indexOf("account"));
        assertNotNull(account.get("configLink"));
        // q=4 reports the flags too
        JsonNode attributes = realmEntry(data(configuration(token, Map.of("q", 4))), "adminapi-cfg");
        assertTrue(attributes.get("admin").asBoolean());
        assertTrue(attributes.get("olvid").asBoolean());
    }

    @Test
    @Order(3)
    void usersCreateDiffUpdateDelete() throws Exception {
        String token = keycloak.adminToken();
        Map<String, Object> carol = Map.of("username", "carol", "email", "carol@example.com", "firstName", "Carol", "lastName", "C");
        // The server generates the new user's password, returns it, and emails it. An empty
        // usersErrors and a false smtpError mean both worked.
        JsonNode created = data(call("POST", "users", token, Map.of("realmName", REALM, "users", List.of(carol))));
        assertEquals(0, created.get("usersErrors").size(), created.toString());
        assertFalse(created.get("smtpError").asBoolean());
        String password = created.get("usersCreated").get(0).get("password").asText();
        // The email must contain both the returned password and the username.
        String text = textOf(receivedBy("carol@example.com"));
        assertTrue(text.contains(password) && text.contains("carol"), text);

        // "nobody" does not exist, so only carol is listed and the size must be 1.
        JsonNode diff = data(call("POST", "users/diff", token, Map.of("realmName", REALM, "usernames", List.of("carol", "nobody"))));
        assertEquals("carol", diff.get("existingUsers").get(0).get("username").asText());
        assertEquals(1, diff.get("existingUsers").size());

        // The whole user is resent with a new first name and an added position.
        Map<String, Object> changed = Map.of("username", "carol", "email", "carol@example.com", "firstName", "Caroline", "lastName", "C", "position", "CTO");
        JsonNode updated = data(call("PATCH", "users", token, Map.of("realmName", REALM, "users", List.of(changed))));
        assertEquals("CTO", updated.get("usersUpdated").get(0).get("position").asText());
        // Reads the user back through Keycloak's own admin API to confirm the update was stored,
        // not only echoed in the reply.
        JsonNode user = keycloak.getJson("/admin/realms/" + REALM + "/users?exact=true&username=carol", token).get(0);
        assertEquals("Caroline", user.get("firstName").asText());

        // A mix of existing and unknown names still yields a success reply. carol lands in
        // usersDeleted and "nobody" gets a per-user entry in usersErrors.
        JsonNode deleted = data(call("DELETE", "users", token, Map.of("realmName", REALM, "usernames", List.of("carol", "nobody"))));
        assertEquals("carol", deleted.get("usersDeleted").get(0).asText());
        assertEquals("nobody", deleted.get("usersErrors").get(0).get("username").asText());
        assertEquals(0, keycloak.getJson("/admin/realms/" + REALM + "/users?exact=true&username=carol", token).size());
    }

    @Test
    @Order(4)
    void importConfigIsSavedThenRead() throws Exception {
        String token = keycloak.adminToken();
        Map<String, Object> importConfig = Map.of("separator", ";", "columns", List.of("username", "email"));
        JsonNode saved = data(call("PATCH", "users/importConfig", token, Map.of("realmName", REALM, "config", importConfig)));
        // Comparing JSON trees ignores key order, which Map.of does not fix.
        assertEquals(keycloak.mapper().valueToTree(importConfig), saved.get("config"));
        JsonNode read = data(call("GET", "users/importConfig?realmName=" + REALM, token, null));
        assertEquals(keycloak.mapper().valueToTree(importConfig), read.get("config"));
    }

    @Test
    @Order(5)
    void realmSettingsAreSetThenRead() throws Exception {
        String token = keycloak.adminToken();
        JsonNode before = data(call("GET", "realms/settings?realmName=" + REALM, token, null));
        // The master admin may write REALM's settings.
        assertTrue(before.get("writeAllowed").asBoolean());
        Map<String, Object> settings = Map.of("searchResultCount", 20, "enableAuthenticationWithId", true);
        JsonNode patched = data(call("PATCH", "realms/settings", token, Map.of("realmName", REALM, "realmSettings", settings)));
        assertEquals(20, patched.get("searchResultCount").asInt());
        JsonNode after = data(call("GET", "realms/settings?realmName=" + REALM, token, null));
        assertEquals(20, after.get("searchResultCount").asInt());
        assertTrue(after.get("enableAuthenticationWithId").asBoolean());
        // configLink is expected to be a link into the console of the realm's olvidClient, and it
        // must hold a '#'.
        assertTrue(after.get("configLink").asText().contains("#"), "config link of the realm's olvidClient");
    }

    @Test
    @Order(6)
    void authenticationDiscoveryWithoutSession() throws Exception {
        // No token is sent, so the reply names a realm but carries no username.
        JsonNode discovery = keycloak.json(keycloak.postJson(API + "authenticationDiscovery", null, Map.of("q", 1)), 200);
        assertFalse(discovery.hasNonNull("username"));
        // nobody signed in on master: pointed at a realm flagged admin (adminapi-cfg is one)
        JsonNode realm = realmEntry(data(configuration(keycloak.adminToken(), Map.of("q", 4))), discovery.get("realmName").asText());
        assertTrue(realm.get("admin").asBoolean(), discovery.toString());
        // With no session, q=2 answers a bare false body, not the usual envelope.
        assertEquals("false", keycloak.postJson(API + "authenticationDiscovery", null, Map.of("q", 2)).body());
    }

    @Test
    @Order(7)
    void addManagerSendsItsPassword() throws Exception {
        // The manager gets the read-only role, which the denial test relies on.
        Map<String, Object> manager = Map.of("username", MANAGER, "email", MANAGER + "@example.com", "firstName", "Ada", "lastName", "Manager", "role", "roleReadOnly");
        JsonNode added = data(configuration(keycloak.adminToken(), Map.of("q", 16, "managerUser", manager, "isocode", "en")));
        assertFalse(added.get("smtpError").asBoolean());
        assertEquals("roleReadOnly", added.get("manager").get("role").asText());
        // The password is taken as the run of non-space characters after "Password: " in the
        // email's plain text.
        Matcher password = Pattern.compile("Password: (\\S+)").matcher(textOf(receivedBy(MANAGER + "@example.com")));
        assertTrue(password.find());
        // Kept for callerWithoutTheRightRoleOrWithoutTokenIsDenied, which needs a token of this
        // manager.
        managerPassword = password.group(1);
        // the manager can sign in with it, and reads the realm list
        assertSuccess(configuration(keycloak.userToken("master", MANAGER, managerPassword), Map.of("q", 3)));
    }

    @Test
    @Order(8)
    void revokeUserThenListRevocations() throws Exception {
        String token = keycloak.adminToken();
        // olvid-identity marks the user as bound; the admin REST API keeps it only when the user
        // profile lets unmanaged attributes in
        keycloak.unmanagedAttributePolicy(REALM, "ENABLED");
        String daveId = keycloak.createUser(REALM, "dave", "dave-password");
        // Any fixed value works here. The revocation record must echo it back as olvidId.
        String identity = "AAECAwQFBgcICQ==";
        Map<String, Object> attributes = Map.of("username", "dave", "email", "dave@example.com", "firstName", "dave", "lastName", "Test",
                "attributes", Map.of("olvid-identity", List.of(identity)));
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + REALM + "/users/" + daveId, token, attributes).statusCode());

        // q=39 revokes by user id with revocationType 2. The known id goes to usersRevoked and the
        // unknown one to usersErrors, in one success reply.
        JsonNode revoked = data(configuration(token, Map.of("q", 39, "realmName", REALM, "list", List.of(daveId, "unknown-id"), "revocationType", 2)));
        assertEquals(List.of(daveId), texts(revoked.get("usersRevoked")));
        assertEquals(List.of("unknown-id"), texts(revoked.get("usersErrors")));
        JsonNode dave = keycloak.getJson("/admin/realms/" + REALM + "/users/" + daveId, token);
        // Revocation disables the user and adds the olvid-unbound attribute next to
        // olvid-identity.
        assertFalse(dave.get("enabled").asBoolean());
        assertTrue(dave.get("attributes").has("olvid-unbound"));

        // q=12 pages the revocations with filters, limit and offset. The filter "dave" must match
        // exactly one record.
        JsonNode revocations = data(configuration(token, Map.of("q", 12, "realmName", REALM, "filters", List.of("dave"), "limit", 10, "offset", 0)));
        assertEquals(1, revocations.get("count").asLong());
        JsonNode revocation = revocations.get("revocations").get(0);
        assertEquals(identity, revocation.get("olvidId").asText());
        assertEquals(2, revocation.get("revocationType").asInt());
        // A compact JWS has three dot-separated parts: header, payload and signature.
        assertEquals(3, revocation.get("keycloakSignature").asText().split("\\.").length, "a signed JWS");
    }

    @Test
    @Order(9)
    void logsHoldTheEarlierCalls() throws Exception {
        String token = keycloak.adminToken();
        List<String> realmLogTypes = new ArrayList<>();
        // A limit of 100 is enough to cover every entry the earlier tests wrote on REALM.
        data(configuration(token, Map.of("q", 15, "realmName", REALM, "limit", 100, "offset", 0))).get("consoleLogs")
                .forEach(log -> realmLogTypes.add(log.get("logType").asText()));
        // Each of these log types must appear among the entries the earlier tests left on REALM.
        for (String logType : List.of("userCreation", "userUpdate", "removeUser", "setGlobalSettings", "unboundUser")) {
            assertTrue(realmLogTypes.contains(logType), logType + " in " + realmLogTypes);
        }
        // Admin creations are logged on master under the adminCreation tab. Filtering on MANAGER
        // must find just the one made by the q=16 test.
        JsonNode adminCreation = data(configuration(token, Map.of("q", 15, "realmName", "master", "tabChose", "adminCreation", "filters", List.of(MANAGER), "limit", 10, "offset", 0)));
        assertEquals(1, adminCreation.get("count").asLong());
        JsonNode log = adminCreation.get("consoleLogs").get(0);
        assertEquals("admin", log.get("adminUsername").asText());
        assertTrue(log.get("parameter").asText().contains(MANAGER));
        JsonNode setConfig = data(configuration(token, Map.of("q", 15, "realmName", "master", "tabChose", "setConfig", "filters", List.of("adminapi-cfg"), "limit", 10, "offset", 0)));
        // Only at least one setConfig entry for adminapi-cfg is required, not an exact count.
        assertTrue(setConfig.get("count").asLong() >= 1);
    }

    @Test
    @Order(10)
    void callerWithoutTheRightRoleOrWithoutTokenIsDenied() throws Exception {
        // Fails with a clear message if this test runs without the q=16 test before it.
        assertNotNull(managerPassword, "set by addManagerSendsItsPassword");
        String reader = keycloak.userToken("master", MANAGER, managerPassword);
        // errorCode 2 is the answer for a caller lacking the right role, here on configuration
        // writes, user creation and settings writes.
        assertError(configuration(reader, Map.of("q", 6, "realmListSettings", Map.of("realmList", List.of()))), 2);
        assertError(configuration(reader, Map.of("q", 16, "managerUser", Map.of("username", "other-manager"))), 2);
        assertError(call("POST", "users", reader, Map.of("realmName", REALM, "users", List.of(Map.of("username", "eve")))), 2);
        assertError(call("PATCH", "realms/settings", reader, Map.of("realmName", REALM, "realmSettings", Map.of())), 2);
        // The read-only manager may read the settings, but writeAllowed tells it that it cannot
        // change them.
        assertFalse(data(call("GET", "realms/settings?realmName=" + REALM, reader, null)).get("writeAllowed").asBoolean());
        // users/diff only reads, so the read-only role is enough.
        assertSuccess(call("POST", "users/diff", reader, Map.of("realmName", REALM, "usernames", List.of())));

        // A missing token and a token that is not a JWT both get errorCode 2, the same as a
        // missing role.
        assertError(configuration(null, Map.of("q", 3)), 2);
        assertError(call("POST", "users/diff", null, Map.of("realmName", REALM, "usernames", List.of())), 2);
        assertError(call("GET", "users/importConfig?realmName=" + REALM, null, null), 2);
        assertError(call("GET", "realms/settings?realmName=" + REALM, "not-a-token", null), 2);
    }

    @Test
    @Order(11)
    void realmThatIsNotOlvidIsRefused() throws Exception {
        String token = keycloak.adminToken();
        // errorCode 5 is returned for a realm not flagged olvid and for a realm that does not
        // exist.
        assertError(call("POST", "users/diff", token, Map.of("realmName", PLAIN_REALM, "usernames", List.of())), 5);
        assertError(call("POST", "users", token, Map.of("realmName", PLAIN_REALM, "users", List.of(Map.of("username", "eve")))), 5);
        assertError(call("GET", "users/importConfig?realmName=" + PLAIN_REALM, token, null), 5);
        assertError(configuration(token, Map.of("q", 12, "realmName", PLAIN_REALM, "limit", 10)), 5);
        assertError(configuration(token, Map.of("q", 39, "realmName", PLAIN_REALM, "list", List.of(), "revocationType", 2)), 5);
        assertError(call("GET", "realms/settings?realmName=no-such-realm", token, null), 5);
        // Confirms the refused POST created nothing in PLAIN_REALM.
        assertEquals(0, keycloak.getJson("/admin/realms/" + PLAIN_REALM + "/users?username=eve", token).size());
    }

    @Test
    @Order(12)
    void emptyUserListAndMalformedBodyAreInvalid() throws Exception {
        String token = keycloak.adminToken();
        // An empty list is refused with errorCode 3 on create, update and delete alike.
        assertError(call("POST", "users", token, Map.of("realmName", REALM, "users", List.of())), 3);
        assertError(call("PATCH", "users", token, Map.of("realmName", REALM, "users", List.of())), 3);
        assertError(call("DELETE", "users", token, Map.of("realmName", REALM, "usernames", List.of())), 3);

        // Truncated JSON, an unknown q value, and a body of the wrong shape (plain text, or an
        // array where an object is expected) all map to errorCode 3.
        assertError(configuration(token, "{\"q\":6,"), 3);
        assertError(configuration(token, Map.of("q", 123456)), 3);
        assertError(call("POST", "users", token, "{\"realmName\":"), 3);
        assertError(call("PATCH", "realms/settings", token, "not json"), 3);
        assertError(call("PATCH", "users/importConfig", token, "[]"), 3);
    }

    // helpers

    private static JsonNode call(String method, String route, String token, Object body) throws Exception {
        // Builds the full route under API and hands the response to keycloak.json with 200. Both
        // success and error replies in these tests go through it.
        return keycloak.json(keycloak.send(method, API + route, token, body), 200);
    }

    private static JsonNode data(JsonNode reply) {
        // Asserts success first, so a failed call reports the whole reply instead of failing on a
        // missing data field.
        assertSuccess(reply);
        return reply.get("data");
    }

    private static void assertSuccess(JsonNode reply) {
        // path() turns a missing status into an empty string, so the assertion fails with the
        // reply text rather than a NullPointerException.
        assertEquals("success", reply.path("status").asText(), reply.toString());
        assertTrue(reply.get("success").asBoolean());
    }

    private static void assertError(JsonNode reply, int errorCode) {
        assertEquals("error", reply.path("status").asText(), reply.toString());
        assertEquals(errorCode, reply.get("errorCode").asInt(), reply.toString());
        // An error reply must carry no data field.
        assertFalse(reply.has("data"));
    }

    private static MimeMessage receivedBy(String address) throws Exception {
        // Returns the first received message whose first To recipient equals the address, and
        // throws AssertionError when none does.
        for (MimeMessage message : mail.getReceivedMessages()) {
            if (address.equals(message.getRecipients(Message.RecipientType.TO)[0].toString())) {
                return message;
            }
        }
        throw new AssertionError("no email to " + address);
    }

    /**
     * Walks down to plain text: a message is replaced by its content. In a multipart, the first
     * part that is text/plain or itself multipart is followed. Any other content, such as a plain
     * String body, is returned through toString.
     */
    private static String textOf(Object content) throws Exception {
        if (content instanceof MimeMessage) {
            return textOf(((MimeMessage) content).getContent());
        }
        if (content instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                // For a multipart/alternative holding text/plain and text/html parts, the
                // text/plain part is returned and the HTML part is never read.
                if (part.isMimeType("text/plain") || part.getContent() instanceof MimeMultipart) {
                    return textOf(part.getContent());
                }
            }
            // A multipart with no plain-text part gives "", so the contains checks of the callers
            // fail.
            return "";
        }
        return content.toString();
    }
}
