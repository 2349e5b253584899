/*
 * Defines the request body that endpoints deserialize with Jackson: one flat QueryJson whose q
 * selects an operation and whose other fields are the union of the parameters of all operations. A
 * caller sets q and only the fields its operation reads; the rest keep their defaults, zero for
 * primitives and null for objects. The declared codes are 0, 3 to 90 with gaps, a block from 1000
 * and a block from 2000. AuthenticationDiscovery parses this same class but compares q against its
 * own codes 1 and 2, which are not declared here.
 */
package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.olvid.keycloak.classes.models.managers.CustomManagerBasicModel;
import io.olvid.keycloak.classes.models.managers.CustomManagerModel;
import io.olvid.keycloak.classes.models.realms.RealmConfigModel;
import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;
import io.olvid.keycloak.classes.models.realms.RealmsGlobalSettingsModel;
import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves only as a namespace for the nested QueryJson; it has no members of its own.
 */
public class ConfigurationQueryJson {
    /**
     * Unknown JSON properties are ignored, so a client may send extra fields without a parse
     * failure. Because q is a primitive int, a body without q deserializes to 0, which is
     * QUERY_GET_ERROR_CONTAINERS_VERSION.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class QueryJson {

        /**
         * Codes are wire values matched as plain ints; 1, 2, 5, 10, 11 and 21 are not declared,
         * and a new code must not reuse an existing number or two operations would share one
         * value.
         */
        public static final int QUERY_GET_ERROR_CONTAINERS_VERSION = 0;

        public static final int QUERY_GET_REALMS = 3;

        public static final int QUERY_GET_REALMS_MAIN_ATTRIBUTES = 4;

        public static final int QUERY_SET_REALMS_CONFIG = 6;

        public static final int QUERY_SET_ROLE = 7;

        public static final int QUERY_GET_MANAGERS = 8;

        public static final int QUERY_GET_USERS_FILTERED = 9;

        public static final int QUERY_GET_REVOCATIONS = 12;

        public static final int QUERY_SIGN_OUT_USER = 13;

        public static final int QUERY_DELETE_USER_REVOKED_DATA = 14;

        public static final int QUERY_GET_LOGS = 15;

        public static final int QUERY_ADD_MANAGER = 16;

        public static final int QUERY_REMOVE_MANAGERS = 17;

        public static final int QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL = 18;

        public static final int QUERY_CREATE_BOT = 19;

        public static final int QUERY_UPDATE_MANAGER_RESET_PASSWORD = 20;

        public static final int QUERY_GET_EMAIL_CONTENT = 22;

        public static final int QUERY_UPDATE_USER_RESET_PASSWORD = 23;

        public static final int QUERY_ADD_USER = 24;

        public static final int QUERY_GET_USERS_BY_USERNAME = 25;

        public static final int QUERY_UPDATE_USER = 26;

        public static final int QUERY_ADD_USERS_BY_LIST = 27;

        public static final int QUERY_GET_GROUPS = 28;

        public static final int QUERY_GET_GROUPS_BY_NAME = 29;

        public static final int QUERY_UPDATE_GROUP_BY_ID = 30;

        public static final int QUERY_SET_UNSET_GROUP_OLVID_DISCUSSION_BY_ID = 31;

        public static final int QUERY_CREATE_OLVID_GROUP = 32;

        public static final int QUERY_ADD_GROUP_USERS = 33;

        public static final int QUERY_SETUP_GROUP_AVATAR = 34;

        public static final int QUERY_REMOVE_GROUP_USERS = 35;

        public static final int QUERY_REMOVE_GROUP_AVATAR = 36;

        public static final int QUERY_GET_GROUP_BY_ID = 37;

        public static final int QUERY_GET_GROUP_AVATAR = 38;

        public static final int QUERY_REVOKE_USERS = 39;

        public static final int QUERY_DELETE_GROUP = 40;

        public static final int QUERY_SET_REALMS_GLOBAL_SETTINGS = 41;

        public static final int QUERY_GET_REALMS_GLOBAL_SETTINGS = 42;

        public static final int QUERY_GET_REALM_SETTINGS = 43;

        public static final int QUERY_SET_REALM_SETTINGS = 44;

        public static final int QUERY_GET_BOTS_FILTERED = 45;

        public static final int QUERY_RESET_BOT_LINK = 46;

        public static final int QUERY_GET_LOGS_TYPE = 47;

        public static final int QUERY_GET_REALMS_BASIC_INFO = 48;

        public static final int QUERY_MOVE_GROUP = 49;

        public static final int QUERY_DUPLICATE_GROUP = 50;

        public static final int QUERY_GET_DEVICES_FILTERED = 51;

        public static final int QUERY_SET_KNOWN_DEVICE = 52;

        public static final int QUERY_SEND_OLD_DEVICE_ALERT_EMAIL = 53;

        public static final int QUERY_SEND_UNKNOWN_DEVICE_ALERT_EMAIL = 54;

        public static final int QUERY_GET_DOWNLOAD_XSLX_CSV = 55;

        public static final int QUERY_GET_USER_BY_USERNAME = 56;

        public static final int QUERY_GET_GROUP_MEMBERS_BY_ID = 57;

        /**
         * The external link codes run 58 to 61 with no gap, followed by 62 and 63.
         */
        public static final int QUERY_CREATE_EXTERNAL_LINK = 58;
        public static final int QUERY_GET_EXTERNAL_LINK = 59;
        public static final int QUERY_REVOKE_EXTERNAL_LINK = 60;
        public static final int QUERY_EDIT_EXTERNAL_LINK = 61;

        public static final int QUERY_CREATE_CRON_ONE_TIME_JOB = 62;
        public static final int QUERY_GET_USER_GROUPS = 63;

        /**
         * The circle visibility codes run 64 to 75 with no gap.
         */
        public static final int QUERY_GET_GROUPS_VISIBILITIES_FILTERED = 64;
        public static final int QUERY_GET_CIRCLE_VISIBILITY = 65;
        public static final int QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_CIRCLES = 66;
        public static final int QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_USERS = 67;
        public static final int QUERY_GET_CIRCLE_VISIBILITY_MEMBERS = 68;
        public static final int QUERY_ADD_CIRCLE_VISIBILITY = 69;
        public static final int QUERY_DELETE_CIRCLE_VISIBILITY = 70;
        public static final int QUERY_EDIT_CIRCLE_VISIBILITY = 71;
        public static final int QUERY_EDIT_CIRCLE_VISIBILITY_RULES = 72;
        public static final int QUERY_EDIT_USER_CIRCLE_VISIBILITY_RULES = 73;
        public static final int QUERY_REMOVE_USERS_CIRCLE_VISIBILITY = 74;
        public static final int QUERY_ADD_USERS_CIRCLE_VISIBILITY = 75;

        public static final int QUERY_GET_NOTIFICATIONS = 76;
        public static final int QUERY_SET_NOTIFICATION_READ = 77;

        public static final int QUERY_GET_DASHBOARD = 78;
        public static final int QUERY_SET_GROUP_SHARED_SETTINGS = 79;

        public static final int QUERY_GET_GROUP_EPHEMERAL_SETTINGS = 80;

        public static final int QUERY_SET_BOT_ROLE = 81;
        public static final int QUERY_SET_ENABLE_USER = 82;

        public static final int QUERY_SET_GROUP_USER_ROLE = 83;
        public static final int QUERY_SET_UNSET_GROUP_ROLES_ENABLED_BY_ID = 84;

        public static final int QUERY_GET_EMAIL_TEMPLATES = 85;
        public static final int QUERY_GET_EMAIL_TEMPLATE = 86;
        public static final int QUERY_UPDATE_EMAIL_TEMPLATE = 87;
        public static final int QUERY_DELETE_EMAIL_TEMPLATE = 88;
        public static final int QUERY_CREATE_EMAIL_TEMPLATE = 89;
        public static final int QUERY_SEND_TEST_EMAIL =90;

        /**
         * Magic link codes form a separate block starting at 1000.
         */
        public static final int QUERY_CREATE_USER_MAGIC_LINK = 1000;
        public static final int QUERY_REVOKE_USER_MAGIC_LINKS = 1001;

        /**
         * A further block from 2000, kept apart from the codes below 100 and those from 1000.
         */
        public static final int QUERY_WHO_AM_I = 2000;
        public static final int QUERY_USERS_REST_GET_DIFF = 2001;
        public static final int QUERY_USERS_REST_CREATE = 2002;
        public static final int QUERY_USERS_REST_UPDATE = 2003;
        public static final int QUERY_USERS_REST_DELETE = 2004;
        public static final int QUERY_USERS_REST_GET_IMPORT_CONFIG = 2005;
        public static final int QUERY_USERS_REST_SET_IMPORT_CONFIG = 2006;

        // Keycloak realm name
        public String realmName;

        // API Identifier
        public int q;

        public String name;
        /**
         * Jackson fills List and ArrayList fields from JSON arrays and leaves them null when the
         * property is absent.
         */
        public List<String> list;
        /**
         * Jackson builds a HashMap from a JSON object, each value being an array of
         * RealmConfigModel entries.
         */
        public HashMap<String, List<RealmConfigModel>> realmListSettings;
        public String userId;
        public RealmsGlobalSettingsModel realmGlobalSettings;
        // realm settings
        public RealmSettingsModel realmSettings;
        public List<CustomManagerModel> roleList;

        public List<String> filters;
        /**
         * limit and offset are primitive ints, so absent values read as 0, and a handler cannot
         * tell a missing limit from an explicit 0.
         */
        public int limit;
        public int offset;
        public String id;
        public String newId;
        /**
         * Boxed, unlike limit: null means the client did not send it, distinct from an explicit 0;
         * the same holds for revocationId.
         */
        public Integer revocationType;
        public Long revocationId;
        /**
         * Primitive longs, so absent timestamps read as 0 rather than null.
         */
        public long fromTimestamp;
        public long toTimestamp;
        public CustomManagerBasicModel managerUser;
        public String password;
        public String username;
        public ArrayList<String> managersList;
        public String isocode;
        public String emailType;
        public String templateType;
        public String identifier;
        public String newIdentifier;
        public String subject;
        public String body;
        /**
         * Boolean objects here and below stay null when absent, so handlers can separate not sent
         * from false; unboxing a null one into a boolean would throw a NullPointerException.
         */
        public Boolean adminMode;
        public String targetEmail;
        public ArrayList<String> usersUsernameList;
        public CustomUserBasicWithPasswordModel user;

        public String tabChose;
        public String from;
        /**
         * Holds the same model type as user, for calls that send many users in one body.
         */
        public List<CustomUserBasicWithPasswordModel> usersList;
        public List<String> groupList;
        public String data;
        /**
         * data, dataObj, dataArray and dataBytes offer one payload in four shapes; dataObj accepts
         * any JSON value, which Jackson maps to maps, lists, strings, numbers or booleans.
         */
        public Object dataObj;
        public List<String> dataArray;
        /**
         * Jackson reads a base64 JSON string into this byte array.
         */
        public byte[] dataBytes;
        public Boolean isNoPassword;
        public Boolean isMagicLink;
        public Boolean value;
        public String format;
        public Boolean isWithMembers;
        public Boolean isWithRestrictedInformations;
    }
}
