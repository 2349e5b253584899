/*
 * JPA entity that ties a Keycloak group, keyed by realm id and group id through OlvidGroupId, to
 * its Olvid data: a random group uid, a push topic, a photo uid, shared settings and a signed JWS
 * group blob. createOlvidGroupFromModelAndSign builds an unsaved instance from a GroupModel;
 * insert then persists it. getGroupBlob decodes the stored JWS payload back into a GroupBlob. The
 * named queries select by key, by the presence of a push topic, by the enabled flag, or by the
 * presence of a photo.
 */
package io.olvid.keycloak.jpa;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.GroupBlob;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * All of these queries filter on :realmId except getAllWithPhoto, which spans every realm.
 */
@NamedQueries(
        {
                @NamedQuery(
                        name="OlvidGroup.getById",
                        query="SELECT og FROM OlvidGroup og " +
                                "WHERE og.realmId = :realmId and og.keycloakGroupId = :keycloakGroupId"
                ),
                @NamedQuery(
                        name="OlvidGroup.getAllWithAPushTopicByRealm",
                        query="SELECT og FROM OlvidGroup og " +
                                "WHERE og.realmId = :realmId and og.pushTopic IS NOT NULL"
                ),
                @NamedQuery(
                        name="OlvidGroup.getAllEnabledByRealm",
                        query="SELECT og FROM OlvidGroup og " +
                                "WHERE og.realmId = :realmId AND enabled = TRUE"
                ),
                @NamedQuery(
                        name="OlvidGroup.getAllWithPhoto",
                        query="SELECT og FROM OlvidGroup og " +
                                "WHERE og.groupPhotoUid IS NOT NULL"
                ),
        }
)

@Entity
@IdClass(OlvidGroup.OlvidGroupId.class)
@Table(name="OLVID_GROUP")
public class OlvidGroup {
    protected static final Logger logger = Logger.getLogger(OlvidGroup.class);

    // realmId and keycloakGroupId together form the key. With @IdClass, OlvidGroupId must declare
    // fields with these same names and types.
    @Id
    @Column(name="REALM_ID")
    private String realmId;

    @Id
    @Column(name="KEYCLOAK_GROUP_ID")
    private String keycloakGroupId;

    // Holds Constants.UID_SIZE random bytes set at creation; the same array is written into the
    // signed blob as bytesGroupUid.
    @Column(name="GROUP_UID")
    private byte[] groupUid;

    // Set at creation to System.currentTimeMillis(), in milliseconds.
    @Column(name="LAST_MODIFICATION_TIMESTAMP", nullable = false)
    private long lastModificationTimestamp;

    // Stays null when the push topic request fails; such rows are excluded by
    // getAllWithAPushTopicByRealm.
    @Column(name="PUSH_TOPIC")
    private String pushTopic;

    // Null at creation; getAllWithPhoto selects only rows where this is set.
    @Column(name="GROUP_PHOTO_UID")
    private byte[] groupPhotoUid;

    @Column(name="SHARED_SETTINGS")
    private String serializedSharedSettings;

    // A compact JWS string whose payload is the JSON form of a GroupBlob; getGroupBlob reads it
    // back.
    @Column(name="SIGNED_GROUP_BLOB", nullable = false)
    private String signedGroupBlob;

    // Set from Utils.isOlvidGroup at creation and used by getAllEnabledByRealm.
    @Column(name="ENABLED", nullable = false)
    private boolean enabled;

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getKeycloakGroupId() {
        return keycloakGroupId;
    }

    public void setKeycloakGroupId(String keycloakGroupId) {
        this.keycloakGroupId = keycloakGroupId;
    }

    // Returns the stored array itself, so changes to it alter the entity.
    public byte[] getGroupUid() {
        return groupUid;
    }

    public void setGroupUid(byte[] groupUid) {
        this.groupUid = groupUid;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public String getPushTopic() {
        return pushTopic;
    }

    public void setPushTopic(String pushTopic) {
        this.pushTopic = pushTopic;
    }

    public byte[] getGroupPhotoUid() {
        return groupPhotoUid;
    }

    public void setGroupPhotoUid(byte[] groupPhotoUid) {
        this.groupPhotoUid = groupPhotoUid;
    }

    public String getSignedGroupBlob() {
        return signedGroupBlob;
    }

    public String getSerializedSharedSettings() {
        return serializedSharedSettings;
    }

    public void setSerializedSharedSettings(String serializedSharedSettings) {
        this.serializedSharedSettings = serializedSharedSettings;
    }

    public void setSignedGroupBlob(String signedGroupBlob) {
        this.signedGroupBlob = signedGroupBlob;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    // Parses the compact JWS and maps its payload text to a GroupBlob. Any failure, including a
    // null or malformed blob or JSON that does not fit, prints the stack trace and returns null,
    // so callers must handle null.
    public GroupBlob getGroupBlob(ObjectMapper jsonObjectMapper) {
        try {
            JWSInput jwsInput = new JWSInput(signedGroupBlob);
            return jsonObjectMapper.readValue(jwsInput.readContentAsString(), GroupBlob.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Builds the entity but does not persist it; the caller passes it to insert. The uid and push
    // topic are fixed before the blob is built, because the blob is then overwritten with these
    // same values. This keeps the signed content and the columns in agreement, with photo and
    // shared settings null in both.
    public static OlvidGroup createOlvidGroupFromModelAndSign(KeycloakSession session, EntityManager em, RealmModel realmModel, GroupModel groupModel, ObjectMapper jsonObjectMapper, SecureRandom random) throws Exception {
        OlvidGroup olvidGroup = new OlvidGroup();
        olvidGroup.realmId = realmModel.getId();
        olvidGroup.keycloakGroupId = groupModel.getId();
        olvidGroup.groupUid = new byte[Constants.UID_SIZE];
        random.nextBytes(olvidGroup.groupUid);
        olvidGroup.lastModificationTimestamp = System.currentTimeMillis();
        // The push topic is requested through OlvidServerApiHelper. A null result is only logged,
        // and creation continues with a null topic.
        olvidGroup.pushTopic = OlvidServerApiHelper.requestNewPushTopic(session, em, realmModel.getId(), jsonObjectMapper);
        if (olvidGroup.pushTopic == null) {
            logger.warn("Failed to get a push topic");
        }
        olvidGroup.groupPhotoUid = null;
        olvidGroup.serializedSharedSettings = null;

        GroupBlob groupBlob = GroupBlob.createPartialBlobFromGroupModel(session, em, jsonObjectMapper, realmModel, groupModel, random);
        groupBlob.bytesGroupUid = olvidGroup.groupUid;
        groupBlob.pushTopic = olvidGroup.pushTopic;
        groupBlob.photoUid = null;
        groupBlob.encodedPhotoKey = null;
        groupBlob.serializedSharedSettings = null;
        OlvidUserDetailsSignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realmModel);
        if (signatureSignerContext == null) {
            logger.warn("Unable to create signature context for createFromGroupModelAndSign for group: " + groupModel.getName() + "; groupId: " + groupModel.getId());
            // With no signer for the realm, a bare Exception without a message ends creation
            // before any signing takes place.
            throw new Exception();
        }
        logger.info("Signing groupBlob of group " + olvidGroup.keycloakGroupId);
        JWSBuilder jwsBuilder = new JWSBuilder();
        // The payload is the JSON bytes of groupBlob, signed with the realm's signer context; the
        // result is the compact JWS string.
        olvidGroup.signedGroupBlob = jwsBuilder
                .content(jsonObjectMapper.writeValueAsBytes(groupBlob))
                .sign(signatureSignerContext);
        olvidGroup.enabled = Utils.isOlvidGroup(groupModel);

        return  olvidGroup;
    }


    // Composite key class required by @IdClass. Two keys are equal when both fields are equal, and
    // either field may be null.
    public static class OlvidGroupId implements Serializable {
        private String realmId;
        private String keycloakGroupId;

        @Override
        public int hashCode() {
            // Combines the two field hashes as 31 × h(realmId) + h(keycloakGroupId), where a null
            // field counts as 0. For example, null and null gives 0.
            int hashCode = realmId == null ? 0 : realmId.hashCode();
            hashCode = 31 * hashCode + (keycloakGroupId == null ? 0 : keycloakGroupId.hashCode());
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            // Only OlvidGroupId instances can be equal; any other type, or null, returns false.
            if (obj instanceof OlvidGroupId) {
                OlvidGroupId casted = (OlvidGroupId) obj;
                return Objects.equals(casted.realmId, realmId) &&
                        Objects.equals(casted.keycloakGroupId, keycloakGroupId);
            }
            return false;
        }
    }

    // The flush runs the INSERT immediately, so key or constraint violations surface here rather
    // than at commit. Flushing requires an active transaction; JPA throws
    // TransactionRequiredException otherwise.
    public static void insert(EntityManager em, OlvidGroup data) {
        em.persist(data);
        em.flush();
    }

    @Override
    public String toString() {
        // Prints the byte arrays element by element and includes the full signed blob.
        return "OlvidGroup{" +
                "realmId='" + realmId + '\'' +
                ", keycloakGroupId='" + keycloakGroupId + '\'' +
                ", groupUid=" + Arrays.toString(groupUid) +
                ", lastModificationTimestamp=" + lastModificationTimestamp +
                ", pushTopic='" + pushTopic + '\'' +
                ", groupPhotoUid=" + Arrays.toString(groupPhotoUid) +
                ", serializedSharedSettings='" + serializedSharedSettings + '\'' +
                ", signedGroupBlob='" + signedGroupBlob + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
