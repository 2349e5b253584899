/*
 * Integration tests that drive group queries through KeycloakServer's query and error helpers
 * against a running server, then check what a user bound by putKey receives from the groups and
 * getData routes. Each test builds its own realm through olvidRealm, so users, groups and bound
 * identities are not shared between tests. The one StandIn instance is the only shared state: it
 * is started before any test and stopped after all of them, and one test reads the notifications
 * it recorded. The helpers at the end wrap the groups route and unpack its single signed blob.
 */
package io.olvid.keycloak.it;

import static io.olvid.keycloak.it.KeycloakServer.error;
import static io.olvid.keycloak.it.KeycloakServer.identity;
import static io.olvid.keycloak.it.KeycloakServer.payload;
import static io.olvid.keycloak.it.KeycloakServer.query;
import static io.olvid.keycloak.it.KeycloakServer.texts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The group queries of the configuration route (28-38, 40, 49, 50, 57, 63, 79, 80, 83, 84) with the
 * master administrator's token, and what a bound member then gets from the device routes groups
 * and getData. Each realm points at the messaging-server stand-in.
 */
class GroupsConsoleIT {
    private static final String PASSWORD = "Passw0rd!";
    /**
     * Source of the random private scalars for newIdentity, shared by every test.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static StandIn standIn;

    private final KeycloakServer keycloak = KeycloakServer.get();

    @BeforeAll
    static void startStub() throws Exception {
        standIn = StandIn.start();
    }

    @AfterAll
    static void stopStub() {
        standIn.stop();
    }

    @Test
    void groupsAreCreatedListedAndRead() throws Exception {
        String realm = "groups-read";
        olvidRealm(realm);
        String bob = keycloak.createUser(realm, "bob", PASSWORD);
        String carol = keycloak.createUser(realm, "carol", PASSWORD);
        // The id taken from this answer is passed as "id" on the next call, which nests beta under
        // alpha, as the asserted path shows.
        String alpha = query(Map.of("q", 32, "realmName", realm, "name", "alpha", "data", "first group")).path("id").asText();
        JsonNode beta = query(Map.of("q", 32, "realmName", realm, "name", "beta", "id", alpha));
        assertEquals("/olvid-groups/alpha/beta", beta.path("path").asText());
        assertTrue(beta.path("isOlvidGroup").asBoolean() && beta.path("enabled").asBoolean(), beta.toString());
        query(Map.of("q", 33, "realmName", realm, "id", alpha, "list", List.of(bob, carol)));

        JsonNode all = query(Map.of("q", 28, "realmName", realm));
        assertEquals(2, all.path("count").asInt());
        assertEquals(List.of("/olvid-groups/alpha", "/olvid-groups/alpha/beta"), texts(all.path("groups"), "path"));
        // The groups come back sorted by path, so index 0 is alpha, which holds bob and carol.
        assertEquals(2, all.path("groups").get(0).path("membersCount").asInt());
        // With limit 1, only alpha comes back, and its members are listed in username order.
        JsonNode withMembers = query(Map.of("q", 28, "realmName", realm, "isWithMembers", true, "limit", 1));
        assertEquals(List.of("bob", "carol"), texts(withMembers.path("groups").get(0).path("members"), "username"));
        assertEquals(1, withMembers.path("groups").size());

        // The upper-case fragment "BET" still finds beta, so the name search ignores case and
        // matches part of a name.
        JsonNode byName = query(Map.of("q", 29, "realmName", realm, "name", "BET"));
        assertEquals(List.of("beta"), texts(byName.path("groups"), "name"));

        JsonNode one = query(Map.of("q", 37, "realmName", realm, "id", alpha, "isWithMembers", true));
        assertEquals("first group", one.path("description").asText());
        assertEquals(1, one.path("subGroupsCount").asInt());
        assertEquals(2, one.path("members").size());

        // The count of 1 is taken after the "CAR" filter is applied, while the unfiltered call
        // below counts both members.
        JsonNode members = query(Map.of("q", 57, "realmName", realm, "id", alpha, "filters", List.of("CAR"), "limit", 10));
        assertEquals(1, members.path("count").asInt());
        assertEquals(List.of("carol"), texts(members.path("users"), "username"));
        assertEquals(2, query(Map.of("q", 57, "realmName", realm, "id", alpha)).path("count").asInt());

        JsonNode bobGroups = query(Map.of("q", 63, "realmName", realm, "userId", bob));
        assertEquals(List.of("alpha"), texts(bobGroups, "name"));
        // Looking up by username gives the same groups as looking up by userId.
        assertEquals(List.of("alpha"), texts(query(Map.of("q", 63, "realmName", realm, "username", "carol")), "name"));
    }

    @Test
    void groupsAreEditedMovedDuplicatedAndDeleted() throws Exception {
        String realm = "groups-edit";
        olvidRealm(realm);
        String dave = keycloak.createUser(realm, "dave", PASSWORD);
        String token = keycloak.userToken(realm, "dave", PASSWORD);
        // Binding an identity to dave is what makes the groups route return signed blobs for him
        // later.
        keycloak.json(keycloak.postJson("/realms/" + realm + "/olvid-rest/putKey", token, Map.of("identity", Base64.getEncoder().encodeToString(newIdentity()))), 200);
        String parent = query(Map.of("q", 32, "realmName", realm, "name", "parent")).path("id").asText();
        String child = query(Map.of("q", 32, "realmName", realm, "name", "child", "id", parent)).path("id").asText();
        query(Map.of("q", 33, "realmName", realm, "id", child, "usersUsernameList", List.of("dave")));

        JsonNode edited = query(Map.of("q", 30, "realmName", realm, "id", child, "name", "Olvid child", "data", "described"));
        assertEquals("Olvid child", edited.path("olvidName").asText());
        assertEquals("described", edited.path("description").asText());

        // Without newId the child moves to the top level; the next call moves it back under
        // parent, and moving parent under its own child is refused.
        JsonNode moved = query(Map.of("q", 49, "realmName", realm, "id", child));
        assertEquals("/olvid-groups/child", moved.path("path").asText());
        assertEquals("/olvid-groups/parent/child", query(Map.of("q", 49, "realmName", realm, "id", child, "newId", parent)).path("path").asText());
        assertFalse(error(Map.of("q", 49, "realmName", realm, "id", parent, "newId", child)).path("success").asBoolean());

        // The settings are set before the copy, so the 3600 read back on the copy shows they were
        // carried over.
        query(Map.of("q", 79, "realmName", realm, "id", child, "dataObj", Map.of("readOnce", true, "existenceDuration", 3600)));
        // the groups route puts dave in Keycloak's user cache, which the copy must update
        assertEquals(1, groups(realm, token).path("signed_group_blobs").size());
        JsonNode copy = query(Map.of("q", 50, "realmName", realm, "id", child, "name", "copy"));
        assertEquals("/olvid-groups/parent/copy", copy.path("path").asText());
        assertEquals("Olvid child", copy.path("olvidName").asText());
        assertEquals(1, copy.path("membersCount").asInt());
        assertTrue(copy.path("enabled").asBoolean(), copy.toString());
        String copyId = copy.path("id").asText();
        assertEquals(3600, query(Map.of("q", 80, "realmName", realm, "id", copyId)).path("sharedSettings").path("existenceDuration").asInt());
        assertEquals(List.of("child", "copy"), texts(query(Map.of("q", 63, "realmName", realm, "userId", dave)), "name"));
        // Dave now belongs to both child and copy, hence two blobs.
        assertEquals(2, groups(realm, token).path("signed_group_blobs").size());

        // Setting the value to false clears both isOlvidGroup and enabled; setting it to true
        // restores both.
        JsonNode off = query(Map.of("q", 31, "realmName", realm, "id", copyId, "value", false));
        assertFalse(off.path("isOlvidGroup").asBoolean() || off.path("enabled").asBoolean(), off.toString());
        JsonNode on = query(Map.of("q", 31, "realmName", realm, "id", copyId, "value", true));
        assertTrue(on.path("isOlvidGroup").asBoolean() && on.path("enabled").asBoolean(), on.toString());

        // Deleting parent also removes child and copy beneath it, leaving a count of 0 and no
        // groups for dave.
        query(Map.of("q", 40, "realmName", realm, "id", parent));
        assertEquals(0, query(Map.of("q", 28, "realmName", realm)).path("count").asInt());
        assertEquals(0, query(Map.of("q", 63, "realmName", realm, "userId", dave)).size());
    }

    @Test
    void rolesAndSharedSettingsAreSet() throws Exception {
        String realm = "groups-roles";
        olvidRealm(realm);
        String erin = keycloak.createUser(realm, "erin", PASSWORD);
        String group = query(Map.of("q", 32, "realmName", realm, "name", "roles")).path("id").asText();
        query(Map.of("q", 33, "realmName", realm, "id", group, "usersUsernameList", List.of("erin")));

        JsonNode roles = query(Map.of("q", 84, "realmName", realm, "dataObj", Map.of("id", group, "rolesEnabled", true)));
        assertTrue(roles.path("rolesEnabled").asBoolean());
        // The unknown username "nobody" goes into usersErrors, while erin is updated; the role
        // text is stored as given.
        JsonNode updated = query(Map.of("q", 83, "realmName", realm, "id", group, "usersUsernameList", List.of("erin", "nobody"), "data", "[\"send_message\"]"));
        assertEquals(List.of("erin"), texts(updated.path("usersUpdated")));
        assertEquals(List.of("nobody"), texts(updated.path("usersErrors")));
        assertEquals("[\"send_message\"]", query(Map.of("q", 63, "realmName", realm, "userId", erin)).get(0).path("role").asText());
        // A role value that is not valid JSON, "[oops", is refused.
        assertFalse(error(Map.of("q", 83, "realmName", realm, "id", group, "usersUsernameList", List.of("erin"), "data", "[oops")).path("success").asBoolean());

        // Here the settings go in as a JSON string under "data", where another test used a map
        // under "dataObj"; both forms are accepted.
        JsonNode settings = query(Map.of("q", 79, "realmName", realm, "id", group, "data", "{\"visibilityDuration\":60,\"readOnce\":true}"));
        assertEquals(60, settings.path("sharedSettings").path("visibilityDuration").asInt());
        JsonNode read = query(Map.of("q", 80, "realmName", realm, "id", group)).path("sharedSettings");
        assertTrue(read.path("readOnce").asBoolean());
        assertEquals(60, read.path("visibilityDuration").asInt());
        // A call with no settings clears them, so the read that follows finds no sharedSettings
        // node.
        query(Map.of("q", 79, "realmName", realm, "id", group));
        assertTrue(query(Map.of("q", 80, "realmName", realm, "id", group)).path("sharedSettings").isMissingNode());

        // Members can be removed by user id under "list" as well as by username under
        // "usersUsernameList".
        query(Map.of("q", 35, "realmName", realm, "id", group, "list", List.of(erin)));
        assertEquals(0, query(Map.of("q", 63, "realmName", realm, "userId", erin)).size());
        assertEquals(0, query(Map.of("q", 37, "realmName", realm, "id", group)).path("membersCount").asInt());
    }

    @Test
    void aBoundMemberGetsTheSignedGroupItsPhotoItsKickAndItsDeletion() throws Exception {
        String realm = "groups-device";
        olvidRealm(realm);
        String frankId = keycloak.createUser(realm, "frank", PASSWORD);
        String token = keycloak.userToken(realm, "frank", PASSWORD);
        String identity = Base64.getEncoder().encodeToString(newIdentity());
        assertEquals("success", keycloak.json(keycloak.postJson("/realms/" + realm + "/olvid-rest/putKey", token, Map.of("identity", identity)), 200).path("status").asText());

        String group = query(Map.of("q", 32, "realmName", realm, "name", "team", "data", "the team")).path("id").asText();
        query(Map.of("q", 33, "realmName", realm, "id", group, "usersUsernameList", List.of("frank")));
        // Adding a bound member makes the server notify StandIn of that member's identity.
        assertTrue(texts(standIn.recorded().path("notifiedIdentities")).contains(identity));

        JsonNode blob = onlyBlob(groups(realm, token));
        assertEquals("team", blob.path("groupDetails").path("name").asText());
        assertEquals("the team", blob.path("groupDetails").path("description").asText());
        assertEquals(List.of(frankId), texts(blob.path("groupMembersAndPermissions"), "keycloakUserId"));
        assertEquals(List.of(identity), texts(blob.path("groupMembersAndPermissions"), "identity"));
        // Kept so the kick and deletion payloads can be matched to this same group later.
        String groupUid = blob.path("groupUid").asText();

        query(Map.of("q", 30, "realmName", realm, "id", group, "name", "renamed"));
        // A rename shows up in the next signed blob.
        assertEquals("renamed", onlyBlob(groups(realm, token)).path("groupDetails").path("name").asText());

        // query 34 stores the photo, the blob carries its uid and key, getData serves it encrypted
        byte[] photo = "a tiny photo".getBytes(StandardCharsets.UTF_8);
        assertTrue(query(Map.of("q", 34, "realmName", realm, "id", group, "dataBytes", Base64.getEncoder().encodeToString(photo))).path("hasPhoto").asBoolean());
        blob = onlyBlob(groups(realm, token));
        byte[] photoUid = Base64.getDecoder().decode(blob.path("photoUid").asText());
        byte[] key = Base64.getDecoder().decode(blob.path("encodedPhotoKey").asText());
        // The request body is the raw photo uid bytes, not JSON.
        HttpResponse<byte[]> data = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(keycloak.baseUrl() + "/realms/" + realm + "/olvid-rest/getData"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(photoUid)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, data.statusCode());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The response body is a 12-byte nonce followed by the ciphertext and its 128-bit tag. For
        // the 12-byte "a tiny photo", the body is 12 + 12 + 16 = 40 bytes, and doFinal decrypts
        // the 28 bytes that start at offset 12.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data.body(), 0, 12));
        assertArrayEquals(photo, cipher.doFinal(data.body(), 12, data.body().length - 12));
        // The console read returns the plain photo, base64-encoded, unlike getData.
        assertEquals(Base64.getEncoder().encodeToString(photo), query(Map.of("q", 38, "realmName", realm, "id", group)).path("photo").asText());
        query(Map.of("q", 36, "realmName", realm, "id", group));
        // Once the photo is removed, the blob has no photoUid and the console read has no photo.
        assertTrue(onlyBlob(groups(realm, token)).path("photoUid").isMissingNode());
        assertTrue(query(Map.of("q", 38, "realmName", realm, "id", group)).path("photo").isMissingNode());

        query(Map.of("q", 35, "realmName", realm, "id", group, "usersUsernameList", List.of("frank")));
        JsonNode afterKick = groups(realm, token);
        // After the kick, frank receives no blob, and one signed kick names the group uid and his
        // identity.
        assertEquals(0, afterKick.path("signed_group_blobs").size());
        assertEquals(1, afterKick.path("signed_group_kicks").size());
        JsonNode kick = payload(afterKick.path("signed_group_kicks").get(0).asText());
        assertEquals(groupUid, kick.path("groupUid").asText());
        assertEquals(identity, kick.path("identity").asText());

        query(Map.of("q", 40, "realmName", realm, "id", group));
        JsonNode afterDeletion = groups(realm, token);
        // Frank is reported the group's deletion even though he was kicked before it.
        assertEquals(1, afterDeletion.path("signed_group_deletions").size());
        assertEquals(groupUid, payload(afterDeletion.path("signed_group_deletions").get(0).asText()).path("groupUid").asText());
    }

    @Test
    void refusesPlainGroupsLongDescriptionsUnknownIdsAndOtherRealms() throws Exception {
        String realm = "groups-branches";
        olvidRealm(realm);
        // The group is created through Keycloak's own admin API, so it lacks the Olvid flag; its
        // id is the last segment of the Location header.
        HttpResponse<String> created = keycloak.postJson("/admin/realms/" + realm + "/groups", keycloak.adminToken(), Map.of("name", "plain"));
        assertEquals(201, created.statusCode());
        String location = created.headers().firstValue("Location").orElseThrow();
        String plain = location.substring(location.lastIndexOf('/') + 1);

        // not an Olvid group: its Keycloak data changes, nothing is signed, photo and settings are refused
        JsonNode edited = query(Map.of("q", 30, "realmName", realm, "id", plain, "data", "plain group"));
        assertEquals("plain group", edited.path("description").asText());
        assertFalse(edited.path("isOlvidGroup").asBoolean() || edited.path("enabled").asBoolean(), edited.toString());
        assertEquals("not an Olvid group", error(Map.of("q", 34, "realmName", realm, "id", plain, "dataBytes", "AAEC")).path("message").asText());
        assertEquals("not an Olvid group", error(Map.of("q", 79, "realmName", realm, "id", plain, "dataObj", Map.of("readOnce", true))).path("message").asText());
        assertEquals("not an Olvid group", error(Map.of("q", 36, "realmName", realm, "id", plain)).path("message").asText());

        // 256 characters is refused and 255 is accepted, so the limit on the description is 255.
        String tooLong = "d".repeat(256);
        String group = query(Map.of("q", 32, "realmName", realm, "name", "olvid")).path("id").asText();
        assertEquals("description too long", error(Map.of("q", 30, "realmName", realm, "id", group, "data", tooLong)).path("message").asText());
        assertEquals("description too long", error(Map.of("q", 32, "realmName", realm, "name", "long", "data", tooLong)).path("message").asText());
        // The refused edit left the description unset.
        assertTrue(query(Map.of("q", 37, "realmName", realm, "id", group)).path("description").isMissingNode());
        assertEquals("d".repeat(255), query(Map.of("q", 30, "realmName", realm, "id", group, "data", "d".repeat(255))).path("description").asText());

        for (int q : new int[]{30, 33, 34, 37, 38, 40, 57, 80}) {
            // Every parameter is sent on each query, so each one finds the input it needs and
            // fails only on the unknown id, with error code 3.
            JsonNode answer = error(Map.of("q", q, "realmName", realm, "id", "no-such-group", "usersUsernameList", List.of("x"), "dataBytes", "AAEC"));
            assertEquals(3, answer.path("errorCode").asInt(), answer.toString());
            assertEquals("group not found", answer.path("message").asText());
        }
        assertEquals("group not found", error(Map.of("q", 84, "realmName", realm, "dataObj", Map.of("id", "no-such-group", "rolesEnabled", true))).path("message").asText());
        // master is not flagged "olvid"
        assertEquals(5, error(Map.of("q", 28, "realmName", "master")).path("errorCode").asInt());
    }

    // region helpers

    /** A realm flagged "olvid" that points at the stand-in. */
    private void olvidRealm(String realm) throws Exception {
        keycloak.createOlvidRealm(realm, standIn.url(), realm + "-key", Map.of());
    }

    /** The identity (as putKey takes it) of a fresh random P-256 key. */
    private static byte[] newIdentity() {
        // BigInteger(255, RANDOM) lies in [0, 2^255); adding one gives [1, 2^255], which is never
        // zero and stays below the P-256 group order of about 2^256.
        return identity(new BigInteger(255, RANDOM).add(BigInteger.ONE));
    }

    private JsonNode groups(String realm, String token) throws Exception {
        // Posts an empty JSON body and fails the test unless the status is 200.
        return keycloak.json(keycloak.postJson("/realms/" + realm + "/olvid-rest/groups", token, Map.of()), 200);
    }

    /** The payload of the only signed group blob of a groups answer. */
    private JsonNode onlyBlob(JsonNode groups) throws Exception {
        // Exactly one blob must be present; the message carries the whole answer so a failure
        // shows what came back.
        assertEquals(1, groups.path("signed_group_blobs").size(), groups.toString());
        return payload(groups.path("signed_group_blobs").get(0).asText());
    }

    // endregion
}
