/*
 * Makes sure a realm has a console client defined by a JSON resource bundled with the code. The
 * resource is parsed once into a cached tree shared by all calls. ensureOlvidConsoleClient then
 * creates the client with the configured attributes if its id is absent. On every call it also
 * adds missing redirect URIs and turns on the standard flow when the config asks for it. A missing
 * or unreadable resource yields an empty tree, so the fallbacks of path(), asText and asBoolean
 * apply.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Set;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class OlvidConsoleClientHelper {

    private static final Logger logger = Logger.getLogger(OlvidConsoleClientHelper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Object LOCK = new Object();

    /**
     * Volatile so that the double-checked lock in getConfig publishes the fully parsed tree to
     * other threads; null means it is not loaded yet.
     */
    private static volatile JsonNode CONFIG;

    /**
     * Only the first call's class loader is used; later arguments are ignored once CONFIG is set.
     * The bundled file is read through this jar's own class loader.
     */
    private static JsonNode getConfig(ClassLoader classLoader) {
        if (CONFIG == null) {
            synchronized (LOCK) {
                if (CONFIG == null) {
                    try (InputStream is = classLoader.getResourceAsStream("olvid-console-client.json")) {
                        // When the resource is absent, an empty object is cached instead of null,
                        // so later calls do not try to load it again.
                        CONFIG = is != null ? MAPPER.readTree(is) : MAPPER.createObjectNode();
                    } catch (Exception e) {
                        logger.error("Failed to load olvid-console-client.json", e);
                        CONFIG = MAPPER.createObjectNode();
                    }
                }
            }
        }
        return CONFIG;
    }

    public static void ensureOlvidConsoleClient(KeycloakSession session, RealmModel realm) {
        JsonNode config = getConfig(OlvidConsoleClientHelper.class.getClassLoader());

        // path() gives a missing node for an absent key, so the id falls back to "olvid-console"
        // when the file lacks "clientId" or could not be loaded.
        String clientId = config.path("clientId").asText("olvid-console");

        ClientModel client = realm.getClientByClientId(clientId);
        // These attributes are applied only when the client is created; an existing client keeps
        // its name, protocol and flags. Missing keys give "" or false.
        if (client == null) {
            client = session.clients().addClient(realm, clientId);
            client.setName(config.path("name").asText());
            client.setEnabled(true);
            client.setAlwaysDisplayInConsole(config.path("alwaysDisplayInConsole").asBoolean());
            client.setProtocol(config.path("protocol").asText());
            client.setPublicClient(config.path("publicClient").asBoolean());
            client.setBearerOnly(config.path("bearerOnly").asBoolean());
            client.setConsentRequired(config.path("consentRequired").asBoolean());
            client.setFullScopeAllowed(config.path("fullScopeAllowed").asBoolean());
            client.setBaseUrl(config.path("baseUrl").asText());
        }

        // This can only turn the standard flow on; a config value of false leaves an existing
        // client's setting unchanged.
        if (config.path("standardFlowEnabled").asBoolean() && !client.isStandardFlowEnabled()) {
            client.setStandardFlowEnabled(true);
        }

        // Configured URIs are merged into the client's set without removing any: only URIs not
        // already present are added, so repeated calls create no duplicates. A config without
        // "redirectUris" adds nothing.
        Set<String> existingRedirectUris = client.getRedirectUris();
        for (JsonNode redirectUriNode : config.path("redirectUris")) {
            String redirectUri = redirectUriNode.asText();
            if (!existingRedirectUris.contains(redirectUri)) {
                client.addRedirectUri(redirectUri);
            }
        }
    }
}
