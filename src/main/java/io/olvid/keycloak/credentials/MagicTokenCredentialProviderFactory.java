/*
 * Creates a MagicTokenCredentialProvider for each Keycloak session, under an id equal to the
 * magic-token credential type.
 */
package io.olvid.keycloak.credentials;

import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class MagicTokenCredentialProviderFactory implements CredentialProviderFactory<MagicTokenCredentialProvider> {
    @Override
    public MagicTokenCredentialProvider create(KeycloakSession keycloakSession) {
        return new MagicTokenCredentialProvider(keycloakSession);
    }

    @Override
    public String getId() {
        return MagicTokenModel.TYPE;
    }
}
