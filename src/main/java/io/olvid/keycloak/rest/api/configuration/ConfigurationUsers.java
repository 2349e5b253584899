/*
 * Serves the console's user-management requests: listing, creating and updating users, enabling,
 * signing out, passwords and their emails, bots, magic links, devices and the CSV export. Each
 * public method picks its realm through inOlvidRealm or inBotsRealm, checks its input, works on
 * users through the Keycloak session or on rows through JPQL built from ConfigurationDbQuery
 * fragments, logs console events and wraps its data with reply or an error code. User and device
 * lists share one path: a base query and a count query get the same filters and parameters from
 * boundQuery, and only the list is paged, so the count stays the total of all matches. Emails pick
 * their language through isocode and may use a realm's custom template; a send failure is logged
 * and reported as smtpError rather than thrown.
 */
package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ConstantsFilters;
import io.olvid.keycloak.classes.constants.EmailConstants;
import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;
import io.olvid.keycloak.classes.models.users.CustomUserModel;
import io.olvid.keycloak.classes.modelsDevices.OlvidUserDeviceModel;
import io.olvid.keycloak.credentials.MagicTokenModel;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidEmailTemplate;
import io.olvid.keycloak.jpa.OlvidUserDevice;
import io.olvid.keycloak.rest.ConfigurationLinkHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.users.CreateUserMagicLinkResponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.users.UpdateUserResetPasswordCallbackModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.users.UpdateUserResetPasswordDataCallbackModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.users.bots.CreateBotResponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.CreateUserErrorModel;
import io.olvid.keycloak.rest.api.apiModels.users.CreateUsersResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.rest.api.users.UpdateUserResult;
import io.olvid.keycloak.rest.api.users.UsersManagementHelper;
import io.olvid.keycloak.utils.mail.Email;
import io.olvid.keycloak.utils.mail.EmailSender;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.credential.CredentialModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * The user-management queries of Configuration: users, passwords and emails, bots, magic links,
 * devices and the export. Configuration has checked the caller's permission before calling; each
 * method answers like Configuration does (GenericReponseModel JSON, errors with HTTP 200). Every
 * query names its target realm with realmName, which must be an Olvid realm.
 */
class ConfigurationUsers extends ConfigurationQueries {
    /**
     * Receives the warnings of failed user creations and failed email sends, which are caught so
     * one failure never aborts the whole request.
     */
    private static final Logger logger = Logger.getLogger(ConfigurationUsers.class);

    /**
     * Columns of an export when the query names none (dataArray).
     */
    private static final List<String> DEFAULT_EXPORT_COLUMNS = Arrays.asList(ConstantsFilters.USERNAME, ConstantsFilters.FIRSTNAME,
            ConstantsFilters.LASTNAME, ConstantsFilters.EMAIL, ConstantsFilters.POSITION, ConstantsFilters.COMPANY);

    /**
     * Holds no state of its own; session, em, objectMapper and the caller all come from
     * ConfigurationQueries.
     */
    ConfigurationUsers(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel authenticatedUserRealm, UserModel authenticatedUser) {
        super(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
    }

    // region users

    /**
     * 9. Input: realmName, tabChose (a ConstantsFilters value; absent or unknown: every user;
     * "selected": the users of usersUsernameList), filters (each one must match position, company,
     * names, username, email or circle), limit (0: no limit), offset. Data: {"users":
     * [CustomUserModel, ...] (by username), "count": long}.
     */
    Response getUsersFiltered(QueryJson query) throws Exception {
        // inOlvidRealm answers badRealmType (code 5) before listUsers runs when realmName does not
        // name a realm flagged as Olvid.
        return inOlvidRealm(query, realm -> reply(listUsers(realm, query.tabChose, query)));
    }

    /**
     * 45. As 9 on the bots tab. Refused when the realm's bot management is off.
     */
    Response getBotsFiltered(QueryJson query) throws Exception {
        // The tab is forced to BOT whatever tabChose says, and inBotsRealm adds the bot-management
        // check on top of the Olvid realm check.
        return inBotsRealm(query, realm -> reply(listUsers(realm, ConstantsFilters.BOT, query)));
    }

    /**
     * 25. Input: realmName, usersUsernameList. Data: {"users": [CustomUserModel, ...], "count"}.
     */
    Response getUsersByUsername(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // A null list is refused, but an empty one passes and yields no users.
            if (query.usersUsernameList == null) {
                return invalidRequest();
            }
            // The list is not paged here, so every named user that exists comes back, sorted by
            // username.
            List<CustomUserModel> users = usersByUsername(realm, query.usersUsernameList);
            TypedQuery<Long> count = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_USERS_BY_USERNAME, Long.class);
            count.setParameter("realmId", realm.getId());
            // An empty list is swapped for a one-element list so the IN clause always has an
            // element; usersByUsername does the same, which keeps the count in step with the list.
            count.setParameter("usersList", query.usersUsernameList.isEmpty() ? List.of("") : query.usersUsernameList);
            return reply(usersReply(users, count.getSingleResult()));
        });
    }

    /**
     * 56. Input: realmName, username. Data: CustomUserModel; an unknown user is an invalid request.
     */
    Response getUserByUsername(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // A null or blank username skips the query and ends in userNotFound; otherwise the
            // trimmed name is looked up and the first of the sorted results is returned.
            List<CustomUserModel> users = Utils.nullOrTrim(query.username) == null ? List.of() : usersByUsername(realm, List.of(query.username.trim()));
            if (users.isEmpty()) {
                return userNotFound();
            }
            return reply(users.get(0));
        });
    }

    /**
     * 24. Input: realmName, user {username, firstName, lastName, email, password, position,
     * company}, isNoPassword, isMagicLink, isocode. Creates the user; unless isNoPassword or
     * isMagicLink it gets the given or a generated password and the "createUser" email. With
     * isMagicLink (refused when the realm's magic links are off) it gets a magic link, sent by
     * email when it has an address. Data: {"user": the user as created (password included),
     * "configurationUrl": the magic link or absent, "smtpError": boolean}.
     */
    Response addUser(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            if (query.user == null) {
                return invalidRequest();
            }
            // Boolean.TRUE.equals makes an absent isMagicLink count as false.
            boolean magicLink = Boolean.TRUE.equals(query.isMagicLink);
            // Checked before createSingleUser so a refused magic-link request creates no user.
            if (magicLink && !magicLinksEnabled(realm)) {
                return magicLinksDisabled();
            }
            CustomUserBasicWithPasswordModel created;
            try {
                // A magic-link user is created without a password, the same as isNoPassword; only
                // IllegalArgumentException becomes an invalid request, any other exception leaves
                // the lambda.
                created = UsersManagementHelper.createSingleUser(session, em, objectMapper, realm, query.user, magicLink || Boolean.TRUE.equals(query.isNoPassword),
                        authenticatedUser.getUsername(), false, false, null, null, null);
            } catch (IllegalArgumentException e) {
                return invalidRequest(e.getMessage());
            }
            // smtpError starts from the SMTP configuration check; a failed magic-link send below
            // can still raise it.
            boolean smtpError = UsersManagementHelper.isSmtpMisconfigured(session);
            Map<String, Object> data = new HashMap<>();
            data.put("user", created);
            if (magicLink) {
                // The created user is read back as a UserModel because the magic token is stored
                // on it and the email needs it.
                UserModel user = session.users().getUserById(realm, created.getId());
                String link = createMagicLink(realm, user);
                data.put("configurationUrl", link);
                // Without an email address no send is tried, so smtpError keeps the configuration
                // result.
                if (user.getEmail() != null && !sendMagicLinkEmail(realm, user, query.isocode, link)) {
                    smtpError = true;
                }
            }
            data.put("smtpError", smtpError);
            return reply(data);
        });
    }

    /**
     * 27. Input: realmName, usersList, isNoPassword. Creates each user as 24 does without a magic
     * link. Data: CreateUsersResponseModel {usersCreated, usersErrors, smtpError}.
     */
    Response addUsersByList(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // Both null and an empty usersList are refused, as there would be nothing to create.
            if (query.usersList == null || query.usersList.isEmpty()) {
                return invalidRequest();
            }
            List<CustomUserBasicWithPasswordModel> usersCreated = new ArrayList<>();
            List<CreateUserErrorModel> usersErrors = new ArrayList<>();
            for (CustomUserBasicWithPasswordModel userInput : query.usersList) {
                try {
                    // Each user is created on its own; the same isNoPassword value applies to
                    // every row and no magic link is made.
                    usersCreated.add(UsersManagementHelper.createSingleUser(session, em, objectMapper, realm, userInput, query.isNoPassword,
                            authenticatedUser.getUsername(), false, false, null, null, null));
                } catch (Exception e) {
                    logger.warn("Unable to create user " + (userInput == null ? null : userInput.getUsername()), e);
                    usersErrors.add(new CreateUserErrorModel(userInput, e.getMessage()));
                }
            }
            CreateUsersResponseModel responseModel = new CreateUsersResponseModel();
            responseModel.setUsersCreated(usersCreated);
            responseModel.setUsersErrors(usersErrors);
            // Here smtpError only reflects the SMTP configuration check, as this loop sends no
            // email itself.
            responseModel.setSmtpError(UsersManagementHelper.isSmtpMisconfigured(session));
            return reply(responseModel);
        });
    }

    /**
     * 26. Input: realmName, user {id or username, and the fields to change: firstName, lastName,
     * email, position, company ("" clears), password, enabled}, isNoPassword (removes the
     * password). A bound user that gets disabled is unbound (revocation type 2). Data: the user
     * (CustomUserModel).
     */
    Response updateUser(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            if (query.user == null) {
                return invalidRequest();
            }
            // Password handling runs when removal is asked or a non-blank password is given; with
            // neither, the stored password is left as it is.
            boolean applyPasswordManagement = Boolean.TRUE.equals(query.isNoPassword) || Utils.nullOrTrim(query.user.getPassword()) != null;
            // With no enabled value in the input, no EnabledManagementConfig is passed and the
            // enabled state is not touched.
            UsersManagementHelper.EnabledManagementConfig enabledManagementConfig = query.user.getEnabled() == null ? null
                    : new UsersManagementHelper.EnabledManagementConfig(false, null, null, query.user.getEnabled(), false);
            // updateSingleUser adds the ids of users to revoke to this list instead of revoking
            // them itself.
            List<String> pendingRevokeUserIds = new ArrayList<>();
            UpdateUserResult result;
            try {
                result = UsersManagementHelper.updateSingleUser(session, em, objectMapper, realm, query.user, applyPasswordManagement, query.isNoPassword,
                        authenticatedUser.getUsername(), false, false, null, null, enabledManagementConfig, pendingRevokeUserIds);
            } catch (IllegalArgumentException e) {
                return invalidRequest(e.getMessage());
            }
            // Revocation runs after the update has succeeded, so a refused update revokes nobody.
            unbindUsers(realm, pendingRevokeUserIds);
            // The user is read again by id after the revocation, so the reply shows the state it
            // left behind.
            return reply(userById(realm, result.getUpdatedUser().getId()));
        });
    }

    /**
     * 82. Input: realmName, list (user ids) or id, value (true enables, false disables). Disabling
     * a bound user unbinds it (revocation type 2, logged as unboundUser); otherwise the change is
     * logged as enabledUser / disabledUser. Data: {"usersUpdated": [id, ...], "usersErrors": [id,
     * ...]}.
     */
    Response setEnableUser(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // idList takes the non-empty list, else the trimmed id, else the trimmed userId.
            List<String> userIds = idList(query);
            // A missing value is refused before anything changes, since no default direction is
            // assumed.
            if (userIds.isEmpty() || query.value == null) {
                return invalidRequest();
            }
            // Unboxing is fine here because the null case was refused just above.
            boolean enable = query.value;
            List<String> usersUpdated = new ArrayList<>();
            List<String> usersErrors = new ArrayList<>();
            List<String> toUnbind = new ArrayList<>();
            for (String userId : userIds) {
                UserModel user = session.users().getUserById(realm, userId);
                if (user == null) {
                    usersErrors.add(userId);
                    continue;
                }
                // A known user counts as updated even when it is already in the asked state and
                // nothing changes.
                usersUpdated.add(userId);
                if (user.isEnabled() == enable) {
                    continue;
                }
                // Bound means the user has an Olvid identity attribute and is not marked as
                // unbound.
                boolean bound = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IDENTITY) != null && !Utils.isUnboundUser(user);
                if (!enable && bound) {
                    // the revocation disables the user and logs it
                    toUnbind.add(userId);
                    continue;
                }
                // Reached for any enabling, and for disabling a user that is not bound; the log
                // line names the user.
                user.setEnabled(enable);
                log(realm, enable ? OlvidConsoleLogsDao.LOG_TYPE_ENABLED_USER : OlvidConsoleLogsDao.LOG_TYPE_DISABLED_USER,
                        (enable ? OlvidConsoleLogsDao.PARAMETER_USER_ENABLED : OlvidConsoleLogsDao.PARAMETER_USER_DISABLED) + user.getUsername());
            }
            // All revocations go out in one call after the loop. Example: list [a, b, c], value
            // false, a unknown, b enabled and bound, c already disabled gives usersErrors [a],
            // usersUpdated [b, c], and only b is revoked.
            unbindUsers(realm, toUnbind);
            Map<String, Object> data = new HashMap<>();
            data.put("usersUpdated", usersUpdated);
            data.put("usersErrors", usersErrors);
            return reply(data);
        });
    }

    /**
     * 13. Input: realmName, list (user ids) or id, or username. Ends every session of those users
     * in the realm. Data: {"usersSignedOut": [id, ...], "usersErrors": [id or username, ...]}.
     */
    Response signOutUser(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // The username is only used when no list, id or userId is given.
            List<String> idsOrUsernames = idList(query);
            if (idsOrUsernames.isEmpty() && Utils.nullOrTrim(query.username) != null) {
                // Trimmed so that findUser and the error list see the same value.
                idsOrUsernames = List.of(query.username.trim());
            }
            if (idsOrUsernames.isEmpty()) {
                return invalidRequest();
            }
            List<String> usersSignedOut = new ArrayList<>();
            List<String> usersErrors = new ArrayList<>();
            for (String idOrUsername : idsOrUsernames) {
                // findUser tries each entry as an id first, then as a username.
                UserModel user = findUser(realm, idOrUsername);
                if (user == null) {
                    usersErrors.add(idOrUsername);
                    continue;
                }
                // Ends that user's sessions in this realm only.
                session.sessions().removeUserSessions(realm, user);
                // Success reports the resolved user id, while an error reports the string as it
                // was sent.
                usersSignedOut.add(user.getId());
            }
            Map<String, Object> data = new HashMap<>();
            data.put("usersSignedOut", usersSignedOut);
            data.put("usersErrors", usersErrors);
            return reply(data);
        });
    }

    /**
     * Revokes the users (revocation type 2, disable), which unbinds and disables them; nothing when
     * userIds is empty.
     */
    private void unbindUsers(RealmModel realm, List<String> userIds) {
        if (!userIds.isEmpty()) {
            // Revocation type DISABLE_USER both unbinds and disables the users, and
            // subProcessRevokeUsers logs it under the caller's username.
            Configuration.subProcessRevokeUsers(em, session, authenticatedUser.getUsername(), realm.getName(), userIds, Constants.REVOCATION_TYPE_DISABLE_USER, realm, objectMapper);
        }
    }

    // endregion

    // region passwords and emails

    /**
     * 18. Input: realmName, id or username, password, isocode, emailType, identifier. Sends the
     * password email: "createManager" / "resetPasswordManager" to a manager of the caller's realm
     * (admin template), any other type to a user of the Olvid realm (user template with its
     * [[config_link]]). identifier names a custom template of the realm (OlvidEmailTemplate) used
     * instead. Nothing is changed on the user. Data: {"smtpError": boolean}.
     */
    Response sendAutomaticPasswordEmail(QueryJson query) throws JsonProcessingException {
        // Both manager email types are handled apart, as managers live in the caller's realm
        // rather than the Olvid realm.
        boolean manager = EmailConstants.CREATE_MANAGER.equals(query.emailType) || EmailConstants.RESET_PASSWORD_MANAGER.equals(query.emailType);
        // For a manager type realmName is not read at all; for any other type a missing or
        // non-Olvid realm gives badRealmType.
        RealmModel realm = manager ? authenticatedUserRealm : olvidRealm(query);
        if (realm == null) {
            return badRealmType();
        }
        // id is preferred over username, and findUser accepts either form in both fields.
        UserModel user = findUser(realm, query.id != null ? query.id : query.username);
        if (user == null) {
            return userNotFound();
        }
        // The password is checked after the user lookup, so an unknown user is reported before a
        // missing password.
        if (query.password == null) {
            return invalidRequest();
        }
        // Both senders return false on any exception, which becomes smtpError true in the reply.
        boolean sent = manager ? sendManagerPasswordEmail(realm, user, query.isocode, query.password, query.identifier)
                : sendUserPasswordEmail(realm, user, query.isocode, query.password, query.identifier);
        return reply(Map.of("smtpError", !sent));
    }

    /**
     * 22. Input: emailType (createUser, createManager, createMagicLink; resetPassword and
     * resetPasswordManager read the create templates), isocode. Data: {"subject", "bodyText",
     * "bodyHtml"} of the default template, placeholders kept.
     */
    Response getEmailContent(QueryJson query) throws JsonProcessingException {
        // The reset types read the matching create templates, so both kinds of email share one
        // default text.
        String templateType = templateType(query.emailType);
        // There is no user to take a language from here, so an absent isocode falls back straight
        // to "fr".
        String isocode = query.isocode == null ? "fr" : query.isocode;
        Map<String, String> data = defaultTemplate(templateType, isocode);
        // defaultTemplate returns null when the template has no subject for that type and
        // language.
        if (data == null) {
            return invalidRequest("unknown email type");
        }
        return reply(data);
    }

    /**
     * 23. Input: realmName, usersUsernameList (usernames) or list (user ids), optional password
     * (else one is generated per user), isocode, identifier. Sets each password and emails it.
     * Data: UpdateUserResetPasswordDataCallbackModel {smtpError, data: [{id, username, email,
     * password, emailSent}], errors: [unknown id or username, or refused password]}.
     */
    Response updateUserResetPassword(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            List<String> idsOrUsernames = new ArrayList<>();
            if (query.usersUsernameList != null) {
                // Usernames and ids can be mixed: entries of both lists go through findUser, which
                // tries id then username.
                idsOrUsernames.addAll(query.usersUsernameList);
            }
            idsOrUsernames.addAll(idList(query));
            if (idsOrUsernames.isEmpty()) {
                return invalidRequest();
            }
            List<UpdateUserResetPasswordCallbackModel> updated = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            boolean smtpError = false;
            for (String idOrUsername : idsOrUsernames) {
                UserModel user = findUser(realm, idOrUsername);
                if (user == null) {
                    errors.add(idOrUsername);
                    continue;
                }
                // A given password is used for every user of the request; without one each user
                // gets its own generated password.
                String password = Utils.nullOrTrim(query.password) != null ? query.password : UsersManagementHelper.generatePassword();
                try {
                    // A refused password, for instance by the realm's password policy, throws; the
                    // user is listed in errors as "username: message" and gets no log and no
                    // email.
                    user.credentialManager().updateCredential(UserCredentialModel.password(password, false));
                } catch (Exception e) {
                    errors.add(user.getUsername() + ": " + e.getMessage());
                    continue;
                }
                // Logged only after the credential update has succeeded.
                log(realm, OlvidConsoleLogsDao.LOG_TYPE_RESET_CREDENTIAL, OlvidConsoleLogsDao.PARAMETER_CREDENTIAL_UPDATED + " " + user.getUsername());
                // sent stays false without an email address, and only a failed send to an existing
                // address sets smtpError. Example: users a (address, send ok), b (no address) and
                // c (address, send fails) give emailSent true, false, false and smtpError true.
                boolean sent = user.getEmail() != null && sendUserPasswordEmail(realm, user, query.isocode, password, query.identifier);
                if (user.getEmail() != null && !sent) {
                    smtpError = true;
                }
                UpdateUserResetPasswordCallbackModel result = new UpdateUserResetPasswordCallbackModel();
                result.setId(user.getId());
                result.setUsername(user.getUsername());
                result.setEmail(user.getEmail());
                result.setPassword(password);
                result.setEmailSent(sent);
                updated.add(result);
            }
            UpdateUserResetPasswordDataCallbackModel data = new UpdateUserResetPasswordDataCallbackModel();
            data.setSmtpError(smtpError);
            data.setData(updated);
            data.setErrors(errors);
            return reply(data);
        });
    }

    // endregion

    // region bots

    /**
     * 19. Input: realmName, user {username, firstName, lastName, position, company} (or username
     * alone). Creates an enabled bot user (olvid-is-bot) with a magic token that does not expire.
     * Refused when the realm's bot management is off. Data: CreateBotResponseModel
     * {configurationUrl}.
     */
    Response createBot(QueryJson query) throws Exception {
        return inBotsRealm(query, realm -> {
            // The user object's username wins over the top-level username; both are trimmed, and
            // blank counts as missing.
            String username = Utils.nullOrTrim(query.user != null ? query.user.getUsername() : query.username);
            if (username == null) {
                return invalidRequest("username is required");
            }
            // Refused before addUser so an existing account is never turned into a bot.
            if (session.users().getUserByUsername(realm, username) != null) {
                return invalidRequest("user already exists");
            }
            UserModel bot = session.users().addUser(realm, username);
            bot.setEnabled(true);
            // Names, position and company are only set when a user object was sent; a bare
            // username gives a bot with just its username.
            if (query.user != null) {
                bot.setFirstName(Utils.nullOrTrim(query.user.getFirstName()));
                bot.setLastName(Utils.nullOrTrim(query.user.getLastName()));
                Utils.setUserAttribute(bot, Constants.USER_ATTRIBUTE_OLVID_POSITION, Utils.nullOrTrim(query.user.getPosition()));
                Utils.setUserAttribute(bot, Constants.USER_ATTRIBUTE_OLVID_COMPANY, Utils.nullOrTrim(query.user.getCompany()));
            }
            // findBot, the BOT tab and botsManagementEnabled all find bots by this attribute.
            Utils.setUserAttribute(bot, Constants.USER_ATTRIBUTE_OLVID_IS_BOT, "true");
            // Computed after the names and attributes are set, since OlvidUserDetails reads them
            // from the bot.
            Utils.setUserAttribute(bot, Constants.USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD, new OlvidUserDetails(bot).getFullSearchString());
            // newBotLink stores the magic token on the bot before the link is built.
            String configurationUrl = newBotLink(realm, bot);
            log(realm, OlvidConsoleLogsDao.LOG_TYPE_BOT_CREATION, OlvidConsoleLogsDao.PARAMETER_BOT_CREATION + " " + username);
            CreateBotResponseModel response = new CreateBotResponseModel();
            response.setConfigurationUrl(configurationUrl);
            return reply(response);
        });
    }

    /**
     * 46. Input: realmName, id or userId (a bot). Its magic tokens are replaced by a new one.
     * Data: CreateBotResponseModel {configurationUrl}.
     */
    Response resetBotLink(QueryJson query) throws Exception {
        return inBotsRealm(query, realm -> {
            // findBot returns null both for an unknown id and for a user that is not a bot, so
            // both answer "bot not found".
            UserModel bot = findBot(realm, query);
            if (bot == null) {
                return invalidRequest("bot not found");
            }
            // Old tokens go first, so after a reset only the new link works.
            removeMagicTokens(bot);
            String configurationUrl = newBotLink(realm, bot);
            log(realm, OlvidConsoleLogsDao.LOG_TYPE_BOT_RESET_LINK, OlvidConsoleLogsDao.PARAMETER_BOT_RESET_LINK + " " + bot.getUsername());
            CreateBotResponseModel response = new CreateBotResponseModel();
            response.setConfigurationUrl(configurationUrl);
            return reply(response);
        });
    }

    /**
     * 81. Input: realmName, id or userId (a bot), data (the olvid-role: a role name or the JSON
     * permissions, see UsersManagementHelper.checkQueryIsAllowed; dataObj is taken as that JSON
     * when data is absent; blank removes it). Data: the bot (CustomUserModel).
     */
    Response setBotRole(QueryJson query) throws Exception {
        return inBotsRealm(query, realm -> {
            UserModel bot = findBot(realm, query);
            if (bot == null) {
                return invalidRequest("bot not found");
            }
            // data wins when present, and a blank data gives null; only when data is absent is
            // dataObj written as JSON. Example: data "  " gives null, data absent with dataObj
            // {"a":1} gives "{\"a\":1}", both absent gives null.
            String role = query.data != null || query.dataObj == null ? Utils.nullOrTrim(query.data) : objectMapper.writeValueAsString(query.dataObj);
            Utils.setUserAttribute(bot, Constants.USER_ATTRIBUTE_OLVID_ROLE, role);
            // The log line carries the role text, null included.
            log(realm, OlvidConsoleLogsDao.LOG_TYPE_BOT_UPDATE, OlvidConsoleLogsDao.PARAMETER_BOT_UPDATED + " " + bot.getUsername() + " (role: " + role + ")");
            // Re-read through the user query so the reply has the same shape as the user lists.
            return reply(userById(realm, bot.getId()));
        });
    }

    /**
     * The bot named by the query's id, else its userId; null when that user is unknown or not a bot.
     */
    private UserModel findBot(RealmModel realm, QueryJson query) {
        // id is tried before userId; findUser also accepts a username in either.
        UserModel bot = findUser(realm, query.id != null ? query.id : query.userId);
        return bot != null && Utils.isBotUser(bot) ? bot : null;
    }

    /**
     * Runs body in the Olvid realm named by realmName when its bot management is on.
     */
    private Response inBotsRealm(QueryJson query, RealmQuery body) throws Exception {
        // The bot check only runs once inOlvidRealm has found an Olvid realm, so a bad realm still
        // answers code 5 before the bots check.
        return inOlvidRealm(query, realm -> botsManagementEnabled(realm) ? body.run(realm) : botsManagementDisabled());
    }

    private String newBotLink(RealmModel realm, UserModel bot) throws JsonProcessingException {
        // Each call stores a fresh token, so every link returned is a new credential.
        return ConfigurationLinkHelper.getBotConfigurationLink(em, session, realm, bot.getUsername(), newMagicToken(bot));
    }

    private boolean botsManagementEnabled(RealmModel realm) {
        // as RealmSettingsModel reports it: configured, or forced by an existing bot
        return OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_ENABLE_BOTS_MANAGEMENT, false)
                || session.users().searchForUserByUserAttributeStream(realm, Constants.USER_ATTRIBUTE_OLVID_IS_BOT, "true").findAny().isPresent();
    }

    // endregion

    // region magic links

    /**
     * 1000. Input: realmName, userId, isocode. Refused when the realm's magic links
     * (enableAuthenticationWithOlvidId) are off. Adds a magic token that does not expire (1001
     * revokes them) and emails the link when the user has an address. Data:
     * CreateUserMagicLinkResponseModel {configurationUrl}.
     */
    Response createUserMagicLink(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // Refused before the user lookup, so a disabled realm answers the same for known and
            // unknown users.
            if (!magicLinksEnabled(realm)) {
                return magicLinksDisabled();
            }
            UserModel user = findUser(realm, query.userId);
            if (user == null) {
                return userNotFound();
            }
            String link = createMagicLink(realm, user);
            // sendMagicLinkEmail logs and swallows a failed send, so the link is returned either
            // way.
            if (user.getEmail() != null) {
                sendMagicLinkEmail(realm, user, query.isocode, link);
            }
            CreateUserMagicLinkResponseModel response = new CreateUserMagicLinkResponseModel();
            response.setConfigurationUrl(link);
            return reply(response);
        });
    }

    /**
     * 1001. Input: realmName, userId. Removes every magic token of the user. No data.
     */
    Response revokeUserMagicLinks(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            UserModel user = findUser(realm, query.userId);
            if (user == null) {
                return userNotFound();
            }
            // Every stored credential of the magic-token type goes, including bot links if the
            // user is a bot.
            removeMagicTokens(user);
            // Success with null data.
            return reply(null);
        });
    }

    private String createMagicLink(RealmModel realm, UserModel user) throws JsonProcessingException {
        // The token is stored on the user before the link is built, and the link uses the realm's
        // configured client.
        String link = ConfigurationLinkHelper.generateMagicLink(em, session, realm, user.getUsername(), newMagicToken(user), UsersManagementHelper.getConfiguredClient(em, realm));
        // Logged on every creation, including the one made by addUser.
        log(realm, OlvidConsoleLogsDao.LOG_TYPE_CREATE_MAGIC_LINK, OlvidConsoleLogsDao.PARAMETER_MAGIC_LINK_CREATED + " " + user.getUsername());
        return link;
    }

    /**
     * A new magic token of the user, that does not expire.
     */
    private static String newMagicToken(UserModel user) {
        MagicTokenModel token = MagicTokenModel.generateNewToken(null);
        // Stored as a user credential, which is what makes the returned token usable.
        user.credentialManager().createStoredCredential(token);
        return token.getToken();
    }

    private static void removeMagicTokens(UserModel user) {
        // The ids are collected first so the stored credentials are not removed while their stream
        // is still being read.
        List<String> ids = user.credentialManager().getStoredCredentialsByTypeStream(MagicTokenModel.TYPE).map(CredentialModel::getId).collect(Collectors.toList());
        for (String id : ids) {
            user.credentialManager().removeStoredCredentialById(id);
        }
    }

    private boolean magicLinksEnabled(RealmModel realm) {
        // An unset setting counts as off.
        return OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_ENABLE_IDENTITY_AUTHENTICATION_MAGIC_LINK, false);
    }

    // endregion

    // region devices

    /**
     * 51. Input: realmName, userId (that user's devices, tab ignored) or tabChose ("Devices
     * UnKnown", "useroldlastsync" (known devices not synced for the realm's oldDeviceTimeLimit
     * days), else every device), filters (display name, names, username), limit (0: no limit),
     * offset. Data: {"devices": [OlvidUserDeviceModel, ...] (by username), "count": long}.
     */
    Response getDevicesFiltered(QueryJson query) throws Exception {
        // listDevices chooses the query from userId or tabChose and returns the page with the
        // total count.
        return inOlvidRealm(query, realm -> reply(listDevices(realm, query)));
    }

    /**
     * 52. Input: realmName, userId, id (the deviceUid), value (known or not, default true). Data:
     * the device (OlvidUserDeviceModel).
     */
    Response setKnownDevice(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // findDevice returns null when userId or id is missing or no device matches in this
            // realm.
            OlvidUserDevice device = findDevice(realm, query.userId, query.id);
            if (device == null) {
                return invalidRequest("device not found");
            }
            // A missing value marks the device as known.
            device.setIsKnown(query.value == null || query.value);
            // Flushed so the change is written before the reply model is built from the device.
            em.flush();
            // The model is built from a [device, UserEntity] row, the same shape the device list
            // queries return.
            return reply(new OlvidUserDeviceModel().newOlvidUserDevice(em, session, realm, new Object[]{device, em.find(UserEntity.class, device.getUserId())}, null));
        });
    }

    /**
     * 53. Input: realmName, userId, id (deviceUid), isocode. Emails the user that this device has
     * not synced for long. Data: {"smtpError": boolean}.
     */
    Response sendOldDeviceAlertEmail(QueryJson query) throws Exception {
        return sendDeviceAlertEmail(query, true);
    }

    /**
     * 54. As 53, for a device that is not known.
     */
    Response sendUnknownDeviceAlertEmail(QueryJson query) throws Exception {
        return sendDeviceAlertEmail(query, false);
    }

    private Response sendDeviceAlertEmail(QueryJson query, boolean oldDevice) throws Exception {
        return inOlvidRealm(query, realm -> {
            OlvidUserDevice device = findDevice(realm, query.userId, query.id);
            // The user is taken from the device row, so the userId of the query only serves to
            // find the device.
            UserModel user = device == null ? null : session.users().getUserById(realm, device.getUserId());
            // A missing device and a device whose user cannot be loaded both answer "device not
            // found".
            if (user == null) {
                return invalidRequest("device not found");
            }
            // The query's language, else the user's locale, else the realm's default, else "fr".
            String isocode = isocode(realm, user, query.isocode);
            // A null or empty display name is replaced by the deviceUid so the email always names
            // the device.
            String displayName = device.getDisplayName() == null || device.getDisplayName().isEmpty() ? device.getDeviceUid() : device.getDisplayName();
            boolean sent;
            try {
                if (oldDevice) {
                    EmailSender.send(session, realm, user, Email.getUserOldDeviceAlertSubject(isocode),
                            Email.getUserOldDeviceAlertBodyText(isocode, user.getUsername(), displayName),
                            Email.getUserOldDeviceAlertBodyHTML(isocode, user.getUsername(), displayName));
                } else {
                    EmailSender.send(session, realm, user, Email.getUserUnknownDeviceAlertSubject(isocode),
                            Email.getUserUnknownDeviceAlertBodyText(isocode, user.getUsername(), displayName),
                            Email.getUserUnknownDeviceAlertBodyHTML(isocode, user.getUsername(), displayName));
                }
                // Any exception from building or sending the email makes sent false and the reply
                // smtpError true.
                sent = true;
            } catch (Exception e) {
                logger.warn("Unable to send the device alert email to " + user.getUsername(), e);
                sent = false;
            }
            return reply(Map.of("smtpError", !sent));
        });
    }

    private OlvidUserDevice findDevice(RealmModel realm, String userId, String deviceUid) {
        // A missing userId or deviceUid skips the query.
        if (userId == null || deviceUid == null) {
            return null;
        }
        TypedQuery<OlvidUserDevice> q = em.createNamedQuery("OlvidUserDevice.getByIdAndDeviceUid", OlvidUserDevice.class);
        q.setParameter("realmId", realm.getId());
        q.setParameter("userId", userId);
        q.setParameter("deviceUid", deviceUid);
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    private Map<String, Object> listDevices(RealmModel realm, QueryJson query) {
        String listQuery;
        String countQuery;
        boolean oldDevices = false;
        // userId takes priority, so the tab is ignored for one user's devices.
        if (query.userId != null) {
            listQuery = ConfigurationDbQuery.SELECT_QUERY_ALL_USER_DEVICES;
            countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_USER_DEVICES;
        } else if (ConstantsFilters.DEVICES_UNKNOWN.equals(query.tabChose)) {
            listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_DEVICES_UNKNOWN;
            countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_DEVICES_UNKNOWN;
        } else if (ConstantsFilters.OLD_LAST_SYNC.equals(query.tabChose)) {
            listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_OLD_DEVICES;
            countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_OLD_DEVICES;
            // Only the old-devices queries need the oldDeviceTimeLimit parameter that boundQuery
            // binds for this flag.
            oldDevices = true;
        } else {
            listQuery = ConfigurationDbQuery.SELECT_QUERY_ALL_DEVICES;
            countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_DEVICES;
        }
        List<String> filters = nonBlank(query.filters);
        // Ordering by username then deviceUid gives a stable order, so offset and limit pages do
        // not overlap.
        TypedQuery<Object[]> list = boundQuery(realm, listQuery, ConfigurationDbQuery.SELECT_DEVICES_QUERY_FILTER_AND, " ORDER BY u.username, oud.deviceUid", Object[].class, filters, null, oldDevices);
        // The count gets the same filters but no order and no paging, so it is the total of every
        // match.
        TypedQuery<Long> count = boundQuery(realm, countQuery, ConfigurationDbQuery.SELECT_DEVICES_QUERY_FILTER_AND, "", Long.class, filters, null, oldDevices);
        if (query.userId != null) {
            // Bound only on the per-user queries, which are the ones that name userId.
            list.setParameter("userId", query.userId);
            count.setParameter("userId", query.userId);
        }
        // Only the list is paged; the count query is left whole.
        page(list, query);
        List<OlvidUserDeviceModel> devices = new ArrayList<>();
        for (Object[] row : list.getResultList()) {
            devices.add(new OlvidUserDeviceModel().newOlvidUserDevice(em, session, realm, row, null));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("devices", devices);
        data.put("count", count.getSingleResult());
        return data;
    }

    // endregion

    // region export

    /**
     * 55. Input: realmName, format ("csv", the default; xlsx is not served), from ("devices": the
     * devices list of 51; else the users list of 9), the list's tabChose, filters,
     * usersUsernameList and userId, dataArray (column keys of ConstantsFilters: username,
     * firstname, lastname, position, company, role, email, groups, apiKey, devices, timestamp;
     * default username to company). Every matching row is exported. Data: {"format": "csv",
     * "fileName", "content": the CSV text (comma separated, first line the column keys)}.
     */
    Response getDownloadCsv(QueryJson query) throws Exception {
        return inOlvidRealm(query, realm -> {
            // An absent format means CSV; any other format than csv, in any case, is refused.
            if (query.format != null && !"csv".equalsIgnoreCase(query.format.trim())) {
                return invalidRequest("unsupported format");
            }
            List<String> columns = query.dataArray == null || query.dataArray.isEmpty() ? DEFAULT_EXPORT_COLUMNS : query.dataArray;
            boolean devices = ConstantsFilters.DEVICES.equals(query.from);
            // The query object is changed here so that listDevices and listUsers return every row
            // instead of one page.
            query.limit = 0;
            query.offset = 0;

            StringBuilder csv = new StringBuilder();
            // Device exports have fixed columns, so dataArray only applies to user exports.
            if (devices) {
                csvLine(csv, List.of("username", "deviceUid", "displayName", "platform", "createDate", "lastSync", "isKnown"));
            } else {
                csvLine(csv, columns);
            }
            int rows = 0;
            if (devices) {
                @SuppressWarnings("unchecked")
                List<OlvidUserDeviceModel> deviceList = (List<OlvidUserDeviceModel>) listDevices(realm, query).get("devices");
                for (OlvidUserDeviceModel device : deviceList) {
                    // Dates and the known flag go through String.valueOf, so a null value shows as
                    // "null" rather than an empty cell.
                    csvLine(csv, Arrays.asList(device.getUser().getUsername(), device.getDeviceUid(), device.getDisplayName(), device.getPlatform(),
                            String.valueOf(device.getCreateDate()), String.valueOf(device.getLastSync()), String.valueOf(device.getIsKnown())));
                    rows++;
                }
                // The log line records how many rows were written.
                log(realm, OlvidConsoleLogsDao.LOG_TYPE_EXPORT_DEVICES, OlvidConsoleLogsDao.PARAMETER_DEVICES_EXPORTED + " " + rows);
            } else {
                @SuppressWarnings("unchecked")
                List<CustomUserModel> users = (List<CustomUserModel>) listUsers(realm, query.tabChose, query).get("users");
                for (CustomUserModel user : users) {
                    List<String> values = new ArrayList<>();
                    for (String column : columns) {
                        values.add(exportValue(realm, user, column));
                    }
                    csvLine(csv, values);
                    rows++;
                }
                log(realm, OlvidConsoleLogsDao.LOG_TYPE_EXPORT_USERS, OlvidConsoleLogsDao.PARAMETER_USERS_EXPORTED + " " + rows);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("format", "csv");
            // Example: realm "demo" gives "demo-users.csv", or "demo-devices.csv" for a device
            // export.
            data.put("fileName", realm.getName() + (devices ? "-devices" : "-users") + ".csv");
            data.put("content", csv.toString());
            return reply(data);
        });
    }

    private String exportValue(RealmModel realm, CustomUserModel user, String column) {
        // A null column key becomes "" so the switch cannot throw; it and any unknown key fall to
        // default and give an empty cell.
        switch (column == null ? "" : column) {
            case ConstantsFilters.USERNAME:
                return user.getUsername();
            case ConstantsFilters.FIRSTNAME:
                return user.getFirstName();
            case ConstantsFilters.LASTNAME:
                return user.getLastName();
            case ConstantsFilters.POSITION:
                return user.getPosition();
            case ConstantsFilters.COMPANY:
                return user.getCompany();
            case ConstantsFilters.ROLE:
                return user.getRole();
            case ConstantsFilters.EMAIL:
                return user.getEmail();
            case ConstantsFilters.API_KEY:
                return user.getApiKey();
            case ConstantsFilters.TIMESTAMP:
                // The timestamp is written as its plain number.
                return user.getCreatedTimestamp() == null ? null : String.valueOf(user.getCreatedTimestamp());
            case ConstantsFilters.GROUPS: {
                UserModel userModel = session.users().getUserById(realm, user.getId());
                // Group paths are joined with spaces; a user that can no longer be loaded gives an
                // empty cell.
                return userModel == null ? null : userModel.getGroupsStream().map(KeycloakModelUtils::buildGroupPath).collect(Collectors.joining(" "));
            }
            case ConstantsFilters.DEVICES: {
                // Runs one count query per exported user, giving the number of devices as text.
                TypedQuery<Long> count = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_COUNT_USER_DEVICES, Long.class);
                count.setParameter("realmId", realm.getId());
                count.setParameter("userId", user.getId());
                return String.valueOf(count.getSingleResult());
            }
            default:
                return null;
        }
    }

    private static void csvLine(StringBuilder csv, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            // A comma goes before every value but the first.
            if (i > 0) {
                csv.append(',');
            }
            // A null value is written as an empty cell.
            String value = values.get(i) == null ? "" : values.get(i);
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                // Quoted only when needed, with inner quotes doubled. Example: He said "hi", ok is
                // written as "He said ""hi"", ok".
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            csv.append(value);
        }
        // Every line, the header included, ends with CRLF.
        csv.append("\r\n");
    }

    // endregion

    // region user lists

    /**
     * Data of 9, 45 and the users export: {"users", "count"}.
     */
    private Map<String, Object> listUsers(RealmModel realm, String tabChose, QueryJson query) {
        String listQuery;
        String countQuery;
        boolean oldDevices = false;
        List<String> usernames = null;
        // A null tabChose becomes "" so the switch cannot throw and falls to the default case,
        // every user.
        switch (tabChose == null ? "" : tabChose) {
            case ConstantsFilters.WITHOUT_CREDENTIAL:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_CREDENTIAL;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_WITHOUT_CREDENTIAL;
                break;
            case ConstantsFilters.WITH_CREDENTIAL_PASSWORD:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_CREDENTIAL_PASSWORD;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_WITH_CREDENTIAL_PASSWORD;
                break;
            case ConstantsFilters.WITH_CREDENTIAL_MAGIC_LINK:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_CREDENTIAL_MAGIC_LINK;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_WITH_CREDENTIAL_MAGIC_LINK;
                break;
            case ConstantsFilters.ACTIVATED:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_ACTIVATED;
                // Activated users are counted with the Olvid identity count query.
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_OLVID_IDENTITY_USERS;
                break;
            case ConstantsFilters.NOT_ACTIVATED:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_NOT_ACTIVATED;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_WITHOUT_OLVID_IDENTITY_USERS;
                break;
            case ConstantsFilters.ENABLED:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_ENABLED;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_FILTER_ENABLED;
                break;
            case ConstantsFilters.DISABLED:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_DISABLED;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_FILTER_DISABLED;
                break;
            case ConstantsFilters.BOT:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_BOT;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_BOT;
                break;
            case ConstantsFilters.WITH_SOME_DEVICE_UNKNOWN:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_USER_DEVICES_UNKNOWN;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_USER_DEVICES_UNKNOWN;
                break;
            case ConstantsFilters.OLD_SYNC:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_FILTER_USER_OLD_DEVICES;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT_USER_OLD_DEVICES;
                // Binds oldDeviceTimeLimit, which only the old-devices queries use.
                oldDevices = true;
                break;
            case ConstantsFilters.SELECTED:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_ALL;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT;
                // A missing or empty list is swapped for a one-element list so the IN clause
                // always has an element.
                usernames = query.usersUsernameList == null || query.usersUsernameList.isEmpty() ? List.of("") : query.usersUsernameList;
                break;
            default:
                listQuery = ConfigurationDbQuery.SELECT_QUERY_ALL;
                countQuery = ConfigurationDbQuery.SELECT_QUERY_COUNT;
                break;
        }
        List<String> filters = nonBlank(query.filters);
        // List and count get the same filters and usernames, so the count is the full total of the
        // list before paging.
        TypedQuery<Object[]> list = boundQuery(realm, listQuery, ConfigurationDbQuery.SELECT_QUERY_FILTER_AND, " ORDER BY u.username", Object[].class, filters, usernames, oldDevices);
        TypedQuery<Long> count = boundQuery(realm, countQuery, ConfigurationDbQuery.SELECT_QUERY_FILTER_AND, "", Long.class, filters, usernames, oldDevices);
        page(list, query);
        return usersReply(toUsers(realm, list.getResultList()), count.getSingleResult());
    }

    /**
     * The base query, one filter fragment per filter (its "?" named s0, s1...), the username list
     * and the order; every parameter bound.
     */
    private <T> TypedQuery<T> boundQuery(RealmModel realm, String base, String filterFragment, String orderBy, Class<T> type,
                                         List<String> filters, List<String> usernames, boolean oldDevices) {
        // Filter fragments go right after the base query and ORDER BY goes last, as JPQL needs it
        // after every condition.
        StringBuilder sb = new StringBuilder(base).append(filterClauses(filterFragment, filters));
        if (usernames != null) {
            // Added only on the selected tab, the one case that sets usernames.
            sb.append(ConfigurationDbQuery.SELECT_QUERY_FILTER_USERNAME_IN_LIST);
        }
        sb.append(orderBy);
        TypedQuery<T> q = em.createQuery(sb.toString(), type);
        q.setParameter("realmId", realm.getId());
        // Binds s0, s1... in the same order filterClauses named them.
        bindFilters(q, filters);
        if (usernames != null) {
            q.setParameter("usernameList", usernames);
        }
        if (oldDevices) {
            // The realm's setting in days, else Constants.OLD_DEVICE_TIME_LIMIT.
            int days = OlvidConfigurationDao.getIntConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLD_DEVICE_TIME_LIMIT, Constants.OLD_DEVICE_TIME_LIMIT);
            // The 24L makes the product long; 30 days gives 2,592,000,000 ms, which would overflow
            // an int. The bound value is now minus that span.
            q.setParameter("oldDeviceTimeLimit", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
        }
        return q;
    }

    private List<CustomUserModel> usersByUsername(RealmModel realm, List<String> usernames) {
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_USERS_BY_USERNAME + " ORDER BY u.username", Object[].class);
        q.setParameter("realmId", realm.getId());
        // Same empty-list swap as in getUsersByUsername, so both always bind a non-empty list.
        q.setParameter("usersList", usernames.isEmpty() ? List.of("") : usernames);
        return toUsers(realm, q.getResultList());
    }

    private CustomUserModel userById(RealmModel realm, String userId) {
        // No ORDER BY is needed for a single id.
        TypedQuery<Object[]> q = em.createQuery(ConfigurationDbQuery.SELECT_QUERY_USERS_BY_IDS, Object[].class);
        q.setParameter("realmId", realm.getId());
        q.setParameter("list", List.of(userId));
        List<CustomUserModel> users = toUsers(realm, q.getResultList());
        // Null when the id has no row in this realm.
        return users.isEmpty() ? null : users.get(0);
    }

    // endregion

    // region emails

    private boolean sendUserPasswordEmail(RealmModel realm, UserModel user, String isocode, String password, String identifier) {
        try {
            // Resolved inside the try, so even a failure here gives false rather than an
            // exception.
            isocode = isocode(realm, user, isocode);
            // The configuration link fills the template's config link field, for a custom template
            // as for the default one.
            String configLink = UsersManagementHelper.getConfigurationLink(session, em, realm);
            // A custom template of the realm, when identifier names one, takes the place of the
            // default user email.
            OlvidEmailTemplate template = customTemplate(realm, identifier, isocode);
            if (template != null) {
                sendCustomTemplate(realm, user, template, password, configLink);
            } else {
                UsersManagementHelper.sendUserPasswordEmail(session, realm, user, isocode, password, configLink);
            }
            // True only when the send threw nothing; callers turn false into smtpError.
            return true;
        } catch (Exception e) {
            logger.warn("Unable to send the password email to " + user.getUsername(), e);
            return false;
        }
    }

    private boolean sendManagerPasswordEmail(RealmModel realm, UserModel user, String isocode, String password, String identifier) {
        try {
            isocode = isocode(realm, user, isocode);
            // Manager emails get no configuration link, so a custom template receives null for it.
            OlvidEmailTemplate template = customTemplate(realm, identifier, isocode);
            if (template != null) {
                sendCustomTemplate(realm, user, template, password, null);
            } else {
                // Without a custom template the admin password template is used in the resolved
                // language.
                EmailSender.send(session, realm, user,
                        Email.getAdminPasswordEmailSubject(session, isocode, user),
                        Email.getAdminPasswordEmailBodyText(session, isocode, user, password, null),
                        Email.getAdminPasswordEmailBodyHTML(session, isocode, user, password, null));
            }
            return true;
        } catch (Exception e) {
            logger.warn("Unable to send the password email to manager " + user.getUsername(), e);
            return false;
        }
    }

    private boolean sendMagicLinkEmail(RealmModel realm, UserModel user, String isocode, String link) {
        try {
            // The language falls back as in the other senders before the magic-link template is
            // built.
            isocode = isocode(realm, user, isocode);
            EmailSender.send(session, realm, user,
                    Email.getUserMagicLinkEmailSubject(session, isocode, user),
                    Email.getUserMagicLinkEmailBodyText(session, isocode, user, link),
                    Email.getUserMagicLinkEmailBodyHTML(session, isocode, user, link));
            return true;
        } catch (Exception e) {
            logger.warn("Unable to send the magic link email to " + user.getUsername(), e);
            return false;
        }
    }

    private void sendCustomTemplate(RealmModel realm, UserModel user, OlvidEmailTemplate template, String password, String configLink) throws Exception {
        // The template has one body, filled twice: once with the flag false for the text part and
        // once with true for the HTML part.
        EmailSender.send(session, realm, user,
                Email.TemplateEngine.replaceTemplateFields(user, password, null, template.getSubject(), false, configLink),
                Email.TemplateEngine.replaceTemplateFields(user, password, null, template.getBody(), false, configLink),
                Email.TemplateEngine.replaceTemplateFields(user, password, null, template.getBody(), true, configLink));
    }

    /**
     * The realm's custom template with that identifier, in that language if it has one; null when
     * identifier is blank or unknown.
     */
    private OlvidEmailTemplate customTemplate(RealmModel realm, String identifier, String isocode) {
        // customTemplates returns nothing for a blank identifier, so no query runs then.
        List<OlvidEmailTemplate> templates = customTemplates(realm, identifier);
        // A template in the asked language wins; otherwise the first one found, whatever its
        // language. Example: templates en and de with isocode fr gives the first of the two.
        return templates.stream().filter(t -> isocode.equals(t.getIsocode())).findFirst().orElse(templates.isEmpty() ? null : templates.get(0));
    }

    private static String templateType(String emailType) {
        // Resets reuse the create templates, as getEmailContent documents.
        if (EmailConstants.RESET_PASSWORD.equals(emailType)) {
            return EmailConstants.CREATE_USER;
        }
        if (EmailConstants.RESET_PASSWORD_MANAGER.equals(emailType)) {
            return EmailConstants.CREATE_MANAGER;
        }
        // Any other type is returned unchanged, null as "".
        return emailType == null ? "" : emailType;
    }

    /**
     * The query's language, else the user's, else the realm's default, else "fr".
     */
    private static String isocode(RealmModel realm, UserModel user, String isocode) {
        // The query's value is used trimmed.
        if (Utils.nullOrTrim(isocode) != null) {
            return isocode.trim();
        }
        // The user's locale attribute comes before the realm's default.
        String locale = Utils.getUserAttribute(user, UserModel.LOCALE);
        if (locale == null) {
            locale = realm.getDefaultLocale();
        }
        return locale == null ? "fr" : locale;
    }

    // endregion

    // region helpers

    private UserModel findUser(RealmModel realm, String idOrUsername) {
        // A null or blank value skips both lookups.
        if (Utils.nullOrTrim(idOrUsername) == null) {
            return null;
        }
        // The id is tried first, so a value that is one user's id and another's username resolves
        // to the id's owner.
        UserModel user = session.users().getUserById(realm, idOrUsername.trim());
        return user != null ? user : session.users().getUserByUsername(realm, idOrUsername.trim());
    }

    /**
     * The query's list, else its id, else its userId.
     */
    private static List<String> idList(QueryJson query) {
        // A non-empty list wins and its entries are used as sent, untrimmed; id and userId are
        // trimmed. Example: list empty, id "  ", userId " u1 " gives ["u1"].
        if (query.list != null && !query.list.isEmpty()) {
            return query.list;
        }
        String id = Utils.nullOrTrim(query.id) != null ? query.id.trim() : Utils.nullOrTrim(query.userId);
        return id == null ? new ArrayList<>() : List.of(id);
    }

    private Response botsManagementDisabled() throws JsonProcessingException {
        // Code 2 sets a switched-off feature apart from invalid requests (3) and realm refusals
        // (5).
        return error(2, "bots management is disabled for this realm");
    }

    private Response magicLinksDisabled() throws JsonProcessingException {
        // Same code 2 as the bots refusal, with its own message.
        return error(2, "magic links are disabled for this realm");
    }

    // endregion
}
