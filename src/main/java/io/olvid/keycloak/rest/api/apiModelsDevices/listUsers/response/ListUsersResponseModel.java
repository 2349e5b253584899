package io.olvid.keycloak.rest.api.apiModelsDevices.listUsers.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.OlvidUserDetails;

import java.util.List;

public class ListUsersResponseModel {
    @JsonProperty(Constants.LIST_USERS_RESPONSE_USERS)
    public List<OlvidUserDetails> users;

    /**
     * The server time taken before the query, for the client's next request.
     */
    @JsonProperty(Constants.LIST_USERS_RESPONSE_TIMESTAMP)
    public long timestamp;
}
