/*
 * Binds an update-user JSON body; Jackson fills the three annotated fields directly, but only the
 * nested user object has a getter.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;

public class UpdateUserPayloadModel {

    @JsonProperty("q")
    String q;
    @JsonProperty("user")
    CustomUserBasicWithPasswordModel user;
    @JsonProperty("realmName")
    String realmName;

    public UpdateUserPayloadModel() {}

    public CustomUserBasicWithPasswordModel getUser() {
        return user;
    }
}
