/*
 * Typed view of a magic-token credential split across two JSON strings: the credential data holds
 * an optional expiry timestamp and the secret data holds the random token. The constructor parses
 * both into final holder fields, which the getters and isTokenStillValid read. generateNewToken
 * builds fresh JSON for a new credential, and createFromCredentialModel rewraps a stored one.
 */
package io.olvid.keycloak.credentials;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.UUID;

import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class MagicTokenModel extends CredentialModel {
    public static final String TYPE = "olvid-magic-token";
    private final MagicTokenModelData magicTokenModelData;
    private final MagicTokenModelSecretData magicTokenModelSecretData;

    MagicTokenModel(String id, Long createdDate, String credentialData, String secretData) {
        setType(TYPE);
        setId(id);
        setCreatedDate(createdDate);
        setCredentialData(credentialData);
        try {
            // If either JSON string fails to parse, a RuntimeException is thrown, so no model is
            // ever built half-parsed.
            this.magicTokenModelData  = JsonSerialization.readValue(credentialData, MagicTokenModelData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        setSecretData(secretData);
        try {
            this.magicTokenModelSecretData  = JsonSerialization.readValue(secretData, MagicTokenModelSecretData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * A null expiration gives a token that never expires; the value is compared with
     * System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public static MagicTokenModel generateNewToken(Long expirationTimestamp) {
        String data;
        try {
            data = JsonSerialization.writeValueAsString(new MagicTokenModelData(expirationTimestamp));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String secretData;
        try {
            secretData = JsonSerialization.writeValueAsString(new MagicTokenModelSecretData(UUID.randomUUID().toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The credential id and the token are independent random UUIDs; the creation date is the
        // current time in milliseconds.
        return new MagicTokenModel(UUID.randomUUID().toString(), System.currentTimeMillis(), data, secretData);
    }

    public static MagicTokenModel createFromCredentialModel(CredentialModel credentialModel) {
        return new MagicTokenModel(credentialModel.getId(), credentialModel.getCreatedDate(), credentialModel.getCredentialData(), credentialModel.getSecretData());
    }

    public boolean isTokenStillValid() {
        // The comparison is strict, so a token is already invalid in the millisecond it expires;
        // e.g. expiry 2000 is valid at 1999 and invalid at 2000.
        return magicTokenModelData.expirationTimestamp == null || magicTokenModelData.expirationTimestamp > System.currentTimeMillis();
    }

    public String getToken() {
        return magicTokenModelSecretData.magicToken;
    }


    /**
     * Unknown keys are ignored when reading; Jackson fills the public field through the no-arg
     * constructor.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicTokenModelData {
        public Long expirationTimestamp;

        public MagicTokenModelData() {
        }
        public MagicTokenModelData(Long expirationTimestamp) {
            this.expirationTimestamp = expirationTimestamp;
        }
    }

    /**
     * Holds only the token, so the secret data carries nothing but the token while the expiry
     * stays in the credential data.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicTokenModelSecretData {
        public String magicToken;
        public MagicTokenModelSecretData() {
        }
        public MagicTokenModelSecretData(String magicToken) {
            this.magicToken = magicToken;
        }
    }
}
