/*
 * Picks a Keycloak verifier once, in the constructor, from the type of the wrapped key (RSA, EC or
 * OKP), and forwards each verify call to it; getKid and getAlgorithm read the wrapped key. An
 * absent delegate or null input makes verify return false instead of throwing.
 */
package io.olvid.keycloak.datatypes;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.AsymmetricSignatureVerifierContext;
import org.keycloak.crypto.ECDSASignatureVerifierContext;
import org.keycloak.crypto.KeyType;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.ServerEdDSASignatureVerifierContext;
import org.keycloak.crypto.SignatureVerifierContext;

/**
 * Checks a signature made by OlvidUserDetailsSignatureSignerContext against one realm key (active
 * or passive). Keys that cannot carry such a signature (HMAC, encryption keys, no public key)
 * never verify.
 */
public class OlvidUserDetailsSignatureVerifierContext implements SignatureVerifierContext {
    private final KeyWrapper key;
    private final SignatureVerifierContext delegate;

    public OlvidUserDetailsSignatureVerifierContext(KeyWrapper key) {
        this.key = key;
        SignatureVerifierContext verifier = null;
        // A null key, public key or type skips the switch, leaving the verifier null.
        if (key != null && key.getPublicKey() != null && key.getType() != null) {
            switch (key.getType()) {
                case KeyType.RSA:
                    verifier = new AsymmetricSignatureVerifierContext(key);
                    break;
                case KeyType.EC:
                    verifier = new ECDSASignatureVerifierContext(key);
                    break;
                case KeyType.OKP:
                    verifier = new ServerEdDSASignatureVerifierContext(key);
                    break;
                default:
                    break;
            }
        }
        // Null here also covers any key type outside the three cases, such as HMAC keys.
        this.delegate = verifier;
    }

    @Override
    public String getKid() {
        // Null-safe, since the constructor accepts a null key.
        return key == null ? null : key.getKid();
    }

    @Override
    public String getAlgorithm() {
        return key == null ? null : key.getAlgorithmOrDefault();
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) throws VerificationException {
        // Checked here so the delegate is never handed null data or a null signature.
        if (delegate == null || data == null || signature == null) {
            return false;
        }
        return delegate.verify(data, signature);
    }
}
