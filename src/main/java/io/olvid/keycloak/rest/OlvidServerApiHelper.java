/*
 * Sends administrative queries from a Keycloak realm to a remote server and interprets the
 * replies. Each operation fills a KeycloakQueryJson with a query code and the realm's stored key,
 * reads the server URL from the realm configuration, and hands both to serverApiRequest. That
 * method stamps version fields on the query, POSTs it to the "/keycloakQuery" path and returns the
 * raw body, or null unless the status is 200 with a body. Each caller first tries to read the body
 * as a map of integers to spot an "error" code, then reads it into a typed response class.
 * Failures are logged and become null, false or a plain return, and sendNotifications routes
 * queued notifications to the two private notify methods.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import jakarta.persistence.EntityManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.logging.Logger;
import org.keycloak.common.Version;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.KeycloakSession;

/**
 * Holds only static methods and nested JSON classes, so nothing is kept between calls; every
 * operation looks up its server URL and key again.
 */
public class OlvidServerApiHelper {
    protected static final Logger logger = Logger.getLogger(OlvidServerApiHelper.class);

    /**
     * Codes the server may put in the "error" field of a reply. revokeApiKey treats
     * ERROR_API_KEY_NOT_FOUND as a successful revocation, and the other paths only log the number.
     */
    private static final int ERROR_INVALID_REQUEST = 0x01;
    private static final int ERROR_INTERNAL = 0x02;
    private static final int ERROR_INVALID_API_KEY = 0x03;
    private static final int ERROR_API_KEY_NOT_FOUND = 0x04;
    private static final int ERROR_MISSING_BOT_PERMISSION = 0x05;

    /**
     * Used as both the connect timeout and the socket timeout in serverApiRequest. A query can
     * therefore block the calling thread for up to a minute while connecting, and again for each
     * minute of silence while reading.
     */
    public static final int SOCKET_TIMEOUT_MILLIS = 60_000; // 60 seconds


    /**
     * Asks the server for a new API key (query 0x01) and returns the key string from the reply.
     * Returns null when serverUrl or serverKeycloakApiKey is not configured, when the reply
     * carries an "error" code, or when any step throws, which includes reading a null or non-JSON
     * body.
     */
    public static String requestNewApiKey(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper
    ) {
        logger.info("OlvidServerApiHelper: requesting new API key");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REQUEST_NEW_API_KEY;
            // Both values are looked up under fixed configuration names for this realm. A missing
            // value for either one stops the method before any network call.
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to requestNewApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            // first try to get an error code
            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                // Reading the body as a map of integers only works when every value in the reply
                // is a number, such as {"error":3}. A success reply like {"apiKey":"k1"} cannot be
                // mapped to Integer, so it throws here and falls through to the typed read below.
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during requestNewApiKey");
                    return null;
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }

            // Unknown fields are ignored because of the annotation on
            // RequestNewApiKeyResponseJson, so a reply without "apiKey" yields null rather than an
            // exception.
            RequestNewApiKeyResponseJson requestNewApiKeyResponseJson = objectMapper.readValue(output, RequestNewApiKeyResponseJson.class);
            return requestNewApiKeyResponseJson.apiKey;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return null;
        }
    }



    /**
     * Asks the server for the latest Keycloak and plugin versions (query 0x09), sent with a JSON
     * Content-Type. Returns null when serverUrl or serverKeycloakApiKey is missing from the realm
     * configuration (nothing is sent then), when the server returns an error code, or on any
     * exception.
     */
    public static RequestGetKeycloakPluginVersionResponseJson requestKeycloakPluginVersion(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper
    ) {
        // Follows the same check, send, error-probe and typed-read sequence as requestNewApiKey.
        // It is the only caller that passes an explicit Content-Type to serverApiRequest.
        logger.info("OlvidServerApiHelper: requesting Keycloak plugin version");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_CURRENT_KEYCLOAK_VERSION;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to requestKeycloakPluginVersion with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em, ContentType.APPLICATION_JSON);

            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>() {});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during requestKeycloakPluginVersion");
                    return null;
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }

            // The reply's "keycloak" and "version" strings fill the two fields of the returned
            // object, and either one is null when it is absent.
            return objectMapper.readValue(output, RequestGetKeycloakPluginVersionResponseJson.class);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return null;
        }
    }



    /**
     * Asks the server to revoke apiKeyToRevoke (query 0x02) and reports whether the key can be
     * treated as revoked. For example, {"error":4} matches ERROR_API_KEY_NOT_FOUND and returns
     * true, and {"error":3} returns false. A body that cannot be read as a map of integers, or one
     * with no "error" key, also returns true. Missing configuration, a null body or any other
     * exception returns false.
     */
    public static boolean revokeApiKey(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper,
            String apiKeyToRevoke
    ) {
        logger.info("OlvidServerApiHelper: revoking API key");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REVOKE_API_KEY;
            // The key being revoked travels in its own field, separate from keycloakApiKey, which
            // authenticates the realm that makes the request.
            keycloakQueryJson.apiKeyToRevoke = apiKeyToRevoke;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to revokeApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return false;
            }

            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);
            // no answer (a status other than 200, or no body): the key is not known to be revoked
            if (output == null) {
                logger.warn("revokeApiKey: no answer from the Olvid server");
                return false;
            }

            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    // Only the not-found code returns true. Every other code is logged by the
                    // default branch and reaches the false return below.
                    switch (errorCode) {
                        case ERROR_API_KEY_NOT_FOUND:
                            logger.warn("revokeApiKey: Olvid server says api key is not found / already revoked");
                            return true;
                        default:
                            logger.warn("Olvid server returned error code " + errorCode + " during revokeApiKey");
                    }
                    return  false;
                }
            } catch (Exception ex) {
                // Exception here is normal: it was unable to parse an error response
                return true;
            }
            return true;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return false;
        }
    }



    /**
     * Asks the server for a new push topic (query 0x04) and returns the topic string from the
     * reply. Returns null when serverUrl or the stored key is missing, when the reply carries any
     * "error" code, or when any step throws.
     */
    public static String requestNewPushTopic(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper
    ) {
        logger.info("OlvidServerApiHelper: requesting new push topic");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REQUEST_NEW_PUSH_TOPIC;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to requestNewApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            // first try to get an error code
            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    // The switch has only a default branch, so every error code, whatever its
                    // value, is logged and yields null.
                    switch (errorCode) {
                        default:
                            logger.warn("Olvid server returned error code " + errorCode + " during requestNewPushTopic");
                            return null;
                    }
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }

            // A reply without "pushTopic" yields null here, because unknown fields are ignored and
            // missing fields keep their default.
            RequestNewPushTopicResponseJson requestNewPushTopicResponseJson = objectMapper.readValue(output, RequestNewPushTopicResponseJson.class);
            return requestNewPushTopicResponseJson.pushTopic;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return null;
        }
    }



    /**
     * Asks the server (query 0x03) to notify the users subscribed to pushTopic. The reply is only
     * checked for an "error" code to log. Nothing is returned and every exception is caught, so
     * one failed notification cannot stop sendNotifications from handling the rest.
     */
    private static void notifyAllUsers(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper,
            String pushTopic
    ) {
        logger.info("OlvidServerApiHelper: notifying user in push topic " + pushTopic);
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_NOTIFY_PUSH_TOPIC_USERS;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            // The topic is set before the configuration check, and that check looks only at the
            // server URL and stored key. A null topic is therefore still sent.
            keycloakQueryJson.pushTopic = pushTopic;
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to notifyAllUsers with no server or keycloakApiKey in OlvidConfiguration");
                return;
            }

            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during notifyAllUsers");
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }
        } catch (Exception e) {
            // do not propagate exception in the notifyAllUsers method
            logger.warn("Unexpected exception in notifyAllUsers:", e);
        }
    }



    /**
     * Sends the sets of API keys and push topics the caller knows about (query 0x06), with a
     * server URL and key the caller supplies rather than ones read from a realm's configuration.
     * Returns the server's UnknownApiKeysAndPushTopics reply, or null on an "error" code or any
     * exception.
     */
    public static UnknownApiKeysAndPushTopics apiKeySynchronization(
            KeycloakSession session,
            String server,
            String keycloakApiKey,
            ObjectMapper objectMapper,
            Set<String> knownApiKeys,
            Set<String> knownPushTopics,
            EntityManager em
    ) {
        logger.info("OlvidServerApiHelper: syncing API keys and push topics");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_API_KEY_SYNCHRONIZATION;
            keycloakQueryJson.keycloakApiKey = keycloakApiKey;
            keycloakQueryJson.knownApiKeys = knownApiKeys;
            keycloakQueryJson.knownPushTopics = knownPushTopics;

            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                // A normal reply contains arrays, which cannot be read as integers, so this parse
                // throws and control moves to the typed read. A reply whose values are all numbers
                // and that has no "error" key also falls through.
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during apiKeySynchronization");
                    return null;
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }

            return objectMapper.readValue(output, UnknownApiKeysAndPushTopics.class);
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return null;
        }
    }



    /**
     * Asks the server (query 0x07) to notify the single user whose identity is given as a Base64
     * string. Like notifyAllUsers, it returns nothing and never lets an exception escape.
     */
    private static void notifySingleUser(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper,
            String userIdentity
    ) {
        logger.info("OlvidServerApiHelper: notifying single user");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_NOTIFY_SINGLE_USER;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            // The identity is decoded before the configuration check. Invalid Base64 throws
            // IllegalArgumentException, which the outer catch logs, and no request is sent.
            keycloakQueryJson.userIdentity = Base64.getDecoder().decode(userIdentity);
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to notifySingleUser with no server or keycloakApiKey in OlvidConfiguration");
                return;
            }

            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>() {});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during notifySingleUser");
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }
        } catch (Exception e) {
            // do not propagate exception in the notifySingleUser method
            logger.warn("Unexpected exception in notifySingleUser:", e);
        }
    }



    /**
     * Request body sent for every query. The code in q selects the operation, and which other
     * fields are filled depends on it. serverApiRequest overwrites keycloakVersion and
     * pluginVersion on every send, so callers never set them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeycloakQueryJson {
        /**
         * Operation codes carried in q. Each method here that builds a query sets exactly one of
         * them.
         */
        public static final int QUERY_REQUEST_NEW_API_KEY = 0x01;
        public static final int QUERY_REVOKE_API_KEY = 0x02;
        public static final int QUERY_NOTIFY_PUSH_TOPIC_USERS = 0x03;
        public static final int QUERY_REQUEST_NEW_PUSH_TOPIC = 0x04;
        public static final int QUERY_DELETE_PUSH_TOPIC = 0x05;
        public static final int QUERY_API_KEY_SYNCHRONIZATION = 0x06;
        public static final int QUERY_NOTIFY_SINGLE_USER = 0x07;
        public static final int QUERY_REQUEST_NEW_BOT_API_KEY = 0x08;
        public static final int QUERY_CURRENT_KEYCLOAK_VERSION = 0x09;

        public int q;
        public String keycloakApiKey;
        public String keycloakVersion;
        public String pluginVersion;
        public String apiKeyToRevoke;
        public String pushTopic;
        public Set<String> knownApiKeys;
        public Set<String> knownPushTopics;
        /**
         * Raw identity bytes decoded in notifySingleUser. Jackson writes a byte[] back out as a
         * Base64 string by default.
         */
        public byte[] userIdentity;
    }

    /**
     * Success reply of both new-API-key queries. Only "apiKey" is read from it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestNewApiKeyResponseJson {
        public String apiKey;
    }

    /**
     * Reply to the version query, returned unchanged to callers of requestKeycloakPluginVersion.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestGetKeycloakPluginVersionResponseJson {
        public String keycloak;
        public String version;
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestNewPushTopicResponseJson {
        public String pushTopic;
    }

    /**
     * Reply to apiKeySynchronization, returned unchanged to its caller. The two sets hold what the
     * server sends back. licenseCount is an Integer, so it stays null when the server omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UnknownApiKeysAndPushTopics {
        public Set<String> unknownApiKeys;
        public Set<String> unknownPushTopics;
        public Integer licenseCount;
    }




    /**
     * Sends the query with no Content-Type header. Every operation except
     * requestKeycloakPluginVersion uses this form.
     */
    private static byte[] serverApiRequest(KeycloakSession session, String olvidServer, ObjectMapper objectMapper, KeycloakQueryJson keycloakQueryJson, EntityManager em) throws IOException {
        return serverApiRequest(session, olvidServer, objectMapper, keycloakQueryJson, em, null);
    }

    /**
     * Same, with the given Content-Type header on the request body; a null contentType sends the
     * body with no Content-Type header, as the other queries do.
     */
    private static byte[] serverApiRequest(KeycloakSession session, String olvidServer, ObjectMapper objectMapper, KeycloakQueryJson keycloakQueryJson, EntityManager em, ContentType contentType) throws IOException {
        // The HTTP client comes from the session's HttpClientProvider and is not closed here. Only
        // each response is closed, by the try-with-resources below.
        HttpClientProvider clientProvider = session.getProvider(HttpClientProvider.class);
        CloseableHttpClient client = clientProvider.getHttpClient();

        // The path is appended to the configured URL as given. A malformed result makes URI.create
        // throw IllegalArgumentException, which this method does not catch, so it reaches the
        // caller's own catch.
        URI uri = URI.create(olvidServer + "/keycloakQuery");

        // make the default https port explicit
        if (("https".equals(uri.getScheme())) && uri.getPort() == -1) {
            try {
                uri = new URI("https", uri.getUserInfo(), uri.getHost(), 443, uri.getPath(), uri.getQuery(), uri.getFragment());
            } catch (Exception ignored) { }
        }

        HttpPost post = new HttpPost(uri);

        byte[] dataToSend;
        // When a query is given, its version fields are overwritten on the caller's object just
        // before serializing, so the sent body carries the running Keycloak version and the plugin
        // version string. A null query sends a POST with no body.
        if (keycloakQueryJson != null) {
            keycloakQueryJson.keycloakVersion = Version.VERSION;
            keycloakQueryJson.pluginVersion = "4.7.0";
            dataToSend = objectMapper.writeValueAsBytes(keycloakQueryJson);
            post.setEntity(new ByteArrayEntity(dataToSend, contentType));
        }


        // The same 60-second value bounds both connecting and each wait for data. It is set on
        // every request, so it applies whatever defaults the shared client has.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(SOCKET_TIMEOUT_MILLIS)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                .build();
        post.setConfig(requestConfig);

        int serverResponse;
        try (CloseableHttpResponse response = client.execute(post)) {
            serverResponse = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // Any status other than 200, or a 200 with no entity, gives null without reading the
            // body. revokeApiKey turns that null into false, and the other callers' JSON reads
            // fail on it.
            if (serverResponse != 200 || entity == null) {
                return null;
            }

            try (
                InputStream is = entity.getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ) {

                // The body is copied in 32768-byte chunks until read returns -1, so a reply of any
                // length is collected whole in memory. The streams are closed by the
                // try-with-resources even if reading throws.
                byte[] buffer = new byte[32768];
                int numberOfBytesRead;
                while ((numberOfBytesRead = bis.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, numberOfBytesRead);
                }

                byteArrayOutputStream.flush();

                return byteArrayOutputStream.toByteArray();
            }
        }
    }



    /**
     * Sends each queued notification in turn, dispatching on notificationType. SINGLE_USER goes to
     * notifySingleUser with the identity string, and TOPIC goes to notifyAllUsers with the topic
     * name, each in the entry's own realm. A type matching neither case sends nothing. A null type
     * throws inside the try, so the loop moves on to the next entry, and an empty collection sends
     * nothing.
     */
    public static void sendNotifications(
            KeycloakSession session,
            EntityManager em,
            ObjectMapper jsonObjectMapper,
            Collection<UserOrTopicToNotify> usersAndTopicsToNotify
    ) {
        for (UserOrTopicToNotify userOrTopicToNotify : usersAndTopicsToNotify) {
            try {
                switch (userOrTopicToNotify.notificationType) {
                    case SINGLE_USER: {
                        notifySingleUser(session, em, userOrTopicToNotify.realmId, jsonObjectMapper, userOrTopicToNotify.topicOrIdentityString);
                        break;
                    }
                    case TOPIC: {
                        notifyAllUsers(session, em, userOrTopicToNotify.realmId, jsonObjectMapper, userOrTopicToNotify.topicOrIdentityString);
                        break;
                    }
                }
            } catch (Exception ignored) {
                // should probably not happen...
            }
        }
    }


    /**
     * Same sequence as requestNewApiKey but with query QUERY_REQUEST_NEW_BOT_API_KEY. The reply is
     * read into the same RequestNewApiKeyResponseJson, and null is returned on missing
     * configuration, any "error" code or any exception.
     */
    public static String requestNewBotApiKey(
            KeycloakSession session,
            EntityManager em,
            String realmId,
            ObjectMapper objectMapper
    ) {
        logger.info("OlvidServerApiHelper: requesting new bot API key");
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REQUEST_NEW_BOT_API_KEY;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");
            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                logger.warn("Trying to requestNewApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            // first try to get an error code
            byte[] output = serverApiRequest(session, server, objectMapper, keycloakQueryJson, em);

            try {
                // For example, a reply {"error":5} is read here as a map, logged, and returns
                // null. The code is never compared against ERROR_MISSING_BOT_PERMISSION or any
                // other constant.
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>() {});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    logger.warn("Olvid server returned error code " + errorCode + " during requestNewBotApiKey");
                    return null;
                }
            } catch (Exception ignored) {
                // Exception here is normal: it was unable to parse an error response
            }

            RequestNewApiKeyResponseJson requestNewApiKeyResponseJson = objectMapper.readValue(output, RequestNewApiKeyResponseJson.class);
            return requestNewApiKeyResponseJson.apiKey;
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return null;
        }
    }


}
