/*
 * Holds one error code whose string value repeats its constant name.
 */
package io.olvid.keycloak.classes.constants;

public class ErrorResponseConstants {
    public static final String ERROR_CODE_OPERATION_ALREADY_PROCESSING = "ERROR_CODE_OPERATION_ALREADY_PROCESSING";
}
