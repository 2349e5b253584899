/*
 * Builds shareable configuration links: it fills one of four Jackson-annotated link objects, turns
 * it into JSON with null fields left out, and appends the URL-safe Base64 of that JSON to a fixed
 * link prefix. Each public builder reads per-realm settings through OlvidConfigurationDao to get
 * the realm URL and the server URL, then passes its object to the shared serializer. The link
 * kinds differ in what they carry: client credentials, a username and token, both of these, or a
 * single API key. The only shared state is the ObjectMapper.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import jakarta.persistence.EntityManager;

import java.util.Base64;
import java.util.Objects;

import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.urls.UrlType;

public class ConfigurationLinkHelper {
    /**
     * Because nulls are excluded, any field left unset, such as the secret of a client that has
     * none, is absent from the JSON rather than written as null, which keeps the encoded link
     * shorter.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);


    /**
     * Carries the realm URL and client credentials; ignoreUnknown lets JSON with extra keys still
     * be read into this type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeycloakConfigurationLink {
        @JsonProperty("server")
        public String olvidServerUrl;

        @JsonProperty("keycloak")
        public Keycloak keycloak;

        public static class Keycloak {
            @JsonProperty("server")
            public String realmUrl;

            @JsonProperty("cid")
            public String clientId;

            @JsonProperty("secret")
            public String clientSecret;
        }
    }


    /**
     * Combines client credentials with a username and token; clientId and clientSecret stay null,
     * and so are left out, when generateMagicLink gets no client.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicKeycloakConfigurationLink {
        @JsonProperty("server")
        public String olvidServerUrl;

        @JsonProperty("keycloak")
        public Keycloak keycloak;

        @JsonProperty("magic")
        public Magic magic;

        public static class Keycloak {
            @JsonProperty("server")
            public String realmUrl;

            @JsonProperty("cid")
            public String clientId;

            @JsonProperty("secret")
            public String clientSecret;
        }

        public static class Magic {
            public String username;
            public String token;
        }

        @Override
        public int hashCode() {
            return Objects.hash(olvidServerUrl, keycloak, magic);
        }

        @Override
        public String toString() {
            return "MagicKeycloakConfigurationLink{" +
                    "olvidServerUrl='" + olvidServerUrl + '\'' +
                    ", keycloak=" + keycloak +
                    ", magic=" + magic +
                    '}';
        }
    }


    /**
     * A bot link carries the realm URL, username and token, with no client id or secret.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BotConfigurationLink {
        @JsonProperty("server")
        public String olvidServerUrl;

        @JsonProperty("keycloak")
        public Keycloak keycloak;

        @JsonProperty("magic")
        public Magic magic;

        public static class Keycloak {
            @JsonProperty("server")
            public String realmUrl;
        }

        public static class Magic {
            public String username;
            public String token;
        }
    }


    /**
     * The smallest link, holding only the server URL and an API key, with no Keycloak section.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiKeyConfigurationLink {
        @JsonProperty("server")
        public String olvidServerUrl;

        @JsonProperty("apikey")
        public String apiKey;
    }


    /**
     * clientModel must be non-null here. The secret is copied only when the client has one, so a
     * public client yields a link without "secret". The server URL is set only when it is
     * configured and non-empty.
     */
    public static String getKeycloakRealmConfigurationLink(EntityManager em, KeycloakSession session, RealmModel realmModel, ClientModel clientModel) throws Exception {
        KeycloakConfigurationLink keycloakConfigurationLink = new KeycloakConfigurationLink();
        keycloakConfigurationLink.keycloak = new KeycloakConfigurationLink.Keycloak();

        keycloakConfigurationLink.keycloak.realmUrl = getKeycloakRealmUrl(em, realmModel, session);

        keycloakConfigurationLink.keycloak.clientId = clientModel.getClientId();
        if (clientModel.getSecret() != null) {
            keycloakConfigurationLink.keycloak.clientSecret = clientModel.getSecret();
        }

        String olvidServerUrl = getOlvidServerUrl(em, realmModel);
        if (olvidServerUrl != null) keycloakConfigurationLink.olvidServerUrl = olvidServerUrl;

        return serializeConfigurationLink(keycloakConfigurationLink);
    }

    public static String getBotConfigurationLink(EntityManager em, KeycloakSession session, RealmModel realmModel, String username, String magicToken) throws JsonProcessingException {
        BotConfigurationLink botConfigurationLink = new BotConfigurationLink();
        botConfigurationLink.keycloak = new BotConfigurationLink.Keycloak();

        botConfigurationLink.keycloak.realmUrl = getKeycloakRealmUrl(em, realmModel, session);

        String olvidServerUrl = getOlvidServerUrl(em, realmModel);
        if (olvidServerUrl != null) botConfigurationLink.olvidServerUrl = olvidServerUrl;

        botConfigurationLink.magic = new BotConfigurationLink.Magic();
        botConfigurationLink.magic.username = username;
        botConfigurationLink.magic.token = magicToken;

        return serializeConfigurationLink(botConfigurationLink);
    }

    /**
     * Unlike getKeycloakRealmConfigurationLink, clientModel may be null here; the keycloak section
     * then holds only the realm URL.
     */
    public static String generateMagicLink(EntityManager em, KeycloakSession session, RealmModel realm, String username, String magicToken, ClientModel clientModel) throws JsonProcessingException {
        MagicKeycloakConfigurationLink magicKeycloakConfigurationLink = new MagicKeycloakConfigurationLink();
        magicKeycloakConfigurationLink.keycloak = new MagicKeycloakConfigurationLink.Keycloak();
        magicKeycloakConfigurationLink.keycloak.realmUrl = getKeycloakRealmUrl(em, realm, session);

        if (clientModel != null) {
            magicKeycloakConfigurationLink.keycloak.clientId = clientModel.getClientId();
            if (clientModel.getSecret() != null) {
                magicKeycloakConfigurationLink.keycloak.clientSecret = clientModel.getSecret();
            }
        }
        // Assigned without a check because getOlvidServerUrl already returns null for a missing or
        // empty setting, and null fields are left out of the JSON.
        magicKeycloakConfigurationLink.olvidServerUrl = getOlvidServerUrl(em, realm);
        magicKeycloakConfigurationLink.magic = new MagicKeycloakConfigurationLink.Magic();
        magicKeycloakConfigurationLink.magic.username = username;
        magicKeycloakConfigurationLink.magic.token = magicToken;

        return serializeConfigurationLink(magicKeycloakConfigurationLink);
    }

    /**
     * No session is needed, because this link has no realm URL.
     */
    public static String generateConfigurationLink(EntityManager em, RealmModel realm, String key) throws JsonProcessingException {
        ApiKeyConfigurationLink apiKeyConfigurationLink = new ApiKeyConfigurationLink();
        apiKeyConfigurationLink.olvidServerUrl = getOlvidServerUrl(em, realm);
        apiKeyConfigurationLink.apiKey = key;

        return serializeConfigurationLink(apiKeyConfigurationLink);
    }


    /**
     * Prefers the realm's "keycloakUrl" setting as the scheme and host, joined with the path of
     * the session's frontend base URI. Without that setting it uses the whole frontend base URI.
     * For example, setting S plus base path "/auth/" and realm name R gives S + "/auth/realms/" +
     * R + "/".
     */
    private static String getKeycloakRealmUrl(EntityManager em, RealmModel realmModel, KeycloakSession session) {
        String baseRealmUrl;
        String keycloakServerUrl = OlvidConfigurationDao.getStringConfiguration(em, realmModel.getId(), "keycloakUrl");

        if (keycloakServerUrl != null) {
            // The regex strips every trailing slash, so joining the setting with the base path,
            // which starts with "/", does not produce a double slash.
            keycloakServerUrl = keycloakServerUrl.replaceAll("/*$", "");
            baseRealmUrl = keycloakServerUrl + session.getContext().getUri(UrlType.FRONTEND).getBaseUri().getPath();
        } else {
            baseRealmUrl = session.getContext().getUri(UrlType.FRONTEND).getBaseUri().toString();
        }
        // Ensures exactly one "/" before "realms/": a base ending in "/auth" becomes "/auth/". The
        // returned URL always ends with "/".
        if (!baseRealmUrl.endsWith("/")) {
            baseRealmUrl += '/';
        }
        return baseRealmUrl + "realms/" + realmModel.getName() + "/";
    }

    /**
     * An empty stored value is treated the same as a missing one, so callers only need a null
     * check.
     */
    private static String getOlvidServerUrl(EntityManager em, RealmModel realmModel) {
        String olvidServerUrl = OlvidConfigurationDao.getStringConfiguration(em, realmModel.getId(), "serverUrl");
        return olvidServerUrl == null || olvidServerUrl.isEmpty() ? null : olvidServerUrl;
    }

    /**
     * URL-safe Base64, padding included, keeps the payload usable in a URL fragment. A
     * JsonProcessingException from the mapper passes to the caller.
     */
    private static String serializeConfigurationLink(Object jsonConfigurationLink) throws JsonProcessingException {
        return "https://configuration.app.example/#" + Base64.getUrlEncoder().encodeToString(objectMapper.writeValueAsBytes(jsonConfigurationLink));
    }
}
