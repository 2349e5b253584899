/*
 * Reads and writes the per-realm settings shown to admin API callers. getRealmSettings builds the
 * settings model and adds the config link of the client that the realm config names as its Olvid
 * client. applyRealmSettings writes each setting through OlvidConfigurationDao in a fixed order,
 * collecting a text of the changed ones in realmsSb and the flag configHasModifications. When
 * circles are enabled it then updates or creates the three default circle visibility rules. On
 * failure it marks the Keycloak transaction rollback-only, and its single setGlobalSettings audit
 * entry is written only after every step succeeded.
 */
package io.olvid.keycloak.rest.api.realms;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ConstantsCircleVisibility;
import io.olvid.keycloak.classes.models.realms.ClientInfoModel;
import io.olvid.keycloak.classes.models.realms.RealmConfigModel;
import io.olvid.keycloak.classes.models.realms.RealmSettingsModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.rest.api.configuration.Configuration;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class RealmSettingsManagementHelper {
    protected static final Logger logger = Logger.getLogger(RealmSettingsManagementHelper.class);

    /**
     * The client is matched by exact, case-sensitive equality between its name and getOlvidClient,
     * and the first match wins; when none matches, IllegalStateException is thrown and no settings
     * are returned.
     */
    public static RealmSettingsModel getRealmSettings(EntityManager em, KeycloakSession session, RealmModel realmModel, boolean writeAllowed) {
        RealmSettingsModel realmSettings = RealmSettingsModel.initRealmSettings(em, session, realmModel, writeAllowed);
        RealmConfigModel realmConfig = Configuration.processGetOneConfig(em, session, realmModel);
        ClientInfoModel clientInfoModel = realmConfig.getClientsInfo().stream()
                .filter(ci -> ci.getName().equals(realmConfig.getOlvidClient()))
                .findFirst()
                .orElse(null);
        if (clientInfoModel == null) {
            throw new IllegalStateException("client info not found");
        }
        // configLink is the only value taken from the realm config; every other field comes from
        // RealmSettingsModel.initRealmSettings, which receives writeAllowed unchanged.
        realmSettings.configLink = clientInfoModel.getConfigLink();
        return realmSettings;
    }

    /**
     * Saves every setting and records one setGlobalSettings audit entry listing the changed ones,
     * attributed to actingUsername. Each value is read before it is written, since comparing after
     * the write would never detect a change. A failure marks the transaction rollback-only and
     * throws IllegalStateException.
     */
    public static void applyRealmSettings(EntityManager em, KeycloakSession session, RealmModel realmModel, RealmSettingsModel realmSettings, String actingUsername) {
        StringBuilder realmsSb = new StringBuilder();
        realmsSb.append(realmModel.getName()).append(" ");
        // Set by any compared setting whose stored value differs from the request; when it stays
        // false, no audit entry is written at all.
        boolean configHasModifications = false;

        try {
            // check if bot users exist in realm
            boolean isBotUserExist = session.users().searchForUserByUserAttributeStream(realmModel, "olvid-is-bot", "true")
                    .findAny().isPresent();
            // When bots are present, the else branch stores true whatever the request asked and
            // appends no audit text, even when the stored value was false before.
            if (!isBotUserExist) {
                if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableBotsManagement", false) !=
                        realmSettings.getEnableBotsManagement()) {
                    // The bot, ID, magic-link and circle fragments append no newline, so several
                    // changes share a line; for example, bots enabled and magic links disabled
                    // give demo - Bots management enabled- Authentication With Magic Link
                    // disabled.
                    realmsSb.append("- Bots management " + (realmSettings.getEnableBotsManagement() ? "enabled" : "disabled"));
                    configHasModifications = true;
                }
                OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "enableBotsManagement", realmSettings.getEnableBotsManagement());
            } else {
                // bot users exist: bots management stays enabled
                OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "enableBotsManagement", true);
            }

            // These two switches are the ones GetMagicSession requires for non-bot users, so
            // turning either off stops magic-session logins for them.
            if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationId", false) !=
                    realmSettings.getEnableAuthenticationWithId()) {
                realmsSb.append("- Authentication With Id " + (realmSettings.getEnableAuthenticationWithId() ? "enabled" : "disabled"));
                configHasModifications = true;
            }
            // Example: stored false or absent with request true appends - Authentication With Id
            // enabled and sets the flag before true is written.
            OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationId", realmSettings.getEnableAuthenticationWithId());

            if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationWithOlvidId", false) !=
                    realmSettings.getEnableAuthenticationWithIdMagicLink()) {
                realmsSb.append("- Authentication With Magic Link " + (realmSettings.getEnableAuthenticationWithIdMagicLink() ? "enabled" : "disabled"));
                configHasModifications = true;
            }
            OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "enableAuthenticationWithOlvidId", realmSettings.getEnableAuthenticationWithIdMagicLink());

            // A count of zero or below is replaced by Constants.SEARCH_COUNT_LIMIT in the model
            // itself, so the caller's object holds the stored value afterwards.
            if (realmSettings.searchResultCount < 1) {
                //set default value
                realmSettings.searchResultCount = Constants.SEARCH_COUNT_LIMIT;
            }
            // The change check uses the request value once clamped; the stored value counts as 50
            // when absent. Example: stored 50, request 0 stores 50 and logs no change.
            if (OlvidConfigurationDao.getIntConfiguration(em, realmModel.getId(), "searchResultCount", Constants.SEARCH_COUNT_LIMIT) !=
                    realmSettings.searchResultCount) {
                if (configHasModifications) {
                    realmsSb.append("\n");
                }
                // The fragment carries the clamped count; for example, request 0 with stored 20
                // appends - Search result count management : 50.
                realmsSb.append("- Search result count management : " + realmSettings.searchResultCount);
                configHasModifications = true;
            }
            // Written as a decimal string through the generic setter, so 25 is stored as "25".
            OlvidConfigurationDao.setConfiguration(em, realmModel.getId(), "searchResultCount",
                    String.valueOf(realmSettings.searchResultCount));

            if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "isSearchIncludeNotActivatedUsers", false) !=
                    realmSettings.getIsSearchIncludeNotActivatedUsers()) {
                if (configHasModifications) {
                    realmsSb.append("\n");
                }
                realmsSb.append("- Search IncludeNotActivatedUsers management " + (realmSettings.getIsSearchIncludeNotActivatedUsers() ? "enabled" : "disabled"));
                configHasModifications = true;
            }
            OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "isSearchIncludeNotActivatedUsers", realmSettings.getIsSearchIncludeNotActivatedUsers());

            // oldDeviceTimeLimit gets the same clamp to Constants.OLD_DEVICE_TIME_LIMIT for values
            // below 1, but it is written with no comparison, so changing it never adds audit text
            // or sets configHasModifications.
            if (realmSettings.oldDeviceTimeLimit < 1) {
                realmSettings.oldDeviceTimeLimit = Constants.OLD_DEVICE_TIME_LIMIT;
            }
            OlvidConfigurationDao.setConfiguration(em, realmModel.getId(), "oldDeviceTimeLimit",
                    String.valueOf(realmSettings.oldDeviceTimeLimit));

            // The switch is written before the rules below, and turning it off leaves any existing
            // default rules untouched.
            if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "enableVisibilityCircles", false) !=
                    realmSettings.getEnableVisibilityCircle()) {
                realmsSb.append("- Visibility Circle management " + (realmSettings.getEnableVisibilityCircle() ? "enabled" : "disabled"));
                configHasModifications = true;
            }

            OlvidConfigurationDao.setBooleanConfiguration(em, realmModel.getId(), "enableVisibilityCircles", realmSettings.getEnableVisibilityCircle());


            // save default circles visibility
            if (realmSettings.getEnableVisibilityCircle()) {
                try {
                    // Only the default-from rule is probed; the to and between-members rules are
                    // not checked before this path is chosen.
                    TypedQuery<OlvidCircleVisibilityRules> qFrom = em.createNamedQuery("OlvidCircleVisibilityRules.getDefaultRealmCircleRuleFrom", OlvidCircleVisibilityRules.class);
                    qFrom.setParameter("realmId", realmModel.getId());
                    // getSingleResult throws NoResultException when the default-from rule is
                    // missing, sending control to the catch below that creates all three defaults
                    // from the request.
                    qFrom.getSingleResult();

                    try {
                        // For a realm that already has rules, each default takes the sanitized
                        // request value.
                        String visibilityFrom = ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleRealmDefaultRuleFrom());
                        int count = em.createNamedQuery("OlvidCircleVisibilityRules.updateDefaultRealmCircleRuleFrom")
                                .setParameter("realmId", realmModel.getId())
                                .setParameter("visibility", visibilityFrom)
                                .executeUpdate();
                        // A count of 0 means no row matched this realm, so the rule is inserted
                        // with the fixed id default-from; a positive count means existing rows
                        // took the new visibility and nothing is inserted.
                        if (count == 0) {
                            OlvidCircleVisibilityRules circleDefaultRuleFrom = new OlvidCircleVisibilityRules();
                            circleDefaultRuleFrom.setId("default-from");
                            circleDefaultRuleFrom.setRealmId(realmModel.getId());
                            circleDefaultRuleFrom.setVisibility(visibilityFrom);
                            em.persist(circleDefaultRuleFrom);
                        }

                        // The console event is written on every call, changed or not, with the row
                        // count in its text; any failure while logging is caught here, so it never
                        // reaches the outer catch.
                        try {
                            String logs = " [\n  realm Name: " + realmModel.getName() + ",\n  edit default rule for realm : default-from,\n  edit rule visibility : " + visibilityFrom + ",\n  count edited : " + count + ",\n]";
                            logger.debug(logs);
                            Map<String, Object> ret = new HashMap<>();
                            OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, actingUsername, realmModel.getName(), "circleVisibilityEdit", "Circle visibility edited:" + logs, ret);
                        } catch (Exception e) {
                            // nothing
                        }

                    } catch (NoResultException e) {
                        // do nothing
                    }

                    // The default-to rule follows the same update-or-insert steps and logs its own
                    // circleVisibilityEdit event, so this path writes three such events besides
                    // any setGlobalSettings entry.
                    try {
                        String visibilityTo = ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleRealmDefaultRuleTo());
                        int count = em.createNamedQuery("OlvidCircleVisibilityRules.updateDefaultRealmCircleRuleTo")
                                .setParameter("realmId", realmModel.getId())
                                .setParameter("visibility", visibilityTo)
                                .executeUpdate();
                        if (count == 0) {
                            OlvidCircleVisibilityRules circleDefaultRuleTo = new OlvidCircleVisibilityRules();
                            circleDefaultRuleTo.setId("default-to");
                            circleDefaultRuleTo.setRealmId(realmModel.getId());
                            circleDefaultRuleTo.setVisibility(visibilityTo);
                            em.persist(circleDefaultRuleTo);
                        }

                        try {
                            String logs = " [\n  realm Name: " + realmModel.getName() + ",\n  edit default rule for realm : default-to,\n  edit rule visibility : " + visibilityTo + ",\n  count edited : " + count + ",\n]";
                            logger.debug(logs);
                            Map<String, Object> ret = new HashMap<>();
                            OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, actingUsername, realmModel.getName(), "circleVisibilityEdit", "Circle visibility edited:" + logs, ret);
                        } catch (Exception e) {
                            // nothing
                        }
                    } catch (NoResultException e) {
                        // do nothing
                    }

                    // Only realmId and visibility are bound for this update; when it changes no
                    // row, the rule is inserted with the id defaultCircleBetweenMembers.
                    try {
                        int count = em.createNamedQuery("OlvidCircleVisibilityRules.updateDefaultCircleRuleBetweenMembers")
                                .setParameter("realmId", realmModel.getId())
                                .setParameter("visibility", ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleDefaultRuleBetweenMembers()))
                                .executeUpdate();
                        if (count == 0) {
                            OlvidCircleVisibilityRules circleDefaultCircleRules = new OlvidCircleVisibilityRules();
                            circleDefaultCircleRules.setId("defaultCircleBetweenMembers");
                            circleDefaultCircleRules.setVisibility(ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleDefaultRuleBetweenMembers()));
                            circleDefaultCircleRules.setRealmId(realmModel.getId());
                            em.persist(circleDefaultCircleRules);
                        }

                        try {
                            String logs = " [\n  realm Name: " + realmModel.getName() + ",\n  edit default rule for realm : DefaultCircleRuleBetweenMembers,\n  edit rule visibility : " + realmSettings.getVisibilityCircleDefaultRuleBetweenMembers() + ",\n  count edited : " + count + ",\n]";
                            logger.debug(logs);
                            Map<String, Object> ret = new HashMap<>();
                            OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, actingUsername, realmModel.getName(), "circleVisibilityEdit", "Circle visibility edited:" + logs, ret);
                        } catch (Exception e) {
                            // nothing
                        }
                    } catch (NoResultException e) {
                        // do nothing
                    }

                } catch (NoResultException e) {
                    // Reached when the realm has no default-from rule yet; each rule takes the
                    // sanitized request value (NO when the request leaves it null).
                    OlvidCircleVisibilityRules circleDefaultRuleFrom = new OlvidCircleVisibilityRules();
                    // This path creates the three rules without any circleVisibilityEdit event, so
                    // at most a setGlobalSettings line records them.
                    circleDefaultRuleFrom.setId("default-from");
                    circleDefaultRuleFrom.setRealmId(realmModel.getId());
                    circleDefaultRuleFrom.setVisibility(ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleRealmDefaultRuleFrom()));
                    em.persist(circleDefaultRuleFrom);

                    OlvidCircleVisibilityRules circleDefaultRuleTo = new OlvidCircleVisibilityRules();
                    circleDefaultRuleTo.setId("default-to");
                    circleDefaultRuleTo.setRealmId(realmModel.getId());
                    circleDefaultRuleTo.setVisibility(ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleRealmDefaultRuleTo()));
                    em.persist(circleDefaultRuleTo);

                    OlvidCircleVisibilityRules circleDefaultCircleRules = new OlvidCircleVisibilityRules();
                    circleDefaultCircleRules.setId("defaultCircleBetweenMembers");
                    circleDefaultCircleRules.setVisibility(ConstantsCircleVisibility.sanitizeVisibility(realmSettings.getVisibilityCircleDefaultRuleBetweenMembers()));
                    circleDefaultCircleRules.setRealmId(realmModel.getId());
                    em.persist(circleDefaultCircleRules);
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining settings: the values already written are rolled
            // back with the request's transaction, and the caller gets the failure.
            logger.warn("Exception : ", e);
            session.getTransactionManager().setRollbackOnly();
            // The cause is kept, and the message names the realm, for example realm settings of
            // demo not saved.
            throw new IllegalStateException("realm settings of " + realmModel.getName() + " not saved", e);
        }

        // The text starts with the realm name and a space.
        if (configHasModifications) {
            // Reached only after the try completed, so a failed save never leaves this audit
            // entry; the text is prefixed by Realms modified: and a newline.
            Map<String, Object> ret = new HashMap<>();
            OlvidConsoleLogsDao.logUserEvent(em, session, realmModel, actingUsername, realmModel.getName(), "setGlobalSettings", "Realms modified:\n" + realmsSb, ret);
        }
    }

}
