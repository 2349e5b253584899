package io.olvid.keycloak.rest.api.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

import java.util.List;

/**
 * Answer of the groups request. Lists left null are omitted by the NON_NULL mapper.
 */
public class JsonGroupsResponse {
    @JsonProperty(Constants.GROUPS_RESPONSE_CURRENT_TIMESTAMP)
    public long currentTimestamp;
    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_BLOBS)
    public List<String> signedGroupBlobs;
    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_DELETIONS)
    public List<String> signedGroupDeletions;
    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_KICKS)
    public List<String> signedGroupKicks;
}
