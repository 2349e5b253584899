package io.olvid.keycloak.datatypes.encoder;

/**
 * Thrown when bytes do not hold the Encoded value that was asked for: wrong type byte, a length
 * that overruns or leaves trailing bytes, or an invalid payload.
 */
public class DecodingException extends Exception {
    public DecodingException(String message) {
        super(message);
    }
}
