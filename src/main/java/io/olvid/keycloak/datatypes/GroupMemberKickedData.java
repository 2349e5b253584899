package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Signed notice that a member was removed from a group. The uid is written as Base64, the identity
 * is the member's Base64 identity string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMemberKickedData {
    @JsonProperty("groupUid")
    public byte[] groupUid;
    @JsonProperty("identity")
    public String identityString;
    @JsonProperty("timestamp")
    public long timestamp;

    public GroupMemberKickedData() {
    }

    public GroupMemberKickedData(byte[] groupUid, String identityString, long timestamp) {
        this.groupUid = groupUid;
        this.identityString = identityString;
        this.timestamp = timestamp;
    }
}
