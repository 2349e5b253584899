/*
 * Typed view of a direct-auth-token credential whose secret data is a JSON object holding a random
 * token and an optional one-time nonce. Every construction path parses the secret JSON into the
 * nested holder class. removeMagicNonce rewrites both the holder and the secret string so the two
 * stay in step. The change reaches storage only when the caller saves the credential.
 */
package io.olvid.keycloak.credentials;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.UUID;

import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class DirectAuthTokenModel extends CredentialModel {
    public static final String TYPE = "direct-auth-token";
    /**
     * Parsed copy of the secret JSON; it must agree with getSecretData, which removeMagicNonce
     * keeps true by re-serializing.
     */
    private DirectAuthTokenModelSecretData directAuthTokenModelSecretData;

    DirectAuthTokenModel(String id, Long createdDate, String secretData) {
        setType(TYPE);
        setId(id);
        setCreatedDate(createdDate);
        setSecretData(secretData);
        try {
            // Parsing failures become unchecked exceptions, so a credential with malformed secret
            // data cannot be wrapped at all.
            this.directAuthTokenModelSecretData  = JsonSerialization.readValue(secretData, DirectAuthTokenModelSecretData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public static DirectAuthTokenModel generateNewKey() {
        String secretData;
        try {
            // The token and the nonce are fresh random UUID strings; the credential id is a third
            // one.
            secretData = JsonSerialization.writeValueAsString(new DirectAuthTokenModelSecretData(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new DirectAuthTokenModel(UUID.randomUUID().toString(), System.currentTimeMillis(), secretData);
    }

    public static DirectAuthTokenModel createFromCredentialModel(CredentialModel credentialModel) {
        // The type is forced to TYPE; only id, creation date and secret data are taken from the
        // source.
        return new DirectAuthTokenModel(credentialModel.getId(), credentialModel.getCreatedDate(), credentialModel.getSecretData());
    }

    public String getToken() {
        return directAuthTokenModelSecretData.token;
    }

    public String getMagicNonce() {
        // An empty-string nonce is treated like a missing one.
        if (directAuthTokenModelSecretData.magicNonce == null || directAuthTokenModelSecretData.magicNonce.isEmpty()) {
            return null;
        }
        return directAuthTokenModelSecretData.magicNonce;
    }

    public void removeMagicNonce() {
        // Replaces the holder, keeping the token and setting the nonce to null, then re-serializes
        // so the secret string reflects the cleared nonce.
        this.directAuthTokenModelSecretData = new DirectAuthTokenModelSecretData(this.directAuthTokenModelSecretData.token, null);
        try {
            setSecretData(JsonSerialization.writeValueAsString(this.directAuthTokenModelSecretData));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Unknown JSON keys are ignored, so secret data with extra fields still parses; Jackson reads
     * through the no-arg constructor and the public fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DirectAuthTokenModelSecretData {
        public String token;
        public String magicNonce;

        public DirectAuthTokenModelSecretData() {
        }

        public DirectAuthTokenModelSecretData(String token, String magicNonce) {
            this.token = token;
            this.magicNonce = magicNonce;
        }
    }
}
