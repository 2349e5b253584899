package io.olvid.keycloak.rest;

import java.text.Normalizer;

import org.keycloak.models.GroupModel;
import org.keycloak.models.UserModel;

import io.olvid.keycloak.classes.constants.Constants;

public class Utils {

    /**
     * First value of a user attribute, or null when the user has none.
     */
    public static String getUserAttribute(UserModel user, String name) {
        return user.getFirstAttribute(name);
    }

    /**
     * Sets a single-valued user attribute; a null value removes the attribute.
     */
    public static void setUserAttribute(UserModel user, String name, String value) {
        if (value == null) {
            user.removeAttribute(name);
        } else {
            user.setSingleAttribute(name, value);
        }
    }

    public static String getGroupAttribute(GroupModel group, String name) {
        return group.getFirstAttribute(name);
    }

    public static void setGroupAttribute(GroupModel group, String name, String value) {
        if (value == null) {
            group.removeAttribute(name);
        } else {
            group.setSingleAttribute(name, value);
        }
    }

    public static boolean isBotUser(UserModel user) {
        return getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IS_BOT) != null;
    }

    public static boolean isUnboundUser(UserModel user) {
        return getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_UNBOUND) != null;
    }

    public static boolean isOlvidGroup(GroupModel group) {
        return "true".equals(getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_OLVID_GROUP));
    }

    public static String emptyStringOrTrim(String value) {
        return value == null ? "" : value.trim();
    }

    public static String nullOrTrim(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Strips diacritics and keeps the case: "Éric" becomes "Eric".
     */
    public static String unAccent(String value) {
        if (value == null) {
            return null;
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
