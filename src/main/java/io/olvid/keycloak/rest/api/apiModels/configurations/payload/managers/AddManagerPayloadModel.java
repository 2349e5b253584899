/*
 * Holds the JSON body for adding a manager; Jackson fills q and managerUser, but only managerUser
 * is exposed, through its getter.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.managers;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.managers.CustomManagerBasicModel;

public class AddManagerPayloadModel {

    @JsonProperty("q")
    int q;
    @JsonProperty("managerUser")
    CustomManagerBasicModel managerUser;

    public CustomManagerBasicModel getManagerUser() {
        return managerUser;
    }
}
