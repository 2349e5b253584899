package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Signed notice that a group was deleted (or is no longer an Olvid group). The uid is written as
 * Base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDeletionData {
    @JsonProperty("groupUid")
    public byte[] groupUid;
    @JsonProperty("timestamp")
    public long timestamp;

    public GroupDeletionData() {
    }

    public GroupDeletionData(byte[] groupUid, long timestamp) {
        this.groupUid = groupUid;
        this.timestamp = timestamp;
    }
}
