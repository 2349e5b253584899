package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * Membership of a user in a visibility circle. A user with no row is in the default circle.
 */
@NamedQueries({
        // :id is the Keycloak user id.
        @NamedQuery(name = "OlvidCircleVisibilityUser.getUserCircleVisibilityId", query = "SELECT ocvu FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.realmId = :realmId AND ocvu.userId = :id"),
        // Memberships whose circle has no OlvidCircleVisibility row any more.
        @NamedQuery(name = "OlvidCircleVisibilityUser.getUserWithDeletedCircle", query = "SELECT ocvu FROM OlvidCircleVisibilityUser ocvu LEFT JOIN OlvidCircleVisibility ocv ON ocvu.circleVisibilityId = ocv.id WHERE ocv.id IS NULL"),
        @NamedQuery(name = "OlvidCircleVisibilityUser.getUserCircleVisibilityById", query = "SELECT ocvu FROM OlvidCircleVisibilityUser ocvu WHERE ocvu.id = :id"),
})
@Entity
@Table(name = "OLVID_CIRCLE_VISIBILITY_USER")
public class OlvidCircleVisibilityUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "USER_ID", nullable = false)
    private String userId;

    // Never null: ListUsers and Search bind circle parameters only for a non-null circle id.
    @Column(name = "CIRCLE_VISIBILITY_ID", nullable = false)
    private String circleVisibilityId;

    public Long getId() {
        return id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCircleVisibilityId() {
        return circleVisibilityId;
    }

    public void setCircleVisibilityId(String circleVisibilityId) {
        this.circleVisibilityId = circleVisibilityId;
    }

    @Override
    public String toString() {
        return "OlvidCircleVisibilityUser{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", userId='" + userId + '\'' +
                ", circleVisibilityId='" + circleVisibilityId + '\'' +
                '}';
    }
}
