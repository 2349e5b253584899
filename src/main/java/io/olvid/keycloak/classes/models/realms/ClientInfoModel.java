/*
 * Holds one client of a realm as id, name and configuration link for JSON exchange, skipping
 * unknown keys. RealmConfigModel holds a list of these. Equality covers all three fields, so the
 * list's equality depends on this one.
 */
package io.olvid.keycloak.classes.models.realms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A client of a realm with the configuration link that points at it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientInfoModel {
    /**
     * The client's internal id, kept apart from name.
     */
    @JsonProperty("id")
    String id;

    /**
     * The client's clientId, compared with RealmConfigModel.olvidClient.
     */
    @JsonProperty("name")
    String name;

    @JsonProperty("configLink")
    String configLink;

    /**
     * Empty constructor for Jackson.
     */
    public ClientInfoModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfigLink() {
        return configLink;
    }

    public void setConfigLink(String configLink) {
        this.configLink = configLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientInfoModel that = (ClientInfoModel) o;
        // The null-safe comparison means two entries that both lack a configLink still match.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(configLink, that.configLink);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return Objects.hash(id, name, configLink);
    }

    @Override
    public String toString() {
        return "ClientInfoModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", configLink='" + configLink + '\'' +
                '}';
    }
}
