package io.olvid.keycloak.datatypes;

import java.util.Objects;

/**
 * One push notification to request from the Olvid server: either a single user, given by its
 * Base64 identity, or every user subscribed to a push topic. Value equality, so that a HashSet
 * holds each target once.
 */
public class UserOrTopicToNotify {
    public enum NotificationType {
        SINGLE_USER,
        TOPIC,
    }

    public final NotificationType notificationType;
    public final String realmId;
    public final String topicOrIdentityString;

    public UserOrTopicToNotify(NotificationType notificationType, String realmId, String topicOrIdentityString) {
        this.notificationType = notificationType;
        this.realmId = realmId;
        this.topicOrIdentityString = topicOrIdentityString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserOrTopicToNotify that = (UserOrTopicToNotify) o;
        return notificationType == that.notificationType && Objects.equals(realmId, that.realmId) && Objects.equals(topicOrIdentityString, that.topicOrIdentityString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(notificationType, realmId, topicOrIdentityString);
    }

    @Override
    public String toString() {
        return "UserOrTopicToNotify{" +
                "notificationType=" + notificationType +
                ", realmId='" + realmId + '\'' +
                ", topicOrIdentityString='" + topicOrIdentityString + '\'' +
                '}';
    }
}
