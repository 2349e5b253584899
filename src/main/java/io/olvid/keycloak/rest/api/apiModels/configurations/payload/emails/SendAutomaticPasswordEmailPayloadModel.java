/*
 * Holds the JSON body of an automatic password email request; Jackson fills each package-private
 * field from its annotated key, and with no accessors declared, only same-package code can read
 * the values directly.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.emails;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendAutomaticPasswordEmailPayloadModel {
    @JsonProperty("q")
    int q;
    @JsonProperty("password")
    String password;

    @JsonProperty("username")
    String username;

    @JsonProperty("isocode")
    String isocode;


    @JsonProperty("realmName")
    String realmName;

    @JsonProperty("emailType")
    String emailType;

    @JsonProperty("identifier")
    String identifier;

    @JsonProperty("id")
    String id;




}
