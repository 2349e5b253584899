/*
 * JSON body read by GetDirectAuthToken; unknown fields are ignored and any absent field is left
 * null.
 */
package io.olvid.keycloak.rest.api.getDirectAuthToken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonGetDirectAuthTokenRequest {
    @JsonProperty("username")
    public String username;

    @JsonProperty("nonce")
    public String nonce;
}
