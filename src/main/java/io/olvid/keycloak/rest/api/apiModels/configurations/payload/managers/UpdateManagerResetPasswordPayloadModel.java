/*
 * Holds a manager password reset body: Jackson fills the three fields, and without accessors only
 * same-package code can read them directly.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.managers;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UpdateManagerResetPasswordPayloadModel {
    @JsonProperty("q")
    String q;
    @JsonProperty("managersList")
    List<String> managersList;
    @JsonProperty("password")
    String password;
}
