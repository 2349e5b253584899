/*
 * Carries the JSON body for a bot: a server string, Keycloak server details and a magic
 * configuration link, each under its own key. It has no logic beyond accessors. equals and
 * hashCode cover all three fields and therefore depend on the equals and hashCode of
 * BotKeycloakServerDetailsModel and MagicKeycloakConfigurationLink.
 */
package io.olvid.keycloak.classes.models.users.bots;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.rest.ConfigurationLinkHelper;

import java.util.Objects;

public class BotTokenModel {
    @JsonProperty("server")
    String server;

    @JsonProperty("keycloak")
    BotKeycloakServerDetailsModel keycloak;

    @JsonProperty("magic")
    ConfigurationLinkHelper.MagicKeycloakConfigurationLink magic;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public BotKeycloakServerDetailsModel getKeycloak() {
        return keycloak;
    }

    public void setKeycloak(BotKeycloakServerDetailsModel keycloak) {
        this.keycloak = keycloak;
    }

    public ConfigurationLinkHelper.MagicKeycloakConfigurationLink getMagic() {
        return magic;
    }

    public void setMagic(ConfigurationLinkHelper.MagicKeycloakConfigurationLink magic) {
        this.magic = magic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BotTokenModel that = (BotTokenModel) o;
        return Objects.equals(getServer(), that.getServer()) && Objects.equals(getKeycloak(), that.getKeycloak()) && Objects.equals(getMagic(), that.getMagic());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getServer(), getKeycloak(), getMagic());
    }

    @Override
    public String toString() {
        // magic is a nested object, yet it is printed between single quotes like the server
        // string, so its own toString text appears quoted.
        return "BotTokenModel{" + "server='" + server + '\'' + ", keycloak=" + keycloak + ", magic='" + magic + '\'' + '}';
    }


}
