/*
 * Wraps a Keycloak signer chosen for one realm and forwards every SignatureSignerContext call to
 * it unchanged. createForRealm is the only way to build one. It tries the configured kid first,
 * then the realm's active key for its default algorithm, then RS256. It checks each candidate with
 * isUsableForSigning and builds the EC, OKP or RSA signer matching the key type. A null result
 * means no key passed or an exception occurred, so callers must handle null before signing.
 */
package io.olvid.keycloak.datatypes;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import jakarta.persistence.EntityManager;

import java.security.cert.X509Certificate;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.ECDSASignatureSignerContext;
import org.keycloak.crypto.KeyType;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.ServerEdDSASignatureSignerContext;
import org.keycloak.crypto.SignatureException;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * Signs Olvid payloads (user details, group blobs, revocations...) with one of the realm's own
 * asymmetric signing keys, so that the JWS header kid names a key of the realm that Verify and the
 * clients can find again. HMAC keys are never used: clients could not check them.
 */
public class OlvidUserDetailsSignatureSignerContext implements SignatureSignerContext {
    protected static final Logger logger = Logger.getLogger(OlvidUserDetailsSignatureSignerContext.class);

    /**
     * Set once at construction; JWSBuilder reads its kid and algorithm for the header and its sign
     * method for the signature.
     */
    private final SignatureSignerContext delegate;

    private OlvidUserDetailsSignatureSignerContext(SignatureSignerContext delegate) {
        this.delegate = delegate;
    }

    /**
     * Uses the key whose kid is the realm's "keyChoosen" configuration when it is set and usable,
     * else the realm's active signing key for its default algorithm (RS256 when none). Returns null
     * when the realm has no usable key.
     */
    public static OlvidUserDetailsSignatureSignerContext createForRealm(KeycloakSession session, EntityManager em, RealmModel realm) {
        try {
            KeyWrapper key = null;
            String chosenKid = OlvidConfigurationDao.getStringConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_KEY_ID);
            if (chosenKid != null && !chosenKid.isBlank()) {
                // Scans every key of the realm, so any key with an enabled status and a private
                // key can be chosen, not only the active one; the first match wins, and the
                // configured kid is trimmed only for this comparison.
                key = session.keys().getKeysStream(realm)
                        .filter(k -> chosenKid.trim().equals(k.getKid()) && isUsableForSigning(k))
                        .findFirst()
                        .orElse(null);
                // A configured kid that matches no usable key is not fatal: the fallback below
                // still runs.
                if (key == null) {
                    logger.warn("Chosen signing key " + chosenKid + " not found or not usable in realm " + realm.getName() + ", using the active key");
                }
            }
            if (key == null) {
                // Example: a realm whose default is ES256 but holds only an RSA key finds no ES256
                // key, so the second lookup returns the RS256 key.
                String algorithm = realm.getDefaultSignatureAlgorithm();
                if (algorithm == null || algorithm.isBlank()) {
                    algorithm = Algorithm.RS256;
                }
                key = getActiveKey(session, realm, algorithm);
                if (key == null && !Algorithm.RS256.equals(algorithm)) {
                    key = getActiveKey(session, realm, Algorithm.RS256);
                }
            }
            if (key == null) {
                logger.warn("No usable signing key in realm " + realm.getName());
                return null;
            }
            // createSigner can throw SignatureException; the catch below turns it, like any other
            // exception, into null.
            return new OlvidUserDetailsSignatureSignerContext(createSigner(key));
        } catch (Exception e) {
            logger.warn("Unable to create signature context for realm " + realm.getName(), e);
            return null;
        }
    }

    private static KeyWrapper getActiveKey(KeycloakSession session, RealmModel realm, String algorithm) {
        try {
            // The returned key is still checked, because an active key may lack a private key or
            // have an unsupported type.
            KeyWrapper key = session.keys().getActiveKey(realm, KeyUse.SIG, algorithm);
            return isUsableForSigning(key) ? key : null;
        } catch (RuntimeException e) {
            // no active key for this algorithm
            return null;
        }
    }

    private static boolean isUsableForSigning(KeyWrapper key) {
        // Requires signature use, an enabled status, a private key and an RSA, EC or OKP type, so
        // an OCT (HMAC) key fails the type test.
        return key != null
                && KeyUse.SIG.equals(key.getUse())
                && key.getStatus() != null && key.getStatus().isEnabled()
                && key.getPrivateKey() != null
                && (KeyType.RSA.equals(key.getType()) || KeyType.EC.equals(key.getType()) || KeyType.OKP.equals(key.getType()));
    }

    private static SignatureSignerContext createSigner(KeyWrapper key) throws SignatureException {
        // Covers the types that isUsableForSigning admits: EC and OKP get their own signers, and
        // RSA falls to the default branch.
        switch (key.getType()) {
            case KeyType.EC:
                return new ECDSASignatureSignerContext(key);
            case KeyType.OKP:
                return new ServerEdDSASignatureSignerContext(key);
            default:
                return new AsymmetricSignatureSignerContext(key);
        }
    }

    @Override
    public String getKid() {
        // Every override forwards to the same delegate, so the kid in the header names the key
        // that produced the signature.
        return delegate.getKid();
    }

    @Override
    public String getAlgorithm() {
        return delegate.getAlgorithm();
    }

    @Override
    public String getHashAlgorithm() {
        return delegate.getHashAlgorithm();
    }

    @Override
    public byte[] sign(byte[] data) throws SignatureException {
        return delegate.sign(data);
    }

    @Override
    public List<X509Certificate> getCertificateChain() {
        return delegate.getCertificateChain();
    }
}
