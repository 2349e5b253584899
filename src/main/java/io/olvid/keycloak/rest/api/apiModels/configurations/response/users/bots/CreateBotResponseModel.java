/*
 * Carries one configuration URL back to the client as JSON, with Jackson writing it under the key
 * configurationUrl. Equality and hashing depend only on that URL, so two instances holding the
 * same string, or both holding null, are equal.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.users.bots;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CreateBotResponseModel {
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
        CreateBotResponseModel that = (CreateBotResponseModel) o;
        // Reads through the getter rather than the field. Objects.equals treats two null URLs as
        // equal.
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
