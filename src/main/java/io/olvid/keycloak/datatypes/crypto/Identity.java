package io.olvid.keycloak.datatypes.crypto;

import io.olvid.keycloak.datatypes.crypto.keys.ServerAuthenticationECSdsaPublicKey;
import io.olvid.keycloak.datatypes.encoder.DecodingException;
import io.olvid.keycloak.datatypes.encoder.Encoded;

/**
 * A user's identity, as the app uploads it with putKey (the attribute olvid-identity holds its
 * Base64).
 * <p>
 * Byte layout: an Encoded list whose first item is an Encoded bytes value holding the
 * server-authentication public key (layout in SignaturePublicKey). Further items, if any, are not
 * read here.
 * Example with a P-256 key: 03 00000047 | 00 00000042 | 00 | 04 x(32) y(32).
 */
public class Identity {
    private final ServerAuthenticationECSdsaPublicKey serverAuthenticationPublicKey;

    private Identity(ServerAuthenticationECSdsaPublicKey serverAuthenticationPublicKey) {
        this.serverAuthenticationPublicKey = serverAuthenticationPublicKey;
    }

    public static Identity of(byte[] identityBytes) throws DecodingException {
        Encoded[] list = new Encoded(identityBytes).decodeList();
        if (list.length < 1) {
            throw new DecodingException("empty identity");
        }
        return new Identity(ServerAuthenticationECSdsaPublicKey.of(list[0].decodeBytes()));
    }

    public ServerAuthenticationECSdsaPublicKey getServerAuthenticationPublicKey() {
        return serverAuthenticationPublicKey;
    }
}
