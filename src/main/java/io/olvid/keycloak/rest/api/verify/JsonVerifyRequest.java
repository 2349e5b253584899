/*
 * Holds the single field of a verify request body, which Jackson reads from the JSON key named in
 * Constants. Any other keys in the body are skipped instead of failing the parse.
 */
package io.olvid.keycloak.rest.api.verify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * Body of "verify": signed user details, a compact JWS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonVerifyRequest {
    @JsonProperty(Constants.VERIFY_REQUEST_SIGNATURE)
    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
