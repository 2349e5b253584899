package io.olvid.keycloak.rest.api.apiModelsDevices.listUsers.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListUsersPayloadModel {
    /**
     * Null lists every user; otherwise only users created strictly after it.
     */
    @JsonProperty(Constants.LIST_USERS_REQUEST_TIMESTAMP)
    public Long timestamp;
}
