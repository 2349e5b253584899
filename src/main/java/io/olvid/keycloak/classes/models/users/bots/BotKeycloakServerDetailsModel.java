/*
 * Holds the realm URL of a bot's Keycloak settings as the single Jackson property "server", with
 * equality, hashing and the string form based on that value alone.
 */
package io.olvid.keycloak.classes.models.users.bots;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Keycloak part of a bot configuration.
 */
public class BotKeycloakServerDetailsModel {
    /**
     * Realm URL.
     */
    @JsonProperty("server")
    String server;

    /**
     * No ignoreUnknown is declared on this class, so with a default ObjectMapper an unknown key
     * makes reading fail.
     */
    public BotKeycloakServerDetailsModel() {
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BotKeycloakServerDetailsModel that = (BotKeycloakServerDetailsModel) o;
        return Objects.equals(server, that.server);
    }

    @Override
    public int hashCode() {
        return Objects.hash(server);
    }

    @Override
    public String toString() {
        return "BotKeycloakServerDetailsModel{" +
                "server='" + server + '\'' +
                '}';
    }
}
