package io.olvid.keycloak.datatypes.crypto.keys;

import io.olvid.keycloak.datatypes.crypto.Suite;
import io.olvid.keycloak.datatypes.encoder.DecodingException;

import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC public key for signature verification.
 * <p>
 * Byte layout: 1 byte Suite algorithm id (0x00 secp256r1/SHA-256, 0x01 curve25519/SHA-512), then
 * the SEC1 encoding of the point on that curve: 0x04 || x || y (65 bytes) or, compressed,
 * 0x02/0x03 || x (33 bytes), coordinates unsigned big-endian on 32 bytes. This is what
 * BouncyCastle's {@code ECPoint.getEncoded(false)} / {@code getEncoded(true)} writes. The point
 * must be on the curve, in the subgroup of the base point, and not the point at infinity.
 */
public class SignaturePublicKey {
    private final byte algorithmId;
    private final ECPoint point;

    private SignaturePublicKey(byte algorithmId, ECPoint point) {
        this.algorithmId = algorithmId;
        this.point = point;
    }

    public static SignaturePublicKey of(byte[] keyBytes) throws DecodingException {
        if (keyBytes == null || keyBytes.length < 2) {
            throw new DecodingException("public key too short");
        }
        X9ECParameters curveParameters = Suite.getCurveParameters(keyBytes[0]);
        if (curveParameters == null) {
            throw new DecodingException("unknown public key algorithm " + keyBytes[0]);
        }
        ECPoint point;
        try {
            point = curveParameters.getCurve().decodePoint(Arrays.copyOfRange(keyBytes, 1, keyBytes.length));
        } catch (RuntimeException e) {
            throw new DecodingException("invalid public key point");
        }
        if (point.isInfinity() || !point.isValid()) {
            throw new DecodingException("invalid public key point");
        }
        return new SignaturePublicKey(keyBytes[0], point.normalize());
    }

    public byte getAlgorithmId() {
        return algorithmId;
    }

    public ECPoint getPoint() {
        return point;
    }
}
