/*
 * Response body with the server's current time and three lists of signed strings, each written
 * under its own Constants key. The lists start as mutable ArrayLists, so a caller can either add
 * to the list returned by a getter or swap it out with a setter. Passing null to a setter replaces
 * the empty default, so that key then holds null instead of [].
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.groups.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.constants.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of "groups". Groups only sets non-empty lists, so the lists start empty: the three keys
 * are always present, as [] when there is nothing to send.
 */
public class JsonGroupsResponseModel {
    /**
     * Primitive long: it is 0 when never set and is always written, unlike a boxed value that
     * could be null.
     */
    @JsonProperty(Constants.GROUPS_RESPONSE_CURRENT_TIMESTAMP)
    private long currentTimestamp;

    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_BLOBS)
    private List<String> signedGroupBlobs = new ArrayList<>();

    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_DELETIONS)
    private List<String> signedGroupDeletions = new ArrayList<>();

    @JsonProperty(Constants.GROUPS_RESPONSE_SIGNED_GROUP_KICKS)
    private List<String> signedGroupKicks = new ArrayList<>();

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public List<String> getSignedGroupBlobs() {
        return signedGroupBlobs;
    }

    public void setSignedGroupBlobs(List<String> signedGroupBlobs) {
        this.signedGroupBlobs = signedGroupBlobs;
    }

    public List<String> getSignedGroupDeletions() {
        return signedGroupDeletions;
    }

    public void setSignedGroupDeletions(List<String> signedGroupDeletions) {
        this.signedGroupDeletions = signedGroupDeletions;
    }

    public List<String> getSignedGroupKicks() {
        return signedGroupKicks;
    }

    public void setSignedGroupKicks(List<String> signedGroupKicks) {
        this.signedGroupKicks = signedGroupKicks;
    }
}
