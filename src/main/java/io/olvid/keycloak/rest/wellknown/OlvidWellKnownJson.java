/*
 * Plain public fields, filled by OlvidWellKnownProvider and returned as well-known configuration.
 */
package io.olvid.keycloak.rest.wellknown;

public class OlvidWellKnownJson {
    public boolean supportIdentityAuthentication;
    public int apiVersion;
    public OlvidWellKnownMinVersionsJson minBuildVersions;
}
