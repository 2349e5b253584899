package io.olvid.keycloak.it;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * The messaging-server stand-in stubs/OlvidServerStub.java (see there what it answers and
 * records), run as a child JVM on a free port with its output in the test's.
 */
final class StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http = HttpClient.newHttpClient();
    private final Process process;
    private final String url;

    private StandIn(Process process, String url) {
        this.process = process;
        this.url = url;
    }

    /**
     * Starts the stand-in, with the latest plugin version it announces when given, and waits
     * (60 s at most) until it answers.
     */
    static StandIn start(String... latestPluginVersion) throws Exception {
        int port = KeycloakServer.freePort();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", "OlvidServerStub.java").toAbsolutePath().toString(), String.valueOf(port)));
        command.addAll(List.of(latestPluginVersion));
        StandIn standIn = new StandIn(new ProcessBuilder(command).inheritIO().start(), "http://localhost:" + port);
        try {
            KeycloakServer.await(() -> {
                try {
                    return standIn.get("/recorded").statusCode() == 200;
                } catch (IOException notYet) {
                    return false;
                }
            }, 60);
        } catch (Throwable notListening) {
            standIn.stop();
            throw notListening;
        }
        return standIn;
    }

    void stop() {
        process.destroy();
    }

    /** The serverUrl of a realm pointing at it. */
    String url() {
        return url;
    }

    /** GET /recorded: everything it received and issued so far. */
    JsonNode recorded() throws Exception {
        return MAPPER.readTree(get("/recorded").body());
    }

    /** The api keys ("apiKeys", "apiKey") or push topics ("pushTopics", "pushTopic") it issued for keycloakApiKey. */
    List<String> issued(String list, String field, String keycloakApiKey) throws Exception {
        return StreamSupport.stream(recorded().path(list).spliterator(), false)
                .filter(k -> keycloakApiKey.equals(k.path("keycloakApiKey").asText()))
                .map(k -> k.path(field).asText()).collect(Collectors.toList());
    }

    private HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
