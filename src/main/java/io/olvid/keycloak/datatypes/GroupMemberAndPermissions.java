package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One member of a signed group blob. Two members are equal when they are the same Keycloak user,
 * whatever their identity, details or permissions: OlvidGroupDao matches the old and new blobs
 * on that and compares the rest itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMemberAndPermissions {
    /**
     * Permissions of a member when the group has no roles enabled, or the member no role.
     */
    public static final List<String> DEFAULT_PERMISSIONS = List.of("send_message", "edit_or_remote_delete_own_messages");

    /**
     * Base64 Olvid identity of the member.
     */
    @JsonProperty("identity")
    public String identityString;
    @JsonProperty("keycloakUserId")
    public String keycloakUserId;
    /**
     * The member's signed details (compact JWS), as served by getKey.
     */
    @JsonProperty("signedUserDetails")
    public String signedUserDetails;
    /**
     * Random bytes (Constants.GROUP_INVITATION_NONCE_SIZE), kept while the member stays.
     */
    @JsonProperty("groupInvitationNonce")
    public byte[] groupInvitationNonce;
    @JsonProperty("permissions")
    public List<String> permissions = new ArrayList<>();

    public GroupMemberAndPermissions() {
    }

    public GroupMemberAndPermissions(String identityString, String keycloakUserId, String signedUserDetails, byte[] groupInvitationNonce, List<String> permissions) {
        this.identityString = identityString;
        this.keycloakUserId = keycloakUserId;
        this.signedUserDetails = signedUserDetails;
        this.groupInvitationNonce = groupInvitationNonce;
        this.permissions = permissions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupMemberAndPermissions that = (GroupMemberAndPermissions) o;
        return Objects.equals(keycloakUserId, that.keycloakUserId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(keycloakUserId);
    }
}
