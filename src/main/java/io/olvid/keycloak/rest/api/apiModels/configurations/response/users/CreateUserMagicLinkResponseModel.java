/*
 * Returns to the client the configuration URL produced for a user's magic link, serialized under
 * the configurationUrl key.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CreateUserMagicLinkResponseModel {

    @JsonProperty("configurationUrl")
    String configurationUrl;

    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateUserMagicLinkResponseModel that = (CreateUserMagicLinkResponseModel) o;
        // Equality and the hash below depend only on configurationUrl, read through the getter;
        // Objects handles null, so two instances with no URL are equal and hash alike.
        return Objects.equals(getConfigurationUrl(), that.getConfigurationUrl());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getConfigurationUrl());
    }

    @Override
    public String toString() {
        return "CreateUserMagicLinkResponseModel{" +
                "configurationUrl='" + configurationUrl + '\'' +
                '}';
    }
}
