/*
 * Request body with one string, the user id under Constants.GET_KEY_REQUEST_USER_ID. Unknown keys
 * are ignored, and an absent key leaves userId null.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.getKey.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetKeyPayloadModel {
    @JsonProperty(Constants.GET_KEY_REQUEST_USER_ID)
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
