/*
 * Loads unread plugin-version notifications through the entity's named query, always for the realm
 * whose id is the string "master", returning an empty list when none exist.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.jboss.logging.Logger;

public class OlvidNotificationsDao {
	protected static final Logger logger = Logger.getLogger(OlvidNotificationsDao.class);

	public static List<OlvidNotifications> getOlvidNotificationsVersion(EntityManager em) {
		TypedQuery<OlvidNotifications> q = em.createNamedQuery("OlvidNotifications.getKeycloakPluginVersionAllUnReadNotificationByRealm", OlvidNotifications.class);
		q.setParameter("realmId", "master");
		return q.getResultList();
	}
}
