/*
 * JSON body read by GetMagicSession; unknown fields are ignored and a missing username or token
 * stays null.
 */
package io.olvid.keycloak.rest.api.getMagicSession;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonGetMagicSessionRequest {
    @JsonProperty("username")
    public String username;

    @JsonProperty("token")
    public String token;
}
