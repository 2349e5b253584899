/*
 * Picks a theme name for each theme type in the current realm, reading per-realm boolean flags
 * through OlvidConfigurationDao and otherwise falling back to the default selector. Account and
 * non-master login themes become "olvid" when the realm's "admin" flag is set. The master realm's
 * admin console always gets "olvid". Non-master login gets "olvid-users" only when "admin" is
 * unset and "olvid" is set.
 */
package io.olvid.keycloak.provider;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import jakarta.persistence.EntityManager;

import java.util.Objects;

import org.keycloak.models.KeycloakSession;
import org.keycloak.theme.DefaultThemeSelectorProvider;
import org.keycloak.theme.Theme;

public class OlvidThemeSelectorProvider extends DefaultThemeSelectorProvider {

    private final KeycloakSession session;
    private final EntityManager em;


    public OlvidThemeSelectorProvider(KeycloakSession session, EntityManager em) {
        super(session);
        this.session = session;
        this.em = em;
    }

    @Override
    public String getThemeName(Theme.Type type) {
        if (type == Theme.Type.ACCOUNT) {
            if (OlvidConfigurationDao.getBooleanConfiguration(em, session.getContext().getRealm().getId(), "admin", false)) {
                return "olvid";
            }
        }
        if (type == Theme.Type.ADMIN) {
            if (Objects.equals(session.getContext().getRealm().getName(), "master")) {
                return "olvid";
            }
        }
        // The "admin" check runs before the "olvid" check, so a realm with both flags set gets
        // "olvid" for login, not "olvid-users".
        if (type == Theme.Type.LOGIN) {
            if (!Objects.equals(session.getContext().getRealm().getName(), "master")) {
                if (OlvidConfigurationDao.getBooleanConfiguration(em, session.getContext().getRealm().getId(), "admin", false)) {
                    return "olvid";
                }
            }
        }
        if (type == Theme.Type.LOGIN) {
            if (!Objects.equals(session.getContext().getRealm().getName(), "master")) {
                if (OlvidConfigurationDao.getBooleanConfiguration(em, session.getContext().getRealm().getId(), "olvid",false)) {
                    return "olvid-users";
                }
            }
        }
        // Every unmatched case, including unset flags that read as false, uses the default theme
        // resolution.
        return super.getThemeName(type);
    }

    @Override
    public void close() {
    }
}
