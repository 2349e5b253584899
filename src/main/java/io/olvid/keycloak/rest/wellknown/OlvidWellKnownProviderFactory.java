/*
 * Registers a Keycloak well-known provider under a fixed id and builds an OlvidWellKnownProvider
 * for each session. The factory keeps no state, so its lifecycle hooks do nothing.
 */
package io.olvid.keycloak.rest.wellknown;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.wellknown.WellKnownProvider;
import org.keycloak.wellknown.WellKnownProviderFactory;

public class OlvidWellKnownProviderFactory implements WellKnownProviderFactory {
    /**
     * Identifier this factory is registered under, served at /realms/{realm}/.well-known/olvid-configuration.
     */
    public static final String ID = "olvid-configuration";

    @Override
    public WellKnownProvider create(KeycloakSession session) {
        // A new provider is built on each call and bound to the given session, so nothing is
        // shared between requests.
        return new OlvidWellKnownProvider(session);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        // Keycloak matches this id against the well-known path, so changing ID moves the endpoint.
        return ID;
    }
}
