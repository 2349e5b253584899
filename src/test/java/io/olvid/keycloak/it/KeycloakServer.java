package io.olvid.keycloak.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * The one Keycloak of a test run: started on first use from the distribution named by the system
 * property keycloak.home, with the packaged jar (system property provider.jar) in providers/ and an
 * empty data folder; stopped by a shutdown hook. Its output goes to keycloak-it.log beside the
 * distribution. Tests talk to it over HTTP, as a client does. The static helpers at the end are
 * shared by the tests: the console's configuration route, the scheduled jobs and the plugin-wide
 * realm, the server log, waiting, JSON arrays, signed payloads and identities.
 */
public final class KeycloakServer {
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "admin";
    /** The console's configuration route (the queries "q"), on master. */
    public static final String CONFIGURATION = "/realms/master/olvid-rest/configuration";
    /** Keycloak's output. */
    public static final Path LOG = Path.of(System.getProperty("keycloak.home")).getParent().resolve("keycloak-it.log");
    private static final Duration START_TIMEOUT = Duration.ofMinutes(10);
    private static final X9ECParameters P256 = CustomNamedCurves.getByName("secp256r1");

    private static KeycloakServer instance;
    private static IllegalStateException startFailure;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final String baseUrl;

    private KeycloakServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static synchronized KeycloakServer get() {
        if (instance == null && startFailure == null) {
            try {
                instance = start();
            } catch (Exception e) {
                startFailure = new IllegalStateException("Keycloak did not start", e);
            }
        }
        if (startFailure != null) {
            throw startFailure;
        }
        return instance;
    }

    private static KeycloakServer start() throws Exception {
        Path home = Path.of(System.getProperty("keycloak.home"));
        Path jar = Path.of(System.getProperty("provider.jar"));
        Path providers = home.resolve("providers");
        try (Stream<Path> files = Files.list(providers)) {
            for (Path old : files.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                Files.delete(old);
            }
        }
        Files.copy(jar, providers.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        deleteTree(home.resolve("data"));

        int port = freePort();
        ProcessBuilder builder = new ProcessBuilder(home.resolve("bin/kc.sh").toString(), "start-dev",
                "--http-port=" + port, "--http-management-port=" + freePort(),
                "--spi-theme-selector--provider=OlvidThemeSelector");
        builder.environment().put("KC_BOOTSTRAP_ADMIN_USERNAME", ADMIN_USERNAME);
        builder.environment().put("KC_BOOTSTRAP_ADMIN_PASSWORD", ADMIN_PASSWORD);
        builder.redirectErrorStream(true).redirectOutput(LOG.toFile());
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(process)));

        KeycloakServer server = new KeycloakServer("http://localhost:" + port);
        long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
        while (true) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Keycloak exited with " + process.exitValue() + ", see " + LOG);
            }
            try {
                if (server.get("/realms/master/.well-known/openid-configuration", null).statusCode() == 200) {
                    return server;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Keycloak not ready after " + START_TIMEOUT + ", see " + LOG);
            }
            Thread.sleep(1000);
        }
    }

    private static void stop(Process process) {
        // kc.sh runs Keycloak's JVM as its child: stop both, forcibly after 30 s
        List<ProcessHandle> handles = Stream.concat(Stream.of(process.toHandle()), process.descendants())
                .collect(Collectors.toList());
        handles.forEach(ProcessHandle::destroy);
        for (ProcessHandle handle : handles) {
            try {
                handle.onExit().get(30, TimeUnit.SECONDS);
            } catch (Exception stillRunning) {
                handle.destroyForcibly();
            }
        }
    }

    /** A TCP port nobody listens on right now. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    /** Sends a request; body is sent as is when a String, else as JSON; token may be null. */
    public HttpResponse<String> send(String method, String path, String token, Object body) throws IOException {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(60));
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            if (body == null) {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                String text = body instanceof String ? (String) body : mapper.writeValueAsString(body);
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(text));
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public HttpResponse<String> get(String path, String token) throws IOException {
        return send("GET", path, token, null);
    }

    public HttpResponse<String> postJson(String path, String token, Object body) throws IOException {
        return send("POST", path, token, body);
    }

    /** GET answered 200 with a JSON body, else an exception. */
    public JsonNode getJson(String path, String token) throws IOException {
        return json(get(path, token), 200);
    }

    public JsonNode json(HttpResponse<String> response, int expectedStatus) throws IOException {
        if (response.statusCode() != expectedStatus) {
            throw new IllegalStateException(response.request().method() + " " + response.uri() + " answered "
                    + response.statusCode() + ": " + response.body());
        }
        return mapper.readTree(response.body());
    }

    /** A fresh access token of the master admin (password grant, client admin-cli). */
    public String adminToken() throws IOException {
        return userToken("master", ADMIN_USERNAME, ADMIN_PASSWORD);
    }

    /** A fresh access token of a user of realm (password grant, client admin-cli). */
    public String userToken(String realm, String username, String password) throws IOException {
        String form = Map.of("grant_type", "password", "client_id", "admin-cli",
                        "username", username, "password", password).entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/realms/" + realm + "/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        try {
            return json(http.send(request, HttpResponse.BodyHandlers.ofString()), 200).get("access_token").asText();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Creates an enabled realm and returns its id. */
    public String createRealm(String name) throws IOException {
        String token = adminToken();
        HttpResponse<String> created = postJson("/admin/realms", token, Map.of("realm", name, "enabled", true));
        if (created.statusCode() != 201) {
            throw new IllegalStateException("realm " + name + " not created: " + created.statusCode() + " " + created.body());
        }
        return getJson("/admin/realms/" + name, token).get("id").asText();
    }

    /**
     * Creates an enabled realm flagged "olvid" that points at the messaging server serverUrl with
     * keycloakApiKey; settings holds its other configuration rows (query 6).
     */
    public void createOlvidRealm(String realm, String serverUrl, String keycloakApiKey, Map<String, Object> settings) throws IOException {
        createRealm(realm);
        Map<String, Object> config = new HashMap<>(settings);
        config.putAll(Map.of("olvid", true, "serverUrl", serverUrl, "serverKeycloakApiKey", keycloakApiKey));
        setConfig(realm, config);
    }

    /** Creates an enabled user with a verified email and a password, and returns its id. */
    public String createUser(String realm, String username, String password) throws IOException {
        Map<String, Object> user = Map.of("username", username, "enabled", true,
                "email", username + "@example.com", "emailVerified", true,
                "firstName", username, "lastName", "Test",
                "credentials", List.of(Map.of("type", "password", "value", password, "temporary", false)));
        HttpResponse<String> created = postJson("/admin/realms/" + realm + "/users", adminToken(), user);
        if (created.statusCode() != 201) {
            throw new IllegalStateException("user " + username + " not created: " + created.statusCode() + " " + created.body());
        }
        String location = created.headers().firstValue("Location").orElseThrow();
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /** Sets the unmanagedAttributePolicy of the realm's user profile (ENABLED, ADMIN_EDIT...). */
    public void unmanagedAttributePolicy(String realm, String policy) throws IOException {
        String token = adminToken();
        ObjectNode profile = (ObjectNode) getJson("/admin/realms/" + realm + "/users/profile", token);
        profile.put("unmanagedAttributePolicy", policy);
        assertEquals(200, send("PUT", "/admin/realms/" + realm + "/users/profile", token, profile).statusCode());
    }

    /**
     * Marks a user as bound (activated) through the admin API, GET then PUT: its attributes become
     * olvid-identity alone (identity, base64), in the same PUT as its enabled flag. The realm's
     * user profile must let unmanaged attributes in (see unmanagedAttributePolicy).
     */
    public void bindUser(String realm, String userId, byte[] identity, boolean enabled) throws IOException {
        String token = adminToken();
        ObjectNode user = (ObjectNode) getJson("/admin/realms/" + realm + "/users/" + userId, token);
        user.put("enabled", enabled);
        user.putObject("attributes").putArray("olvid-identity").add(Base64.getEncoder().encodeToString(identity));
        assertEquals(204, send("PUT", "/admin/realms/" + realm + "/users/" + userId, token, user).statusCode());
    }

    // helpers shared by the tests

    /** POSTs body (a String is sent as is) to the configuration route with token (may be null); the JSON answer, HTTP 200. */
    public static JsonNode configuration(String token, Object body) throws IOException {
        KeycloakServer keycloak = get();
        return keycloak.json(keycloak.postJson(CONFIGURATION, token, body), 200);
    }

    /** A configuration query of the master admin that must succeed; its "data". */
    public static JsonNode query(Map<String, Object> body) throws IOException {
        JsonNode answer = configuration(get().adminToken(), body);
        assertTrue(answer.path("success").asBoolean(), body + " -> " + answer);
        return answer.path("data");
    }

    /** A configuration query of the master admin that must fail; the whole answer (errorCode, message...). */
    public static JsonNode error(Map<String, Object> body) throws IOException {
        JsonNode answer = configuration(get().adminToken(), body);
        assertFalse(answer.path("success").asBoolean(), answer.toString());
        return answer;
    }

    /** Query 6: writes every configuration row of the realm (those not given are removed). */
    public static void setConfig(String realmName, Map<String, Object> config) throws IOException {
        Map<String, Object> entry = new HashMap<>(config);
        entry.put("name", realmName);
        query(Map.of("q", 6, "realmListSettings", Map.of("realmList", List.of(entry))));
    }

    /** The entry of realmName in the "realmList" of the data of query 3 or 4. */
    public static JsonNode realmEntry(JsonNode data, String realmName) {
        for (JsonNode realm : data.get("realmList")) {
            if (realmName.equals(realm.get("name").asText())) {
                return realm;
            }
        }
        throw new AssertionError("realm " + realmName + " not in " + data);
    }

    /**
     * Runs the job through query 62, waits until a run started after the query has ended, checks
     * that no job failed meanwhile, and returns the log written meanwhile.
     */
    public static String runJob(String name, String startLine, String endLine) throws Exception {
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

    /**
     * Creates realm name with the id "master", under which the plugin-wide rows live, and points it
     * at the messaging server serverUrl with keycloakApiKey. Undone by deletePluginWideRealm.
     */
    public static void createPluginWideRealm(String name, String serverUrl, String keycloakApiKey) throws IOException {
        KeycloakServer keycloak = get();
        HttpResponse<String> created = keycloak.postJson("/admin/realms", keycloak.adminToken(),
                Map.of("id", "master", "realm", name, "enabled", true));
        assertEquals(201, created.statusCode(), created.body());
        setConfig(name, Map.of("serverUrl", serverUrl, "serverKeycloakApiKey", keycloakApiKey));
    }

    /**
     * Removes the plugin-wide rows, so that later polls do not call a stand-in that is gone, then
     * the realm createPluginWideRealm made. Asserts nothing, as it runs in finally blocks: returns
     * whether the rows went (query 6 answered success).
     */
    public static boolean deletePluginWideRealm(String name) throws IOException {
        KeycloakServer keycloak = get();
        HttpResponse<String> cleared = keycloak.postJson(CONFIGURATION, keycloak.adminToken(),
                Map.of("q", 6, "realmListSettings", Map.of("realmList", List.of(Map.of("name", name)))));
        keycloak.send("DELETE", "/admin/realms/" + name, keycloak.adminToken(), null);
        return cleared.statusCode() == 200 && keycloak.mapper().readTree(cleared.body()).path("success").asBoolean();
    }

    /** The whole of keycloak-it.log so far. */
    public static String log() throws IOException {
        return Files.readString(LOG, StandardCharsets.ISO_8859_1);
    }

    /** How many times part occurs in text. */
    public static int count(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls check every 500 ms until it holds; fails after seconds. */
    public static void await(Check check, int seconds) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (!check.ok()) {
            assertTrue(System.nanoTime() < deadline, "not seen within " + seconds + " s");
            Thread.sleep(500);
        }
    }

    /** The elements of a JSON array, as text. */
    public static List<String> texts(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).collect(Collectors.toList());
    }

    /** One field of each element of a JSON array, as text. */
    public static List<String> texts(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asText()).collect(Collectors.toList());
    }

    /** The JSON payload of a compact JWS (three parts). */
    public static ObjectNode payload(String jws) throws IOException {
        String[] parts = jws.split("\\.");
        assertEquals(3, parts.length, jws);
        return (ObjectNode) get().mapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
    }

    /**
     * The identity of a P-256 private key as putKey takes it (see datatypes.crypto.Identity): the
     * Encoded list [bytes(0x00 || SEC1 uncompressed point)], 0x03 len 0x00 len 0x00 04 x y.
     */
    public static byte[] identity(BigInteger privateKey) {
        byte[] point = P256.getG().multiply(privateKey).normalize().getEncoded(false);
        return ByteBuffer.allocate(76).put((byte) 0x03).putInt(71).put((byte) 0x00).putInt(66).put((byte) 0x00).put(point).array();
    }
}
