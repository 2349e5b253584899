/*
 * Gathers fixed values shared across the plugin: version and minimum build numbers, sizes, timer
 * intervals, length limits, revocation type codes, and the string names of user, group, permission
 * and API request and response fields. Each int, long and String field here is a compile-time
 * constant, so Java copies its value into every class that reads it, and changing one means
 * recompiling those classes too. The two array fields are built when the class loads instead.
 * Several String fields hold the same text under different names, so editing one leaves the others
 * unchanged.
 */
package io.olvid.keycloak.classes.constants;

import java.nio.charset.StandardCharsets;

public class Constants {

    public static final String OLVID_PLUGIN_VERSION = "4.7.0";

    /**
     * There are four separate minimum build numbers, one per client kind; the Android and iOS ones
     * have matching label keys further down, while the daemon and desktop ones do not.
     */
    public static final int MIN_BUILD_ANDROID = 200;
    public static final int MIN_BUILD_IOS = 650;
    public static final int MIN_BUILD_DAEMON = 200000;
    public static final int MIN_BUILD_DESKTOP = 20000;


    public static final int OLVID_PLUGIN_API_VERSION = 1;

    public static final int GROUP_INVITATION_NONCE_SIZE = 16;
    public static final int UID_SIZE = 32;


    /**
     * If read in milliseconds, like the 15-day values below, these are 30 seconds and 5 seconds;
     * the second is an int literal widened to long.
     */
    public static final long CRON_JOBS_POLL_INTERVAL = 30000L;
    public static final long SCHEDULED_NOTIFICATION_SEND_INTERVAL = 5000;
    /**
     * The product 1000*60*60*24*15 = 1,296,000,000 is worked out in int arithmetic and then
     * widened to long. It stays under Integer.MAX_VALUE (2,147,483,647), but a day count above 24
     * would overflow before widening unless a long literal is used.
     */
    public static final long GROUP_SIGNATURE_REFRESH_INTERVAL = 1000 * 60 * 60 * 24 * 15; // 15 days
    public static final long USER_SIGNED_DETAILS_REFRESH_INTERVAL = 1000 * 60 * 60 * 24 * 15; // 15 days

    /**
     * This is evaluated left to right: 24*60*3600 = 5,184,000 is still an int. Multiplying by the
     * long literal 1000L gives 5,184,000,000 ms, which is 60 days. Without the L suffix the
     * product would overflow int.
     */
    public static final long DEFAULT_REVOCATION_LISTS_MAX_AGE_MILLIS = 24 * 60 * 3600 * 1000L; // 2 month

    public static final int DEFAULT_STRING_MAX_LENGTH = 65000;

    public static final int DEFAULT_PASSWORD_LENGTH = 10;
    public static final char[] ALLOWED_ADMIN_PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$*_+=-/".toCharArray();

    /**
     * These are distinct int codes for the three revocation kinds; any code comparing against
     * these numbers relies on them staying unique and unchanged.
     */
    public static final int REVOCATION_TYPE_REVOKE_ID = 0;
    public static final int REVOCATION_TYPE_DELETE_USER = 1;
    public static final int REVOCATION_TYPE_DISABLE_USER = 2;

    public static final String DIRECT_AUTH_TOKEN_HEADER_USERNAME = "direct-auth-username";
    public static final String DIRECT_AUTH_TOKEN_HEADER_TOKEN = "direct-auth-token";

    public static final String DATA = "data";


    // user attributes
    public static final String USER_ATTRIBUTE_OLVID_COMPANY = "olvid-company";
    public static final String USER_ATTRIBUTE_OLVID_POSITION = "olvid-position";
    public static final String USER_ATTRIBUTE_OLVID_IDENTITY = "olvid-identity";
    public static final String USER_ATTRIBUTE_OLVID_API_KEY = "olvid-api-key";
    public static final String USER_ATTRIBUTE_OLVID_NONCE = "olvid-nonce";
    public static final String USER_ATTRIBUTE_OLVID_ROLE = "olvid-role";
    public static final String USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD = "olvid-search";
    public static final String USER_ATTRIBUTE_OLVID_IS_BOT = "olvid-is-bot";
    public static final String USER_ATTRIBUTE_OLVID_UNBOUND = "olvid-unbound";

    // group attributes
    public static final String ROOT_OLVID_GROUP_NAME = "olvid-groups";
    public static final String GROUP_ATTRIBUTE_OLVID_GROUP = "olvid-group";
    public static final String GROUP_ATTRIBUTE_OLVID_MANAGED = "olvid-managed";
    public static final String GROUP_ATTRIBUTE_DESCRIPTION = "olvid-description";
    public static final int GROUP_ATTRIBUTE_DESCRIPTION_MAX_LENGTH = 255;
    public static final String GROUP_ATTRIBUTE_CUSTOM_OLVID_NAME = "olvid-name";
    public static final String GROUP_ATTRIBUTE_ROLES_ENABLED = "olvid-roles-enabled";
    /**
     * This value ends with a hyphen, unlike the other attribute names, so it reads as a prefix
     * onto which further text is appended.
     */
    public static final String USER_ATTRIBUTE_GROUP_ROLE_PREFIX = "olvid-role-group-";

    /**
     * Permission names use camelCase text, unlike the hyphenated attribute names above, so lookups
     * must match this exact spelling.
     */
    public static final String PERMISSION_ATTRIBUTE_QUERY_ALLOWED = "isQueryAllowed";
    public static final String PERMISSION_GLOBAL_SETTINGS_ALLOWED = "globalSettingsAccess";
    public static final String PERMISSION_ATTRIBUTE_WRITE_ALLOWED = "writeAllowed";
    public static final String PERMISSION_BOTS_MANAGEMENT_ALLOWED = "enableBotsManagement";

    // Details attributes
    public static final String DETAILS_KEY_ID = "id";
    public static final String DETAILS_KEY_IDENTITY = "identity";
    public static final String DETAILS_KEY_FIRST_NAME = "first-name";
    public static final String DETAILS_KEY_LAST_NAME = "last-name";
    public static final String DETAILS_KEY_POSITION = "position";
    public static final String DETAILS_KEY_COMPANY = "company";
    public static final String DETAILS_KEY_TIMESTAMP = "timestamp";

    // API "me" request and response keys
    public static final String ME_REQUEST_TIMESTAMP = "timestamp";
    public static final String ME_REQUEST_DEVICE_UID = "deviceUid";

    /**
     * Several response keys reuse the text of others; for example, "signature" also appears for
     * getKey, transferProof and verify. Each constant can therefore be changed on its own without
     * touching the rest.
     */
    public static final String ME_RESPONSE_SIGNATURE = "signature";
    public static final String ME_RESPONSE_API_KEY = "api-key";
    public static final String ME_RESPONSE_SERVER = "server";
    public static final String ME_RESPONSE_REVOCATION_ALLOWED = "revocation-allowed";
    public static final String ME_RESPONSE_TRANSFER_RESTRICTED = "transfer-restricted";
    public static final String ME_RESPONSE_PUSH_TOPICS = "push-topics";
    public static final String ME_RESPONSE_NONCE = "nonce";
    public static final String ME_RESPONSE_SIGNED_REVOCATIONS = "signed-revocations";
    public static final String ME_RESPONSE_CURRENT_TIMESTAMP = "current-timestamp";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSIONS = "min-build-versions";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSION_ANDROID_LABEL = "android";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSION_IOS_LABEL = "ios";

    // API "myDevices" response keys
    public static final String MY_DEVICES_DEVICES = "devices";
    public static final String MY_DEVICES_DEVICE_UID = "deviceUid";
    public static final String MY_DEVICES_PLATFORM = "platform";
    public static final String MY_DEVICES_UNKNOWN = "unknown";


    // API "getKey" keys
    public static final String GET_KEY_REQUEST_USER_ID = "user-id";
    public static final String GET_KEY_RESPONSE_SIGNATURE = "signature";


    // API "putKey" request keys
    public static final String PUT_KEY_REQUEST_IDENTITY = "identity";


    // API "search" keys
    public static final String SEARCH_REQUEST_FILTER = "filter";
    public static final int SEARCH_COUNT_LIMIT = 50;
    public static final int OLD_DEVICE_TIME_LIMIT = 30;
    public static final int KEYCLOAK_SEARCH_COUNT_LIMIT = 10;
    public static final String SEARCH_RESPONSE_RESULTS = "results";
    public static final String SEARCH_RESPONSE_RESULTS_UNACTIVATED_USERS = "resultsUnactivatedUsers";
    public static final String SEARCH_RESPONSE_COUNT = "count";
    public static final String SEARCH_RESPONSE_COUNT_UNACTIVATED_USERS = "countUnactivatedUsers";

    // API "verify" keys
    public static final String VERIFY_REQUEST_SIGNATURE = "signature";

    // API "transferProof" keys
    public static final String TRANSFER_PROOF_REQUEST_SESSION_ID = "session_id";
    public static final String TRANSFER_PROOF_REQUEST_SAS = "sas";
    public static final String TRANSFER_PROOF_RESPONSE_SIGNATURE = "signature";

    // API "revocationTest" keys
    public static final String REVOCATION_TEST_REQUEST_NONCE = "nonce";

    // API "getDirectAuthToken" and "getMagicLinkSession" keys
    public static final String GET_DIRECT_AUTH_TOKEN_REQUEST_USERNAME = "username";
    public static final String GET_DIRECT_AUTH_TOKEN_REQUEST_NONCE = "nonce";
    public static final String GET_DIRECT_AUTH_TOKEN_RESPONSE_TOKEN = "token";

    public static final String GET_MAGIC_SESSION_REQUEST_USERNAME = "username";
    public static final String GET_MAGIC_SESSION_REQUEST_TOKEN = "token";
    public static final String GET_MAGIC_SESSION_RESPONSE_ACCESS_TOKEN = "access_token";
    public static final String GET_MAGIC_SESSION_RESPONSE_REFRESH_TOKEN = "refresh_token";
    public static final String GET_MAGIC_SESSION_RESPONSE_CLIENT_ID = "client_id";
    public static final String GET_MAGIC_SESSION_RESPONSE_CLIENT_SECRET = "client_secret";

    // Olvid server paths
    public static final String OLVID_SERVER_QUERY_PATH = "/keycloakQuery";

    // Groups request and response keys
    public static final String GROUPS_REQUEST_TIMESTAMP = "timestamp";
    public static final String GROUPS_RESPONSE_SIGNED_GROUP_BLOBS = "signed_group_blobs";
    public static final String GROUPS_RESPONSE_SIGNED_GROUP_DELETIONS = "signed_group_deletions";
    public static final String GROUPS_RESPONSE_SIGNED_GROUP_KICKS = "signed_group_kicks";
    public static final String GROUPS_RESPONSE_CURRENT_TIMESTAMP = "current_timestamp";

    // List users for server
    public static final String LIST_USERS_REQUEST_TIMESTAMP = "timestamp";
    public static final String LIST_USERS_RESPONSE_USERS = "users";
    public static final String LIST_USERS_RESPONSE_TIMESTAMP = "timestamp";


    public static final int CHALLENGE_LENGTH = 32;
    public static final int NONCE_LENGTH = 32;
    /**
     * RESPONSE_LENGTH is 32 + 32 + 16 = 80 and RESPONSE_LENGTH_SHA512 is 32 + 32 + 48 = 112. Both
     * are derived from CHALLENGE_LENGTH and NONCE_LENGTH, so changing either one shifts both
     * totals.
     */
    public static final int RESPONSE_LENGTH = (CHALLENGE_LENGTH + NONCE_LENGTH + 16);
    public static final int RESPONSE_LENGTH_SHA512 = (CHALLENGE_LENGTH + NONCE_LENGTH + 48);

    /**
     * These are the UTF-8 bytes of a plain ASCII literal, so there is one byte per character, 17
     * bytes in all. Unlike the fields above, this array is built when the class loads rather than
     * being inlined.
     */
    public static final byte[] TOKEN_SIGNATURE_PREFIX = "keycloakChallenge".getBytes(StandardCharsets.UTF_8);
}
