/*
 * Response body of the device-side "me" call, with every key taken from Constants. It carries a
 * signature string, the server address, two policy flags, the current server time and optional
 * extras: an API key, push topic names, a nonce, signed revocations and a map of minimum build
 * numbers per platform label. Each field is a plain getter/setter pair with no check, so whatever
 * the caller sets is what gets serialized. Only the reference-typed fields can be null. The
 * booleans and the timestamp always carry a value.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.me.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

import java.util.List;
import java.util.Map;

/**
 * Reply of "me". Fields left null (api key, push topics, nonce, revocations) are omitted by the
 * NON_NULL mapper of RestProvider.
 */
public class MeResponseModel {
    @JsonProperty(Constants.ME_RESPONSE_SIGNATURE)
    private String signature;

    @JsonProperty(Constants.ME_RESPONSE_API_KEY)
    private String apiKey;

    @JsonProperty(Constants.ME_RESPONSE_SERVER)
    private String server;

    /**
     * Primitive booleans default to false, so these two keys are always present even when never
     * set. The same holds for transferRestricted below.
     */
    @JsonProperty(Constants.ME_RESPONSE_REVOCATION_ALLOWED)
    private boolean revocationAllowed;

    @JsonProperty(Constants.ME_RESPONSE_TRANSFER_RESTRICTED)
    private boolean transferRestricted;

    /**
     * Null leaves the key out of the reply. An empty list is not null, so it is still written, as
     * [].
     */
    @JsonProperty(Constants.ME_RESPONSE_PUSH_TOPICS)
    private List<String> pushTopicNames;

    @JsonProperty(Constants.ME_RESPONSE_NONCE)
    private String nonce;

    @JsonProperty(Constants.ME_RESPONSE_SIGNED_REVOCATIONS)
    private List<String> signedRevocations;

    /**
     * Primitive long: 0 until set, and never left out like the nullable fields.
     */
    @JsonProperty(Constants.ME_RESPONSE_CURRENT_TIMESTAMP)
    private long currentTimestamp;

    /**
     * Keys are the platform labels ME_RESPONSE_MINIMUM_BUILD_VERSION_ANDROID_LABEL / _IOS_LABEL.
     */
    @JsonProperty(Constants.ME_RESPONSE_MINIMUM_BUILD_VERSIONS)
    private Map<String, Integer> minimumBuildVersions;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isRevocationAllowed() {
        return revocationAllowed;
    }

    public void setRevocationAllowed(boolean revocationAllowed) {
        this.revocationAllowed = revocationAllowed;
    }

    public boolean isTransferRestricted() {
        return transferRestricted;
    }

    public void setTransferRestricted(boolean transferRestricted) {
        this.transferRestricted = transferRestricted;
    }

    public List<String> getPushTopicNames() {
        return pushTopicNames;
    }

    public void setPushTopicNames(List<String> pushTopicNames) {
        this.pushTopicNames = pushTopicNames;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public List<String> getSignedRevocations() {
        return signedRevocations;
    }

    public void setSignedRevocations(List<String> signedRevocations) {
        this.signedRevocations = signedRevocations;
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public Map<String, Integer> getMinimumBuildVersions() {
        return minimumBuildVersions;
    }

    public void setMinimumBuildVersions(Map<String, Integer> minimumBuildVersions) {
        this.minimumBuildVersions = minimumBuildVersions;
    }
}
