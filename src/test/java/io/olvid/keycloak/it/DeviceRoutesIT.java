/*
 * Calls the routes used by client apps, /realms/{realm}/olvid-rest/..., as users of two realms set
 * up once and sharing one StandIn; each test creates its own users. JSON routes go through call,
 * which sends a POST by default. Binary routes go through post, with bodies built as Encoded
 * values (type byte, big-endian length, payload), and answers read back with encodedList. The
 * challenge test signs with a random private key whose public identity, from
 * KeycloakServer.identity, was bound with putKey. Server-side effects such as devices and
 * revocations are read back through console queries sent with the admin token.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.configuration;
import static io.olvid.keycloak.it.KeycloakServer.identity;
import static io.olvid.keycloak.it.KeycloakServer.payload;
import static io.olvid.keycloak.it.KeycloakServer.texts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The routes client apps call (/realms/{realm}/olvid-rest/...), as users of olvid realms that point
 * at the messaging-server stand-in. Realm "devices" refuses a second identity and has identity
 * authentication on; realm "devices-open" allows revocation (re-binding) and has it off.
 */
class DeviceRoutesIT {
    private static final String REALM = "devices";
    private static final String OPEN_REALM = "devices-open";
    private static final String PASSWORD = "Passw0rd!";
    /**
     * The secp256r1 curve parameters from BouncyCastle, giving the base point and order used by
     * sign.
     */
    private static final X9ECParameters P256 = CustomNamedCurves.getByName("secp256r1");
    /**
     * Source of nonces, client bytes, private keys and the per-signature k.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final KeycloakServer keycloak = KeycloakServer.get();
    private static StandIn standIn;

    @BeforeAll
    static void setUp() throws Exception {
        // Started without a version argument; one instance serves every test of the class.
        standIn = StandIn.start();
        // "devices" forbids a second identity and turns on identity authentication; "devices-open"
        // does the reverse.
        olvidRealm(REALM, false, true);
        olvidRealm(OPEN_REALM, true, false);
    }

    @AfterAll
    static void tearDown() {
        standIn.stop();
    }

    @Test
    void meSyncsWithTheStandInAndRecordsDevices() throws Exception {
        String aliceId = keycloak.createUser(REALM, "alice", PASSWORD);
        String token = keycloak.userToken(REALM, "alice", PASSWORD);
        // Taken before the call, so current-timestamp can be checked as not earlier.
        long before = System.currentTimeMillis();
        // GET without a body. The signature is a JWS whose payload carries the user id, and there
        // is no api-key or nonce until an identity is bound.
        JsonNode unbound = call(REALM, "me", token, null, "GET");
        assertEquals(aliceId, payload(unbound.path("signature").asText()).path("id").asText());
        assertFalse(unbound.has("api-key") || unbound.has("nonce"), "no identity yet: " + unbound);
        assertEquals(standIn.url(), unbound.path("server").asText());
        assertFalse(unbound.path("revocation-allowed").asBoolean());
        assertEquals(200, unbound.path("min-build-versions").path("android").asInt());
        assertEquals(650, unbound.path("min-build-versions").path("ios").asInt());
        // The push topic is the one StandIn issued for this realm's key, and the only one.
        String topic = unbound.path("push-topics").get(0).asText();
        assertEquals(List.of(topic), standIn.issued("pushTopics", "pushTopic", REALM + "-key"));
        assertTrue(unbound.path("current-timestamp").asLong() >= before);

        String identity = b64("alice-identity");
        assertSuccess(call(REALM, "putKey", token, Map.of("identity", identity)));
        // POST with a deviceUid and timestamp 0 records the device. The answer carries an api-key
        // issued by StandIn, a nonce and a signature over the bound identity.
        JsonNode me = call(REALM, "me", token, Map.of("deviceUid", "alice-phone", "timestamp", 0));
        assertEquals(identity, payload(me.path("signature").asText()).path("identity").asText());
        assertTrue(standIn.issued("apiKeys", "apiKey", REALM + "-key").contains(me.path("api-key").asText()), me.toString());
        assertFalse(me.path("nonce").asText().isEmpty());
        assertEquals(List.of(topic), texts(me.path("push-topics")), "the realm's topic is kept");
        assertTrue(me.path("signed-revocations").isArray());

        // Console query 51 shows the device active and not yet known, with lastSync and createDate
        // equal to the current-timestamp of the me call that recorded it.
        JsonNode phone = devices(aliceId).get("alice-phone");
        assertTrue(phone.path("isActive").asBoolean());
        assertFalse(phone.path("isKnown").asBoolean());
        assertEquals(me.path("current-timestamp").asLong(), phone.path("lastSync").asLong());
        assertEquals(me.path("current-timestamp").asLong(), phone.path("createDate").asLong());

        // myDevices answers an empty array. The sent list replaces the stored one, so the laptop
        // is added with its name and platform and the phone is marked inactive.
        JsonNode listed = call(REALM, "myDevices", token, Map.of("devices", List.of(Map.of("deviceUid", "alice-laptop", "displayName", "Laptop", "platform", "linux"))));
        assertEquals(0, listed.size());
        Map<String, JsonNode> devices = devices(aliceId);
        assertFalse(devices.get("alice-phone").path("isActive").asBoolean(), "a device left out of the list is inactive");
        assertTrue(devices.get("alice-laptop").path("isActive").asBoolean());
        assertEquals("Laptop", devices.get("alice-laptop").path("displayName").asText());
        assertEquals("linux", devices.get("alice-laptop").path("platform").asText());
    }

    @Test
    void putKeyBindsOneIdentityUnlessRevocationIsAllowed() throws Exception {
        String bobId = keycloak.createUser(REALM, "bob", PASSWORD);
        String bob = keycloak.userToken(REALM, "bob", PASSWORD);
        String first = b64("bob-first");
        // Binding the same identity again succeeds; a different identity gives error 4 because
        // this realm forbids revocation.
        assertSuccess(call(REALM, "putKey", bob, Map.of("identity", first)));
        assertSuccess(call(REALM, "putKey", bob, Map.of("identity", first)));
        assertError(call(REALM, "putKey", bob, Map.of("identity", b64("bob-second"))), 4);

        // a revoked identity (console query 39, type 0) cannot be bound again; me hands out the revocation
        long before = System.currentTimeMillis();
        // Console query 39 revokes bob's identity with revocationType 0. Binding it again gives
        // error 6, and me with a timestamp just before the revocation hands out that one signed
        // revocation.
        assertSuccess(configuration(keycloak.adminToken(), Map.of("q", 39, "realmName", REALM, "list", List.of(bobId), "revocationType", 0)));
        assertError(call(REALM, "putKey", bob, Map.of("identity", first)), 6);
        assertEquals(1, call(REALM, "me", bob, Map.of("timestamp", before - 1)).path("signed-revocations").size());

        keycloak.createUser(OPEN_REALM, "carl", PASSWORD);
        String carl = keycloak.userToken(OPEN_REALM, "carl", PASSWORD);
        // In the open realm a second putKey replaces the identity. me then signs the new one,
        // hands out a different api-key, and StandIn has recorded the old key as revoked.
        assertSuccess(call(OPEN_REALM, "putKey", carl, Map.of("identity", b64("carl-first"))));
        String firstKey = call(OPEN_REALM, "me", carl, null, "GET").path("api-key").asText();
        assertSuccess(call(OPEN_REALM, "putKey", carl, Map.of("identity", b64("carl-second"))));
        JsonNode me = call(OPEN_REALM, "me", carl, null, "GET");
        assertEquals(b64("carl-second"), payload(me.path("signature").asText()).path("identity").asText());
        assertNotEquals(firstKey, me.path("api-key").asText());
        assertTrue(texts(standIn.recorded().path("revokedApiKeys")).contains(firstKey), "the old key is revoked at the stand-in");
    }

    @Test
    void getKeySearchListUsersAndGroups() throws Exception {
        String doraId = keycloak.createUser(REALM, "dora", PASSWORD);
        keycloak.createUser(REALM, "ezra", PASSWORD);
        String dora = keycloak.userToken(REALM, "dora", PASSWORD);
        String ezra = keycloak.userToken(REALM, "ezra", PASSWORD);
        assertSuccess(call(REALM, "putKey", dora, Map.of("identity", b64("dora-identity"))));
        // dora's signed key from me, which getKey must return unchanged to another user.
        String doraSignature = call(REALM, "me", dora, null, "GET").path("signature").asText();
        assertSuccess(call(REALM, "putKey", ezra, Map.of("identity", b64("ezra-identity"))));
        // ezra binds and syncs too, so both users are signed before the searches and listings
        // below.
        call(REALM, "me", ezra, null, "GET");

        assertEquals(doraSignature, call(REALM, "getKey", ezra, Map.of("user-id", doraId)).path("signature").asText());
        // An unknown user id gives error 3.
        assertError(call(REALM, "getKey", ezra, Map.of("user-id", "no-such-user")), 3);

        // The filter "dora" matches one user; the result carries her bound identity and a count of
        // 1.
        JsonNode found = call(REALM, "search", ezra, Map.of("filter", List.of("dora")));
        assertEquals(List.of(doraId), texts(found.path("results"), "id"));
        assertEquals(b64("dora-identity"), found.path("results").get(0).path("identity").asText());
        assertEquals(1, found.path("count").asLong());
        assertEquals(0, call(REALM, "search", ezra, Map.of("filter", List.of("nobody-matches-this"))).path("results").size());

        // not-activated users in the search: the enabled ones only
        assertSuccess(configuration(keycloak.adminToken(), Map.of("q", 44, "realmName", OPEN_REALM, "realmSettings", Map.of("isSearchIncludeNotActivatedUsers", true))));
        keycloak.createUser(OPEN_REALM, "finn", PASSWORD);
        String gailId = keycloak.createUser(OPEN_REALM, "gail", PASSWORD);
        String hughId = keycloak.createUser(OPEN_REALM, "hugh", PASSWORD);
        ObjectNode gail = (ObjectNode) keycloak.getJson("/admin/realms/" + OPEN_REALM + "/users/" + gailId, keycloak.adminToken());
        // gail is disabled through the admin API, while hugh stays enabled. Neither is bound, so
        // only hugh may appear among the not-activated results.
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + OPEN_REALM + "/users/" + gailId, keycloak.adminToken(), gail.put("enabled", false)).statusCode());
        JsonNode open = call(OPEN_REALM, "search", keycloak.userToken(OPEN_REALM, "finn", PASSWORD), Map.of("filter", List.of()));
        List<String> notActivated = texts(open.path("resultsUnactivatedUsers"), "id");
        assertTrue(notActivated.contains(hughId) && !notActivated.contains(gailId), open.toString());

        long before = System.currentTimeMillis();
        // An empty body lists every signed user and returns a timestamp. Asking again from that
        // timestamp returns nobody, since nothing was signed in between.
        JsonNode users = call(REALM, "listUsers", ezra, Map.of());
        assertTrue(texts(users.path("users"), "id").contains(doraId), users.toString());
        assertTrue(users.path("timestamp").asLong() >= before);
        JsonNode later = call(REALM, "listUsers", ezra, Map.of("timestamp", users.path("timestamp").asLong()));
        assertEquals(0, later.path("users").size(), "nobody was signed after the first list");

        // With no groups, each of the three lists is an empty array, and current_timestamp falls
        // between the start of the test and now.
        JsonNode groups = call(REALM, "groups", ezra, Map.of());
        for (String list : List.of("signed_group_blobs", "signed_group_deletions", "signed_group_kicks")) {
            assertTrue(groups.path(list).isArray() && groups.path(list).isEmpty(), list + " in " + groups);
        }
        long now = groups.path("current_timestamp").asLong();
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    void verifyRevocationTestAndTransferProof() throws Exception {
        String finnId = keycloak.createUser(REALM, "finn", PASSWORD);
        String finn = keycloak.userToken(REALM, "finn", PASSWORD);
        String identity = b64("finn-identity");
        // transferProof before any identity is bound gives error 8.
        assertError(call(REALM, "transferProof", finn, Map.of("session_id", "s1", "sas", "1234")), 8);
        assertSuccess(call(REALM, "putKey", finn, Map.of("identity", identity)));
        JsonNode me = call(REALM, "me", finn, null, "GET");

        String signature = me.path("signature").asText();
        // verify answers a two-item Encoded list; a genuine signature gives [0], [1].
        assertItems(encodedList(verify(signature)), new byte[]{0}, new byte[]{1});
        // A JWS has three dot-separated parts. Only the payload is swapped for one naming another
        // identity, so the kept signature no longer matches and verify answers [0], [0].
        String[] parts = signature.split("\\.");
        String otherPayload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                payload(signature).put("identity", b64("forged")).toString().getBytes(StandardCharsets.UTF_8));
        assertItems(encodedList(verify(parts[0] + "." + otherPayload + "." + parts[2])), new byte[]{0}, new byte[]{0});

        // The proof's payload holds exactly the session id, the sas, the bound identity and the
        // user id.
        JsonNode proof = payload(call(REALM, "transferProof", finn, Map.of("session_id", "s1", "sas", "1234")).path("signature").asText());
        assertEquals(Map.of("session_id", "s1", "sas", "1234", "identity", identity, "keycloak_id", finnId),
                keycloak.mapper().convertValue(proof, Map.class));

        // revocationTest: 0 for the nonce of an enabled user, 1 for an unknown one and once the user is disabled
        String nonce = me.path("nonce").asText();
        // revocationTest is an open route, called without a token; it answers a single byte.
        assertArrayEquals(new byte[]{0}, post(REALM, "revocationTest", null, json(Map.of("nonce", nonce))));
        assertArrayEquals(new byte[]{1}, post(REALM, "revocationTest", null, json(Map.of("nonce", "unknown-nonce"))));
        String admin = keycloak.adminToken();
        // The user's full representation is fetched, changed and sent back, so only the enabled
        // flag changes.
        ObjectNode user = (ObjectNode) keycloak.getJson("/admin/realms/" + REALM + "/users/" + finnId, admin);
        user.put("enabled", false);
        assertEquals(204, keycloak.send("PUT", "/admin/realms/" + REALM + "/users/" + finnId, admin, user).statusCode());
        assertArrayEquals(new byte[]{1}, post(REALM, "revocationTest", null, json(Map.of("nonce", nonce))));
        // Disabling the user left a revocation of type 2, and StandIn recorded the user's api-key
        // as revoked.
        JsonNode revocations = data(configuration(keycloak.adminToken(), Map.of("q", 12, "realmName", REALM, "filters", List.of("finn"), "limit", 10, "offset", 0)));
        assertEquals(2, revocations.path("revocations").get(0).path("revocationType").asInt(), "the disabled user is unbound");
        assertTrue(texts(standIn.recorded().path("revokedApiKeys")).contains(me.path("api-key").asText()));
    }

    @Test
    void challengeSignedByTheBoundIdentityGivesASession() throws Exception {
        String ginaId = keycloak.createUser(REALM, "gina", PASSWORD);
        // A random 255-bit value plus one lies between 1 and 2^255, inside the range of the curve
        // order, so it is a valid nonzero private key.
        BigInteger key = new BigInteger(255, RANDOM).add(BigInteger.ONE);
        // The public identity derived from the key is bound in standard Base64, so the server
        // verifies challenges against it.
        assertSuccess(call(REALM, "putKey", keycloak.userToken(REALM, "gina", PASSWORD), Map.of("identity", Base64.getEncoder().encodeToString(identity(key)))));

        // Success is [0] followed by the token response as JSON bytes; the access token works on
        // me and signs gina's id.
        List<byte[]> session = getSession(REALM, ginaId, key, false);
        assertArrayEquals(new byte[]{0}, session.get(0));
        JsonNode tokens = keycloak.mapper().readTree(session.get(1));
        assertEquals("admin-cli", tokens.path("client_id").asText());
        assertTrue(tokens.has("refresh_token"));
        String signedId = payload(call(REALM, "me", tokens.path("access_token").asText(), null, "GET").path("signature").asText()).path("id").asText();
        assertEquals(ginaId, signedId, "the token is gina's");

        // A flipped signature bit gives 14, and so does an unknown user. For the unknown user,
        // requestChallenge still answers 0 and a challenge, since getSession asserts that, so only
        // getSession refuses.
        assertArrayEquals(new byte[]{14}, getSession(REALM, ginaId, key, true).get(0), "a wrong signature is refused");
        assertArrayEquals(new byte[]{14}, getSession(REALM, "no-such-user", key, false).get(0));

        // the same, right signature in a realm whose identity authentication is off
        String henryId = keycloak.createUser(OPEN_REALM, "henry", PASSWORD);
        assertSuccess(call(OPEN_REALM, "putKey", keycloak.userToken(OPEN_REALM, "henry", PASSWORD), Map.of("identity", Base64.getEncoder().encodeToString(identity(key)))));
        assertArrayEquals(new byte[]{14}, getSession(OPEN_REALM, henryId, key, false).get(0));
    }

    @Test
    void userRoutesRefuseNoTokenAndMalformedBodies() throws Exception {
        keycloak.createUser(REALM, "ivan", PASSWORD);
        String token = keycloak.userToken(REALM, "ivan", PASSWORD);
        // Every user route answers error 2 both with no token and with a token that is not valid.
        for (String route : List.of("me", "myDevices", "putKey", "getKey", "search", "transferProof", "groups", "listUsers")) {
            assertError(call(REALM, route, null, Map.of()), 2);
            assertError(call(REALM, route, "not-a-token", Map.of()), 2);
        }
        assertError(call(REALM, "me", null, null, "GET"), 2);
        // These routes answer error 3 to a body that is not JSON, and putKey and transferProof
        // also answer 3 when a required field is missing. myDevices answers 1 instead, and me
        // still answers with a signature.
        for (String route : List.of("putKey", "getKey", "search", "transferProof", "listUsers")) {
            assertError(call(REALM, route, token, "{not json"), 3);
        }
        assertError(call(REALM, "putKey", token, Map.of()), 3);
        assertError(call(REALM, "transferProof", token, Map.of("sas", "1234")), 3);
        assertError(call(REALM, "myDevices", token, "{not json"), 1);
        assertTrue(call(REALM, "me", token, "{not json").has("signature"), "me ignores a body it cannot read");
    }

    @Test
    void openRoutesRefuseMalformedBodies() throws Exception {
        // A verify body without a signature, or one that is not JSON, gives the single item [-1].
        // A JWS that cannot be parsed gives [0], [0].
        assertItems(encodedList(post(REALM, "verify", null, json(Map.of()))), new byte[]{-1});
        assertItems(encodedList(post(REALM, "verify", null, "{not json".getBytes(StandardCharsets.UTF_8))), new byte[]{-1});
        assertItems(encodedList(verify("not.a.jws")), new byte[]{0}, new byte[]{0});
        // revocationTest answers a body that is not JSON with a JSON error 3, which is why its
        // bytes are parsed as JSON.
        assertError(keycloak.mapper().readTree(post(REALM, "revocationTest", null, "{not json".getBytes(StandardCharsets.UTF_8))), 3);

        byte[] nonce = new byte[32];
        // Refused with [-2]: bytes that are not Encoded, a list holding only the user id, and a
        // list whose nonce has 16 bytes instead of 32.
        for (byte[] body : List.of("junk".getBytes(StandardCharsets.UTF_8), list(string("user")), list(string("user"), bytes(new byte[16])))) {
            assertItems(encodedList(post(REALM, "requestChallenge", null, body)), new byte[]{-2});
        }
        // Refused with [-2]: an empty body, a 79-byte response and a 31-byte nonce. A well-formed
        // 80-byte response with a 32-byte nonce but no requested challenge gets 14 instead.
        for (byte[] body : List.of(new byte[0], list(bytes(new byte[79]), bytes(nonce)), list(bytes(new byte[80]), bytes(new byte[31])))) {
            assertItems(encodedList(post(REALM, "getSession", null, body)), new byte[]{-2});
        }
        assertItems(encodedList(post(REALM, "getSession", null, list(bytes(new byte[80]), bytes(nonce)))), new byte[]{14});
    }

    // region helpers

    /**
     * An olvid realm pointed at the stand-in, with admin-cli as its client, revocation allowed or
     * not, and identity authentication on or off.
     */
    private static void olvidRealm(String realm, boolean revocationAllowed, boolean identityAuthentication) throws Exception {
        // The realm key is the realm name plus "-key"; the StandIn.issued checks look up keys by
        // this value.
        keycloak.createOlvidRealm(realm, standIn.url(), realm + "-key", Map.of("revocationAllowed", revocationAllowed, "olvidClient", "admin-cli"));
        // Query 44 sets identity authentication, the setting that getSession depends on.
        assertSuccess(configuration(keycloak.adminToken(), Map.of("q", 44, "realmName", realm, "realmSettings", Map.of("enableAuthenticationWithId", identityAuthentication))));
    }

    /**
     * Fails the test unless the reply reports success, then returns its data field.
     */
    private static JsonNode data(JsonNode reply) {
        assertSuccess(reply);
        return reply.path("data");
    }

    /** The devices of a user, by deviceUid (console query 51). */
    private static Map<String, JsonNode> devices(String userId) throws Exception {
        // Collectors.toMap throws IllegalStateException if two devices share a deviceUid.
        JsonNode devices = data(configuration(keycloak.adminToken(), Map.of("q", 51, "realmName", REALM, "userId", userId, "limit", 0, "offset", 0))).path("devices");
        return StreamSupport.stream(devices.spliterator(), false).collect(Collectors.toMap(d -> d.path("deviceUid").asText(), d -> d));
    }

    /**
     * POST is the default method; body may be a Map, or a raw string for the malformed-body tests.
     */
    private static JsonNode call(String realm, String route, String token, Object body) throws Exception {
        return call(realm, route, token, body, "POST");
    }

    private static JsonNode call(String realm, String route, String token, Object body, String method) throws Exception {
        // Errors also arrive with status 200, as an "error" field in the JSON body.
        return keycloak.json(keycloak.send(method, "/realms/" + realm + "/olvid-rest/" + route, token, body), 200);
    }

    /** A POST with a binary body; returns the binary answer (HTTP 200). */
    private static byte[] post(String realm, String route, String token, byte[] body) throws Exception {
        // The body is sent as octet-stream, and Authorization is added only when a token is given.
        // The status must be 200; route results and errors are both read from the binary body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(keycloak.baseUrl() + "/realms/" + realm + "/olvid-rest/" + route))
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), route);
        return response.body();
    }

    private static byte[] verify(String signature) throws Exception {
        return post(REALM, "verify", null, json(Map.of("signature", signature)));
    }

    private static byte[] json(Object value) throws Exception {
        return keycloak.mapper().writeValueAsBytes(value);
    }

    private static void assertSuccess(JsonNode reply) {
        assertEquals("success", reply.path("status").asText(), reply.toString());
    }

    /**
     * A reply with no error field reads as 0, because asInt on a missing node gives 0.
     */
    private static void assertError(JsonNode reply, int code) {
        assertEquals(code, reply.path("error").asInt(), reply.toString());
    }

    /**
     * Standard Base64 with padding; the same string is sent to putKey and compared with signed
     * payloads.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // Encoded values (datatypes.encoder.Encoded): type byte, 4-byte big-endian length, payload

    private static byte[] encoded(int type, byte[]... payloads) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] p : payloads) {
            payload.writeBytes(p);
        }
        // The payloads are joined, then prefixed with the type byte and the joined length in
        // big-endian order. For example, string("user") is 01 00 00 00 04 followed by "user", 9
        // bytes, and list(string("user")) is 03 00 00 00 09 followed by those 9 bytes, 14 in all.
        return ByteBuffer.allocate(5 + payload.size()).put((byte) type).putInt(payload.size()).put(payload.toByteArray()).array();
    }

    private static byte[] bytes(byte[] value) {
        return encoded(0, value);
    }

    private static byte[] string(String value) {
        return encoded(1, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] list(byte[]... items) {
        return encoded(3, items);
    }

    /** The payloads of an Encoded list, with its item types checked to be bytes (0) or boolean (2). */
    private static List<byte[]> encodedList(byte[] data) {
        // The outer value must be a list whose length field equals the bytes after its 5-byte
        // header. For example, the answer [0], [1] is 17 bytes: a header with length 12, then two
        // items of 6 bytes each (type, length 1, one byte). Nested lists are not parsed, and a
        // truncated item throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        assertEquals(3, buffer.get(), "a list");
        assertEquals(data.length - 5, buffer.getInt());
        List<byte[]> items = new ArrayList<>();
        while (buffer.hasRemaining()) {
            byte type = buffer.get();
            assertTrue(type == 0 || type == 2, "item type " + type);
            byte[] item = new byte[buffer.getInt()];
            buffer.get(item);
            items.add(item);
        }
        return items;
    }

    /**
     * Compares the item count first, then the bytes of each item in order.
     */
    private static void assertItems(List<byte[]> items, byte[]... expected) {
        assertEquals(expected.length, items.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], items.get(i), "item " + i);
        }
    }

    // EC-SDSA on secp256r1 with SHA-256 (datatypes.crypto.Signature, algorithm id 0x00)

    private static byte[] sign(BigInteger privateKey, byte[] message) throws Exception {
        // k is drawn fresh for each signature, uniformly from 1 to n-1.
        BigInteger n = P256.getN();
        BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
        ECPoint q = P256.getG().multiply(k).normalize();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // r is SHA-256 over the encoded x and y coordinates of kG followed by the message, 32
        // bytes.
        sha256.update(q.getAffineXCoord().getEncoded());
        sha256.update(q.getAffineYCoord().getEncoded());
        byte[] r = sha256.digest(message);
        // s = k + r·d mod n, with r read as an unsigned integer; the signature is r followed by s
        // padded to 32 bytes, 64 in all.
        BigInteger s = k.add(new BigInteger(1, r).multiply(privateKey)).mod(n);
        ByteBuffer signature = ByteBuffer.allocate(64).put(r).put(BigIntegers.asUnsignedByteArray(32, s));
        return signature.array();
    }

    /**
     * requestChallenge for userId, then getSession with the challenge signed by privateKey (one
     * bit flipped in the signature when tamper); returns getSession's Encoded list.
     */
    private static List<byte[]> getSession(String realm, String userId, BigInteger privateKey, boolean tamper) throws Exception {
        // The nonce is random; the server must echo it as the third item of its answer, after [0]
        // and a 32-byte challenge.
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        List<byte[]> challenge = encodedList(post(realm, "requestChallenge", null, list(string(userId), bytes(nonce))));
        assertEquals(3, challenge.size());
        assertArrayEquals(new byte[]{0}, challenge.get(0));
        assertEquals(32, challenge.get(1).length);
        assertArrayEquals(nonce, challenge.get(2));

        // The signed message is the ASCII text "keycloakChallenge", then the challenge, then 16
        // random client bytes.
        byte[] clientBytes = new byte[16];
        RANDOM.nextBytes(clientBytes);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes("keycloakChallenge".getBytes(StandardCharsets.US_ASCII));
        message.writeBytes(challenge.get(1));
        message.writeBytes(clientBytes);
        byte[] signature = sign(privateKey, message.toByteArray());
        if (tamper) {
            // Byte 40 lies in s, bytes 32 to 63, so flipping one bit leaves the format valid but
            // makes the signature fail.
            signature[40] ^= 1;
        }
        // The 80-byte response is the 16 client bytes followed by the 64-byte signature, sent with
        // the same nonce that requestChallenge used.
        ByteBuffer response = ByteBuffer.allocate(80).put(clientBytes).put(signature);
        return encodedList(post(realm, "getSession", null, list(bytes(response.array()), bytes(nonce))));
    }

    // endregion
}
