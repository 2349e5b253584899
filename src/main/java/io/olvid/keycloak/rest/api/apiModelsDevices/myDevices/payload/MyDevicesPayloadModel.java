/*
 * Request body holding a list of Device entries under Constants.MY_DEVICES_DEVICES, each with a
 * device uid, a display name and a platform string. The outer class and Device both ignore unknown
 * keys, so extra client fields do not make parsing fail. A missing key leaves its field null, and
 * that includes the whole list when "devices" is absent.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.myDevices.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

import java.util.List;

/**
 * Body of "myDevices": the complete list of the caller's current devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyDevicesPayloadModel {
    /**
     * Null when the key is absent and an empty list when sent as [], so a reader can tell the two
     * apart.
     */
    @JsonProperty(Constants.MY_DEVICES_DEVICES)
    private List<Device> devices;

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * One device. Constants has no key for the display name; "displayName" is the name
     * OlvidUserDeviceModel uses for the same value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Device {
        @JsonProperty(Constants.MY_DEVICES_DEVICE_UID)
        private String deviceUid;

        @JsonProperty("displayName")
        private String displayName;

        @JsonProperty(Constants.MY_DEVICES_PLATFORM)
        private String platform;

        public String getDeviceUid() {
            return deviceUid;
        }

        public void setDeviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }
}
