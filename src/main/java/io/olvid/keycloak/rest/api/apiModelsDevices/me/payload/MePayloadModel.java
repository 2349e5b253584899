package io.olvid.keycloak.rest.api.apiModelsDevices.me.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * Optional body of "me". Both fields may be absent: no timestamp means no revocations are sent,
 * no deviceUid means no device is recorded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MePayloadModel {
    /**
     * Boxed so that an absent timestamp stays null.
     */
    @JsonProperty(Constants.ME_REQUEST_TIMESTAMP)
    public Long timestamp;

    @JsonProperty(Constants.ME_REQUEST_DEVICE_UID)
    private String deviceUid;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }
}
