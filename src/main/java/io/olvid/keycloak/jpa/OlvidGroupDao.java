/*
 * Keeps a realm's stored group record in step with its group model, signs each change with the
 * realm's signing context, and returns the users and push topics that should be told about it.
 * getOlvidGroupById loads the stored record by realm and group id, or null. Disabling persists a
 * signed deletion record, clears the enabled flag and yields the group topic. Enabling or updating
 * either creates a new signed record, or rebuilds the blob from the model, compares it with the
 * stored one, re-signs on a difference or an old signature, records signed kick entries for
 * removed members and picks who to notify. Both write through the given EntityManager and call
 * flush or persist, so callers must hold an open transaction.
 */
package io.olvid.keycloak.jpa;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.GroupBlob;
import io.olvid.keycloak.datatypes.GroupDeletionData;
import io.olvid.keycloak.datatypes.GroupMemberAndPermissions;
import io.olvid.keycloak.datatypes.GroupMemberKickedData;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.rest.OlvidServerApiHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * Every member is static and works only on the session, entity manager and realm passed in; the
 * logger is the only state.
 */
public class OlvidGroupDao {
    protected static final Logger logger = Logger.getLogger(OlvidGroupDao.class);

    /**
     * NoResultException is turned into null so callers test the result instead of catching; a
     * second matching row would still raise NonUniqueResultException to the caller.
     */
    public static OlvidGroup getOlvidGroupById(EntityManager em, String realmId, String keycloakGroupId) {
        TypedQuery<OlvidGroup> q = em.createNamedQuery("OlvidGroup.getById", OlvidGroup.class);
        q.setParameter("realmId", realmId);
        q.setParameter("keycloakGroupId", keycloakGroupId);
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns an empty set, persisting nothing and leaving the group enabled, when the group is
     * already disabled, when no signer context exists, or when signing fails; otherwise it returns
     * at most one entry, the group's push topic.
     */
    public static Collection<UserOrTopicToNotify> disableGroupAndGetMembersToNotify(KeycloakSession session, ObjectMapper objectMapper, EntityManager em, RealmModel realmModel, OlvidGroup olvidGroup) {
        HashSet<UserOrTopicToNotify> usersAndTopicsToNotify = new HashSet<>();
        if (!olvidGroup.isEnabled()) {
            return usersAndTopicsToNotify;
        }

        // One timestamp goes into both the signed payload and the stored deletion row, so the two
        // always agree.
        long timestamp = System.currentTimeMillis();

        String signedGroupDeletion;
        try {
            SignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realmModel);
            if (signatureSignerContext == null) {
                return usersAndTopicsToNotify;
            }
            // create a GroupDeletionData object and sign it
            GroupDeletionData groupDeletionData = new GroupDeletionData(olvidGroup.getGroupUid(), timestamp);
            logger.info("Signing groupDeletion of group " + olvidGroup.getKeycloakGroupId());
            JWSBuilder jwsBuilder = new JWSBuilder();
            signedGroupDeletion = jwsBuilder
                    .content(objectMapper.writeValueAsBytes(groupDeletionData))
                    .sign(signatureSignerContext);
        } catch (Exception e) {
            // Any serialization or signing exception is swallowed here, so the caller sees the
            // same empty result as for a group that was already disabled.
            return usersAndTopicsToNotify;
        }

        // create a new OlvidGroupDeletion object
        OlvidGroupDeletion olvidGroupDeletion = new OlvidGroupDeletion();
        olvidGroupDeletion.setRealmId(olvidGroup.getRealmId());
        olvidGroupDeletion.setKeycloakGroupId(olvidGroup.getKeycloakGroupId());
        olvidGroupDeletion.setTimestamp(timestamp);
        olvidGroupDeletion.setKeycloakSignature(signedGroupDeletion);
        // The deletion row is persisted before the enabled flag changes; the flush below writes
        // both together.
        em.persist(olvidGroupDeletion);

        olvidGroup.setEnabled(false);
        em.merge(olvidGroup);
        em.flush();
        // Only the topic is notified, so a disabled group that never got a push topic yields an
        // empty set.
        if (olvidGroup.getPushTopic() != null) {
            usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                    UserOrTopicToNotify.NotificationType.TOPIC,
                    realmModel.getId(),
                    olvidGroup.getPushTopic()));
        }

        return usersAndTopicsToNotify;
    }

    /**
     * Returns individual entries for all members of a new group; for a known group, either
     * individual entries, or one topic entry plus added members, or nothing. Throws when no signer
     * context exists or when JSON serialization of the blob fails.
     */
    public static Collection<UserOrTopicToNotify> enableThenUpdateOlvidGroupIfNeededAndGetMembersToNotify(KeycloakSession session, EntityManager em, RealmModel realmModel, GroupModel groupModel, ObjectMapper jsonObjectMapper, SecureRandom random) throws Exception {
        HashSet<UserOrTopicToNotify> usersAndTopicsToNotify = new HashSet<>();
        // first, look up the existing Olvid group
        OlvidGroup olvidGroup;
        olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), groupModel.getId());
        if (olvidGroup == null) {
            // group was not known to Olvid --> implicit issuing
            // create an Olvid group and sign it with Keycloak
            olvidGroup = OlvidGroup.createOlvidGroupFromModelAndSign(session, em, realmModel, groupModel, jsonObjectMapper, random);

            // This branch does not flush, so the insert reaches the database at the caller's next
            // flush or commit.
            em.persist(olvidGroup);

            // Every member of the freshly signed blob gets a SINGLE_USER entry; no topic entry is
            // added in this branch.
            GroupBlob groupBlob = olvidGroup.getGroupBlob(jsonObjectMapper);
            for (GroupMemberAndPermissions groupMember : groupBlob.groupMembersAndPermissions) {
                usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                        UserOrTopicToNotify.NotificationType.SINGLE_USER,
                        realmModel.getId(),
                        groupMember.identityString));
            }
        } else {
            // group was known to Olvid --> modify it
            boolean newPushTopicCreated = false;
            // notifyMembersIndividually is true when the group had no push topic or was disabled
            // in that case, all group members are notified individually instead of through the topic
            boolean notifyMembersIndividually = false;
            // Because a missing topic forces individual notification, the later TOPIC branch is
            // never reached with a null topic, even when this request fails.
            if (olvidGroup.getPushTopic() == null) {
                notifyMembersIndividually = true;
                // the group has no push topic yet --> request a push topic and add it to the olvidGroup
                olvidGroup.setPushTopic(OlvidServerApiHelper.requestNewPushTopic(session, em, realmModel.getId(), jsonObjectMapper));
                if (olvidGroup.getPushTopic() == null) {
                    // the new topic generation failed, log the failure but continue updating the group
                    logger.warn("Failed to get a push topic");
                } else {
                    newPushTopicCreated = true;
                }
            } else if (!olvidGroup.isEnabled()) {
                // group is not null but disabled --> notify members individually
                notifyMembersIndividually = true;
            }

            GroupBlob currentGroupBlob = olvidGroup.getGroupBlob(jsonObjectMapper);
            boolean changed = false;
            boolean userSignedDetailsChanged = false;
            HashSet<GroupMemberAndPermissions> addedMembers = new HashSet<>();
            HashSet<GroupMemberAndPermissions> removedMembers = new HashSet<>();

            // Re-enabling counts as a change, so it forces a new signature, a new version
            // timestamp and individual notification of every member.
            if (!olvidGroup.isEnabled()) {
                // the group was disabled --> set it to enabled
                olvidGroup.setEnabled(true);
                changed = true;
                notifyMembersIndividually = true;
            }


            // we always derive a new groupBlob from the group model
            GroupBlob newGroupBlob = GroupBlob.createPartialBlobFromGroupModel(session, em, jsonObjectMapper, realmModel, groupModel,  random);
            newGroupBlob.bytesGroupUid = olvidGroup.getGroupUid();
            newGroupBlob.pushTopic = olvidGroup.getPushTopic();

            // The comparison relies on the equals of the groupDetails type.
            if (!Objects.equals(newGroupBlob.groupDetails, currentGroupBlob.groupDetails)) {
                logger.info("- Group details changed");
                changed = true;
            }

            // The photo uid comes from the stored record, not the model. When it differs from the
            // blob's, the key is fetched from OlvidData by the Base64 of the uid; if that row is
            // missing the photo is dropped from the blob, yet changed is still set.
            newGroupBlob.photoUid = olvidGroup.getGroupPhotoUid();
            if (!Arrays.equals(newGroupBlob.photoUid, currentGroupBlob.photoUid)) {
                if (newGroupBlob.photoUid != null) {
                    TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getByUid", OlvidData.class);
                    q.setParameter("realmId", realmModel.getId());
                    q.setParameter("dataUid", Base64.getEncoder().encodeToString(newGroupBlob.photoUid));
                    try {
                        OlvidData olvidData = q.getSingleResult();
                        newGroupBlob.encodedPhotoKey = olvidData.getEncodedDataKey();
                    } catch (NoResultException ignored) {
                        logger.warn("    --> failed to get corresponding OlvidData\"");
                        newGroupBlob.photoUid = null;
                        newGroupBlob.encodedPhotoKey = null;
                    }
                } else {
                    logger.info("- Group photo removed");
                    newGroupBlob.photoUid = null;
                    newGroupBlob.encodedPhotoKey = null;
                }
                changed = true;
            } else {
                // the photo uid did not change --> reuse the current photoKey
                newGroupBlob.encodedPhotoKey = currentGroupBlob.encodedPhotoKey;
            }

            // check for new or updated members
            HashMap<GroupMemberAndPermissions, GroupMemberAndPermissions> currentMap = new HashMap<>();
            // currentMap maps each kept member to its old instance so the second loop can reach
            // the old nonce and details; matching relies on GroupMemberAndPermissions equals and
            // hashCode. Example: current {A, B}, new {B, C} gives A removed, C added, B kept with
            // its old nonce.
            for (GroupMemberAndPermissions groupMember : currentGroupBlob.groupMembersAndPermissions) {
                if (newGroupBlob.groupMembersAndPermissions.contains(groupMember)) {
                    currentMap.put(groupMember, groupMember);
                } else {
                    // member removed.
                    removedMembers.add(groupMember);
                    changed = true;
                }
            }
            for (GroupMemberAndPermissions groupMember : newGroupBlob.groupMembersAndPermissions) {
                GroupMemberAndPermissions currentMember = currentMap.get(groupMember);
                if (currentMember == null) {
                    // member added
                    addedMembers.add(groupMember);
                    changed = true;
                } else {
                    // the identity changed --> treat as a removed and an added member
                    if (!Objects.equals(currentMember.identityString, groupMember.identityString)) {
                        removedMembers.add(currentMember);
                        addedMembers.add(groupMember);
                        changed = true;
                    } else {
                        // keep the current invitation nonce (set it on the new member only, not in the currentGroupBlob)
                        groupMember.groupInvitationNonce = currentMember.groupInvitationNonce;
                        // A change in signed details alone forces a re-sign but leaves changed
                        // false, so the version timestamp stays and, unless members are notified
                        // individually, nothing is returned.
                        if (!Objects.equals(currentMember.signedUserDetails, groupMember.signedUserDetails)) {
                            userSignedDetailsChanged = true;
                        }
                        // Permissions are compared only while nothing else has changed, and as
                        // sets, so order and duplicates are ignored.
                        if (!changed) {
                            if (!new HashSet<>(groupMember.permissions).equals(new HashSet<>(currentMember.permissions))) {
                                changed = true;
                            }
                        }
                    }
                }
            }

            // check for changes in the group shared settings
            String currentSharedSettings = currentGroupBlob.serializedSharedSettings;
            // A null stored setting becomes the empty string. Example: stored settings null and
            // blob settings null give "" against null, a change, and "" is written into the blob;
            // on the next call both are "" and no change is seen.
            String newSharedSettings = olvidGroup.getSerializedSharedSettings() != null ? olvidGroup.getSerializedSharedSettings() : "";

            if (currentSharedSettings != null || newSharedSettings != null) {
                if (!Objects.equals(currentSharedSettings, newSharedSettings)) {
                    newGroupBlob.serializedSharedSettings = newSharedSettings;
                    logger.info("- Group shared settings changed");
                    logger.info(newGroupBlob.serializedSharedSettings);
                    changed = true;
                } else {
                    newGroupBlob.serializedSharedSettings = currentSharedSettings;
                }
            }

            // changed is true if members and permissions changed, or the group was disabled or updated
            // check if the group version needs to be regenerated, or if no changes are needed

            newGroupBlob.timestamp = System.currentTimeMillis();
            if (!changed && !newPushTopicCreated && !userSignedDetailsChanged) {
                // only blobs more than 15 days old are eligible for regeneration
                if (currentGroupBlob.timestamp >= newGroupBlob.getTimestamp() - Constants.GROUP_SIGNATURE_REFRESH_INTERVAL) {
                    return usersAndTopicsToNotify;
                }
            }

            // if the group had changes, update the version timestamp in db
            if (changed) {
                // Only a real change moves the version timestamp; the kick records below reuse it
                // so they carry the same version.
                olvidGroup.setLastModificationTimestamp(newGroupBlob.timestamp);
            }

            // re-sign the group changes
            OlvidUserDetailsSignatureSignerContext signatureSignerContext =
                    OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realmModel);
            // Unlike disabling, a missing signer context here throws instead of returning an empty
            // set.
            if (signatureSignerContext == null) {
                logger.warn("Unable to create signature context for createFromGroupModelAndSign");
                throw new Exception();
            }
            logger.warn("Signing groupBlob of group " + olvidGroup.getKeycloakGroupId() + ". Reason: changed=" + changed + ", newPushTopicCreated=" + newPushTopicCreated + ", userSignedDetailsChanged=" + userSignedDetailsChanged + ", timestamp age=" + (newGroupBlob.getTimestamp() - currentGroupBlob.timestamp));

            JWSBuilder jwsBuilder = new JWSBuilder();
            olvidGroup.setSignedGroupBlob(jwsBuilder
                    .content(jsonObjectMapper.writeValueAsBytes(newGroupBlob))
                    .sign(signatureSignerContext));

            em.merge(olvidGroup);

            // Each removed member gets a signed kick payload with the group uid, its identity and
            // the version timestamp, stored per realm, group and user id.
            for (GroupMemberAndPermissions removedMember : removedMembers) {
                GroupMemberKickedData groupMemberKickedData = new GroupMemberKickedData(olvidGroup.getGroupUid(), removedMember.identityString, olvidGroup.getLastModificationTimestamp());
                logger.info("Signing groupMemberKickedData of group " + olvidGroup.getKeycloakGroupId() + " for user " + removedMember.keycloakUserId);
                JWSBuilder kickedJwsBuilder = new JWSBuilder();
                String signedGroupMemberKickedData = kickedJwsBuilder
                        .content(jsonObjectMapper.writeValueAsBytes(groupMemberKickedData))
                        .sign(signatureSignerContext);

                OlvidGroupMemberKicked olvidGroupMemberKicked = new OlvidGroupMemberKicked();
                olvidGroupMemberKicked.setRealmId(realmModel.getId());
                olvidGroupMemberKicked.setKeycloakGroupId(olvidGroup.getKeycloakGroupId());
                olvidGroupMemberKicked.setUserId(removedMember.keycloakUserId);
                olvidGroupMemberKicked.setTimestamp(olvidGroup.getLastModificationTimestamp());
                olvidGroupMemberKicked.setKeycloakSignature(signedGroupMemberKickedData);
                em.persist(olvidGroupMemberKicked);
            }

            // The merge and all kick inserts are written before the notification set is built and
            // returned.
            em.flush();

            // Individual mode covers every current member and every removed member, so dropped
            // users are reached even though they are no longer in the blob.
            if (notifyMembersIndividually) {
                // push everyone with newly updated group
                for (GroupMemberAndPermissions groupMember : newGroupBlob.groupMembersAndPermissions) {
                    usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                            UserOrTopicToNotify.NotificationType.SINGLE_USER,
                            realmModel.getId(),
                            groupMember.identityString));
                }
                for (GroupMemberAndPermissions groupMember : removedMembers) {
                    usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                            UserOrTopicToNotify.NotificationType.SINGLE_USER,
                            realmModel.getId(),
                            groupMember.identityString));
                }
            } else if (changed) {
                // push on the group topic, and push new members that were added to the group
                usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                        UserOrTopicToNotify.NotificationType.TOPIC,
                        realmModel.getId(),
                        olvidGroup.getPushTopic()));
                // signal new group to newly added users
                for (GroupMemberAndPermissions groupMember : addedMembers) {
                    usersAndTopicsToNotify.add(new UserOrTopicToNotify(
                            UserOrTopicToNotify.NotificationType.SINGLE_USER,
                            realmModel.getId(),
                            groupMember.identityString));

                }
            }
        }

        return usersAndTopicsToNotify;
    }

}
