package io.olvid.keycloak.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class WellKnownIT {

    private final KeycloakServer keycloak = KeycloakServer.get();

    @Test
    void masterRealmServesOlvidConfiguration() throws Exception {
        JsonNode expected = keycloak.mapper().readTree("{\"supportIdentityAuthentication\":true,\"apiVersion\":1,"
                + "\"minBuildVersions\":{\"android\":200,\"ios\":650,\"desktop\":20000,\"daemon\":200000}}");

        assertEquals(expected, keycloak.getJson("/realms/master/.well-known/olvid-configuration", null));
    }

    @Test
    void anyRealmServesTheSameDocument() throws Exception {
        keycloak.createRealm("wellknown");

        assertEquals(keycloak.getJson("/realms/master/.well-known/olvid-configuration", null),
                keycloak.getJson("/realms/wellknown/.well-known/olvid-configuration", null));
    }
}
