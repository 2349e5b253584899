package io.olvid.keycloak.jpa;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class ConfigurationJpaEntityProviderFactory implements JpaEntityProviderFactory {
    // Must equal ConfigurationJpaEntityProvider.getFactoryId().
    public static final String ID = "olvid-configuration-entity-provider";

    @Override
    public JpaEntityProvider create(KeycloakSession session) {
        return new ConfigurationJpaEntityProvider();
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
        return ID;
    }
}
