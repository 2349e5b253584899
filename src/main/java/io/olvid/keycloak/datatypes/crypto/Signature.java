package io.olvid.keycloak.datatypes.crypto;

import io.olvid.keycloak.datatypes.crypto.keys.SignaturePublicKey;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * EC-SDSA verification (EC Schnorr signature, BSI TR-03111 "EC-SDSA", the variant hashing both
 * coordinates), for the curve and hash of one Suite algorithm id.
 * <p>
 * With G the base point, n its order, H the hash, d the private key and P = d*G the public key,
 * a message M is signed as:
 * <ol>
 *     <li>k random in [1, n-1], Q = k*G</li>
 *     <li>r = H(x(Q) || y(Q) || M), where x and y are the affine coordinates as unsigned big-endian
 *     byte arrays of the field length (32 bytes for both curves of Suite)</li>
 *     <li>s = (k + e*d) mod n, with e = r read as an unsigned big-endian integer; start again if
 *     s = 0</li>
 *     <li>signature = r || s, s as unsigned big-endian of the length of n (32 bytes): 32 + 32 = 64
 *     bytes with SHA-256, 64 + 32 = 96 bytes with SHA-512</li>
 * </ol>
 * Verification takes Q' = s*G - e*P and accepts if and only if H(x(Q') || y(Q') || M) equals r.
 */
public class Signature {
    private final byte algorithmId;
    private final X9ECParameters curveParameters;
    private final String hashAlgorithm;

    public Signature(byte algorithmId, X9ECParameters curveParameters, String hashAlgorithm) {
        this.algorithmId = algorithmId;
        this.curveParameters = curveParameters;
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Returns false for a key of another algorithm, a signature of the wrong length, s outside
     * [1, n-1], or a signature that does not match.
     */
    public boolean verify(SignaturePublicKey publicKey, byte[] message, byte[] signature) throws NoSuchAlgorithmException {
        if (publicKey.getAlgorithmId() != algorithmId) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
        BigInteger n = curveParameters.getN();
        int hashLength = digest.getDigestLength();
        int scalarLength = (n.bitLength() + 7) / 8;
        if (signature == null || signature.length != hashLength + scalarLength) {
            return false;
        }

        byte[] r = Arrays.copyOfRange(signature, 0, hashLength);
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, hashLength, signature.length));
        if (s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger e = new BigInteger(1, r).mod(n);

        // Q' = s*G + (n - e)*P = s*G - e*P
        ECPoint q = ECAlgorithms.sumOfTwoMultiplies(curveParameters.getG(), s, publicKey.getPoint(), n.subtract(e).mod(n)).normalize();
        if (q.isInfinity()) {
            return false;
        }
        digest.update(q.getAffineXCoord().getEncoded());
        digest.update(q.getAffineYCoord().getEncoded());
        digest.update(message);
        return MessageDigest.isEqual(digest.digest(), r);
    }
}
