/*
 * Request body with two strings, a session id and a sas value, each under its Constants key.
 * Unknown keys are ignored and missing keys stay null.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TransferProofPayloadModel {
    @JsonProperty(Constants.TRANSFER_PROOF_REQUEST_SESSION_ID)
    private String sessionId;

    @JsonProperty(Constants.TRANSFER_PROOF_REQUEST_SAS)
    private String sas;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSas() {
        return sas;
    }

    public void setSas(String sas) {
        this.sas = sas;
    }
}
