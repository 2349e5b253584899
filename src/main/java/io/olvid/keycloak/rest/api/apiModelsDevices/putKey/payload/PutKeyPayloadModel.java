package io.olvid.keycloak.rest.api.apiModelsDevices.putKey.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * Body of "putKey": the Base64 of the identity to bind to the caller (layout in
 * datatypes.crypto.Identity).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PutKeyPayloadModel {
    @JsonProperty(Constants.PUT_KEY_REQUEST_IDENTITY)
    private String identity;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
