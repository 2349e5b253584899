package io.olvid.keycloak.datatypes.crypto;

import io.olvid.keycloak.datatypes.crypto.keys.SignaturePublicKey;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * The signature algorithms a public key can name in its first byte (see SignaturePublicKey). Each
 * id fixes both the curve and the hash, and so the signature length:
 * <ul>
 *     <li>0x00: EC-SDSA on secp256r1 (NIST P-256) with SHA-256, 64-byte signatures</li>
 *     <li>0x01: EC-SDSA on Curve25519 in short Weierstrass form (BouncyCastle
 *     {@code CustomNamedCurves.getByName("curve25519")}) with SHA-512, 96-byte signatures</li>
 * </ul>
 */
public class Suite {
    public static final byte EC_SDSA_SECP256R1_SHA256 = 0x00;
    public static final byte EC_SDSA_CURVE25519_SHA512 = 0x01;

    private static final X9ECParameters SECP256R1 = CustomNamedCurves.getByName("secp256r1");
    private static final X9ECParameters CURVE25519 = CustomNamedCurves.getByName("curve25519");

    /**
     * Returns the curve of an algorithm id, or null for an unknown id.
     */
    public static X9ECParameters getCurveParameters(byte algorithmId) {
        switch (algorithmId) {
            case EC_SDSA_SECP256R1_SHA256:
                return SECP256R1;
            case EC_SDSA_CURVE25519_SHA512:
                return CURVE25519;
            default:
                return null;
        }
    }

    /**
     * Returns the JCA name of the hash of an algorithm id, or null for an unknown id.
     */
    public static String getHashAlgorithm(byte algorithmId) {
        switch (algorithmId) {
            case EC_SDSA_SECP256R1_SHA256:
                return "SHA-256";
            case EC_SDSA_CURVE25519_SHA512:
                return "SHA-512";
            default:
                return null;
        }
    }

    /**
     * The key was checked when it was decoded, so its algorithm id is always a known one.
     */
    public static Signature getSignature(SignaturePublicKey publicKey) {
        byte algorithmId = publicKey.getAlgorithmId();
        return new Signature(algorithmId, getCurveParameters(algorithmId), getHashAlgorithm(algorithmId));
    }
}
