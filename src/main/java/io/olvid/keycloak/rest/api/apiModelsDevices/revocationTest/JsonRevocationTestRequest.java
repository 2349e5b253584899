package io.olvid.keycloak.rest.api.apiModelsDevices.revocationTest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * Body of "revocationTest": the nonce that "me" handed out to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonRevocationTestRequest {
    @JsonProperty(Constants.REVOCATION_TEST_REQUEST_NONCE)
    private String nonce;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
