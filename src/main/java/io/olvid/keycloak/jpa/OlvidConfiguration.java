package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * One named setting of a realm. Plugin-wide settings are stored under the realm id "master".
 */
@NamedQueries({
        @NamedQuery(name = "OlvidConfiguration.getConfiguration", query = "SELECT oc FROM OlvidConfiguration oc WHERE oc.realmId = :realmId AND oc.name = :name"),
        @NamedQuery(name = "OlvidConfiguration.getRealmIdsForApiKey", query = "SELECT oc.realmId FROM OlvidConfiguration oc WHERE oc.name = 'serverKeycloakApiKey' AND oc.value = :apiKey"),
        @NamedQuery(name = "OlvidConfiguration.cleanUselessConfiguration", query = "DELETE FROM OlvidConfiguration oc WHERE oc.realmId NOT IN :realmIds"),
})
@Entity
@Table(name = "OLVID_CONFIGURATION")
public class OlvidConfiguration {

    @Id
    @Column(name = "ID")
    private String id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "VALUE")
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "OlvidConfiguration{" +
                "id='" + id + '\'' +
                ", realmId='" + realmId + '\'' +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
