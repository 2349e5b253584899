package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A visibility circle of a realm. Users outside every circle belong to the default circle, which
 * has no row and is written as null in OlvidCircleVisibilityRules.
 */
@NamedQueries({
        // The circles that members of :circleId may see, through a SEE_CONTACT rule from that circle.
        @NamedQuery(name = "OlvidCircleVisibility.getCircleForRuleSeeContactFromCircleId", query = "SELECT DISTINCT ocv FROM OlvidCircleVisibility ocv, OlvidCircleVisibilityRules ocvr WHERE ocv.realmId = :realmId AND ocvr.realmId = :realmId AND ocvr.circleVisibilityId1From = :circleId AND ocvr.circleVisibilityId2To = ocv.id AND ocvr.visibility = 'SEE_CONTACT'"),
        // The same for members of the default circle, whose rules have a null from end.
        @NamedQuery(name = "OlvidCircleVisibility.getCircleForRuleSeeContactDefaultCircle", query = "SELECT DISTINCT ocv FROM OlvidCircleVisibility ocv, OlvidCircleVisibilityRules ocvr WHERE ocv.realmId = :realmId AND ocvr.realmId = :realmId AND ocvr.circleVisibilityId1From IS NULL AND ocvr.circleVisibilityId2To = ocv.id AND ocvr.visibility = 'SEE_CONTACT'"),
})
@Entity
@Table(name = "OLVID_CIRCLE_VISIBILITY")
public class OlvidCircleVisibility {

    @Id
    @Column(name = "ID")
    private String id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "NAME")
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "OlvidCircleVisibility{" +
                "id='" + id + '\'' +
                ", realmId='" + realmId + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
