/*
 * Binds an Olvid identity to the authenticated Keycloak user and gives the user an API key for
 * that identity. The handler reads the identity from the JSON body. It then runs the whole
 * check-and-update sequence inside a cluster task keyed on realm and user, so two putKey calls for
 * one user are not processed at the same time. Inside the task, a recorded revocation blocks the
 * call. Otherwise the stored "olvid-identity" attribute chooses one of three paths: a first
 * binding, the same identity again, or a re-binding that the realm must allow. Each successful
 * path ends by refreshing the user's signed details and groups.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.putKey;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidRevocation;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.putKey.payload.PutKeyPayloadModel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.cluster.ClusterProvider;
import org.keycloak.cluster.ExecutionResult;
import org.keycloak.models.KeycloakSession;

/**
 * Device endpoint run for an authenticated user; authenticatedUser, authenticatedUserRealm,
 * authResult and the response helpers are inherited from the parent entry point.
 */
public class PutKey extends AbstractUserApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(PutKey.class);

    public PutKey(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * Returns invalidRequestDevice when the body cannot be parsed, lacks an identity, or when the
     * cluster task did not run; otherwise returns the response the task produced.
     */
    @Override
    protected Response handler(byte[] postData) {
        String identity;
        try {
            // Any parse failure, including malformed JSON, is logged and answered as an invalid
            // request rather than thrown.
            PutKeyPayloadModel request = objectMapper.readValue(postData, PutKeyPayloadModel.class);
            identity = request.getIdentity();
            if (identity == null) {
                return invalidRequestDevice();
            }
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return invalidRequestDevice();
        }

        ClusterProvider clusterProvider = session.getProvider(ClusterProvider.class);
        // The task key joins realm id and user id, so calls for different users run independently;
        // when the cluster provider reports the task as not executed, the request falls through to
        // invalidRequestDevice below.
        ExecutionResult<Response> result = clusterProvider.executeIfNotExecuted("olvid.putKey."+authenticatedUserRealm.getId()+"."+authenticatedUser.getId(), 10000, () -> {
            // check if Identity was not revoked for any reason
            TypedQuery<OlvidRevocation> q = em.createNamedQuery("OlvidRevocation.getRevocationByOlvidId", OlvidRevocation.class);
            // The identity is matched within the caller's realm only; any matching row rejects the
            // request, and only the first row's timestamp is logged, as an ISO-8601 instant.
            q.setParameter("olvidId", identity);
            q.setParameter("realmId", authenticatedUserRealm.getId());
            List<OlvidRevocation> revocations = q.getResultList();
            if (!revocations.isEmpty()) {
                long timestamp = revocations.get(0).getTimestamp();
                String date = Instant.ofEpochMilli(timestamp).toString();
                logger.warn("putKey rejected for user \"" + authenticatedUser.getUsername() + "\". Revocation dated " + date + " found for identity " + identity);
                return identityWasRevoked();
            }

            // A null identity attribute means the user was never bound, so any old key is revoked
            // server-side before a fresh one is requested.
            String oldIdentity = Utils.getUserAttribute(authenticatedUser, "olvid-identity");
            if (oldIdentity == null) {
                // store identity and recreate a new apiKey

                // delete apiKey if it existed
                String apiKey = Utils.getUserAttribute(authenticatedUser, "olvid-api-key");
                if (apiKey != null) {
                    // The attribute is cleared only after revocation succeeds; on failure the
                    // method returns early and leaves the stored key in place.
                    if (!OlvidServerApiHelper.revokeApiKey(session, em, authenticatedUserRealm.getId(), objectMapper, apiKey)) {
                        return internalErrorDevice();
                    }
                    Utils.setUserAttribute(authenticatedUser, "olvid-api-key", null);
                }

                // request a new ApiKey
                String newApiKey;
                // Bot users get their key from a separate request; a null key from either call is
                // reported as an internal error.
                if (Utils.isBotUser(authenticatedUser)) {
                    newApiKey = OlvidServerApiHelper.requestNewBotApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                } else {
                    newApiKey = OlvidServerApiHelper.requestNewApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                }
                if (newApiKey != null) {
                    // The identity is stored together with the key and "olvid-unbound" is cleared,
                    // so the user counts as bound again.
                    Utils.setUserAttribute(authenticatedUser, "olvid-api-key", newApiKey);
                    Utils.setUserAttribute(authenticatedUser, "olvid-identity", identity);
                    Utils.setUserAttribute(authenticatedUser, "olvid-unbound", null);

                    // update signed details
                    Utils.updateUserSignedDetailsAndAssociatedGroups(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
                    return success();
                } else {
                    return internalErrorDevice();
                }
            }

            // Sending the already stored identity again keeps an existing key and only replaces a
            // missing one.
            if (oldIdentity.equals(identity)) {
                // same identity: make sure an apiKey exists
                String apiKey = Utils.getUserAttribute(authenticatedUser, "olvid-api-key");
                if (apiKey == null) {
                    // request a new ApiKey
                    String newApiKey;
                    if (Utils.isBotUser(authenticatedUser)) {
                        newApiKey = OlvidServerApiHelper.requestNewBotApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                    } else {
                        newApiKey = OlvidServerApiHelper.requestNewApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                    }
                    if (newApiKey == null) {
                        return internalErrorDevice();
                    }
                    Utils.setUserAttribute(authenticatedUser, "olvid-api-key", newApiKey);
                }
                Utils.setUserAttribute(authenticatedUser, "olvid-unbound", null);
                // update signed details
                Utils.updateUserSignedDetailsAndAssociatedGroups(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
                return success();
            } else {
                // check if re-bind allowed :
                boolean reBindAllowed = OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "revocationAllowed", false);
                // Re-binding to a different identity depends on the realm's "revocationAllowed"
                // setting, which defaults to false; without it the call ends with
                // identityAlreadyUploaded.
                if (reBindAllowed) {
                    // delete old identity's apiKey and associate user to new identity

                    // delete the old apiKey
                    String apiKey = Utils.getUserAttribute(authenticatedUser, "olvid-api-key");
                    if (apiKey != null) {
                        if (!OlvidServerApiHelper.revokeApiKey(session, em, authenticatedUserRealm.getId(), objectMapper, apiKey)) {
                            return internalErrorDevice();
                        }
                        Utils.setUserAttribute(authenticatedUser, "olvid-api-key", null);
                    }
                    // Identity and nonce are cleared before the new key is requested; if that
                    // request returns null, the user is left with neither, and the next putKey
                    // takes the first-binding path.
                    Utils.setUserAttribute(authenticatedUser, "olvid-identity", null);
                    Utils.setUserAttribute(authenticatedUser, "olvid-nonce", null);

                    // logout other user sessions
                    try {
                        // Removes each online and offline session of the user except the one
                        // making this request; errors are swallowed so the re-bind still goes on.
                        session.sessions().getOfflineUserSessionsStream(authenticatedUserRealm, authenticatedUser).forEach(userSessionModel -> { if (!userSessionModel.getId().equals(authResult.session().getId())) session.sessions().removeOfflineUserSession(authenticatedUserRealm, userSessionModel); });
                        session.sessions().getUserSessionsStream(authenticatedUserRealm, authenticatedUser).forEach(userSessionModel -> { if (!userSessionModel.getId().equals(authResult.session().getId())) session.sessions().removeUserSession(authenticatedUserRealm, userSessionModel); });
                    } catch (Exception ignored) { }

                    // request a new ApiKey for this new identity
                    String newApiKey;
                    if (Utils.isBotUser(authenticatedUser)) {
                        newApiKey = OlvidServerApiHelper.requestNewBotApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                    } else {
                        newApiKey = OlvidServerApiHelper.requestNewApiKey(session, em, authenticatedUserRealm.getId(), objectMapper);
                    }
                    if (newApiKey != null) {
                        Utils.setUserAttribute(authenticatedUser, "olvid-api-key", newApiKey);
                        Utils.setUserAttribute(authenticatedUser, "olvid-identity", identity);
                        Utils.setUserAttribute(authenticatedUser, "olvid-unbound", null);

                        // update signed details
                        Utils.updateUserSignedDetailsAndAssociatedGroups(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
                        return success();
                    } else {
                        return internalErrorDevice();
                    }
                } else {
                    // send error : identity already used
                    return identityAlreadyUploaded();
                }
            }
        });
        if (result.isExecuted()) {
            // Runs whenever the task executed, even if it returned an error response, and deletes
            // every stored "olvid-magic-token" credential of the user.
            authenticatedUser.credentialManager().getStoredCredentialsByTypeStream("olvid-magic-token").forEach(magicToken -> authenticatedUser.credentialManager().removeStoredCredentialById(magicToken.getId()));
            return result.getResult();
        }
        return invalidRequestDevice();
    }
}
