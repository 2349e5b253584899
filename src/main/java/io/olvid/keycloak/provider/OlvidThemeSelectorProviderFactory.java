/*
 * Builds an OlvidThemeSelectorProvider for each Keycloak session and registers it under the id
 * "OlvidThemeSelector"; all other behaviour comes from the default factory.
 */
package io.olvid.keycloak.provider;

import jakarta.persistence.EntityManager;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.theme.DefaultThemeSelectorProviderFactory;

public class OlvidThemeSelectorProviderFactory extends DefaultThemeSelectorProviderFactory {
    public static final String ID = "OlvidThemeSelector";

    @Override
    public OlvidThemeSelectorProvider create(KeycloakSession session) {
        // The EntityManager comes from this session's JPA connection provider, and the provider
        // uses it for its configuration reads.
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
        return new OlvidThemeSelectorProvider(session, em);
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return ID;
    }
}
