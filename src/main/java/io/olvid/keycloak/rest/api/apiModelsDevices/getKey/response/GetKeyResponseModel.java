/*
 * Response body holding one string under Constants.GET_KEY_RESPONSE_SIGNATURE. The value stays
 * null until setSignature is called, and no check is made on what is set.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.getKey.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * The other user's signed details, a compact JWS.
 */
public class GetKeyResponseModel {
    @JsonProperty(Constants.GET_KEY_RESPONSE_SIGNATURE)
    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
