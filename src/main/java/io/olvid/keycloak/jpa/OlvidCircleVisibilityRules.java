/*
 * Maps one row of OLVID_CIRCLE_VISIBILITY_RULES: a visibility value for a directed pair of
 * circles, from circleVisibilityId1From to circleVisibilityId2To, within a realm. The named
 * queries are the whole access path: they find, update and delete rules by realm and by either end
 * of the pair. Rows with a null end are reached only through the IS NULL variants. The ids
 * 'default-from', 'default-to' and 'defaultCircleBetweenMembers' mark special rows that are
 * fetched and updated by id rather than by their ends. The accessors are plain; equality and
 * hashing cover every column.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * Most queries filter on realmId, but deleteCircleRulesWithIds, getById and the orphan and
 * empty-string queries at the end do not, so they act across all realms.
 * getRulesWithDeletedCircleFrom and getRulesWithDeletedCircleTo left join a non-null end to
 * OlvidCircleVisibility and keep rows where no circle matched, that is, rules naming a circle id
 * that has no OlvidCircleVisibility row. The EmptyString queries find columns holding '' rather
 * than NULL, which the IS NULL queries would not match.
 */
@NamedQueries({
        // getDefaultCircleRule binds the same :id to both ends, so for id 'c1' it matches only
        // from='c1', to='c1'. getByIdFromTo joins its ends with OR and returns any rule with
        // fromId as source or toId as target, while getByIdFromAndTo needs both. In JPQL '=
        // :param' never matches a NULL column, which is why separate IS NULL variants exist for
        // reading and updating rules with an open end. getDefaultRules returns rules with at least
        // one null end but leaves out the 'default-from' and 'default-to' rows.
        @NamedQuery(name="OlvidCircleVisibilityRules.getAllByRealm", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultCircleRule", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From = :id and ocvr.circleVisibilityId2To = :id"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultCircleRuleBetweenMembers", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.id = 'defaultCircleBetweenMembers'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFrom", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From = :fromId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFromDefaultCircleSeeContact", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From = :circleId and ocvr.circleVisibilityId2To is null and ocvr.visibility = 'SEE_CONTACT'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFromTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and (ocvr.circleVisibilityId1From = :fromId or ocvr.circleVisibilityId2To = :toId)"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFromAndTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From = :fromId and ocvr.circleVisibilityId2To = :toId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFromIsNullAndTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From is NULL and ocvr.circleVisibilityId2To = :toId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getByIdFromAndToIsNull", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.circleVisibilityId1From = :fromId and ocvr.circleVisibilityId2To is NULL"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultRule", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.id = 'defaultCircleBetweenMembers'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultRules",query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId " +
                "and (ocvr.circleVisibilityId1From IS NULL or ocvr.circleVisibilityId2To IS NULL)" +
                " and (ocvr.id != 'default-from' and ocvr.id != 'default-to')"),
        @NamedQuery(name="OlvidCircleVisibilityRules.deleteAllCircleRules", query="DELETE FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and (ocvr.circleVisibilityId1From = :id or ocvr.circleVisibilityId2To = :id)"),
        @NamedQuery(name="OlvidCircleVisibilityRules.deleteCircleRulesWithIds", query="DELETE FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.id in :ids"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateCircleRules",query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId=:realmId and ocvr.circleVisibilityId1From=:fromId and ocvr.circleVisibilityId2To=:toId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateCircleRulesDefaultCircleFrom",query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId=:realmId and ocvr.circleVisibilityId1From IS NULL and ocvr.circleVisibilityId2To=:toId"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateCircleRulesDefaultCircleTo",query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId=:realmId and ocvr.circleVisibilityId1From =:fromId and ocvr.circleVisibilityId2To IS NULL"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultRealmCircleRuleFrom", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.id = 'default-from'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getDefaultRealmCircleRuleTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.realmId = :realmId and ocvr.id = 'default-to'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateDefaultRealmCircleRuleFrom", query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId = :realmId and ocvr.id = 'default-from'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateDefaultRealmCircleRuleTo", query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId = :realmId and ocvr.id = 'default-to'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.updateDefaultCircleRuleBetweenMembers",query="UPDATE OlvidCircleVisibilityRules ocvr SET visibility=:visibility WHERE ocvr.realmId = :realmId and ocvr.id = 'defaultCircleBetweenMembers'"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getRulesWithDeletedCircleFrom", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr LEFT JOIN OlvidCircleVisibility ocv on ocvr.circleVisibilityId1From = ocv.id WHERE ocv.id is null AND ocvr.circleVisibilityId1From is not null"),
        @NamedQuery(name="OlvidCircleVisibilityRules.getRulesWithDeletedCircleTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr LEFT JOIN OlvidCircleVisibility ocv on ocvr.circleVisibilityId2To = ocv.id WHERE ocv.id is null AND ocvr.circleVisibilityId2To is not null"),
        @NamedQuery(name = "OlvidCircleVisibilityRules.getRulesWithEmptyStringVisibilityValue", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.visibility = ''"),
        @NamedQuery(name = "OlvidCircleVisibilityRules.getRulesWithEmptyStringRuleFrom", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.circleVisibilityId1From = ''"),
        @NamedQuery(name = "OlvidCircleVisibilityRules.getRulesWithEmptyStringRuleTo", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.circleVisibilityId2To = ''"),
        @NamedQuery(name = "OlvidCircleVisibilityRules.getById", query="SELECT ocvr FROM OlvidCircleVisibilityRules ocvr WHERE ocvr.id = :id"),
})
@Entity
@Table(name = "OLVID_CIRCLE_VISIBILITY_RULES")
public class OlvidCircleVisibilityRules {

    // Rule key. Rows whose id is 'default-from', 'default-to' or 'defaultCircleBetweenMembers' are
    // looked up and updated by this id. Other rows are matched through their circle ends.
    @Id
    @Column(name = "ID")
    private String id;

    // 1 -> 2
    @Column(name ="CIRCLE_VISIBILITY_ID_1_FROM" )
    private String circleVisibilityId1From;

    // Target circle id. When it is null, the row is found only by the queries that test IS NULL,
    // such as getByIdFromAndToIsNull, updateCircleRulesDefaultCircleTo and
    // getByIdFromDefaultCircleSeeContact.
    @Column(name ="CIRCLE_VISIBILITY_ID_2_TO" )
    private String circleVisibilityId2To;

    // Free text. Only 'SEE_CONTACT' is tested literally in the queries, and the update queries
    // rewrite this column alone, leaving the ends untouched.
    @Column(name ="VISIBILITY")
    private String visibility;

    // Second @Id field; the realm-scoped queries bind it as :realmId.
    @Id
    @Column(name ="REALM_ID")
    private String realmId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCircleVisibilityId1From() {
        return circleVisibilityId1From;
    }

    // No validation happens here. An empty string is stored as '', and such a row is then found by
    // getRulesWithEmptyStringRuleFrom, not by the IS NULL queries.
    public void setCircleVisibilityId1From(String circleVisibilityId1From) {
        this.circleVisibilityId1From = circleVisibilityId1From;
    }

    public String getCircleVisibilityId2To() {
        return circleVisibilityId2To;
    }

    public void setCircleVisibilityId2To(String circleVisibilityId2To) {
        this.circleVisibilityId2To = circleVisibilityId2To;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OlvidCircleVisibilityRules that = (OlvidCircleVisibilityRules) o;
        // Compares all five columns, so two rows with the same id and realm but different
        // visibility are unequal.
        return Objects.equals(id, that.id) && Objects.equals(circleVisibilityId1From, that.circleVisibilityId1From) && Objects.equals(circleVisibilityId2To, that.circleVisibilityId2To) && Objects.equals(visibility, that.visibility) && Objects.equals(realmId, that.realmId);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal rules give equal hashes.
        return Objects.hash(id, circleVisibilityId1From, circleVisibilityId2To, visibility, realmId);
    }

    @Override
    public String toString() {
        // Prints every field; a null end shows as 'null' inside the quotes.
        return "OlvidCircleVisibilityRules{" +
                "id='" + id + '\'' +
                ", circleVisibilityId1From='" + circleVisibilityId1From + '\'' +
                ", circleVisibilityId2To='" + circleVisibilityId2To + '\'' +
                ", visibility='" + visibility + '\'' +
                ", realmId='" + realmId + '\'' +
                '}';
    }
}
