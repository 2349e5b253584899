package io.olvid.keycloak.rest.api.apiModelsDevices.groups.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonGroupsPayloadModel {
    /**
     * Boxed so that an absent timestamp stays null (every group is then sent).
     */
    @JsonProperty(Constants.GROUPS_REQUEST_TIMESTAMP)
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
