package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ConstantsFilters;
import io.olvid.keycloak.classes.models.users.CustomUserBasicModel;
import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityUser;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidRevocationDao;
import io.olvid.keycloak.rest.ConfigurationLinkHelper;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.utils.mail.Email;
import io.olvid.keycloak.utils.mail.EmailSender;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.credential.CredentialModel;
import org.keycloak.models.AdminRoles;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.utils.KeycloakSessionUtil;

/**
 * Shared logic of the users REST endpoints (users/diff, POST/PATCH/DELETE users) and of the
 * permission check every admin endpoint runs first.
 */
public class UsersManagementHelper {
    protected static final Logger logger = Logger.getLogger(UsersManagementHelper.class);

    /**
     * Session attribute set when an email of this request could not be sent.
     */
    private static final String SESSION_ATTRIBUTE_SMTP_ERROR = "olvid.usersManagement.smtpError";

    /**
     * Attribute names that the "attributes" map of an import may not set: Keycloak's own user
     * fields and everything of the plugin ("olvid-" prefix; position and company have their own
     * fields).
     */
    private static final Set<String> RESERVED_ATTRIBUTE_NAMES = Set.of(UserModel.USERNAME, UserModel.EMAIL, UserModel.FIRST_NAME, UserModel.LAST_NAME, UserModel.ENABLED, UserModel.EMAIL_VERIFIED);
    private static final String RESERVED_ATTRIBUTE_PREFIX = "olvid-";

    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    // region permissions

    /**
     * Queries any authenticated caller may run: plugin version (0) and who-am-i (2000).
     */
    private static final Set<Integer> QUERIES_ALWAYS_ALLOWED = Set.of(0, 2000);
    /**
     * Queries that only read (or, for 77, mark a notification read).
     */
    private static final Set<Integer> QUERIES_READ = Set.of(
            3, 4, 8, 9, 12, 15, 22, 25, 28, 29, 37, 38, 42, 43, 45, 47, 48, 51, 55, 56, 57, 59,
            63, 64, 65, 66, 67, 68, 76, 77, 78, 80, 85, 86, 2001, 2005);
    /**
     * Plugin-wide queries: realm configuration, managers and their roles, global settings, one-time
     * jobs. They need globalSettingsAccess.
     */
    private static final Set<Integer> QUERIES_GLOBAL = Set.of(6, 7, 8, 16, 17, 20, 41, 62);
    /**
     * Bot queries. They need enableBotsManagement.
     */
    private static final Set<Integer> QUERIES_BOTS = Set.of(19, 45, 46, 81);

    /**
     * Whether a caller of callerRealm whose olvid-role attribute is role may run queryCode (a
     * configuration query code, 2001-2006 for the users REST API).
     * <ul>
     * <li>A Keycloak administrator of the master realm (realm role "admin") may run everything,
     * with or without olvid-role: that is how the first realm gets set up.</li>
     * <li>Otherwise the caller needs an olvid-role and must belong to the master realm or to a
     * realm whose "admin" configuration is true. The role is either a name of ConstantsFilters
     * (roleManage: read, write and bots; roleReadOnly: read; roleSelf: nothing more) or a JSON
     * object of the permission keys of Constants ({"isQueryAllowed": read, default true;
     * "writeAllowed"; "globalSettingsAccess"; "enableBotsManagement"}, missing ones false).</li>
     * <li>Queries 0 and 2000 are always allowed; read queries need read; plugin-wide queries need
     * globalSettingsAccess (plus read or write); bot queries need enableBotsManagement (plus read
     * or write); every other query needs write.</li>
     * </ul>
     */
    public static boolean checkQueryIsAllowed(EntityManager em, RealmModel callerRealm, int queryCode, String role) {
        return checkQueryIsAllowed(em, callerRealm, queryCode, role, () -> authenticateCaller(callerRealm));
    }

    /**
     * As checkQueryIsAllowed(em, callerRealm, queryCode, role), for a caller that
     * AbstractAdminApiEntryPoint has already authenticated against callerRealm (its
     * authenticatedUser): the role is the caller's olvid-role, and the caller is not authenticated
     * again.
     */
    public static boolean checkQueryIsAllowed(EntityManager em, RealmModel callerRealm, UserModel caller, int queryCode) {
        return checkQueryIsAllowed(em, callerRealm, queryCode, caller.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_ROLE), () -> caller);
    }

    /**
     * caller gives the request's caller (null when unknown); it is only asked for when callerRealm
     * is the master realm.
     */
    private static boolean checkQueryIsAllowed(EntityManager em, RealmModel callerRealm, int queryCode, String role, Supplier<UserModel> caller) {
        if (callerRealm == null) {
            return false;
        }
        if (QUERIES_ALWAYS_ALLOWED.contains(queryCode)) {
            return true;
        }
        Permissions permissions;
        if (isMasterRealmAdministrator(callerRealm, caller)) {
            permissions = Permissions.ALL;
        } else if (role == null || role.isBlank()) {
            return false;
        } else if (!Config.getAdminRealm().equals(callerRealm.getName())
                && !OlvidConfigurationDao.getBooleanConfiguration(em, callerRealm.getId(), OlvidConfigurationDao.CONFIG_ADMIN_REALM, false)) {
            return false;
        } else {
            permissions = Permissions.fromRole(role);
        }

        boolean readOnly = QUERIES_READ.contains(queryCode);
        boolean accessAllowed = readOnly ? permissions.read : permissions.write;
        if (QUERIES_GLOBAL.contains(queryCode)) {
            return permissions.globalSettings && accessAllowed;
        }
        if (QUERIES_BOTS.contains(queryCode)) {
            return permissions.bots && accessAllowed;
        }
        return accessAllowed;
    }

    /**
     * True when callerRealm is the master realm and the caller holds its "admin" role.
     */
    private static boolean isMasterRealmAdministrator(RealmModel callerRealm, Supplier<UserModel> caller) {
        if (!Config.getAdminRealm().equals(callerRealm.getName())) {
            return false;
        }
        try {
            UserModel user = caller.get();
            if (user == null) {
                return false;
            }
            RoleModel adminRole = callerRealm.getRole(AdminRoles.ADMIN);
            return adminRole != null && user.hasRole(adminRole);
        } catch (Exception e) {
            logger.debug("Unable to check master realm administrator", e);
            return false;
        }
    }

    /**
     * The request's caller, authenticated again the way AbstractAdminApiEntryPoint does it
     * (identity cookie, then bearer token), or null.
     */
    private static UserModel authenticateCaller(RealmModel callerRealm) {
        KeycloakSession session = KeycloakSessionUtil.getKeycloakSession();
        if (session == null) {
            return null;
        }
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, callerRealm, true);
        if (authResult == null) {
            authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        }
        return authResult == null ? null : authResult.user();
    }

    private static class Permissions {
        static final Permissions ALL = new Permissions(true, true, true, true);
        static final Permissions NONE = new Permissions(false, false, false, false);
        /**
         * Reads the JSON form of an olvid-role.
         */
        private static final ObjectMapper ROLE_READER = new ObjectMapper();

        final boolean read;
        final boolean write;
        final boolean globalSettings;
        final boolean bots;

        Permissions(boolean read, boolean write, boolean globalSettings, boolean bots) {
            this.read = read;
            this.write = write;
            this.globalSettings = globalSettings;
            this.bots = bots;
        }

        static Permissions fromRole(String role) {
            String trimmed = role.trim();
            switch (trimmed) {
                case ConstantsFilters.ROLE_MANAGE:
                    return new Permissions(true, true, false, true);
                case ConstantsFilters.ROLE_READ_ONLY:
                    return new Permissions(true, false, false, false);
                case ConstantsFilters.ROLE_SELF:
                    return NONE;
                default:
                    break;
            }
            if (trimmed.startsWith("{")) {
                try {
                    Map<?, ?> map = ROLE_READER.readValue(trimmed, Map.class);
                    return new Permissions(
                            !Boolean.FALSE.equals(map.get(Constants.PERMISSION_ATTRIBUTE_QUERY_ALLOWED)),
                            Boolean.TRUE.equals(map.get(Constants.PERMISSION_ATTRIBUTE_WRITE_ALLOWED)),
                            Boolean.TRUE.equals(map.get(Constants.PERMISSION_GLOBAL_SETTINGS_ALLOWED)),
                            Boolean.TRUE.equals(map.get(Constants.PERMISSION_BOTS_MANAGEMENT_ALLOWED)));
                } catch (Exception e) {
                    logger.warn("Unreadable olvid-role: " + trimmed);
                }
            }
            return NONE;
        }
    }

    // endregion

    /**
     * How a batch sets the enabled state of its users (applyEnabledManagement). With useColumn,
     * each user's enabledColumnValue is compared (trimmed, case ignored) with enabledValue and
     * disabledValue; a value matching neither leaves the user enabled when enableWhenUndetermined
     * (creation) and unchanged otherwise (update). Without useColumn every user of the batch gets
     * setEnabled.
     */
    public static class EnabledManagementConfig {
        private final boolean useColumn;
        private final String enabledValue;
        private final String disabledValue;
        private final boolean setEnabled;
        private final boolean enableWhenUndetermined;

        public EnabledManagementConfig(boolean useColumn, String enabledValue, String disabledValue, boolean setEnabled, boolean enableWhenUndetermined) {
            this.useColumn = useColumn;
            this.enabledValue = enabledValue;
            this.disabledValue = disabledValue;
            this.setEnabled = setEnabled;
            this.enableWhenUndetermined = enableWhenUndetermined;
        }

        public boolean isUseColumn() {
            return useColumn;
        }

        public String getEnabledValue() {
            return enabledValue;
        }

        public String getDisabledValue() {
            return disabledValue;
        }

        public boolean isSetEnabled() {
            return setEnabled;
        }

        public boolean isEnableWhenUndetermined() {
            return enableWhenUndetermined;
        }

        /**
         * The enabled state for this user, or null to leave it as it is.
         */
        public Boolean resolveEnabled(CustomUserBasicWithPasswordModel userInput) {
            if (!useColumn) {
                return setEnabled;
            }
            String value = userInput.getEnabledColumnValue() == null ? null : userInput.getEnabledColumnValue().trim();
            if (value != null && enabledValue != null && value.equalsIgnoreCase(enabledValue.trim())) {
                return true;
            }
            if (value != null && disabledValue != null && value.equalsIgnoreCase(disabledValue.trim())) {
                return false;
            }
            return enableWhenUndetermined ? Boolean.TRUE : null;
        }
    }

    /**
     * Splits the realm's users into those whose username is in the list (existingUsers) and the
     * others (deleteCandidates). Usernames compare case-insensitively; service accounts are left
     * out, bots are never delete candidates. A null list counts as empty.
     */
    public static UsersDiffResult findExistingAndDeleteCandidates(KeycloakSession session, RealmModel realm, List<String> usernames) {
        Set<String> wanted = new HashSet<>();
        if (usernames != null) {
            for (String username : usernames) {
                if (username != null && !username.isBlank()) {
                    wanted.add(username.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        List<CustomUserBasicModel> existingUsers = new ArrayList<>();
        List<CustomUserBasicModel> deleteCandidates = new ArrayList<>();
        Map<String, String> search = new HashMap<>();
        search.put(UserModel.INCLUDE_SERVICE_ACCOUNT, "false");
        List<UserModel> users = session.users().searchForUserStream(realm, search).collect(Collectors.toList());
        for (UserModel user : users) {
            if (user.getServiceAccountClientLink() != null || user.getUsername() == null) {
                continue;
            }
            if (wanted.contains(user.getUsername().toLowerCase(Locale.ROOT))) {
                existingUsers.add(toBasicModel(user));
            } else if (!Utils.isBotUser(user)) {
                deleteCandidates.add(toBasicModel(user));
            }
        }
        return new UsersDiffResult(existingUsers, deleteCandidates);
    }

    /**
     * Creates one user of an import and returns it as created (id, password that was set...).
     * Groups and circle are checked before anything is created; any failure after the creation
     * removes the user again and is thrown. Unless isNoPassword, the user gets the given password
     * or a generated one, and is sent the "createUser" email when it has an address.
     * pendingRevokeUserIds is never used: a new user is not bound, so there is nothing to revoke.
     */
    public static CustomUserBasicWithPasswordModel createSingleUser(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm,
                                                                    CustomUserBasicWithPasswordModel userInput, Boolean isNoPassword, String actingUsername,
                                                                    boolean applyCircleManagement, boolean applyGroupManagement,
                                                                    Utils.LdapGroupSyncScope ldapGroupSyncScope, EnabledManagementConfig enabledManagementConfig,
                                                                    List<String> pendingRevokeUserIds) {
        if (userInput == null) {
            throw new IllegalArgumentException("missing user");
        }
        String username = Utils.nullOrTrim(userInput.getUsername());
        if (username == null) {
            throw new IllegalArgumentException("username is required");
        }
        if (session.users().getUserByUsername(realm, username) != null) {
            throw new IllegalArgumentException("user already exists");
        }
        String email = Utils.nullOrTrim(userInput.getEmail());
        checkEmailAvailable(session, realm, email, null);

        List<GroupModel> groups = applyGroupManagement && userInput.getGroups() != null ? resolveGroups(session, realm, userInput.getGroups()) : null;
        String circleId = applyCircleManagement ? resolveCircleId(em, realm, userInput.getCircleVisibility()) : null;

        UserModel user = session.users().addUser(realm, username);
        String password = null;
        try {
            user.setFirstName(Utils.nullOrTrim(userInput.getFirstName()));
            user.setLastName(Utils.nullOrTrim(userInput.getLastName()));
            user.setEmail(email);
            Boolean enabled = enabledManagementConfig == null ? Boolean.TRUE : enabledManagementConfig.resolveEnabled(userInput);
            user.setEnabled(enabled == null || enabled);
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_POSITION, Utils.nullOrTrim(userInput.getPosition()));
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_COMPANY, Utils.nullOrTrim(userInput.getCompany()));
            applyAttributes(user, userInput.getAttributes(), null);

            if (groups != null) {
                for (GroupModel group : groups) {
                    if (ldapGroupSyncScope != null && ldapGroupSyncScope.isLdapManagedGroup(group)) {
                        logger.warn("Group " + group.getName() + " is managed by LDAP: user " + username + " not added");
                        continue;
                    }
                    user.joinGroup(group);
                }
            }
            if (applyCircleManagement) {
                setUserCircle(em, realm, user, circleId);
            }

            if (!Boolean.TRUE.equals(isNoPassword)) {
                password = Utils.nullOrTrim(userInput.getPassword()) != null ? userInput.getPassword() : generatePassword();
                user.credentialManager().updateCredential(UserCredentialModel.password(password, false));
            }

            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD, new OlvidUserDetails(user).getFullSearchString());
        } catch (RuntimeException e) {
            session.users().removeUser(realm, user);
            throw e;
        }

        if (password != null && user.getEmail() != null) {
            sendCreateUserEmail(session, em, realm, user, password);
        }
        log(em, session, realm, actingUsername, OlvidConsoleLogsDao.LOG_TYPE_USER_CREATION, OlvidConsoleLogsDao.PARAMETER_USER_CREATION + " " + user.getUsername());

        CustomUserBasicWithPasswordModel created = toModel(user, applyGroupManagement, applyCircleManagement ? userInput.getCircleVisibility() : null, userInput.getAttributes());
        created.setPassword(password);
        created.setEnabledColumnValue(userInput.getEnabledColumnValue());
        return created;
    }

    /**
     * Updates one existing user (found by id, else by username) from an import. Null fields are
     * left as they are, "" clears position and company. managedAttributes lists the attributes the
     * import owns (absent from the user's map means removed); without it only the given attributes
     * are set. With applyPasswordManagement the given password is set (isNoPassword removes the
     * password instead). A bound user that gets disabled is added to pendingRevokeUserIds; a bound
     * user whose details or groups changed gets them signed again and its groups notified.
     */
    public static UpdateUserResult updateSingleUser(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realm,
                                                    CustomUserBasicWithPasswordModel userInput, boolean applyPasswordManagement, Boolean isNoPassword,
                                                    String actingUsername, boolean applyCircleManagement, boolean applyGroupManagement,
                                                    List<String> managedAttributes, Utils.LdapGroupSyncScope ldapGroupSyncScope,
                                                    EnabledManagementConfig enabledManagementConfig, List<String> pendingRevokeUserIds) {
        if (userInput == null) {
            throw new IllegalArgumentException("missing user");
        }
        UserModel user = null;
        if (Utils.nullOrTrim(userInput.getId()) != null) {
            user = session.users().getUserById(realm, userInput.getId().trim());
        }
        if (user == null && Utils.nullOrTrim(userInput.getUsername()) != null) {
            user = session.users().getUserByUsername(realm, userInput.getUsername().trim());
        }
        if (user == null) {
            throw new IllegalArgumentException("user not found");
        }

        OlvidUserDetails detailsBefore = new OlvidUserDetails(user);
        boolean wasEnabled = user.isEnabled();

        if (userInput.getEmail() != null) {
            String email = Utils.nullOrTrim(userInput.getEmail());
            if (!Objects.equals(email, user.getEmail())) {
                checkEmailAvailable(session, realm, email, user);
                user.setEmail(email);
            }
        }
        List<GroupModel> groups = applyGroupManagement && userInput.getGroups() != null ? resolveGroups(session, realm, userInput.getGroups()) : null;
        String circleId = applyCircleManagement ? resolveCircleId(em, realm, userInput.getCircleVisibility()) : null;

        if (userInput.getFirstName() != null) {
            user.setFirstName(Utils.nullOrTrim(userInput.getFirstName()));
        }
        if (userInput.getLastName() != null) {
            user.setLastName(Utils.nullOrTrim(userInput.getLastName()));
        }
        if (userInput.getPosition() != null) {
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_POSITION, Utils.nullOrTrim(userInput.getPosition()));
        }
        if (userInput.getCompany() != null) {
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_COMPANY, Utils.nullOrTrim(userInput.getCompany()));
        }
        applyAttributes(user, userInput.getAttributes(), managedAttributes);

        if (enabledManagementConfig != null) {
            Boolean enabled = enabledManagementConfig.resolveEnabled(userInput);
            if (enabled != null && enabled != user.isEnabled()) {
                user.setEnabled(enabled);
            }
        }

        String password = null;
        if (applyPasswordManagement) {
            if (Boolean.TRUE.equals(isNoPassword)) {
                List<CredentialModel> passwords = user.credentialManager().getStoredCredentialsByTypeStream(PasswordCredentialModel.TYPE).collect(Collectors.toList());
                for (CredentialModel credential : passwords) {
                    user.credentialManager().removeStoredCredentialById(credential.getId());
                }
            } else if (Utils.nullOrTrim(userInput.getPassword()) != null) {
                password = userInput.getPassword();
                user.credentialManager().updateCredential(UserCredentialModel.password(password, false));
            }
        }

        Set<GroupModel> leftGroups = new HashSet<>();
        boolean groupsChanged = false;
        if (groups != null && (ldapGroupSyncScope == null || !ldapGroupSyncScope.isLdapGroupSyncedUser(user))) {
            Set<String> wantedIds = groups.stream().map(GroupModel::getId).collect(Collectors.toSet());
            List<GroupModel> currentGroups = user.getGroupsStream().collect(Collectors.toList());
            Set<String> currentIds = currentGroups.stream().map(GroupModel::getId).collect(Collectors.toSet());
            for (GroupModel group : currentGroups) {
                if (!wantedIds.contains(group.getId()) && (ldapGroupSyncScope == null || !ldapGroupSyncScope.isLdapManagedGroup(group))) {
                    user.leaveGroup(group);
                    leftGroups.add(group);
                    groupsChanged = true;
                }
            }
            for (GroupModel group : groups) {
                if (!currentIds.contains(group.getId()) && (ldapGroupSyncScope == null || !ldapGroupSyncScope.isLdapManagedGroup(group))) {
                    user.joinGroup(group);
                    groupsChanged = true;
                }
            }
        }
        if (applyCircleManagement) {
            setUserCircle(em, realm, user, circleId);
        }

        OlvidUserDetails detailsAfter = new OlvidUserDetails(user);
        String fullSearchString = detailsAfter.getFullSearchString();
        if (!Objects.equals(fullSearchString, Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD))) {
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD, fullSearchString);
        }

        boolean bound = detailsAfter.getIdentity() != null && !Utils.isUnboundUser(user);
        if (bound && wasEnabled && !user.isEnabled()) {
            // unbound (revocation type 2) by the caller once the whole batch is done
            if (pendingRevokeUserIds != null && !pendingRevokeUserIds.contains(user.getId())) {
                pendingRevokeUserIds.add(user.getId());
            }
        } else if (bound && user.isEnabled() && (groupsChanged || !detailsAfter.areContentsTheSame(detailsBefore))) {
            Utils.updateUserSignedDetailsAndAssociatedGroups(session, em, objectMapper, realm, user);
        }
        if (bound && !leftGroups.isEmpty()) {
            Utils.updateOlvidGroupsAndNotify(session, em, objectMapper, realm, leftGroups);
        }

        log(em, session, realm, actingUsername, OlvidConsoleLogsDao.LOG_TYPE_USER_UPDATE, OlvidConsoleLogsDao.PARAMETER_USER_UPDATED + " " + user.getUsername());

        CustomUserBasicWithPasswordModel updated = toModel(user, applyGroupManagement, applyCircleManagement ? userInput.getCircleVisibility() : null, null);
        updated.setPassword(password);
        updated.setEnabledColumnValue(userInput.getEnabledColumnValue());
        return new UpdateUserResult(updated);
    }

    /**
     * Deletes (revocationType 1) or disables (2) each user through OlvidRevocationDao
     * .createRevocation: a bound user gets a signed revocation and its API key revoked, a disabled
     * one is also marked unbound. The Olvid groups the user was in are then signed again (the user
     * is kicked) and their members notified. Each user succeeds or fails on its own.
     */
    public static DeleteUsersReport deleteUsersWithReport(EntityManager em, KeycloakSession session, RealmModel realm, ObjectMapper objectMapper,
                                                          List<String> userIds, int revocationType, String actingUsername) {
        DeleteUsersReport report = new DeleteUsersReport();
        Set<UserOrTopicToNotify> usersAndTopicsToNotify = new HashSet<>();
        for (String userId : new LinkedHashSet<>(userIds)) {
            try {
                UserModel user = session.users().getUserById(realm, userId);
                if (user == null) {
                    report.getUsersErrors().add(new DeleteUsersReport.DeleteFailure(userId, "user not found"));
                    continue;
                }
                String username = user.getUsername();
                boolean bound = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IDENTITY) != null;
                List<GroupModel> olvidGroups = user.getGroupsStream().filter(Utils::isOlvidGroup).collect(Collectors.toList());

                OlvidRevocationDao.createRevocation(em, realm, user, System.currentTimeMillis(), revocationType, session, objectMapper);

                if (revocationType == Constants.REVOCATION_TYPE_DELETE_USER) {
                    log(em, session, realm, actingUsername, OlvidConsoleLogsDao.LOG_TYPE_REMOVE_USER, OlvidConsoleLogsDao.PARAMETER_USER_REMOVED + username);
                } else if (bound) {
                    log(em, session, realm, actingUsername, OlvidConsoleLogsDao.LOG_TYPE_UNBOUND_USER, OlvidConsoleLogsDao.PARAMETER_USER_UNBOUND + username);
                } else {
                    log(em, session, realm, actingUsername, OlvidConsoleLogsDao.LOG_TYPE_DISABLED_USER, OlvidConsoleLogsDao.PARAMETER_USER_DISABLED + username);
                }
                report.getUsersDeleted().add(new DeleteUsersReport.DeletedUser(userId, username));

                if (bound) {
                    usersAndTopicsToNotify.addAll(Utils.updateOlvidGroups(session, em, objectMapper, realm, olvidGroups));
                }
            } catch (Exception e) {
                logger.warn("Unable to delete user " + userId, e);
                report.getUsersErrors().add(new DeleteUsersReport.DeleteFailure(userId, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        }
        if (!usersAndTopicsToNotify.isEmpty()) {
            OlvidServerApiHelper.sendNotifications(session, em, objectMapper, usersAndTopicsToNotify);
        }
        return report;
    }

    /**
     * True when an email of this request (a "createUser" email of createSingleUser) could not be
     * sent: the target realm has no SMTP host, or sending failed.
     */
    public static boolean isSmtpMisconfigured(KeycloakSession session) {
        return Boolean.TRUE.equals(session.getAttribute(SESSION_ATTRIBUTE_SMTP_ERROR));
    }

    // region private helpers

    private static void checkEmailAvailable(KeycloakSession session, RealmModel realm, String email, UserModel user) {
        if (email == null || realm.isDuplicateEmailsAllowed()) {
            return;
        }
        UserModel owner = session.users().getUserByEmail(realm, email);
        if (owner != null && (user == null || !owner.getId().equals(user.getId()))) {
            throw new IllegalArgumentException("email already used");
        }
    }

    /**
     * Groups by path ("/parent/child") or by name; an unknown or ambiguous name is an error.
     */
    private static List<GroupModel> resolveGroups(KeycloakSession session, RealmModel realm, List<String> groupNames) {
        List<GroupModel> groups = new ArrayList<>();
        List<GroupModel> allGroups = null;
        for (String groupName : groupNames) {
            String name = Utils.nullOrTrim(groupName);
            if (name == null) {
                continue;
            }
            GroupModel group;
            if (name.startsWith("/")) {
                group = KeycloakModelUtils.findGroupByPath(session, realm, name);
            } else {
                if (allGroups == null) {
                    allGroups = session.groups().getGroupsStream(realm).collect(Collectors.toList());
                }
                List<GroupModel> matches = allGroups.stream().filter(g -> name.equals(g.getName())).collect(Collectors.toList());
                if (matches.size() > 1) {
                    throw new IllegalArgumentException("ambiguous group name: " + name);
                }
                group = matches.isEmpty() ? null : matches.get(0);
            }
            if (group == null) {
                throw new IllegalArgumentException("group not found: " + name);
            }
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Id of the realm's circle with that name, or null for no circle (the default one).
     */
    private static String resolveCircleId(EntityManager em, RealmModel realm, String circleName) {
        String name = Utils.nullOrTrim(circleName);
        if (name == null) {
            return null;
        }
        TypedQuery<OlvidCircleVisibility> q = em.createQuery("SELECT ocv FROM OlvidCircleVisibility ocv WHERE ocv.realmId = :realmId AND ocv.name = :name", OlvidCircleVisibility.class);
        q.setParameter("realmId", realm.getId());
        q.setParameter("name", name);
        List<OlvidCircleVisibility> circles = q.getResultList();
        if (circles.isEmpty()) {
            throw new IllegalArgumentException("circle not found: " + name);
        }
        return circles.get(0).getId();
    }

    /** Puts the user in the given circle, or back in the default circle when circleId is null. */
    public static void setUserCircle(EntityManager em, RealmModel realm, UserModel user, String circleId) {
        em.createQuery("DELETE FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId AND ocvu.userId = :userId")
                .setParameter("realmId", realm.getId())
                .setParameter("userId", user.getId())
                .executeUpdate();
        if (circleId != null) {
            OlvidCircleVisibilityUser membership = new OlvidCircleVisibilityUser();
            membership.setRealmId(realm.getId());
            membership.setUserId(user.getId());
            membership.setCircleVisibilityId(circleId);
            em.persist(membership);
        }
        em.flush();
    }

    /**
     * Sets the import's attributes. With managedAttributes, each managed name takes the map's
     * value and a managed name missing from the map is removed; without, only the map is applied.
     */
    private static void applyAttributes(UserModel user, Map<String, String> attributes, List<String> managedAttributes) {
        Map<String, String> values = attributes == null ? new LinkedHashMap<>() : attributes;
        Collection<String> names = managedAttributes != null ? managedAttributes : values.keySet();
        for (String name : names) {
            if (name == null || name.isBlank() || RESERVED_ATTRIBUTE_NAMES.contains(name) || name.startsWith(RESERVED_ATTRIBUTE_PREFIX)) {
                continue;
            }
            Utils.setUserAttribute(user, name, Utils.nullOrTrim(values.get(name)));
        }
    }

    /**
     * A random password of Constants.DEFAULT_PASSWORD_LENGTH characters taken from
     * Constants.ALLOWED_ADMIN_PASSWORD_CHARS.
     */
    public static String generatePassword() {
        char[] password = new char[Constants.DEFAULT_PASSWORD_LENGTH];
        for (int i = 0; i < password.length; i++) {
            password[i] = Constants.ALLOWED_ADMIN_PASSWORD_CHARS[PASSWORD_RANDOM.nextInt(Constants.ALLOWED_ADMIN_PASSWORD_CHARS.length)];
        }
        return new String(password);
    }

    /**
     * The "createUser" email (templates of utils.mail.Email, in the user's locale, else the
     * realm's, else "fr") with the password and the configuration link of the realm's authClient.
     * A failure only marks the request's SMTP error.
     */
    private static void sendCreateUserEmail(KeycloakSession session, EntityManager em, RealmModel realm, UserModel user, String password) {
        Map<String, String> smtpConfig = realm.getSmtpConfig();
        if (smtpConfig == null || smtpConfig.get("host") == null || smtpConfig.get("host").isBlank()) {
            logger.warn("No SMTP server for realm " + realm.getName() + ": createUser email not sent to " + user.getUsername());
            session.setAttribute(SESSION_ATTRIBUTE_SMTP_ERROR, Boolean.TRUE);
            return;
        }
        try {
            String isocode = Utils.getUserAttribute(user, UserModel.LOCALE);
            if (isocode == null) {
                isocode = realm.getDefaultLocale();
            }
            sendUserPasswordEmail(session, realm, user, isocode, password, getConfigurationLink(session, em, realm));
        } catch (Exception e) {
            logger.warn("Unable to send createUser email to " + user.getUsername(), e);
            session.setAttribute(SESSION_ATTRIBUTE_SMTP_ERROR, Boolean.TRUE);
        }
    }

    /**
     * Sends the default "createUser" email of utils.mail.Email, in isocode's language, with the
     * password and configLink (may be null).
     */
    public static void sendUserPasswordEmail(KeycloakSession session, RealmModel realm, UserModel user, String isocode, String password, String configLink) throws Exception {
        EmailSender.send(session, realm, user,
                Email.getUserPasswordEmailSubject(session, isocode, user),
                Email.getUserPasswordEmailBodyText(session, isocode, user, password, configLink),
                Email.getUserPasswordEmailBodyHTML(session, isocode, user, password, configLink));
    }

    /**
     * The configuration link of the realm's configured client (getConfiguredClient), or null when
     * it has none.
     */
    public static String getConfigurationLink(KeycloakSession session, EntityManager em, RealmModel realm) throws Exception {
        ClientModel client = getConfiguredClient(em, realm);
        return client == null ? null : ConfigurationLinkHelper.getKeycloakRealmConfigurationLink(em, session, realm, client);
    }

    /**
     * The realm's configured client (its authClient configuration), or null.
     */
    public static ClientModel getConfiguredClient(EntityManager em, RealmModel realm) {
        String clientId = OlvidConfigurationDao.getStringConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_CLIENT);
        return clientId == null ? null : realm.getClientByClientId(clientId);
    }

    private static void log(EntityManager em, KeycloakSession session, RealmModel realm, String actingUsername, String logType, String parameter) {
        try {
            OlvidConsoleLogsDao.logUserEvent(em, session, realm, actingUsername, realm.getName(), logType, parameter, new HashMap<>());
        } catch (Exception e) {
            logger.warn("Unable to log " + logType, e);
        }
    }

    private static CustomUserBasicModel toBasicModel(UserModel user) {
        CustomUserBasicModel model = new CustomUserBasicModel();
        model.setId(user.getId());
        model.setUsername(user.getUsername());
        model.setFirstName(user.getFirstName());
        model.setLastName(user.getLastName());
        model.setEmail(user.getEmail());
        model.setEnabled(user.isEnabled());
        return model;
    }

    private static CustomUserBasicWithPasswordModel toModel(UserModel user, boolean withGroups, String circleVisibility, Map<String, String> attributes) {
        CustomUserBasicWithPasswordModel model = new CustomUserBasicWithPasswordModel();
        model.setId(user.getId());
        model.setUsername(user.getUsername());
        model.setFirstName(user.getFirstName());
        model.setLastName(user.getLastName());
        model.setEmail(user.getEmail());
        model.setEnabled(user.isEnabled());
        model.setPosition(Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_POSITION));
        model.setCompany(Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_COMPANY));
        if (withGroups) {
            model.setGroups(user.getGroupsStream().map(KeycloakModelUtils::buildGroupPath).collect(Collectors.toList()));
        }
        model.setCircleVisibility(Utils.nullOrTrim(circleVisibility));
        if (attributes != null) {
            Map<String, String> set = new LinkedHashMap<>();
            for (String name : attributes.keySet()) {
                String value = Utils.getUserAttribute(user, name);
                if (value != null) {
                    set.put(name, value);
                }
            }
            model.setAttributes(set);
        }
        return model;
    }

    // endregion
}
