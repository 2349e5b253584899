/*
 * Minimum client build numbers per platform, nested inside OlvidWellKnownJson.
 */
package io.olvid.keycloak.rest.wellknown;

public class OlvidWellKnownMinVersionsJson {
    public int android;
    public int ios;
    public int desktop;
    public int daemon;
}
