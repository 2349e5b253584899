/*
 * JSON body written by GetDirectAuthToken, which Jackson serializes as a single object with the
 * field token.
 */
package io.olvid.keycloak.rest.api.getDirectAuthToken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonGetDirectAuthTokenResponse {
    @JsonProperty("token")
    public String token;

    public JsonGetDirectAuthTokenResponse(String token) {
        this.token = token;
    }
}
