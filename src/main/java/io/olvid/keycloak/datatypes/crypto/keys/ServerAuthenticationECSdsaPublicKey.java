package io.olvid.keycloak.datatypes.crypto.keys;

import io.olvid.keycloak.datatypes.encoder.DecodingException;

/**
 * The key an identity proves itself with to the server (getSession challenge). It is an EC-SDSA
 * key, with the byte layout of SignaturePublicKey.
 */
public class ServerAuthenticationECSdsaPublicKey {
    private final SignaturePublicKey signaturePublicKey;

    private ServerAuthenticationECSdsaPublicKey(SignaturePublicKey signaturePublicKey) {
        this.signaturePublicKey = signaturePublicKey;
    }

    public static ServerAuthenticationECSdsaPublicKey of(byte[] keyBytes) throws DecodingException {
        return new ServerAuthenticationECSdsaPublicKey(SignaturePublicKey.of(keyBytes));
    }

    public SignaturePublicKey getSignaturePublicKey() {
        return signaturePublicKey;
    }
}
