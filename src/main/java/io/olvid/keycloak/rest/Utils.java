package io.olvid.keycloak.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.keycloak.common.ClientConnection;
import org.keycloak.component.ComponentModel;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.TokenManager;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.services.Urls;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.AuthenticationSessionManager;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.sessions.RootAuthenticationSessionModel;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.jpa.OlvidGroupDao;
import io.olvid.keycloak.jpa.OlvidUser;

public class Utils {
    protected static final Logger logger = Logger.getLogger(Utils.class);

    /**
     * Realm id under which the plugin-wide OlvidConfiguration rows are stored.
     */
    private static final String PLUGIN_WIDE_REALM_ID = "master";

    /**
     * First value of a user attribute, or null when the user has none.
     */
    public static String getUserAttribute(UserModel user, String name) {
        return user.getFirstAttribute(name);
    }

    /**
     * Sets a single-valued user attribute; a null value removes the attribute.
     */
    public static void setUserAttribute(UserModel user, String name, String value) {
        if (value == null) {
            user.removeAttribute(name);
        } else {
            user.setSingleAttribute(name, value);
        }
    }

    public static String getGroupAttribute(GroupModel group, String name) {
        return group.getFirstAttribute(name);
    }

    public static void setGroupAttribute(GroupModel group, String name, String value) {
        if (value == null) {
            group.removeAttribute(name);
        } else {
            group.setSingleAttribute(name, value);
        }
    }

    public static boolean isBotUser(UserModel user) {
        return getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IS_BOT) != null;
    }

    public static boolean isUnboundUser(UserModel user) {
        return getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_UNBOUND) != null;
    }

    public static boolean isOlvidGroup(GroupModel group) {
        return "true".equals(getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_OLVID_GROUP));
    }

    public static String emptyStringOrTrim(String value) {
        return value == null ? "" : value.trim();
    }

    public static String nullOrTrim(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Strips diacritics and keeps the case: "Éric" becomes "Eric".
     */
    public static String unAccent(String value) {
        if (value == null) {
            return null;
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The user's signed details (compact JWS over OlvidUserDetails) as stored on its OlvidUser row.
     * When there is none yet, the current details are signed and stored. Null when no signer is
     * available or on any failure.
     */
    public static String getSignedUserDetails(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm, UserModel user) {
        try {
            OlvidUser olvidUser = getOlvidUser(em, realm.getId(), user.getId());
            if (olvidUser != null && olvidUser.getSignedDetails() != null) {
                return olvidUser.getSignedDetails();
            }
            OlvidUserDetailsSignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realm);
            if (signatureSignerContext == null) {
                logger.warn("Unable to sign details of user " + user.getId() + ": no signature context");
                return null;
            }
            String signedDetails = new OlvidUserDetails(user).getSignedDetails(signatureSignerContext, objectMapper);
            updateSignedUserDetails(em, realm, user, olvidUser, signedDetails, false);
            return signedDetails;
        } catch (Exception e) {
            logger.warn("Unable to get signed details of user " + user.getId(), e);
            return null;
        }
    }

    /**
     * Stores new signed details on the user's OlvidUser row, creating the row if needed. The row's
     * creationTimestamp, which listUsers uses to hand out new and changed users, is set to now
     * unless keepCreationTimestamp is true and the row already exists.
     */
    public static void updateSignedUserDetails(EntityManager em, RealmModel realm, UserModel user, String signedDetails, boolean keepCreationTimestamp) {
        updateSignedUserDetails(em, realm, user, getOlvidUser(em, realm.getId(), user.getId()), signedDetails, keepCreationTimestamp);
    }

    /**
     * Same, with the user's OlvidUser row already looked up (null when it has none).
     */
    private static void updateSignedUserDetails(EntityManager em, RealmModel realm, UserModel user, OlvidUser olvidUser, String signedDetails, boolean keepCreationTimestamp) {
        long now = System.currentTimeMillis();
        if (olvidUser == null) {
            olvidUser = new OlvidUser();
            olvidUser.setRealmId(realm.getId());
            olvidUser.setUserId(user.getId());
            olvidUser.setSignedDetails(signedDetails);
            olvidUser.setCreationTimestamp(now);
            olvidUser.setLastSync(0L);
            em.persist(olvidUser);
        } else {
            olvidUser.setSignedDetails(signedDetails);
            if (!keepCreationTimestamp) {
                olvidUser.setCreationTimestamp(now);
            }
        }
    }

    /**
     * The user's OlvidUser row, or null when it has none.
     */
    public static OlvidUser getOlvidUser(EntityManager em, String realmId, String userId) {
        TypedQuery<OlvidUser> q = em.createNamedQuery("OlvidUser.getById", OlvidUser.class);
        q.setParameter("realmId", realmId);
        q.setParameter("userId", userId);
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * After a user was bound or unbound: signs the user's current details again, then updates
     * (re-signs when needed) every Olvid group the user belongs to, then asks the Olvid server to
     * notify the users and topics concerned. Failures are logged, never thrown.
     */
    public static void updateUserSignedDetailsAndAssociatedGroups(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm, UserModel user) {
        try {
            OlvidUserDetailsSignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realm);
            if (signatureSignerContext == null) {
                logger.warn("Unable to update signed details of user " + user.getId() + ": no signature context");
            } else {
                updateSignedUserDetails(em, realm, user, new OlvidUserDetails(user).getSignedDetails(signatureSignerContext, objectMapper), false);
            }
        } catch (Exception e) {
            logger.warn("Unable to update signed details of user " + user.getId(), e);
        }

        List<GroupModel> groups;
        try {
            groups = user.getGroupsStream().toList();
        } catch (Exception e) {
            logger.warn("Unable to list groups of user " + user.getId(), e);
            return;
        }
        updateOlvidGroupsAndNotify(session, em, objectMapper, realm, groups);
    }

    /**
     * Updates (re-signs when needed) each Olvid group among the given groups, then asks the Olvid
     * server to notify the users and topics concerned. Groups that are not Olvid groups are
     * skipped; failures are logged, never thrown.
     */
    public static void updateOlvidGroupsAndNotify(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm, Collection<GroupModel> groups) {
        Set<UserOrTopicToNotify> usersAndTopicsToNotify = updateOlvidGroups(session, em, objectMapper, realm, groups);
        if (!usersAndTopicsToNotify.isEmpty()) {
            OlvidServerApiHelper.sendNotifications(session, em, objectMapper, usersAndTopicsToNotify);
        }
    }

    /**
     * Updates (re-signs when needed) each Olvid group among the given groups and returns the users
     * and topics to notify, without notifying them. Groups that are not Olvid groups are skipped;
     * a group that fails is logged and left out.
     */
    public static Set<UserOrTopicToNotify> updateOlvidGroups(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm, Collection<GroupModel> groups) {
        Set<UserOrTopicToNotify> usersAndTopicsToNotify = new HashSet<>();
        SecureRandom random = new SecureRandom();
        for (GroupModel group : groups) {
            if (!isOlvidGroup(group)) {
                continue;
            }
            try {
                usersAndTopicsToNotify.addAll(OlvidGroupDao.enableThenUpdateOlvidGroupIfNeededAndGetMembersToNotify(session, em, realm, group, objectMapper, random));
            } catch (Exception e) {
                logger.warn("Unable to update Olvid group " + group.getId(), e);
            }
        }
        return usersAndTopicsToNotify;
    }

    /**
     * Opens a Keycloak user session for the user on the client and issues its tokens, as if the
     * user had logged in to that client. Returns the JSON object sent to the app:
     * access_token, refresh_token (when withRefreshToken), client_id and, for a confidential
     * client, client_secret.
     */
    public static Map<String, String> createSessionAndToken(KeycloakSession session, RealmModel realm, ClientModel client, UserModel user, boolean withRefreshToken) {
        ClientConnection connection = session.getContext().getConnection();
        String remoteAddress = connection != null ? connection.getRemoteAddr() : null;

        RootAuthenticationSessionModel rootAuthSession = new AuthenticationSessionManager(session).createAuthenticationSession(realm, false);
        AuthenticationSessionModel authSession = rootAuthSession.createAuthenticationSession(client);
        authSession.setAuthenticatedUser(user);
        authSession.setProtocol(OIDCLoginProtocol.LOGIN_PROTOCOL);
        authSession.setClientNote(OIDCLoginProtocol.ISSUER, Urls.realmIssuer(session.getContext().getUri().getBaseUri(), realm.getName()));
        authSession.setClientNote(OIDCLoginProtocol.SCOPE_PARAM, "openid");

        UserSessionModel userSession = session.sessions().createUserSession(rootAuthSession.getId(), realm, user, user.getUsername(),
                remoteAddress, OIDCLoginProtocol.LOGIN_PROTOCOL, false, null, null, UserSessionModel.SessionPersistenceState.PERSISTENT);
        AuthenticationManager.setClientScopesInSession(session, authSession);
        ClientSessionContext clientSessionCtx = TokenManager.attachAuthenticationSession(session, userSession, authSession);
        clientSessionCtx.setAttribute(org.keycloak.models.Constants.GRANT_TYPE, "password");

        EventBuilder event = new EventBuilder(realm, session, connection);
        TokenManager.AccessTokenResponseBuilder responseBuilder = new TokenManager()
                .responseBuilder(realm, client, event, session, userSession, clientSessionCtx)
                .generateAccessToken();
        if (withRefreshToken) {
            responseBuilder.generateRefreshToken();
        }
        AccessTokenResponse accessTokenResponse = responseBuilder.build();
        // the user session holds what the tokens need; the login step is over
        session.authenticationSessions().removeRootAuthenticationSession(realm, rootAuthSession);

        Map<String, String> result = new LinkedHashMap<>();
        result.put(Constants.GET_MAGIC_SESSION_RESPONSE_ACCESS_TOKEN, accessTokenResponse.getToken());
        if (accessTokenResponse.getRefreshToken() != null) {
            result.put(Constants.GET_MAGIC_SESSION_RESPONSE_REFRESH_TOKEN, accessTokenResponse.getRefreshToken());
        }
        result.put(Constants.GET_MAGIC_SESSION_RESPONSE_CLIENT_ID, client.getClientId());
        if (!client.isPublicClient() && client.getSecret() != null) {
            result.put(Constants.GET_MAGIC_SESSION_RESPONSE_CLIENT_SECRET, client.getSecret());
        }
        return result;
    }

    /**
     * Asks the Olvid server for the latest Keycloak and plugin versions (query 0x09, through
     * OlvidServerApiHelper.requestKeycloakPluginVersion). The server is the plugin-wide one:
     * OlvidConfiguration rows serverUrl and serverKeycloakApiKey of realm id "master". Null when
     * they are missing, on an error reply or on any failure.
     */
    public static OlvidServerApiHelper.RequestGetKeycloakPluginVersionResponseJson getRequestGetKeycloakPluginVersionResponseJson(KeycloakSession session, ObjectMapper objectMapper) {
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
        return OlvidServerApiHelper.requestKeycloakPluginVersion(session, em, PLUGIN_WIDE_REALM_ID, objectMapper);
    }

    /**
     * What the realm's LDAP group mappers (group-ldap-mapper components under the providers that
     * UtilsLdap.getRealmProvider finds) keep in sync, and user creation/update with group
     * management must leave alone: the group memberships of users federated by such a provider,
     * and the groups under a mapper's "groups.path" other than the root.
     */
    public static LdapGroupSyncScope computeLdapGroupSyncScope(KeycloakSession session, RealmModel realm) {
        Set<String> providerIds = new HashSet<>();
        Set<String> groupPaths = new HashSet<>();
        for (ComponentModel provider : UtilsLdap.getRealmProvider(realm)) {
            realm.getComponentsStream(provider.getId())
                    .filter(mapper -> LdapGroupSyncScope.GROUP_LDAP_MAPPER.equals(mapper.getProviderId()))
                    .forEach(mapper -> {
                        providerIds.add(provider.getId());
                        String path = mapper.get(LdapGroupSyncScope.GROUPS_PATH);
                        if (path != null && !path.isBlank()) {
                            String normalized = KeycloakModelUtils.normalizeGroupPath(path.trim());
                            if (!"/".equals(normalized)) {
                                groupPaths.add(normalized);
                            }
                        }
                    });
        }
        return new LdapGroupSyncScope(providerIds, groupPaths);
    }

    public static class LdapGroupSyncScope {
        static final String GROUP_LDAP_MAPPER = "group-ldap-mapper";
        static final String GROUPS_PATH = "groups.path";

        private final Set<String> ldapProviderIds;
        private final Set<String> ldapGroupPaths;

        public LdapGroupSyncScope(Set<String> ldapProviderIds, Set<String> ldapGroupPaths) {
            this.ldapProviderIds = ldapProviderIds;
            this.ldapGroupPaths = ldapGroupPaths;
        }

        public Set<String> getLdapProviderIds() {
            return ldapProviderIds;
        }

        public Set<String> getLdapGroupPaths() {
            return ldapGroupPaths;
        }

        /**
         * True when the user comes from an LDAP provider that has a group mapper, so that LDAP
         * owns the user's group memberships.
         */
        public boolean isLdapGroupSyncedUser(UserModel user) {
            return user.getFederationLink() != null && ldapProviderIds.contains(user.getFederationLink());
        }

        /**
         * True when the group is, or lies under, the groups path of an LDAP group mapper.
         */
        public boolean isLdapManagedGroup(GroupModel group) {
            if (ldapGroupPaths.isEmpty()) {
                return false;
            }
            String path = KeycloakModelUtils.buildGroupPath(group);
            for (String ldapGroupPath : ldapGroupPaths) {
                if (path.equals(ldapGroupPath) || path.startsWith(ldapGroupPath + "/")) {
                    return true;
                }
            }
            return false;
        }
    }
}
