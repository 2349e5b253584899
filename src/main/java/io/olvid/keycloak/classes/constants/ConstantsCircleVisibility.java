package io.olvid.keycloak.classes.constants;

/**
 * Visibility values of a circle visibility rule.
 */
public class ConstantsCircleVisibility {
    public static final String VISIBILITY_NO = "NO";
    public static final String VISIBILITY_SEE_CONTACT = "SEE_CONTACT";

    /**
     * Returns the value when it is a known visibility, otherwise "NO" (null and "" included).
     */
    public static String sanitizeVisibility(String visibility) {
        if (VISIBILITY_SEE_CONTACT.equals(visibility)) {
            return VISIBILITY_SEE_CONTACT;
        }
        return VISIBILITY_NO;
    }
}
