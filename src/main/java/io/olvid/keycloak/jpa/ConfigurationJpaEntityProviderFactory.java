package io.olvid.keycloak.jpa;

import io.olvid.keycloak.timer.CronScheduler;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.utils.PostMigrationEvent;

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
        // the jobs start once Keycloak has started and migrated (the Olvid tables exist by then)
        factory.register(event -> {
            if (event instanceof PostMigrationEvent) {
                CronScheduler.start(((PostMigrationEvent) event).getFactory());
            }
        });
    }

    @Override
    public void close() {
        CronScheduler.stop();
    }

    @Override
    public String getId() {
        return ID;
    }
}
