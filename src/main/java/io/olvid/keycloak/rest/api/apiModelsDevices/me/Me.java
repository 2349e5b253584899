/*
 * Handles a device's sync request from the authenticated user and answers with that user's current
 * configuration as JSON. A parsed payload can trigger three steps, each in its own try block so
 * one failure doesn't stop the rest: loading revocations newer than a clipped timestamp, stamping
 * the user's last sync, and inserting or refreshing the calling device's row. Response building
 * then runs even when the payload was absent or unparseable. One `currentTimestamp` feeds every
 * step: revocation clipping, last-sync and creation dates, and the returned timestamp.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.me;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidUserDevice;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.me.payload.MePayloadModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.me.response.MeResponseModel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

public class Me extends AbstractUserApiEntryPoint {

    protected static final Logger logger = Logger.getLogger(Me.class);

    public Me(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * A parse failure is only logged; `query` stays null, so revocations, last-sync and device
     * bookkeeping are skipped but a full response is still returned.
     */
    @Override
    protected Response handler(byte[] postData) {
        MePayloadModel query = null;
        if (postData != null && postData.length > 0) {
            try {
                query = objectMapper.readValue(postData, MePayloadModel.class);
            } catch (Exception e) {
                logger.warn("Unable to parse Me post data. ", e);
            }
        }

        long currentTimestamp = System.currentTimeMillis();
        List<String> olvidRevocationList = null;
        if (query != null) {
            try {
                Long timestamp = query.timestamp;
                // Without a timestamp, no revocations are sent. Older timestamps are raised to now
                // minus 5,184,000,000 ms (60 days).
                if (timestamp != null) {
                    // clip timestamp to within 60 days
                    timestamp = Math.max(timestamp, currentTimestamp - Constants.DEFAULT_REVOCATION_LISTS_MAX_AGE_MILLIS);

                    // Any failure here is caught below and leaves `olvidRevocationList` null, so
                    // the response carries no `signedRevocations`. For example, a timestamp from
                    // ten days ago stays unchanged because it is above the 60-day floor.
                    TypedQuery<String> q = em.createNamedQuery("OlvidRevocation.getMeRevocationsList", String.class);
                    q.setParameter("realmId", this.authenticatedUserRealm.getId());
                    q.setParameter("timestamp", timestamp);
                    olvidRevocationList = q.getResultList();
                }
            } catch (Exception e) {
                logger.warn("Unable to parse Me post data.", e);
            }

            try {
                // Sets the user-level last sync; the device-level one is set separately below. An
                // error is logged and ignored so device tracking still runs.
                OlvidUserDetails.setLastSync(em, this.authenticatedUserRealm, this.authenticatedUser, currentTimestamp);
            } catch (Exception e) {
                logger.warn("Unable to set user's lastSync.", e);
            }

            String deviceUid = query.getDeviceUid();
            if (deviceUid != null) {
                try {
                    TypedQuery<OlvidUserDevice> q = em.createNamedQuery("OlvidUserDevice.getByIdAndDeviceUid", OlvidUserDevice.class);
                    q.setParameter("realmId", this.authenticatedUserRealm.getId());
                    q.setParameter("userId", this.authenticatedUser.getId());
                    q.setParameter("deviceUid", deviceUid);
                    // `getSingleResult` throws `NoResultException` when the user has no row for
                    // this device UID, which sends control to the creation branch below.
                    OlvidUserDevice olvidUserDevice = q.getSingleResult();
                    olvidUserDevice.setLastSync(currentTimestamp);
                    // Rows lacking a creation date get the current time, while existing dates are
                    // kept.
                    if (olvidUserDevice.getCreateDate() == null) {
                        olvidUserDevice.setCreateDate(currentTimestamp);
                    }
                    // A sync from the device reactivates it, undoing a deactivation done by
                    // `MyDevices`.
                    olvidUserDevice.setIsActive(true);
                    em.persist(olvidUserDevice);
                } catch (NoResultException e) {
                    OlvidUserDevice olvidUserDevice = new OlvidUserDevice();
                    olvidUserDevice.setRealmId(this.authenticatedUserRealm.getId());
                    olvidUserDevice.setUserId(this.authenticatedUser.getId());
                    olvidUserDevice.setDeviceUid(deviceUid);
                    // New devices get an empty display name here; `MyDevices` is what sets real
                    // names and platforms.
                    olvidUserDevice.setDisplayName("");
                    olvidUserDevice.setCreateDate(currentTimestamp);
                    olvidUserDevice.setLastSync(currentTimestamp);
                    olvidUserDevice.setIsActive(true);

                    // Any value of the `olvid-is-bot` attribute counts, whatever its content,
                    // since only the presence of a first element is tested.
                    boolean isBot = authenticatedUser.getAttributeStream("olvid-is-bot").findFirst().isPresent();
                    if (!isBot) {
                        // Only non-bot devices are explicitly flagged as not known; bot devices
                        // keep whatever the entity holds.
                        olvidUserDevice.setIsKnown(false);
                    }

                    em.persist(olvidUserDevice);
                }
            }
        }

        try {
            MeResponseModel response = new MeResponseModel();


            // compute the search string
            OlvidUserDetails olvidUserDetails = new OlvidUserDetails(authenticatedUser);
            String fullSearchString = olvidUserDetails.getFullSearchString();
            // Writes the search attribute only when it changed, so an unchanged user isn't
            // rewritten on every sync.
            if (!Objects.equals(fullSearchString, Utils.getUserAttribute(authenticatedUser, "olvid-search"))) {
                Utils.setUserAttribute(this.authenticatedUser, "olvid-search", fullSearchString);
            }

            // compute the signature
            response.setSignature(Utils.getSignedUserDetails(session, em, objectMapper, authenticatedUserRealm, authenticatedUser));
            // fast return if signature is not available
            if (response.getSignature() == null) {
                // A missing signature ends the request with an error rather than returning a
                // response without it.
                return internalErrorDevice();
            }

            // set the api key, requesting a new one if needed
            response.setApiKey(Utils.getUserAttribute(this.authenticatedUser, "olvid-api-key"));
            // A new key is requested only for a user with an identity, no stored key, and not
            // unbound. It is stored as an attribute so later calls reuse it; when the server
            // returns null nothing is stored and the next call asks again.
            if (olvidUserDetails.getIdentity() != null && response.getApiKey() == null &&
                    !Utils.isUnboundUser(this.authenticatedUser)) {
                String newApiKey;
                if (Utils.isBotUser(this.authenticatedUser)) {
                    newApiKey = OlvidServerApiHelper.requestNewBotApiKey(session, em, this.authenticatedUserRealm.getId(), objectMapper);
                } else {
                    newApiKey = OlvidServerApiHelper.requestNewApiKey(session, em, this.authenticatedUserRealm.getId(), objectMapper);
                }
                if (newApiKey != null) {
                    Utils.setUserAttribute(this.authenticatedUser, "olvid-api-key", newApiKey);
                    response.setApiKey(newApiKey);
                }
            }

            // set server url
            response.setServer(OlvidConfigurationDao.getStringConfiguration(em, authenticatedUserRealm.getId(), "serverUrl"));

            // Both flags fall back to false when the realm has no such configuration.
            response.setRevocationAllowed(OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "revocationAllowed", false));
            response.setTransferRestricted(OlvidConfigurationDao.getBooleanConfiguration(em, authenticatedUserRealm.getId(), "transferRestricted", false));


            // set the minimum build versions
            response.setMinimumBuildVersions(new HashMap<>());
            response.getMinimumBuildVersions().put("android", 200);
            response.getMinimumBuildVersions().put("ios", 650);

            // set the global push topic
            String globalPushTopic = OlvidConfigurationDao.getStringConfiguration(em, authenticatedUserRealm.getId(), "keycloakPushTopic");
            // The realm-wide push topic is fetched once from the server and saved in the realm
            // configuration for later requests.
            if (globalPushTopic == null) {
                globalPushTopic = OlvidServerApiHelper.requestNewPushTopic(session, em, authenticatedUserRealm.getId(), objectMapper);
                OlvidConfigurationDao.setConfiguration(em, authenticatedUserRealm.getId(), "keycloakPushTopic", globalPushTopic);
            }
            // When no topic could be obtained, `pushTopicNames` is left unset.
            if (globalPushTopic != null) {
                response.setPushTopicNames(Collections.singletonList(globalPushTopic));
            }

            // compute/get/propagate the nonce if the user is bound (i.e. has an identity)
            if (olvidUserDetails.getIdentity() != null) {
                String nonce = Utils.getUserAttribute(this.authenticatedUser, "olvid-nonce");
                // A missing or blank nonce is replaced by a random UUID and stored, so the same
                // nonce is returned on each sync until the attribute changes.
                if (nonce == null || nonce.trim().isEmpty()) {
                    nonce = UUID.randomUUID().toString();
                    Utils.setUserAttribute(this.authenticatedUser, "olvid-nonce", nonce);
                }
                response.setNonce(nonce);
            }

            // Only non-null when the payload had a timestamp and the revocation query succeeded.
            if (olvidRevocationList != null) {
                response.setSignedRevocations(olvidRevocationList);
            }

            // add the current timestamp to the response
            response.setCurrentTimestamp(currentTimestamp);

            // Serialization errors fall into the catch below and produce the same internal error
            // response.
            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }

}
