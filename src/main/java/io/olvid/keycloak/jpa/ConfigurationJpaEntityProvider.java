/*
 * Registers the plugin's JPA entity classes with Keycloak's JPA layer, together with the classpath
 * changelog that defines their tables and the factory id that identifies this provider.
 */
package io.olvid.keycloak.jpa;

import java.util.Arrays;
import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

public class ConfigurationJpaEntityProvider implements JpaEntityProvider {
    public ConfigurationJpaEntityProvider() {
    }

    public List<Class<?>> getEntities() {
        // Entities queried elsewhere, such as OlvidConfiguration and OlvidCircleVisibilityRules,
        // must appear in this list or the persistence unit will not manage them.
        return Arrays.asList(OlvidConfiguration.class, OlvidRevocation.class, OlvidConsoleLogs.class, OlvidGroup.class, OlvidGroupDeletion.class, OlvidGroupMemberKicked.class, OlvidUser.class, OlvidData.class, OlvidEmailTemplate.class,
                OlvidNotifications.class, OlvidCircleVisibilityRules.class, OlvidCircleVisibility.class, OlvidCircleVisibilityUser.class, OlvidUserDevice.class, OlvidLogsBackend.class, OlvidExternalLink.class);
    }

    public String getChangelogLocation() {
        return "META-INF/olvid-configuration-changelog.xml";
    }

    public String getFactoryId() {
        return "olvid-configuration-entity-provider";
    }

    public void close() {
    }
}
