package io.olvid.keycloak.datatypes.crypto;

import java.security.SecureRandom;

/**
 * Shared source of random bytes (challenges). SecureRandom is thread-safe, so one instance serves
 * every request.
 */
public class PRNGHolder {
    private static final PRNGHolder INSTANCE = new PRNGHolder();

    private final SecureRandom secureRandom = new SecureRandom();

    private PRNGHolder() {
    }

    public static PRNGHolder get() {
        return INSTANCE;
    }

    public byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
}
