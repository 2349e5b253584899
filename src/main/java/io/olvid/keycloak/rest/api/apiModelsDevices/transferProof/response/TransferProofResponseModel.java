package io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * The transfer proof, a compact JWS over TransferProofJson signed with the realm key.
 */
public class TransferProofResponseModel {
    @JsonProperty(Constants.TRANSFER_PROOF_RESPONSE_SIGNATURE)
    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
