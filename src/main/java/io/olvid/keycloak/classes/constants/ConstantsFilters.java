/*
 * Holds the string values for user-list filters, role filters, request option names and user field
 * keys. All of them are compile-time String constants, inlined into the classes that read them.
 */
package io.olvid.keycloak.classes.constants;

public class ConstantsFilters {
    // filter
    public static final String FILTER = "filter";
    public static final String FILTERS = "filters";
    /**
     * Several values differ from their constant names: WITHOUT_CREDENTIAL is
     * "withoutolvidpassword", WITH_SOME_DEVICE_UNKNOWN is "withuntrusteddevice" and OLD_SYNC is
     * "inactivefortoolong". Matching must therefore use the value, not the name.
     */
    public static final String WITHOUT_CREDENTIAL = "withoutolvidpassword";
    public static final String ACTIVATED = "activated";
    public static final String NOT_ACTIVATED = "notactivated";
    public static final String SELECTED = "selected";
    public static final String BOT = "bot";
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";
    public static final String WITH_SOME_DEVICE_UNKNOWN = "withuntrusteddevice";
    public static final String OLD_SYNC = "inactivefortoolong";
    /**
     * Unlike the lowercase filter tokens around it, this value and FROM_PAGE_USERS contain spaces
     * and capitals, so they compare equal only to that exact text.
     */
    public static final String DEVICES_UNKNOWN = "Devices UnKnown";
    public static final String OLD_LAST_SYNC = "useroldlastsync";
    public static final String WITH_CREDENTIAL_PASSWORD = "credentialPassword";
    public static final String WITH_CREDENTIAL_MAGIC_LINK = "credentialMagicLink";
    public static final String ROLE_READ_ONLY = "roleReadOnly";
    public static final String ROLE_SELF = "roleSelf";
    public static final String ROLE_MANAGE = "roleManage";

    // key others optional
    public static final String REALM = "realm";
    public static final String TYPE = "type";

    // from where
    public static final String FROM_PAGE_USERS = "From Page Users";

    // key users informations
    public static final String USERNAME = "username";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String POSITION = "position";
    public static final String COMPANY = "company";
    public static final String ROLE = "role";
    public static final String EMAIL = "email";
    public static final String GROUPS = "groups";
    public static final String API_KEY = "apiKey";
    public static final String EDIT = "edit";
    public static final String DEVICES = "devices";
    public static final String TIMESTAMP = "timestamp";


    // key list logs
    public static final String REALM_NAME = "realmName";
    public static final String LOG_TYPE = "logType";
}
