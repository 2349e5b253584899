package io.olvid.keycloak.rest.api.groups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

/**
 * Body of the groups request: the timestamp of the previous answer, or none for a full sync.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonGroupsRequest {
    @JsonProperty(Constants.GROUPS_REQUEST_TIMESTAMP)
    Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
