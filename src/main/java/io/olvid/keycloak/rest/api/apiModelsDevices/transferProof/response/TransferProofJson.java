package io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.response;

/**
 * Payload of the signed transfer proof. The JSON keys are the field names: session_id, sas,
 * identity (Base64 identity of the caller) and keycloak_id (the caller's user id).
 */
public class TransferProofJson {
    public String session_id;
    public String sas;
    public String identity;
    public String keycloak_id;
}
