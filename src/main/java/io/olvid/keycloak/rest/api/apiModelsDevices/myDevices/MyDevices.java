/*
 * Reconciles the authenticated user's stored devices with the full device list the client reports.
 * Each reported device is looked up by realm, user and device UID, then updated or created with
 * its display name and platform and marked active. Then every stored device of the user whose UID
 * was not reported is marked inactive. An unparseable or empty body yields an error; otherwise the
 * reply is an empty JSON object.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.myDevices;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidUserDevice;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractUserApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModelsDevices.myDevices.payload.MyDevicesPayloadModel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;

public class MyDevices extends AbstractUserApiEntryPoint {

    protected static final Logger logger = Logger.getLogger(MyDevices.class);

    public MyDevices(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        MyDevicesPayloadModel query = null;
        if (postData != null && postData.length > 0) {
            try {
                query = objectMapper.readValue(postData, MyDevicesPayloadModel.class);
            } catch (Exception e) {
                logger.warn("Unable to parse MyDevices post data. ", e);
            }
        }

        // Without a parsed payload nothing is changed and an error is returned.
        if (query == null) {
            return internalErrorDevice();
        }
        List<String> deviceUidToFound = new ArrayList<>();
        List<String> deviceUidInDb = new ArrayList<>();

        query.getDevices().forEach(device -> {
            String deviceUid = device.getDeviceUid();
            // Null names and platforms are stored as empty strings, so a report without them
            // overwrites earlier values.
            String displayName = device.getDisplayName() != null ? device.getDisplayName() : "";
            String devicePlatform = device.getPlatform() != null ? device.getPlatform() : "";

            // Each reported UID is recorded before the lookup, so both updated and newly created
            // devices are excluded from deactivation below.
            deviceUidToFound.add(deviceUid);

            try {
                TypedQuery<OlvidUserDevice> queryUserDevice = em.createNamedQuery("OlvidUserDevice.getByIdAndDeviceUid", OlvidUserDevice.class);
                queryUserDevice.setParameter("realmId", this.authenticatedUserRealm.getId());
                queryUserDevice.setParameter("userId", this.authenticatedUser.getId());
                queryUserDevice.setParameter("deviceUid", deviceUid);
                // `NoResultException` means this device is new for the user and leads to the
                // creation branch.
                OlvidUserDevice olvidUserDevice = queryUserDevice.getSingleResult();
                olvidUserDevice.setDisplayName(displayName);
                olvidUserDevice.setPlatform(devicePlatform);
                olvidUserDevice.setIsActive(true);
                em.persist(olvidUserDevice);
            } catch (NoResultException e) {
                OlvidUserDevice olvidUserDevice = new OlvidUserDevice();
                olvidUserDevice.setRealmId(this.authenticatedUserRealm.getId());
                olvidUserDevice.setUserId(this.authenticatedUser.getId());
                olvidUserDevice.setDeviceUid(deviceUid);
                olvidUserDevice.setDisplayName(displayName);
                olvidUserDevice.setPlatform(devicePlatform);
                olvidUserDevice.setIsActive(true);
                // new devices of non-bot users are marked as not known
                boolean isBot = Utils.isBotUser(authenticatedUser);
                if (!isBot) {
                    olvidUserDevice.setIsKnown(false);
                }

                em.persist(olvidUserDevice);
            }
        });

        // Runs after the upserts, so the list includes devices just created, which `removeAll`
        // then drops again.
        TypedQuery<OlvidUserDevice> q = em.createNamedQuery("OlvidUserDevice.getById", OlvidUserDevice.class);
        q.setParameter("realmId", authenticatedUserRealm.getId());
        q.setParameter("userId", authenticatedUser.getId());
        q.getResultList().forEach(device -> deviceUidInDb.add(device.getDeviceUid()));

        // Example: stored UIDs [a, b, c] and reported [a, d] give differences [b, c], which are
        // deactivated, while d was created active above.
        List<String> differences = new ArrayList<>(deviceUidInDb);
        differences.removeAll(deviceUidToFound);
        if (!differences.isEmpty()) {
            differences.forEach(differentUid -> {
                TypedQuery<OlvidUserDevice> queryMissingUserDevice = em.createNamedQuery("OlvidUserDevice.getByIdAndDeviceUid", OlvidUserDevice.class);
                queryMissingUserDevice.setParameter("realmId", this.authenticatedUserRealm.getId());
                queryMissingUserDevice.setParameter("userId", this.authenticatedUser.getId());
                queryMissingUserDevice.setParameter("deviceUid", differentUid);
                // Each UID came from this user's own rows, so the lookup is expected to find it;
                // rows are marked inactive, not deleted.
                OlvidUserDevice olvidUserDevice = queryMissingUserDevice.getSingleResult();
                olvidUserDevice.setIsActive(false);
                em.persist(olvidUserDevice);
            });
        }

        try {
            return Response.status(Response.Status.OK)
                    .entity(new HashMap<>())
                    .type("application/json")
                    .build();
        } catch (Exception e) {
            logger.warn("Exception : ", e);
            return internalErrorDevice();
        }
    }

}
