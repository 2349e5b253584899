/*
 * Builds the subject, plain-text body and HTML body for several account emails. For the
 * createUser, createManager and createMagicLink template types, the text comes from the JSON
 * defaults in EmailTemplateDefaults, chosen by language with "fr" as fallback. TemplateEngine then
 * swaps [[...]] placeholders for the user's data, a password, a magic link or a configuration
 * link. The old-device and unknown-device alerts instead return text written inline, picked by a
 * switch on the language code. Every builder maps a null language code to "fr"; the HTML builders
 * escape inserted values, while the text builders insert them unchanged.
 */
package io.olvid.keycloak.utils.mail;

import org.apache.commons.text.StringEscapeUtils;
import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class Email {
    // FieldIds
    private static final String SUBJECT_FIELD = "subject";
    /**
     * Along with the subject key, these are the keys read under a template type and language code
     * in the defaults JSON. Each getter asks for exactly one of them.
     */
    private static final String BODY_TEXT_FIELD = "bodyText";
    private static final String BODY_HTML_FIELD = "bodyHtml";

    protected static final Logger logger = Logger.getLogger(Email.class);

    /**
     * The default template field of isocode, or of "fr" when the defaults have none in that
     * language; null when neither has it. The JSON defaults are read through this jar's class
     * loader.
     */
    private static String defaultTemplate(String templateType, String isocode, String field) {
        ClassLoader cl = Email.class.getClassLoader();
        String template = EmailTemplateDefaults.get(cl, templateType, isocode, field);
        // Example: isocode "de" with no German entry returns null on the first lookup, so the
        // French entry is returned. A type missing from the JSON gives null both times.
        return template != null ? template : EmailTemplateDefaults.get(cl, templateType, "fr", field);
    }

    // User

    // get email subject
    public static String getUserPasswordEmailSubject(KeycloakSession session, String isocode, UserModel userModel) {
        // A null code becomes "fr". Any other code, known or not, goes to the JSON lookup and
        // relies on the French fallback there.
        if (isocode == null) {
            isocode = "fr";
        }

        // Subjects pass only the user, so [[password]], [[link]] and [[config_link]] in a subject
        // template stay as literal text. isHtml is false, so names go in unescaped.
        String template = defaultTemplate("createUser", isocode, SUBJECT_FIELD);

        // With no userModel the raw template is returned with its placeholders untouched, or null
        // when the defaults lack this type or field.
        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                null,
                null,
                template,
                false,
                null);
    }

    // get email body text
    public static String getUserPasswordEmailBodyText(
            KeycloakSession session, 
            String isocode, 
            UserModel userModel,
            String password, 
            String configLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // The body receives the password for [[password]] and configLink for [[config_link]].
        // magicLink is null, so a [[link]] placeholder is left untouched.
        String template = defaultTemplate("createUser", isocode, BODY_TEXT_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                password,
                null,
                template,
                false,
                configLink);
    }

    // get email body html
    public static String getUserPasswordEmailBodyHTML(
            KeycloakSession session,
            String isocode,
            UserModel userModel,
            String password, 
            String configLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // Same substitution as the text body but with isHtml true, so every inserted value is
        // HTML-escaped. For example, a password containing "<&" is written as "&lt;&amp;".
        String template = defaultTemplate("createUser", isocode, BODY_HTML_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel, 
                password, 
                null,
                template,
                true,
                configLink);
    }

    // Admin

    // get email subject
    public static String getAdminPasswordEmailSubject(KeycloakSession session, String isocode, UserModel userModel) {
        if (isocode == null) {
            isocode = "fr";
        }

        // The manager emails repeat the user flow step for step and differ only in reading the
        // createManager template type.
        String template = defaultTemplate("createManager", isocode, SUBJECT_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                null,
                null,
                template,
                false,
                null);
    }

    // get email body text
    public static String getAdminPasswordEmailBodyText(
            KeycloakSession session,
            String isocode,
            UserModel userModel,
            String password, 
            String configLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // As for users, the password and configuration link are filled in and the text stays
        // unescaped.
        String template = defaultTemplate("createManager", isocode, BODY_TEXT_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                password,
                null,
                template,
                false,
                configLink);
    }

    // get email body html
    public static String getAdminPasswordEmailBodyHTML(
            KeycloakSession session,
            String isocode,
            UserModel userModel,
            String password,
            String configLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // Manager HTML body, escaped the same way as the user HTML body.
        String template = defaultTemplate("createManager", isocode, BODY_HTML_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                password,
                null,
                template,
                true,
                configLink);
    }

    // get email subject
    public static String getUserMagicLinkEmailSubject(KeycloakSession session, String isocode, UserModel userModel) {
        if (isocode == null) {
            isocode = "fr";
        }

        // Magic-link emails use the createMagicLink template type. The subject again substitutes
        // only user fields.
        String template = defaultTemplate("createMagicLink", isocode, SUBJECT_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                null,
                null,
                template,
                false,
                null
        );
    }

    // get email body text
    public static String getUserMagicLinkEmailBodyText(
            KeycloakSession session,
            String isocode,
            UserModel userModel,
            String magicLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // The magic link fills [[link]]. password and configLink are passed as null, so those two
        // placeholders survive if the template contains them.
        String template = defaultTemplate("createMagicLink", isocode, BODY_TEXT_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                null,
                magicLink,
                template,
                false,
                null
        );
    }

    // get email body html
    public static String getUserMagicLinkEmailBodyHTML(
            KeycloakSession session,
            String isocode,
            UserModel userModel,
            String magicLink) {
        if (isocode == null) {
            isocode = "fr";
        }

        // HTML variant of the magic-link body, in which the link itself is escaped along with the
        // user fields.
        String template = defaultTemplate("createMagicLink", isocode, BODY_HTML_FIELD);

        return userModel == null ? template : TemplateEngine.replaceTemplateFields(
                userModel,
                null,
                magicLink,
                template,
                true,
                null
        );
    }

    // get email subject
    public static String getUserOldDeviceAlertSubject(String isocode) {
        if (isocode == null) {
            isocode = "fr";
        }
        // The "fr" label shares the default branch, so only "en" produces English; any other code,
        // such as "de", gets the French-branch text. These alert texts are fixed here and go
        // through neither the JSON defaults nor TemplateEngine.
        switch (isocode) {
            case "fr":
            default:
                return "TODO FR Console de Gestion Olvid : Old Device Alert";

            case "en":
                return "Olvid Management Console: Old Device Alert";
        }
    }

    // get email body text
    public static String getUserOldDeviceAlertBodyText(String isocode, String username, String displayName) {
        if (isocode == null) {
            isocode = "fr";
        }

        switch (isocode) {
            case "fr":
            default:
                // Plain text concatenates username and displayName as given. Java string
                // concatenation turns a null into the word "null".
                return "TODO FR Hello " + username + "!\n\n" +
                        "TODO FR Your device " + displayName +
                        " has on old device sync.\n" +
                        "Respectueusement,\n\n" +
                        "-- La Console de Gestion Olvid";

            case "en":
                return "Hello " + username + "!\n\n" +
                        "Your device " + displayName +
                        " has on old device sync.\n" +
                        "Regards,\n\n" +
                        "-- The Olvid Management Console";
        }
    }

    // get email body html
    public static String getUserOldDeviceAlertBodyHTML(String isocode, String username, String displayName) {
        if (isocode == null) {
            isocode = "fr";
        }

        switch (isocode) {
            case "fr":
            default:
                // The HTML alert escapes both values with escapeHtml3, so a display name like "Tom
                // & Co" is written as "Tom &amp; Co".
                return "<p>TODO FR Bonjour " + StringEscapeUtils.escapeHtml3(username) + " !</p>" +
                        "<p>Your device: <strong>" + StringEscapeUtils.escapeHtml3(displayName)
                        + "</strong> has on old device sync.</p>" +
                        "<p>Respectueusement,</p>" +
                        "<p>-- La Console de Gestion Olvid</p>";

            case "en":
                return "<p>Hello " + StringEscapeUtils.escapeHtml3(username) + "!</p>" +
                        "<p>Your device: <strong>" + StringEscapeUtils.escapeHtml3(displayName)
                        + "</strong> has on old device sync.</p>" +
                        "<p>Regards,</p>" +
                        "<p>-- The Olvid Management Console</p>";
        }
    }
    // get email subject
    public static String getUserUnknownDeviceAlertSubject(String isocode) {
        if (isocode == null) {
            isocode = "fr";
        }
        // Same language rule as the old-device alert: only "en" selects English.
        switch (isocode) {
            case "fr":
            default:
                return "TODO FR Console de Gestion Olvid : Unknown Device Alert";

            case "en":
                return "Olvid Management Console: Unknown Device Alert";
        }
    }

    // get email body text
    public static String getUserUnknownDeviceAlertBodyText(String isocode, String username, String displayName) {
        if (isocode == null) {
            isocode = "fr";
        }

        switch (isocode) {
            case "fr":
            default:
                return "TODO FR Hello " + username + "!\n\n" +
                        "Your device " + displayName +
                        " is not known by our service.\n" +
                        "S'il vous plait, Contactez nous pour que nous puissions le passer \u00e0 : connu\n" +
                        "Respectueusement,\n\n" +
                        "-- La Console de Gestion Olvid";

            case "en":
                return "Hello " + username + "!\n\n" +
                        "Your device " + displayName +
                        " is not known by our service.\n" +
                        "Please, Contact us for set is : known\n" +
                        "Regards,\n\n" +
                        "-- The Olvid Management Console";
        }
    }

    // get email body html
    public static String getUserUnknownDeviceAlertBodyHTML(String isocode, String username, String displayName) {
        if (isocode == null) {
            isocode = "fr";
        }

        // In both branches, username and displayName are escaped before being placed in the
        // markup.
        switch (isocode) {
            case "fr":
            default:
                return "<p>TODO FR Bonjour " + StringEscapeUtils.escapeHtml3(username) + " !</p>" +
                        "<p>Your device: <strong>" + StringEscapeUtils.escapeHtml3(displayName)
                        + "</strong> is not known by our service.</p>" +
                        "<p>S'il vous plait, Contactez nous pour que nous puissions le passer \u00e0 : connu </p>" +
                        "<p>Respectueusement,</p>" +
                        "<p>-- La Console de Gestion Olvid</p>";

            case "en":
                return "<p>Hello " + StringEscapeUtils.escapeHtml3(username) + "!</p>" +
                        "<p>Your device: <strong>" + StringEscapeUtils.escapeHtml3(displayName)
                        + "</strong> is not known by our service.</p>" +
                        "<p>Please, Contact us for set is : known </p>" +
                        "<p>Regards,</p>" +
                        "<p>-- The Olvid Management Console</p>";
        }
    }



    /**
     * Stateless helper that replaces the placeholders listed below with per-message values.
     */
    static public class TemplateEngine {
        /*
            Wildcards:
                [[username]]    User username. (Implemented)
                [[first_name]]  User first name. (Implemented)
                [[last_name]]   User last name. (Implemented)
                [[full_name]]   User full name. If first and last name are defined they are separated by a single space
                                (e.g. "First Last"). If only one is defined only that one is used. (Implemented)
                [[email]]       User email. (Implemented)
                [[password]]    New password for setting new user. (Implemented)
                [[link]]        Magic link for email authentication. (Implemented)
                [[config_link]] Configuration link. (Implemented)
        */

        enum TemplateField {
            /**
             * Each constant's value is the exact marker text searched for in a template.
             * replaceTemplateFields walks the constants in this declaration order.
             */
            USERNAME("[[username]]"),
            FIRST_NAME("[[first_name]]"),
            LAST_NAME("[[last_name]]"),
            FULL_NAME("[[full_name]]"),
            EMAIL("[[email]]"),
            PASSWORD("[[password]]"),
            LINK("[[link]]"),
            CONFIG_LINK("[[config_link]]");

            public final String value;
            TemplateField(String value) {
                this.value = value;
            }
        }
 
        /**
         * Returns templateText with each known placeholder replaced by its value, using
         * String.replace, which swaps every literal occurrence without regex. A placeholder whose
         * value is null, or whose user is null, is left as is. So a call with only a user fills
         * the name and email markers and leaves [[password]], [[link]] and [[config_link]] intact.
         * When isHtml is true, each value passes through escapeHtml3 first.
         */
        public static String replaceTemplateFields(
                UserModel userModel, 
                String password,
                String magicLink, 
                String templateText, 
                boolean isHtml, 
                String configLink) {

            String out = templateText;

            // Example: template "Hi [[username]], code [[password]]" with username "ann" and
            // password "k7" becomes "Hi ann, code k7" after the USERNAME and PASSWORD passes.
            for (TemplateField field : TemplateField.values()) {
                switch (field) {
                    case USERNAME -> {
                        // Username, first name, last name and email each replace their marker only
                        // when the user and that value are non-null.
                        if (userModel != null && userModel.getUsername() != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(userModel.getUsername()) : userModel.getUsername()
                            );
                        }
                    }
                    case FIRST_NAME -> {
                        // Unlike the full-name case, only null is checked here, so an empty first
                        // name replaces [[first_name]] with nothing.
                        if (userModel != null && userModel.getFirstName() != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(userModel.getFirstName()) : userModel.getFirstName()
                            );
                        }
                    }
                    case LAST_NAME -> {
                        if (userModel != null && userModel.getLastName() != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(userModel.getLastName()) : userModel.getLastName()
                            );
                        }
                    }
                    case FULL_NAME -> {
                        if (userModel != null) {
                            String fullName;
                            // Blank means empty or whitespace only. Example: first "Ann" and last
                            // "Lee" give "Ann Lee"; first "  " and last "Lee" give "Lee"; first
                            // "Ann" and last "" give "Ann". When the first name is blank, the last
                            // name is used even if it is null or blank, and a null result leaves
                            // [[full_name]] unchanged.
                            if (userModel.getFirstName() == null || userModel.getFirstName().isBlank()) {
                                fullName = userModel.getLastName();
                            } else if (userModel.getLastName() == null || userModel.getLastName().isBlank()) {
                                fullName = userModel.getFirstName();
                            } else {
                                fullName = userModel.getFirstName() + " " + userModel.getLastName();
                            }
                            if (fullName != null) {
                                out = out.replace(
                                        field.value,
                                        isHtml ?
                                            StringEscapeUtils.escapeHtml3(fullName) : fullName
                                );
                            }
                        }
                    }
                    case EMAIL -> {
                        if (userModel != null && userModel.getEmail() != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(userModel.getEmail()) : userModel.getEmail()
                            );
                        }
                    }
                    // The password, link and configuration link do not depend on userModel, so
                    // they are substituted even when the user is null.
                    case PASSWORD -> {
                        if (password != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(password) : password
                            );
                        }
                    }
                    // The marker [[link]] does not occur inside [[config_link]], so replacing it
                    // here leaves [[config_link]] intact for its own pass.
                    case LINK -> {
                        if (magicLink != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(magicLink) : magicLink
                            );
                        }
                    }
                    case CONFIG_LINK -> {
                        if (configLink != null) {
                            out = out.replace(
                                    field.value,
                                    isHtml ?
                                        StringEscapeUtils.escapeHtml3(configLink) : configLink
                            );
                        }
                    }
                }
            }
            return out;
        }
    }
}
