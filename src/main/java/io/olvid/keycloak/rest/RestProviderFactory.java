/*
 * Registers the plugin's REST endpoints with Keycloak as a realm resource provider factory. For
 * each Keycloak session, create builds a RestProvider bound to that session and to its JPA
 * EntityManager. init, postInit and close do nothing, so the factory itself keeps no state between
 * sessions.
 */
package io.olvid.keycloak.rest;

import jakarta.persistence.EntityManager;

import org.keycloak.Config;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class RestProviderFactory implements RealmResourceProviderFactory {
    /**
     * Identifier this factory is registered under; the routes are served at
     * /realms/{realm}/olvid-rest/...
     */
    public static final String ID = "olvid-rest";

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        // Each provider uses its own session's JPA entity manager.
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
        // A new provider is built on each call, so no EntityManager is shared across sessions.
        return new RestProvider(session, em);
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
        // Must match the ID used in the route path, since Keycloak looks the factory up by this
        // value.
        return ID;
    }
}
