/*
 * Checks over HTTP, without a token, which theme is served: the master admin console must
 * reference a script under an admin/olvid resource path that itself answers 200, while a realm
 * with no configuration rows must render its login page with the stock keycloak.v2 theme and no
 * olvid one.
 */
package io.olvid.keycloak.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ThemeIT {

    private final KeycloakServer keycloak = KeycloakServer.get();

    @Test
    void masterAdminConsoleUsesOlvidTheme() throws Exception {
        HttpResponse<String> console = keycloak.get("/admin/master/console/", null);

        assertEquals(200, console.statusCode());
        // Group 1 captures the src path of the first script under /resources/.../admin/olvid/
        // ending in .js, which is then fetched on its own.
        Matcher script = Pattern.compile("src=\"(/resources/[^\"]*/admin/olvid/[^\"]*\\.js)\"").matcher(console.body());
        assertTrue(script.find(), console.body());
        // the theme's resources come from its parent
        assertEquals(200, keycloak.get(script.group(1), null).statusCode());
    }

    @Test
    void realmWithoutConfigurationGetsDefaultLoginTheme() throws Exception {
        keycloak.createRealm("plain");
        String redirect = URLEncoder.encode(keycloak.baseUrl() + "/realms/plain/account/", StandardCharsets.UTF_8);

        // PKCE with S256 needs a code_challenge of 43 to 128 characters, so 43 copies of A meet
        // the minimum; only the login page is read, so no verifier ever has to match it.
        HttpResponse<String> login = keycloak.get("/realms/plain/protocol/openid-connect/auth?client_id=account-console"
                + "&response_type=code&scope=openid&redirect_uri=" + redirect
                + "&code_challenge_method=S256&code_challenge=" + "A".repeat(43), null);

        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("/login/keycloak.v2/"), login.body());
        assertFalse(login.body().contains("/login/olvid"), login.body());
    }
}
