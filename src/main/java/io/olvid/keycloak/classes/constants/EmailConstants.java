/*
 * Names the email kinds as camelCase strings, one per message type: account creation for users,
 * managers and magic links, password resets, and two user alerts.
 */
package io.olvid.keycloak.classes.constants;

public class EmailConstants {
    public static final String CREATE_USER = "createUser";
    public static final String CREATE_MANAGER = "createManager";
    public static final String CREATE_MAGIC_LINK = "createMagicLink";
    public static final String RESET_PASSWORD = "resetPassword";
    public static final String RESET_PASSWORD_MANAGER = "resetPasswordManager";
    public static final String ALERT_USER_OLD_SYNC = "alertUserOldSync";
    public static final String ALERT_USER_UNKNOWN_DEVICE = "alertUserUnknownDevice";
}
