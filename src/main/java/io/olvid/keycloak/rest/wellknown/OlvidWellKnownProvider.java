/*
 * Supplies a fixed well-known configuration object. It reports identity authentication as
 * supported, API version 1, and constant minimum build numbers for each client platform. None of
 * the returned values are read from realm or stored configuration, and close has nothing to
 * release.
 */
package io.olvid.keycloak.rest.wellknown;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.wellknown.WellKnownProvider;

public class OlvidWellKnownProvider implements WellKnownProvider {

    private final KeycloakSession keycloakSession;

    public OlvidWellKnownProvider(KeycloakSession keycloakSession) {
        this.keycloakSession = keycloakSession;
    }

    @Override
    public Object getConfig() {
        keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();

        OlvidWellKnownJson wellKnown = new OlvidWellKnownJson();

        // This is always true here, regardless of the realm's enableAuthenticationId setting that
        // GetSession checks.
        wellKnown.supportIdentityAuthentication = true;

        OlvidWellKnownMinVersionsJson minBuildVersions = new OlvidWellKnownMinVersionsJson();
        minBuildVersions.android = 200;
        minBuildVersions.ios = 650;
        minBuildVersions.desktop = 20_000;
        minBuildVersions.daemon = 200_000;
        wellKnown.minBuildVersions = minBuildVersions;

        wellKnown.apiVersion = 1;

        return wellKnown;
    }

    @Override
    public void close() {

    }

}
