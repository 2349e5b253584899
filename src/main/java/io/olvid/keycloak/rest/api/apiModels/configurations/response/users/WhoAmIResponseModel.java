/*
 * Describes the calling user to a client through public fields that Jackson writes under the
 * annotated keys; isBot defaults to false when never set.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.users;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WhoAmIResponseModel {

    @JsonProperty("realmName")
    public String realmName;
    @JsonProperty("id")
    public String id;
    @JsonProperty("username")
    public String username;
    @JsonProperty("role")
    public String role;
    @JsonProperty("isBot")
    public boolean isBot;
}
