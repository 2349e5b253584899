/*
 * Gives each Keycloak session its own DirectAuthTokenCredentialProvider, registered under the same
 * id as the credential type that provider handles.
 */
package io.olvid.keycloak.credentials;

import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class DirectAuthTokenCredentialProviderFactory implements CredentialProviderFactory<DirectAuthTokenCredentialProvider> {
    @Override
    public DirectAuthTokenCredentialProvider create(KeycloakSession keycloakSession) {
        return new DirectAuthTokenCredentialProvider(keycloakSession);
    }

    @Override
    public String getId() {
        return DirectAuthTokenModel.TYPE;
    }
}
