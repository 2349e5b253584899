package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.EntityManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * Content of a signed Olvid group (the JWS payload stored in OlvidGroup.signedGroupBlob and sent to
 * the members by the groups endpoint). byte[] fields are written as Base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupBlob {
    protected static final Logger logger = Logger.getLogger(GroupBlob.class);

    @JsonProperty("groupUid")
    public byte[] bytesGroupUid;
    @JsonProperty("pushTopic")
    public String pushTopic;
    @JsonProperty("groupDetails")
    public GroupDetails groupDetails;
    @JsonProperty("photoUid")
    public byte[] photoUid;
    @JsonProperty("encodedPhotoKey")
    public byte[] encodedPhotoKey;
    @JsonProperty("groupMembersAndPermissions")
    public List<GroupMemberAndPermissions> groupMembersAndPermissions = new ArrayList<>();
    /**
     * Serialized JsonSharedSettings, or null/"" when the group has none.
     */
    @JsonProperty("serializedSharedSettings")
    public String serializedSharedSettings;
    /**
     * When the blob was built, in ms.
     */
    @JsonProperty("timestamp")
    public long timestamp;

    public GroupBlob() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds the blob of what the group model says: details and members. Only enabled members
     * bound to an Olvid identity (and not unbound) with signed details are listed, each with a
     * fresh invitation nonce. The caller sets the uid, push topic, photo and shared settings. The
     * timestamp is now.
     */
    public static GroupBlob createPartialBlobFromGroupModel(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel realmModel, GroupModel groupModel, SecureRandom random) throws Exception {
        GroupBlob groupBlob = new GroupBlob();

        String name = Utils.getGroupAttribute(groupModel, Constants.GROUP_ATTRIBUTE_CUSTOM_OLVID_NAME);
        if (name == null || name.isBlank()) {
            name = groupModel.getName();
        }
        groupBlob.groupDetails = new GroupDetails(name, Utils.getGroupAttribute(groupModel, Constants.GROUP_ATTRIBUTE_DESCRIPTION));

        boolean rolesEnabled = "true".equalsIgnoreCase(Utils.getGroupAttribute(groupModel, Constants.GROUP_ATTRIBUTE_ROLES_ENABLED));

        List<UserModel> members = session.users().getGroupMembersStream(realmModel, groupModel).toList();
        for (UserModel member : members) {
            String identity = Utils.getUserAttribute(member, Constants.USER_ATTRIBUTE_OLVID_IDENTITY);
            if (!member.isEnabled() || identity == null || Utils.isUnboundUser(member)) {
                continue;
            }
            String signedUserDetails = Utils.getSignedUserDetails(session, em, objectMapper, realmModel, member);
            if (signedUserDetails == null) {
                logger.warn("No signed details for user " + member.getId() + ", left out of group " + groupModel.getId());
                continue;
            }
            byte[] nonce = new byte[Constants.GROUP_INVITATION_NONCE_SIZE];
            random.nextBytes(nonce);
            List<String> permissions = rolesEnabled ? getMemberPermissions(objectMapper, groupModel, member) : new ArrayList<>(GroupMemberAndPermissions.DEFAULT_PERMISSIONS);
            groupBlob.groupMembersAndPermissions.add(new GroupMemberAndPermissions(identity, member.getId(), signedUserDetails, nonce, permissions));
        }

        groupBlob.timestamp = System.currentTimeMillis();
        return groupBlob;
    }

    /**
     * A member's permissions in a group with roles enabled: the user attribute
     * "olvid-role-group-{groupId}", either a JSON array of permission names or a comma-separated
     * list. No attribute gives the default permissions.
     */
    private static List<String> getMemberPermissions(ObjectMapper objectMapper, GroupModel groupModel, UserModel member) {
        String role = Utils.getUserAttribute(member, Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + groupModel.getId());
        if (role == null || role.isBlank()) {
            return new ArrayList<>(GroupMemberAndPermissions.DEFAULT_PERMISSIONS);
        }
        String trimmed = role.trim();
        List<String> names;
        if (trimmed.startsWith("[")) {
            try {
                names = objectMapper.readValue(trimmed, new TypeReference<List<String>>() {});
            } catch (Exception e) {
                logger.warn("Unreadable group role of user " + member.getId() + " in group " + groupModel.getId());
                return new ArrayList<>(GroupMemberAndPermissions.DEFAULT_PERMISSIONS);
            }
        } else {
            names = Arrays.asList(trimmed.split(","));
        }
        // trimmed, blank and repeated names left out
        List<String> permissions = new ArrayList<>();
        for (String permission : names) {
            if (permission != null && !permission.isBlank() && !permissions.contains(permission.trim())) {
                permissions.add(permission.trim());
            }
        }
        return permissions;
    }

    /**
     * Name (attribute "olvid-name", else the Keycloak group name) and description (attribute
     * "olvid-description").
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupDetails {
        @JsonProperty("name")
        public String name;
        @JsonProperty("description")
        public String description;

        public GroupDetails() {
        }

        public GroupDetails(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GroupDetails that = (GroupDetails) o;
            return Objects.equals(name, that.name) && Objects.equals(description, that.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, description);
        }
    }
}
