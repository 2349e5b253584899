/*
 * Serves the admin console's single POST endpoint. handler parses the body into a QueryJson,
 * getQueryHandler maps its integer q to an operation, isAllowed checks the caller's right to that
 * q, and only then does the chosen operation build the Response. Realm configuration, realm
 * settings, managers, logs, revocations and one-time jobs are handled in this class. User, circle
 * and group queries go to ConfigurationUsers, ConfigurationCircles and ConfigurationGroups, each
 * built fresh per query with the same session, EntityManager, mapper and authenticated caller.
 * Every success passes through reply. Changes are recorded in the console log through log or
 * OlvidConsoleLogsDao.logUserEvent.
 */
package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.classes.models.logs.LogModel;
import io.olvid.keycloak.classes.models.managers.CustomManagerBasicModel;
import io.olvid.keycloak.classes.models.managers.CustomManagerModel;
import io.olvid.keycloak.classes.models.realms.ClientInfoModel;
import io.olvid.keycloak.classes.models.realms.RealmConfigModel;
import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;
import io.olvid.keycloak.classes.models.realms.RealmsGlobalSettingsModel;
import io.olvid.keycloak.classes.models.users.CustomUserModel;
import io.olvid.keycloak.credentials.MagicTokenModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibility;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogs;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidRevocation;
import io.olvid.keycloak.jpa.OlvidRevocationDao;
import io.olvid.keycloak.rest.ConfigurationLinkHelper;
import io.olvid.keycloak.rest.OlvidConsoleClientHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.logs.GetLogsResponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.realms.GetRealmSettingsResponseModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.users.WhoAmIResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;
import io.olvid.keycloak.rest.api.realms.RealmSettingsManagementHelper;
import io.olvid.keycloak.rest.api.users.UsersManagementHelper;
import io.olvid.keycloak.timer.CronScheduler;
import io.olvid.keycloak.utils.mail.Email;
import io.olvid.keycloak.utils.mail.EmailSender;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.UserCredentialModel;

/**
 * Admin console endpoint. Every query is a POST of a ConfigurationQueryJson.QueryJson whose q
 * picks the operation. Answers are GenericReponseModel JSON, errors included (HTTP 200).
 */
public class Configuration extends AbstractAdminApiEntryPoint {
    /**
     * Static so that the static helpers processGetOneConfig and processRevokeUsers can log as
     * well.
     */
    protected static final Logger logger = Logger.getLogger(Configuration.class);

    /**
     * One operation for one query code. It may throw any exception, and handler turns that into an
     * internalError answer rather than letting it escape.
     */
    @FunctionalInterface
    private interface QueryHandler {
        Response handle(QueryJson query) throws Exception;
    }

    /**
     * The handlers below read the inherited authenticatedUser and authenticatedUserRealm next to
     * the session, EntityManager and mapper passed here.
     */
    public Configuration(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * The order is fixed: parse, look up the operation, check rights, then run. Changing it would
     * let an operation run unchecked or give a different answer for bad input.
     */
    @Override
    protected Response handler(byte[] postData) {
        QueryJson query;
        try {
            query = objectMapper.readValue(postData, QueryJson.class);
        } catch (Exception e) {
            logger.warn("Configuration: invalid request payload", e);
            return invalidRequest();
        }

        // The lookup only returns a function, so nothing runs yet and the rights check below still
        // comes first.
        QueryHandler queryHandler = getQueryHandler(query.q);
        // A code this endpoint does not serve is an invalid request, whatever the caller's role.
        if (queryHandler == null) {
            return invalidRequest();
        }

        // Refused only after the code is known, so an unknown q gives invalidRequest even to a
        // caller with no rights at all.
        if (!isAllowed(query.q)) {
            return permissionDenied();
        }

        // Any exception from the operation, including a JSON writing failure inside reply, is
        // logged with the query code and answered with its message through internalError.
        try {
            return queryHandler.handle(query);
        } catch (Exception e) {
            logger.warn("Configuration: unexpected error for query " + query.q, e);
            return internalError(e.getMessage());
        }
    }

    /**
     * Returns a method reference or lambda instead of a result, which is what lets handler put the
     * rights check between lookup and run. Any code not listed returns null, which handler reports
     * as invalidRequest.
     */
    private QueryHandler getQueryHandler(int q) {
        switch (q) {
            // realms and their configuration
            case QueryJson.QUERY_GET_REALMS:
                return this::getRealms;
            case QueryJson.QUERY_GET_REALMS_MAIN_ATTRIBUTES:
                return this::getRealmsMainAttributes;
            case QueryJson.QUERY_GET_REALMS_BASIC_INFO:
                return this::getRealmsBasicInfo;
            case QueryJson.QUERY_SET_REALMS_CONFIG:
                return this::setRealmsConfig;
            // realm settings
            case QueryJson.QUERY_SET_REALMS_GLOBAL_SETTINGS:
                return this::setRealmsGlobalSettings;
            case QueryJson.QUERY_GET_REALMS_GLOBAL_SETTINGS:
                return this::getRealmsGlobalSettings;
            case QueryJson.QUERY_GET_REALM_SETTINGS:
                return this::getRealmSettings;
            case QueryJson.QUERY_SET_REALM_SETTINGS:
                return this::setRealmSettings;
            // managers and roles
            case QueryJson.QUERY_SET_ROLE:
                return this::setRole;
            case QueryJson.QUERY_GET_MANAGERS:
                return this::getManagers;
            case QueryJson.QUERY_ADD_MANAGER:
                return this::addManager;
            case QueryJson.QUERY_REMOVE_MANAGERS:
                return this::removeManagers;
            case QueryJson.QUERY_UPDATE_MANAGER_RESET_PASSWORD:
                return this::updateManagerResetPassword;
            // logs
            case QueryJson.QUERY_GET_LOGS:
                return this::getLogs;
            case QueryJson.QUERY_GET_LOGS_TYPE:
                return this::getLogsType;
            // who am I
            case QueryJson.QUERY_WHO_AM_I:
                return this::whoAmI;
            // revocations
            case QueryJson.QUERY_GET_REVOCATIONS:
                return this::getRevocations;
            case QueryJson.QUERY_DELETE_USER_REVOKED_DATA:
                return this::deleteUserRevokedData;
            case QueryJson.QUERY_REVOKE_USERS:
                return this::revokeUsers;
            // one-time jobs
            case QueryJson.QUERY_CREATE_CRON_ONE_TIME_JOB:
                return this::createCronOneTimeJob;
            // users, passwords and emails, bots, magic links, devices, export (ConfigurationUsers)
            case QueryJson.QUERY_GET_USERS_FILTERED:
                // Each user query builds its ConfigurationUsers inside the lambda, so the delegate
                // exists only when the query actually runs.
                return query -> users().getUsersFiltered(query);
            case QueryJson.QUERY_GET_USERS_BY_USERNAME:
                return query -> users().getUsersByUsername(query);
            case QueryJson.QUERY_GET_USER_BY_USERNAME:
                return query -> users().getUserByUsername(query);
            case QueryJson.QUERY_ADD_USER:
                return query -> users().addUser(query);
            case QueryJson.QUERY_UPDATE_USER:
                return query -> users().updateUser(query);
            case QueryJson.QUERY_ADD_USERS_BY_LIST:
                return query -> users().addUsersByList(query);
            case QueryJson.QUERY_SET_ENABLE_USER:
                return query -> users().setEnableUser(query);
            case QueryJson.QUERY_SIGN_OUT_USER:
                return query -> users().signOutUser(query);
            case QueryJson.QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL:
                return query -> users().sendAutomaticPasswordEmail(query);
            case QueryJson.QUERY_GET_EMAIL_CONTENT:
                return query -> users().getEmailContent(query);
            case QueryJson.QUERY_UPDATE_USER_RESET_PASSWORD:
                return query -> users().updateUserResetPassword(query);
            case QueryJson.QUERY_CREATE_BOT:
                return query -> users().createBot(query);
            case QueryJson.QUERY_GET_BOTS_FILTERED:
                return query -> users().getBotsFiltered(query);
            case QueryJson.QUERY_RESET_BOT_LINK:
                return query -> users().resetBotLink(query);
            case QueryJson.QUERY_SET_BOT_ROLE:
                return query -> users().setBotRole(query);
            case QueryJson.QUERY_CREATE_USER_MAGIC_LINK:
                return query -> users().createUserMagicLink(query);
            case QueryJson.QUERY_REVOKE_USER_MAGIC_LINKS:
                return query -> users().revokeUserMagicLinks(query);
            case QueryJson.QUERY_GET_DEVICES_FILTERED:
                return query -> users().getDevicesFiltered(query);
            case QueryJson.QUERY_SET_KNOWN_DEVICE:
                return query -> users().setKnownDevice(query);
            case QueryJson.QUERY_SEND_OLD_DEVICE_ALERT_EMAIL:
                return query -> users().sendOldDeviceAlertEmail(query);
            case QueryJson.QUERY_SEND_UNKNOWN_DEVICE_ALERT_EMAIL:
                return query -> users().sendUnknownDeviceAlertEmail(query);
            case QueryJson.QUERY_GET_DOWNLOAD_XSLX_CSV:
                return query -> users().getDownloadCsv(query);
            // external links, visibility circles, notifications, dashboard, email templates (ConfigurationCircles)
            case QueryJson.QUERY_CREATE_EXTERNAL_LINK:
            case QueryJson.QUERY_GET_EXTERNAL_LINK:
            case QueryJson.QUERY_REVOKE_EXTERNAL_LINK:
            case QueryJson.QUERY_EDIT_EXTERNAL_LINK:
            case QueryJson.QUERY_GET_GROUPS_VISIBILITIES_FILTERED:
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_CIRCLES:
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_RULES_BY_USERS:
            case QueryJson.QUERY_GET_CIRCLE_VISIBILITY_MEMBERS:
            case QueryJson.QUERY_ADD_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_DELETE_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_EDIT_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_EDIT_CIRCLE_VISIBILITY_RULES:
            case QueryJson.QUERY_EDIT_USER_CIRCLE_VISIBILITY_RULES:
            case QueryJson.QUERY_REMOVE_USERS_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_ADD_USERS_CIRCLE_VISIBILITY:
            case QueryJson.QUERY_GET_NOTIFICATIONS:
            case QueryJson.QUERY_SET_NOTIFICATION_READ:
            case QueryJson.QUERY_GET_DASHBOARD:
            case QueryJson.QUERY_GET_EMAIL_TEMPLATES:
            case QueryJson.QUERY_GET_EMAIL_TEMPLATE:
            case QueryJson.QUERY_UPDATE_EMAIL_TEMPLATE:
            case QueryJson.QUERY_DELETE_EMAIL_TEMPLATE:
            case QueryJson.QUERY_CREATE_EMAIL_TEMPLATE:
            case QueryJson.QUERY_SEND_TEST_EMAIL:
                return query -> circles().handle(query);
            // groups, group photos and group roles (ConfigurationGroups)
            case QueryJson.QUERY_GET_GROUPS:
            case QueryJson.QUERY_GET_GROUPS_BY_NAME:
            case QueryJson.QUERY_UPDATE_GROUP_BY_ID:
            case QueryJson.QUERY_SET_UNSET_GROUP_OLVID_DISCUSSION_BY_ID:
            case QueryJson.QUERY_CREATE_OLVID_GROUP:
            case QueryJson.QUERY_ADD_GROUP_USERS:
            case QueryJson.QUERY_SETUP_GROUP_AVATAR:
            case QueryJson.QUERY_REMOVE_GROUP_USERS:
            case QueryJson.QUERY_REMOVE_GROUP_AVATAR:
            case QueryJson.QUERY_GET_GROUP_BY_ID:
            case QueryJson.QUERY_GET_GROUP_AVATAR:
            case QueryJson.QUERY_DELETE_GROUP:
            case QueryJson.QUERY_MOVE_GROUP:
            case QueryJson.QUERY_DUPLICATE_GROUP:
            case QueryJson.QUERY_GET_GROUP_MEMBERS_BY_ID:
            case QueryJson.QUERY_GET_USER_GROUPS:
            case QueryJson.QUERY_SET_GROUP_SHARED_SETTINGS:
            case QueryJson.QUERY_GET_GROUP_EPHEMERAL_SETTINGS:
            case QueryJson.QUERY_SET_GROUP_USER_ROLE:
            case QueryJson.QUERY_SET_UNSET_GROUP_ROLES_ENABLED_BY_ID:
                // Built the same way as circles() and users(), but written inline. It gets the
                // same session, EntityManager, mapper, realm and caller.
                return query -> new ConfigurationGroups(session, em, objectMapper, authenticatedUserRealm, authenticatedUser).handle(query);
            default:
                return null;
        }
    }

    /**
     * Creates a new delegate on every call, sharing this request's session, EntityManager, mapper
     * and caller. Nothing is kept between queries.
     */
    private ConfigurationCircles circles() {
        return new ConfigurationCircles(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
    }

    private ConfigurationUsers users() {
        return new ConfigurationUsers(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
    }

    // region realms and their configuration

    /**
     * Data: {"realmList": [RealmConfigModel, ...]}, every realm sorted by name.
     */
    private Response getRealms(QueryJson query) throws JsonProcessingException {
        // Each realm goes through processGetOneConfig, which reads every configuration row and
        // builds a link for every client. The cost therefore grows with the number of realms times
        // the number of clients.
        return reply(realmListReply(getAllRealms().stream()
                .map(realmModel -> processGetOneConfig(em, session, realmModel))
                .collect(Collectors.toList())));
    }

    /**
     * Data: {"realmList": [{id, name, admin, olvid}, ...]}.
     */
    private Response getRealmsMainAttributes(QueryJson query) throws JsonProcessingException {
        // A lighter form of getRealms: only id, name and two boolean rows per realm, and no client
        // links.
        List<RealmConfigModel> realmList = new ArrayList<>();
        for (RealmModel realmModel : getAllRealms()) {
            RealmConfigModel realmConfig = new RealmConfigModel();
            realmConfig.setId(realmModel.getId());
            realmConfig.setName(realmModel.getName());
            // A missing row reads as false for both flags, so a realm that was never configured
            // reports admin false and olvid false.
            realmConfig.setAdmin(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_ADMIN_REALM, false));
            realmConfig.setOlvid(OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false));
            realmList.add(realmConfig);
        }
        return reply(realmListReply(realmList));
    }

    /**
     * Data: {"realmList": [{id, name}, ...]}.
     */
    private Response getRealmsBasicInfo(QueryJson query) throws JsonProcessingException {
        // Reads no configuration rows at all, only each realm's own id and name, in the name order
        // of getAllRealms.
        List<RealmConfigModel> realmList = new ArrayList<>();
        for (RealmModel realmModel : getAllRealms()) {
            RealmConfigModel realmConfig = new RealmConfigModel();
            realmConfig.setId(realmModel.getId());
            realmConfig.setName(realmModel.getName());
            realmList.add(realmConfig);
        }
        return reply(realmListReply(realmList));
    }

    /**
     * Input: realmListSettings {"realmList": [RealmConfigModel, ...]}. Each listed realm gets all
     * its configuration rows written from the entry (a null value removes the row). Realms flagged
     * admin get the console client. Answers like GET_REALMS.
     */
    private Response setRealmsConfig(QueryJson query) throws JsonProcessingException {
        // Both the wrapper map and its realmList key must be present. An empty list passes, writes
        // nothing, logs nothing and answers with the full realm list.
        if (query.realmListSettings == null || query.realmListSettings.get("realmList") == null) {
            return invalidRequest();
        }
        List<RealmConfigModel> realmConfigs = query.realmListSettings.get("realmList");
        // every realm is checked first, so that an unknown name changes nothing
        List<RealmModel> realmModels = new ArrayList<>();
        for (RealmConfigModel realmConfig : realmConfigs) {
            // A null entry is treated like an unknown name and also aborts the whole request with
            // badRealmType.
            RealmModel realmModel = realmConfig == null ? null : session.realms().getRealmByName(Utils.emptyStringOrTrim(realmConfig.getName()));
            if (realmModel == null) {
                return badRealmType();
            }
            realmModels.add(realmModel);
        }

        StringBuilder changes = new StringBuilder();
        // realmModels was filled in the same order as realmConfigs, so index i pairs each entry
        // with its resolved realm. A realm listed twice is written twice, and the second entry
        // wins.
        for (int i = 0; i < realmConfigs.size(); i++) {
            RealmConfigModel newConfig = realmConfigs.get(i);
            RealmModel realmModel = realmModels.get(i);
            String realmId = realmModel.getId();
            StringBuilder realmChanges = new StringBuilder();

            // Ten rows are written per realm. Only the API key is passed with secret set to true,
            // so its old and new values never reach realmChanges.
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_SERVER_URL, newConfig.getServerUrl(), realmChanges, false);
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_SERVER_KEYCLOAK_API_KEY, newConfig.getServerKeycloakApiKey(), realmChanges, true);
            // Booleans go through setBooleanConfig as text. A flag going from no row to false
            // therefore counts as a change and is logged as "null -> false".
            setBooleanConfig(realmId, OlvidConfigurationDao.CONFIG_REVOCATION_ALLOWED, newConfig.getRevocationAllowed(), realmChanges);
            setBooleanConfig(realmId, OlvidConfigurationDao.CONFIG_TRANSFER_RESTRICTED, newConfig.getTransferRestricted(), realmChanges);
            setBooleanConfig(realmId, OlvidConfigurationDao.CONFIG_ADMIN_REALM, newConfig.getAdmin(), realmChanges);
            setBooleanConfig(realmId, OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, newConfig.getOlvid(), realmChanges);
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_CLIENT, newConfig.getOlvidClient(), realmChanges, false);
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_KEYCLOAK_URL, newConfig.getKeycloakUrl(), realmChanges, false);
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_KEY_ID, newConfig.getKeyChoosen(), realmChanges, false);
            setStringConfig(realmId, OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC, newConfig.getKeycloakPushTopic(), realmChanges, false);

            // Only an explicit true calls ensureOlvidConsoleClient. false or null makes no call,
            // so nothing is taken away here.
            if (Boolean.TRUE.equals(newConfig.getAdmin())) {
                OlvidConsoleClientHelper.ensureOlvidConsoleClient(session, realmModel);
            }
            // A realm with no real change adds nothing. The log text thus lists only changed
            // realms, each as "realmName:" followed by its "- key: old -> new" lines.
            if (realmChanges.length() > 0) {
                changes.append(realmModel.getName()).append(":\n").append(realmChanges);
            }
        }

        // One log entry covers the whole request, and it is written against the caller's realm,
        // not against each changed realm.
        if (changes.length() > 0) {
            log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_SET_CONFIG, OlvidConsoleLogsDao.PARAMETER_SET_CONFIG + changes);
        }
        // Answers with every realm, not only those written, read back through the same
        // EntityManager.
        return getRealms(query);
    }

    /**
     * Reads the stored value first and writes only when it differs, compared with Objects.equals
     * so that null equals null. Example: stored "a", new "b" writes the row and appends "- name: a
     * -> b". Stored "a", new "a" does nothing. With secret true the line reads "- name: changed".
     */
    private void setStringConfig(String realmId, String name, String value, StringBuilder changes, boolean secret) {
        String oldValue = OlvidConfigurationDao.getStringConfiguration(em, realmId, name);
        if (!Objects.equals(oldValue, value)) {
            OlvidConfigurationDao.setConfiguration(em, realmId, name, value);
            // secrets are never written to the logs
            changes.append("- ").append(name).append(": ")
                    .append(secret ? "changed" : oldValue + " -> " + value).append("\n");
        }
    }

    /**
     * null stays null, and true or false become the text "true" or "false" before the string
     * comparison in setStringConfig.
     */
    private void setBooleanConfig(String realmId, String name, Boolean value, StringBuilder changes) {
        setStringConfig(realmId, name, value == null ? null : Boolean.toString(value), changes, false);
    }

    /**
     * Sorted by realm name, so every list answer comes in a stable order. The realms are read from
     * the session again on each call.
     */
    private List<RealmModel> getAllRealms() {
        return session.realms().getRealmsStream()
                .sorted(Comparator.comparing(RealmModel::getName))
                .collect(Collectors.toList());
    }

    /**
     * Uses the same single key, "realmList", that setRealmsConfig expects inside
     * realmListSettings, so a GET answer can be edited and sent back.
     */
    private static Map<String, List<RealmConfigModel>> realmListReply(List<RealmConfigModel> realmList) {
        Map<String, List<RealmConfigModel>> data = new HashMap<>();
        data.put("realmList", realmList);
        return data;
    }

    /**
     * Reads the realm's Olvid configuration rows. clientsInfo lists every client of the realm
     * (name = clientId) with its configuration link; a link that cannot be built is left null.
     */
    public static RealmConfigModel processGetOneConfig(EntityManager em, KeycloakSession session, RealmModel realmModel) {
        // Static and public, so it needs no Configuration instance: only an EntityManager, a
        // session and the realm.
        String realmId = realmModel.getId();
        RealmConfigModel realmConfig = new RealmConfigModel();
        realmConfig.setId(realmId);
        realmConfig.setName(realmModel.getName());
        realmConfig.setServerUrl(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_SERVER_URL));
        realmConfig.setServerKeycloakApiKey(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_SERVER_KEYCLOAK_API_KEY));
        // Each boolean row defaults to false when absent. The string rows are passed on exactly as
        // getStringConfiguration returns them.
        realmConfig.setRevocationAllowed(OlvidConfigurationDao.getBooleanConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_REVOCATION_ALLOWED, false));
        realmConfig.setTransferRestricted(OlvidConfigurationDao.getBooleanConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_TRANSFER_RESTRICTED, false));
        realmConfig.setAdmin(OlvidConfigurationDao.getBooleanConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_ADMIN_REALM, false));
        realmConfig.setOlvid(OlvidConfigurationDao.getBooleanConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false));
        realmConfig.setOlvidClient(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_CLIENT));
        realmConfig.setKeycloakUrl(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_KEYCLOAK_URL));
        realmConfig.setKeyChoosen(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_KEY_ID));
        realmConfig.setKeycloakPushTopic(OlvidConfigurationDao.getStringConfiguration(em, realmId, OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC));

        List<ClientInfoModel> clientsInfo = new ArrayList<>();
        realmModel.getClientsStream().forEach(clientModel -> {
            ClientInfoModel clientInfo = new ClientInfoModel();
            clientInfo.setId(clientModel.getId());
            clientInfo.setName(clientModel.getClientId());
            // Failures are caught per client, so one client whose link cannot be built does not
            // fail the realm or the whole GET_REALMS answer.
            try {
                clientInfo.setConfigLink(ConfigurationLinkHelper.getKeycloakRealmConfigurationLink(em, session, realmModel, clientModel));
            } catch (Exception e) {
                logger.warn("Unable to build the configuration link of client " + clientModel.getClientId(), e);
            }
            clientsInfo.add(clientInfo);
        });
        realmConfig.setClientsInfo(clientsInfo);
        return realmConfig;
    }

    // endregion

    // region realm settings

    /**
     * Input: realmGlobalSettings {realmNames, realmSettings}. Applies the same settings to every
     * named realm (unknown names are refused before anything is written). Data: the settings of
     * those realms, as GET_REALMS_GLOBAL_SETTINGS.
     */
    private Response setRealmsGlobalSettings(QueryJson query) throws JsonProcessingException {
        RealmsGlobalSettingsModel globalSettings = query.realmGlobalSettings;
        // All three parts are required. An empty realmNames list passes, applies nothing and
        // answers with an empty map.
        if (globalSettings == null || globalSettings.getRealmSettings() == null || globalSettings.getRealmNames() == null) {
            return invalidRequest();
        }
        List<RealmModel> realmModels = new ArrayList<>();
        for (String realmName : globalSettings.getRealmNames()) {
            // Every name is resolved before any realm is written, so one unknown name leaves all
            // realms as they were.
            RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(realmName));
            if (realmModel == null) {
                return badRealmType();
            }
            realmModels.add(realmModel);
        }
        for (RealmModel realmModel : realmModels) {
            // The same settings object is applied to each realm in turn, together with the
            // caller's username.
            RealmSettingsManagementHelper.applyRealmSettings(em, session, realmModel, globalSettings.getRealmSettings(), authenticatedUser.getUsername());
        }
        // writeAllowed is passed as true without another check, since handler already ran
        // isAllowed for SET_REALMS_GLOBAL_SETTINGS before calling this.
        return reply(readRealmsSettings(realmModels, true));
    }

    /**
     * Input: optional realmName; without it every Olvid realm. Data: {realmName: RealmSettingsModel}.
     * writeAllowed tells whether the caller may run SET_REALMS_GLOBAL_SETTINGS.
     */
    private Response getRealmsGlobalSettings(QueryJson query) throws JsonProcessingException {
        List<RealmModel> realmModels;
        // A blank or absent name selects every realm whose CONFIG_OLVID_USER_REALM row is true. A
        // given name only has to exist, whether or not it carries that flag.
        if (query.realmName != null && !query.realmName.isBlank()) {
            RealmModel realmModel = getTargetRealm(query);
            if (realmModel == null) {
                return badRealmType();
            }
            realmModels = Collections.singletonList(realmModel);
        } else {
            realmModels = getAllRealms().stream()
                    .filter(realmModel -> OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false))
                    .collect(Collectors.toList());
        }
        // Having the right to read does not give the right to write, so the right to the matching
        // SET query is checked separately and stored in each RealmSettingsModel.
        boolean writeAllowed = isAllowed(QueryJson.QUERY_SET_REALMS_GLOBAL_SETTINGS);
        return reply(readRealmsSettings(realmModels, writeAllowed));
    }

    /**
     * The LinkedHashMap keeps the input order, which is name order for getAllRealms. A realm
     * listed twice appears only once, because its name is the key.
     */
    private Map<String, RealmSettingsModel> readRealmsSettings(List<RealmModel> realmModels, boolean writeAllowed) {
        Map<String, RealmSettingsModel> data = new LinkedHashMap<>();
        for (RealmModel realmModel : realmModels) {
            data.put(realmModel.getName(), RealmSettingsModel.initRealmSettings(em, session, realmModel, writeAllowed));
        }
        return data;
    }

    /**
     * Same as the REST GET realms/settings: input realmName, data GetRealmSettingsResponseModel.
     */
    private Response getRealmSettings(QueryJson query) throws JsonProcessingException {
        RealmModel realmModel = getTargetRealm(query);
        if (realmModel == null) {
            return badRealmType();
        }
        // As in getRealmsGlobalSettings, the read answer carries whether the caller may also run
        // the matching write.
        boolean writeAllowed = isAllowed(QueryJson.QUERY_SET_REALM_SETTINGS);
        RealmSettingsModel realmSettings = RealmSettingsManagementHelper.getRealmSettings(em, session, realmModel, writeAllowed);
        return reply(new GetRealmSettingsResponseModel().initGetRealmSettingsResponseModel(realmSettings));
    }

    /**
     * Same as the REST PATCH realms/settings: input realmName and realmSettings, data the settings
     * read back after the change.
     */
    private Response setRealmSettings(QueryJson query) throws JsonProcessingException {
        RealmModel realmModel = getTargetRealm(query);
        if (realmModel == null) {
            return badRealmType();
        }
        // The realm is checked before the body, so an unknown realm gives badRealmType even when
        // realmSettings is missing too.
        if (query.realmSettings == null) {
            return invalidRequest();
        }
        RealmSettingsManagementHelper.applyRealmSettings(em, session, realmModel, query.realmSettings, authenticatedUser.getUsername());
        // Read back with writeAllowed true, since the caller has just passed the
        // SET_REALM_SETTINGS check in handler.
        RealmSettingsModel realmSettings = RealmSettingsManagementHelper.getRealmSettings(em, session, realmModel, true);
        return reply(new GetRealmSettingsResponseModel().initGetRealmSettingsResponseModel(realmSettings));
    }

    // endregion

    // region managers and roles

    /**
     * Data: [CustomManagerModel, ...], the users of the caller's (admin) realm with their
     * olvid-role, service accounts left out, sorted by username.
     */
    private Response getManagers(QueryJson query) throws JsonProcessingException {
        return reply(listManagers());
    }

    /**
     * Searches only the caller's own realm with an empty criteria map, which returns all its
     * users. Accounts linked to a service-account client are dropped. The username sort uses plain
     * String order, so "Zed" comes before "adam".
     */
    private List<CustomManagerModel> listManagers() {
        return session.users().searchForUserStream(authenticatedUserRealm, Collections.emptyMap())
                .filter(userModel -> userModel.getServiceAccountClientLink() == null)
                .map(Configuration::toManagerModel)
                .sorted(Comparator.comparing(CustomManagerModel::getUsername))
                .collect(Collectors.toList());
    }

    /**
     * Only reads from the user and never changes it.
     */
    private static CustomManagerModel toManagerModel(UserModel userModel) {
        CustomManagerModel manager = new CustomManagerModel();
        manager.setId(userModel.getId());
        manager.setUsername(userModel.getUsername());
        manager.setFirstName(userModel.getFirstName());
        manager.setLastName(userModel.getLastName());
        manager.setEmail(userModel.getEmail());
        manager.setEnabled(userModel.isEnabled());
        manager.setRole(Utils.getUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_ROLE));
        return manager;
    }

    /**
     * Input: roleList [{id or username, role}, ...]. Sets olvid-role (a null or blank role removes
     * it) on those users of the admin realm. Data: the managers list, as GET_MANAGERS.
     */
    private Response setRole(QueryJson query) throws JsonProcessingException {
        if (query.roleList == null) {
            return invalidRequest();
        }
        StringBuilder changes = new StringBuilder();
        for (CustomManagerModel manager : query.roleList) {
            // The id is used when present, otherwise the username. findManager also falls back
            // from id to username, so either value works in either field. Null or unknown entries
            // are skipped without being reported.
            UserModel userModel = manager == null ? null : findManager(manager.getId() != null ? manager.getId() : manager.getUsername());
            if (userModel == null) {
                continue;
            }
            String oldRole = Utils.getUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_ROLE);
            // An unchanged role writes nothing and adds no log line.
            String newRole = Utils.nullOrTrim(manager.getRole());
            if (!Objects.equals(oldRole, newRole)) {
                Utils.setUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_ROLE, newRole);
                // A role set for the first time logs as "- user1: null -> admin".
                changes.append("- ").append(userModel.getUsername()).append(": ").append(oldRole).append(" -> ").append(newRole).append("\n");
            }
        }
        // One log entry for the whole list, written only when at least one role actually changed.
        if (changes.length() > 0) {
            log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_SET_ROLE, OlvidConsoleLogsDao.PARAMETER_SET_ROLE + changes);
        }
        // Answers with the full managers list, read again after the writes, not with just the
        // entries sent.
        return reply(listManagers());
    }

    /**
     * Input: managerUser {username, firstName, lastName, email, role}, isocode. Creates the user
     * in the admin realm with a generated password and sends it the "createManager" email.
     * Data: {"manager": CustomManagerModel, "smtpError": boolean}.
     */
    private Response addManager(QueryJson query) throws JsonProcessingException {
        CustomManagerBasicModel managerUser = query.managerUser;
        // A username that is null or blank is refused before any lookup or write.
        if (managerUser == null || Utils.nullOrTrim(managerUser.getUsername()) == null) {
            return invalidRequest();
        }
        String username = managerUser.getUsername().trim();
        // The check uses the trimmed name, the same one passed to addUser below, so "user1 " and
        // "user1" collide.
        if (session.users().getUserByUsername(authenticatedUserRealm, username) != null) {
            return invalidRequest("user already exists");
        }

        // Creation runs in steps: account, profile, role, then password, then email. Only a
        // failure at the password step is rolled back, by removing the user.
        UserModel userModel = session.users().addUser(authenticatedUserRealm, username);
        userModel.setEnabled(true);
        userModel.setFirstName(managerUser.getFirstName());
        userModel.setLastName(managerUser.getLastName());
        userModel.setEmail(Utils.nullOrTrim(managerUser.getEmail()));
        Utils.setUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_ROLE, Utils.nullOrTrim(managerUser.getRole()));

        String password = UsersManagementHelper.generatePassword();
        try {
            userModel.credentialManager().updateCredential(UserCredentialModel.password(password, false));
        } catch (Exception e) {
            // e.g. the realm's password policy refuses the password: the user is not kept
            session.users().removeUser(authenticatedUserRealm, userModel);
            return invalidRequest(e.getMessage());
        }

        // A failed email does not undo the creation. The manager is kept and smtpError is true. A
        // manager with no email address also gives smtpError true.
        boolean smtpError = !sendManagerPasswordEmail(userModel, query.isocode, password);
        // The logged role is read back from the user after it was set, so the log shows the stored
        // value.
        log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_ADMIN_CREATION,
                OlvidConsoleLogsDao.PARAMETER_ADMIN_CREATION + " " + username + " (role: " + Utils.getUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_ROLE) + ")");

        Map<String, Object> data = new HashMap<>();
        data.put("manager", toManagerModel(userModel));
        data.put("smtpError", smtpError);
        return reply(data);
    }

    /**
     * Input: managersList (user ids or usernames of the admin realm). Deletes those users; the
     * caller cannot delete itself. Data: the managers list, as GET_MANAGERS.
     */
    private Response removeManagers(QueryJson query) throws JsonProcessingException {
        if (query.managersList == null) {
            return invalidRequest();
        }
        for (String managerIdOrUsername : query.managersList) {
            UserModel userModel = findManager(managerIdOrUsername);
            // Unknown entries and the caller's own account are skipped without an error. The
            // answer gives no result per entry, only the list as it now is.
            if (userModel == null || userModel.getId().equals(authenticatedUser.getId())) {
                continue;
            }
            // The username is read before removal so it can still go into the log line.
            String username = userModel.getUsername();
            // Logged only when removeUser reports that it removed the user.
            if (session.users().removeUser(authenticatedUserRealm, userModel)) {
                log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_ADMIN_DELETION, OlvidConsoleLogsDao.PARAMETER_ADMIN_DELETION + " " + username);
            }
        }
        return reply(listManagers());
    }

    /**
     * Input: managersList (user ids or usernames of the admin realm), optional password (else one
     * is generated per manager), isocode. Sets the password and emails it ("createManager"
     * template). Data: {"managersUpdated": [username, ...], "usersErrors": {username: message},
     * "smtpError": boolean}.
     */
    private Response updateManagerResetPassword(QueryJson query) throws JsonProcessingException {
        if (query.managersList == null) {
            return invalidRequest();
        }
        List<String> managersUpdated = new ArrayList<>();
        Map<String, String> usersErrors = new LinkedHashMap<>();
        boolean smtpError = false;
        for (String managerIdOrUsername : query.managersList) {
            UserModel userModel = findManager(managerIdOrUsername);
            if (userModel == null) {
                // When the user is not found, the error is keyed by the value the caller sent.
                // When the credential update fails, it is keyed by username. The LinkedHashMap
                // keeps request order.
                usersErrors.put(managerIdOrUsername, "user not found");
                continue;
            }
            // A given password is used as sent, untrimmed, for every listed manager. Only when it
            // is null or blank is a new one generated for each manager. Example: two managers and
            // no password give two different generated passwords.
            String password = Utils.nullOrTrim(query.password) != null ? query.password : UsersManagementHelper.generatePassword();
            try {
                userModel.credentialManager().updateCredential(UserCredentialModel.password(password, false));
            } catch (Exception e) {
                usersErrors.put(userModel.getUsername(), e.getMessage());
                continue;
            }
            managersUpdated.add(userModel.getUsername());
            // Logged right after the password change and before the email, so the reset stays on
            // record even when the email fails.
            log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_RESET_CREDENTIAL, OlvidConsoleLogsDao.PARAMETER_CREDENTIAL_UPDATED + " " + userModel.getUsername());
            // One failed email sets smtpError for the whole answer, and nothing sets it back to
            // false.
            if (!sendManagerPasswordEmail(userModel, query.isocode, password)) {
                smtpError = true;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("managersUpdated", managersUpdated);
        data.put("usersErrors", usersErrors);
        data.put("smtpError", smtpError);
        return reply(data);
    }

    /**
     * Looks in the caller's realm only: by id first, then by username. Null or blank input returns
     * null without any lookup. A string that is one user's id and another user's username resolves
     * to the id match.
     */
    private UserModel findManager(String idOrUsername) {
        if (idOrUsername == null || idOrUsername.isBlank()) {
            return null;
        }
        UserModel userModel = session.users().getUserById(authenticatedUserRealm, idOrUsername);
        if (userModel == null) {
            userModel = session.users().getUserByUsername(authenticatedUserRealm, idOrUsername);
        }
        return userModel;
    }

    /**
     * Returns false when the manager has no email address or the email could not be sent.
     */
    private boolean sendManagerPasswordEmail(UserModel userModel, String isocode, String password) {
        // With no address, returns false without trying to send. Callers report that as smtpError.
        if (userModel.getEmail() == null) {
            return false;
        }
        try {
            // All three parts use the given isocode. Any exception while building or sending is
            // caught below, so it never breaks the caller's loop over managers.
            EmailSender.send(session, authenticatedUserRealm, userModel,
                    Email.getAdminPasswordEmailSubject(session, isocode, userModel),
                    Email.getAdminPasswordEmailBodyText(session, isocode, userModel, password, null),
                    Email.getAdminPasswordEmailBodyHTML(session, isocode, userModel, password, null));
            return true;
        } catch (Exception e) {
            logger.warn("Unable to send the password email to manager " + userModel.getUsername(), e);
            return false;
        }
    }

    // endregion

    // region logs

    /**
     * Input: realmName ("" or absent: every realm), tabChose (log type, "" or absent: every type),
     * filters, limit, offset. Data: GetLogsResponseModel {consoleLogs (newest first), count,
     * writeAllowed}.
     */
    private Response getLogs(QueryJson query) throws JsonProcessingException {
        // Stays "" when no name is sent. A name that is sent but unknown stops with badRealmType
        // instead of falling back to all realms.
        String realmId = "";
        if (query.realmName != null && !query.realmName.isBlank()) {
            RealmModel realmModel = getTargetRealm(query);
            if (realmModel == null) {
                return badRealmType();
            }
            realmId = realmModel.getId();
        }
        String tabChose = Utils.emptyStringOrTrim(query.tabChose);
        // blank filters are dropped here
        List<String> filters = ConfigurationQueries.nonBlank(query.filters);

        // An id-to-name map of all realms, built once so each row gets its realm name without a
        // lookup per row. Rows whose realm no longer exists get a null name.
        Map<String, String> realmNames = new HashMap<>();
        session.realms().getRealmsStream().forEach(realmModel -> realmNames.put(realmModel.getId(), realmModel.getName()));

        List<LogModel> consoleLogs = new ArrayList<>();
        // limit and offset go straight to the DAO. The count below uses the same realm, type and
        // filters without paging, so it is the total number of matches, not the page size.
        List<OlvidConsoleLogs> rows = OlvidConsoleLogsDao.getLogs(em, realmId, tabChose, filters, query.limit, query.offset);
        // A null result from the DAO is treated as no rows.
        if (rows != null) {
            for (OlvidConsoleLogs row : rows) {
                LogModel logModel = new LogModel();
                logModel.setId(row.getId());
                logModel.setRealmId(row.getRealmId());
                logModel.setRealmName(realmNames.get(row.getRealmId()));
                logModel.setAdminUsername(row.getAdminUsername());
                logModel.setTimestamp(row.getTimestamp());
                logModel.setLogType(row.getLogType());
                logModel.setParameter(row.getParameter());
                logModel.setIpSource(row.getIpSource());
                consoleLogs.add(logModel);
            }
        }
        // Boxed Long, so it can come back null. That case becomes 0 below.
        Long count = OlvidConsoleLogsDao.getLogsCount(em, realmId, tabChose, filters);

        GetLogsResponseModel responseModel = new GetLogsResponseModel();
        responseModel.setConsoleLogs(consoleLogs);
        // A null count is answered as 0.
        responseModel.setCount(count == null ? 0 : count);
        // the logs have no write query; writeAllowed tells whether the caller may delete the
        // personal data kept in revocations
        responseModel.setWriteAllowed(isAllowed(QueryJson.QUERY_DELETE_USER_REVOKED_DATA));
        return reply(responseModel);
    }

    /**
     * Data: [logType, ...], every distinct log type stored, all realms together.
     */
    private Response getLogsType(QueryJson query) throws JsonProcessingException {
        List<String> logTypes = OlvidConsoleLogsDao.getLogsType(em);
        // A null result is answered as an empty list instead of null data.
        return reply(logTypes == null ? Collections.emptyList() : logTypes);
    }

    // endregion

    // region who am I

    /**
     * Data: WhoAmIResponseModel {realmName, id, username, role, isBot} of the caller.
     */
    private Response whoAmI(QueryJson query) throws JsonProcessingException {
        WhoAmIResponseModel whoAmI = new WhoAmIResponseModel();
        // Everything comes from the authenticated caller and its realm. No field of the query is
        // read.
        whoAmI.realmName = authenticatedUserRealm.getName();
        whoAmI.id = authenticatedUser.getId();
        whoAmI.username = authenticatedUser.getUsername();
        whoAmI.role = Utils.getUserAttribute(authenticatedUser, Constants.USER_ATTRIBUTE_OLVID_ROLE);
        whoAmI.isBot = Utils.isBotUser(authenticatedUser);
        return reply(whoAmI);
    }

    // endregion

    // region revocations

    /**
     * Input: realmName (an Olvid realm), filters, limit, offset. Data: {"revocations":
     * [OlvidRevocation, ...] (newest first), "count": long}.
     */
    private Response getRevocations(QueryJson query) throws JsonProcessingException {
        // Unlike getLogs, the realm is required here and must carry the CONFIG_OLVID_USER_REALM
        // flag.
        RealmModel realmModel = getTargetOlvidRealm(query);
        if (realmModel == null) {
            return badRealmType();
        }
        List<String> filters = ConfigurationQueries.nonBlank(query.filters);
        List<OlvidRevocation> revocations = OlvidRevocationDao.getOlvidRevocations(em, realmModel.getId(), filters, query.limit, query.offset);
        // Same filters without paging, giving the total number of matching revocations next to the
        // page.
        long count = OlvidRevocationDao.getOlvidCountRevocations(em, realmModel.getId(), filters);

        Map<String, Object> data = new HashMap<>();
        data.put("revocations", revocations);
        data.put("count", count);
        return reply(data);
    }

    /**
     * Input: realmName (an Olvid realm), revocationId. Clears the personal data (username, names,
     * email, position, company) kept in that revocation; the signed revocation stays. No data.
     */
    private Response deleteUserRevokedData(QueryJson query) throws JsonProcessingException {
        RealmModel realmModel = getTargetOlvidRealm(query);
        if (realmModel == null) {
            return badRealmType();
        }
        // The realm is checked first, then the id, so a bad realm gives badRealmType even when no
        // id is sent.
        if (query.revocationId == null) {
            return invalidRequest();
        }
        OlvidRevocation revocation = em.find(OlvidRevocation.class, query.revocationId);
        // A revocation of another realm is answered the same way as a missing one, so the realm
        // named in the request bounds what can be cleared.
        if (revocation == null || !realmModel.getId().equals(revocation.getRealmId())) {
            return invalidRequest("revocation not found");
        }
        // The username is read before the clear empties it, since it is needed for the log line
        // below.
        String revokedUsername = revocation.getUsername();
        OlvidRevocationDao.clearOlvidRevocationUserData(em, query.revocationId, realmModel.getId());
        // the update query bypasses the persistence context: drop the stale copy read above
        em.detach(revocation);
        // Logged against the target realm through log, in the caller's name.
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_DELETE_USER_REVOKED_DATA,
                "User revoked data deleted: " + revokedUsername + " (revocation " + query.revocationId + ")");
        // A success envelope with null data.
        return reply(null);
    }

    /**
     * Input: realmName (an Olvid realm), list (user ids), revocationType (0 revoke the identity,
     * 1 delete the user, 2 disable and unbind). Data: {"usersRevoked": [id, ...], "usersErrors":
     * [id, ...]}.
     */
    private Response revokeUsers(QueryJson query) throws JsonProcessingException {
        RealmModel realmModel = getTargetOlvidRealm(query);
        if (realmModel == null) {
            return badRealmType();
        }
        // Range check against the first and last revocation type constants. A type outside them is
        // refused here and never reaches processRevokeUsers.
        if (query.list == null || query.revocationType == null
                || query.revocationType < Constants.REVOCATION_TYPE_REVOKE_ID
                || query.revocationType > Constants.REVOCATION_TYPE_DISABLE_USER) {
            return invalidRequest();
        }
        // The per-user work and its logging happen in processRevokeUsers, which returns only the
        // failures. The successes are worked out below.
        List<String> usersErrors = processRevokeUsers(em, session, authenticatedUser.getUsername(), realmModel.getName(), query.list, query.revocationType, realmModel, objectMapper);
        // Revoked ids are the request list minus the failures, in request order. Example: list [a,
        // b, c] with b unknown gives usersRevoked [a, c] and usersErrors [b]. A null id is
        // reported in usersErrors as null.
        List<String> usersRevoked = query.list.stream().filter(id -> !usersErrors.contains(id)).collect(Collectors.toList());

        Map<String, Object> data = new HashMap<>();
        data.put("usersRevoked", usersRevoked);
        data.put("usersErrors", usersErrors);
        return reply(data);
    }

    /**
     * Revokes each user of userIds (see OlvidRevocationDao.createRevocation) and logs it under the
     * acting username. Type 0 revokes the identity, 1 deletes the user, 2 disables the user and
     * unbinds it when bound. Failures are logged and skipped; nothing is thrown.
     */
    public static void subProcessRevokeUsers(EntityManager em, KeycloakSession session, String username, String realmName, List<String> userIds, int revocationType, RealmModel realmModel, ObjectMapper objectMapper) {
        // Runs the same revocation and logging as revokeUsers but drops the failure list, so
        // callers outside this class get no result.
        processRevokeUsers(em, session, username, realmName, userIds, revocationType, realmModel, objectMapper);
    }

    /**
     * Returns the ids that could not be revoked.
     */
    private static List<String> processRevokeUsers(EntityManager em, KeycloakSession session, String username, String realmName, List<String> userIds, int revocationType, RealmModel realmModel, ObjectMapper objectMapper) {
        // Each id is handled inside its own try. A failure adds that id to the list and the loop
        // moves on to the next id.
        List<String> failedUserIds = new ArrayList<>();
        for (String userId : userIds) {
            try {
                // Null ids and ids unknown in the target realm are failures and get no log entry.
                UserModel userModel = userId == null ? null : session.users().getUserById(realmModel, userId);
                if (userModel == null) {
                    failedUserIds.add(userId);
                    continue;
                }
                // read before the revocation: type 1 deletes the user
                String revokedUsername = userModel.getUsername();
                // Bound means the identity attribute is present. It only changes the log type and
                // text for the disable type.
                boolean bound = Utils.getUserAttribute(userModel, Constants.USER_ATTRIBUTE_OLVID_IDENTITY) != null;

                String logType;
                String parameter;
                // The log type and text are chosen before anything is written, so a type not
                // handled here is turned down before createRevocation can touch the user.
                if (revocationType == Constants.REVOCATION_TYPE_REVOKE_ID) {
                    logType = OlvidConsoleLogsDao.LOG_TYPE_REVOKE_ID;
                    parameter = OlvidConsoleLogsDao.PARAMETER_ID_REVOKED;
                } else if (revocationType == Constants.REVOCATION_TYPE_DELETE_USER) {
                    logType = OlvidConsoleLogsDao.LOG_TYPE_REMOVE_USER;
                    parameter = OlvidConsoleLogsDao.PARAMETER_USER_REMOVED;
                } else if (revocationType == Constants.REVOCATION_TYPE_DISABLE_USER) {
                    logType = bound ? OlvidConsoleLogsDao.LOG_TYPE_UNBOUND_USER : OlvidConsoleLogsDao.LOG_TYPE_DISABLED_USER;
                    parameter = bound ? OlvidConsoleLogsDao.PARAMETER_USER_UNBOUND : OlvidConsoleLogsDao.PARAMETER_USER_DISABLED;
                } else {
                    // an unknown type revokes nothing
                    OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, username, realmName,
                            OlvidConsoleLogsDao.LOG_TYPE_REVOCATION_UNKNOWN, OlvidConsoleLogsDao.PARAMETER_REVOCATION_UNKNOWN + revokedUsername + " (type " + revocationType + ")", new HashMap<>());
                    failedUserIds.add(userId);
                    continue;
                }

                // Stamped with the current server time in milliseconds. The success log below is
                // written only after createRevocation returns, so if it throws, no success log is
                // written and the id is marked failed.
                OlvidRevocationDao.createRevocation(em, realmModel, userModel, System.currentTimeMillis(), revocationType, session, objectMapper);
                // username is the acting caller and realmName the target realm. The text ends with
                // the revoked user's name read before the revocation.
                OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, username, realmName, logType, parameter + revokedUsername, new HashMap<>());
            } catch (Exception e) {
                logger.warn("Unable to revoke user " + userId, e);
                failedUserIds.add(userId);
            }
        }
        return failedUserIds;
    }

    // endregion

    // region one-time jobs

    /**
     * Input: data, the CronJobModel name of a scheduled job (e.g. "cleanUpRealms"). The job is
     * queued to run once on the scheduler's thread; the answer comes before it runs. Data: the
     * name.
     */
    private Response createCronOneTimeJob(QueryJson query) throws JsonProcessingException {
        String jobName = Utils.emptyStringOrTrim(query.data);
        // When the scheduler does not accept the name, the answer is invalidRequest and nothing is
        // logged.
        if (!CronScheduler.scheduleOneTimeJobByName(jobName)) {
            return invalidRequest();
        }
        // The log records that the job was queued, not that it ran or succeeded.
        log(authenticatedUserRealm, OlvidConsoleLogsDao.LOG_TYPE_CRON_ONE_TIME_JOB, OlvidConsoleLogsDao.PARAMETER_CRON_ONE_TIME_JOB + " " + jobName);
        return reply(jobName);
    }

    // endregion

    // region users

    /**
     * Console view of one row of the user queries (SELECT u, ocv ...): olvidCircleVisibility is
     * null when the user is in no circle. Reads only the entity, so it runs no query of its own.
     */
    public static CustomUserModel createOlvidUserFromUserEntity(EntityManager em, KeycloakSession session, RealmModel realmModel, UserEntity userEntity, OlvidCircleVisibility olvidCircleVisibility) {
        CustomUserModel user = new CustomUserModel();
        user.setId(userEntity.getId());
        user.setUsername(userEntity.getUsername());
        user.setFirstName(userEntity.getFirstName());
        user.setLastName(userEntity.getLastName());
        user.setEmail(userEntity.getEmail());
        user.setEnabled(userEntity.isEnabled());
        user.setCreatedTimestamp(userEntity.getCreatedTimestamp());

        boolean isBot = false;
        boolean isUnbound = false;
        // Starts from the entity's federation link. An LDAP_ID or KERBEROS_PRINCIPAL attribute
        // below can set it to true but never back to false.
        boolean federatedUser = userEntity.getFederationLink() != null;
        if (userEntity.getAttributes() != null) {
            for (UserAttributeEntity attribute : userEntity.getAttributes()) {
                // A switch on a null String throws NullPointerException, so attributes without a
                // name are skipped first.
                if (attribute.getName() == null) {
                    continue;
                }
                switch (attribute.getName()) {
                    case Constants.USER_ATTRIBUTE_OLVID_IDENTITY:
                        try {
                            // only a valid Base64 value counts as an identity
                            Base64.getDecoder().decode(attribute.getValue());
                            user.setOlvidIdentity(attribute.getValue());
                        } catch (IllegalArgumentException | NullPointerException ignored) {
                        }
                        break;
                    case Constants.USER_ATTRIBUTE_OLVID_API_KEY:
                        user.setApiKey(attribute.getValue());
                        break;
                    case Constants.USER_ATTRIBUTE_OLVID_POSITION:
                        user.setPosition(attribute.getValue());
                        break;
                    case Constants.USER_ATTRIBUTE_OLVID_COMPANY:
                        user.setCompany(attribute.getValue());
                        break;
                    case Constants.USER_ATTRIBUTE_OLVID_ROLE:
                        user.setRole(attribute.getValue());
                        break;
                    // Only the attribute's presence counts: any value, even "false", marks the
                    // user as a bot. The unbound attribute below works the same way.
                    case Constants.USER_ATTRIBUTE_OLVID_IS_BOT:
                        isBot = true;
                        break;
                    case Constants.USER_ATTRIBUTE_OLVID_UNBOUND:
                        isUnbound = true;
                        break;
                    case "LDAP_ID":
                    case "KERBEROS_PRINCIPAL":
                        federatedUser = true;
                        break;
                    default:
                        break;
                }
            }
        }
        user.setOlvidIsBot(isBot);
        user.setIsUnbound(isUnbound);
        // Activated follows the identity, so only a Base64-valid identity attribute makes it true.
        user.setIsActivated(user.getOlvidIdentity() != null);
        user.setFederatedUsers(federatedUser);

        boolean credentialPassword = false;
        boolean credentialMagicLink = false;
        if (userEntity.getCredentials() != null) {
            for (CredentialEntity credential : userEntity.getCredentials()) {
                // Only password and magic-token credentials set a flag. Any other type sets
                // neither, and several of one type set it once.
                if (PasswordCredentialModel.TYPE.equals(credential.getType())) {
                    credentialPassword = true;
                } else if (MagicTokenModel.TYPE.equals(credential.getType())) {
                    credentialMagicLink = true;
                }
            }
        }
        user.setCredentialPassword(credentialPassword);
        user.setCredentialMagicLink(credentialMagicLink);

        // Without a circle row, the circle id and name are left unset on the model.
        if (olvidCircleVisibility != null) {
            user.setCircleVisibilityId(olvidCircleVisibility.getId());
            user.setCircleVisibilityName(olvidCircleVisibility.getName());
        }
        return user;
    }

    // endregion

    // region helpers

    private RealmModel getTargetRealm(QueryJson query) {
        // Looks a realm up by name only. An unknown name gives null, which the callers turn into
        // badRealmType.
        return session.realms().getRealmByName(Utils.emptyStringOrTrim(query.realmName));
    }

    /**
     * The target realm, or null when it is unknown or not flagged "olvid".
     */
    private RealmModel getTargetOlvidRealm(QueryJson query) {
        RealmModel realmModel = getTargetRealm(query);
        // A missing flag row counts as false, so a realm that was never configured is refused
        // here.
        if (realmModel == null || !OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            return null;
        }
        return realmModel;
    }

    /**
     * Whether the caller may run query q (UsersManagementHelper.checkQueryIsAllowed).
     */
    private boolean isAllowed(int q) {
        // Called by handler for the requested q. Some read operations call it again to report
        // whether the related write query would be allowed.
        return UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, authenticatedUser, q);
    }

    /**
     * Writes one console log entry in the acting caller's name for the given realm, passing that
     * realm's name along.
     */
    private void log(RealmModel realmModel, String logType, String parameter) {
        OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, authenticatedUser.getUsername(), realmModel.getName(), logType, parameter, new HashMap<>());
    }

    /**
     * Success answer. The route is declared text/html, so the JSON type is set here.
     */
    private Response reply(Object data) throws JsonProcessingException {
        // Every success of this class passes through here, so changing the envelope changes all of
        // them. A serialization failure throws JsonProcessingException up to handler, which
        // answers internalError.
        GenericReponseModel response = new GenericReponseModel();
        response.setUpGenericResponseModel(data, new ResponseConstants().STATUS_SUCCESS, 0, "", true);
        return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
    }

    // endregion
}
