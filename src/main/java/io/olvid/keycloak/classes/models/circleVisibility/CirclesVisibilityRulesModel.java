/*
 * Holds one JSON-mapped circle visibility rule (source and target circle, rule text, member list)
 * and compares rules by value. It also carries a JPA cleanup routine. That routine finds rule rows
 * repeated for the same realm and circle pair with a grouped query, loads each pair's rows with a
 * named query chosen by which side is null, and bulk-deletes the surplus rows by id. Because it
 * calls executeUpdate, the EntityManager must be inside an active transaction.
 */
package io.olvid.keycloak.classes.models.circleVisibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserModel;
import io.olvid.keycloak.jpa.OlvidCircleVisibilityRules;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CirclesVisibilityRulesModel {
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonProperty("id")
	public String id;

	@JsonProperty("from")
	public CircleVisibilityModel from;

	@JsonProperty("to")
	public CircleVisibilityModel to;

	@JsonProperty("visibilityRule")
	public String visibilityRule;

	@JsonProperty("circleMembers")
	public List<CustomUserModel> circleMembers;

	public CircleVisibilityModel getFrom() {
		return from;
	}

	public void setFrom(CircleVisibilityModel from) {
		this.from = from;
	}

	public CircleVisibilityModel getTo() {
		return to;
	}

	public void setTo(CircleVisibilityModel to) {
		this.to = to;
	}

	public String getVisibilityRule() {
		return visibilityRule;
	}

	public void setVisibilityRule(String visibilityRule) {
		this.visibilityRule = visibilityRule;
	}

	public List<CustomUserModel> getCircleMembers() {
		return circleMembers;
	}

	public void setCircleMembers(List<CustomUserModel> circleMembers) {
		this.circleMembers = circleMembers;
	}

	/**
	 * Equality covers from, to, visibilityRule and circleMembers but not id, so two rules with
	 * different ids and the same content are equal; hashCode uses the same four fields to stay
	 * consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CirclesVisibilityRulesModel that = (CirclesVisibilityRulesModel) o;
		return Objects.equals(from, that.from) && Objects.equals(to, that.to) && Objects.equals(visibilityRule, that.visibilityRule) && Objects.equals(circleMembers, that.circleMembers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to, visibilityRule, circleMembers);
	}

	@Override
	public String toString() {
		return "CirclesVisibilityRulesModel{" +
				"from=" + from +
				", to=" + to +
				", visibilityRule='" + visibilityRule + '\'' +
				", circleMembers=" + circleMembers +
				'}';
	}

	// Deletes duplicate rules sharing the same realm and circle pair; when their visibilities
	// differ, the "NO" rules are kept, otherwise only the last rule is kept.
	public void checkRulesDuplicate(EntityManager em){
		// Each returned row holds realm, from id, from count, to id and to count, and only indices
		// 0, 1 and 3 are read below. COUNT on a column skips nulls. Three rows for realm R, from A
		// and to B give counts 3 and 3, so the group is returned. A group whose from and to are
		// both null counts 0 on both sides and is never returned.
		StringBuilder sb = new StringBuilder("SELECT ocvr.realmId, ocvr.circleVisibilityId1From, count(ocvr.circleVisibilityId1From), ocvr.circleVisibilityId2To, count(circleVisibilityId2To) ");
		sb.append("FROM OlvidCircleVisibilityRules ocvr ");
		sb.append("group by ocvr.realmId, ocvr.circleVisibilityId1From, ocvr.circleVisibilityId2To ");
		sb.append("having count(ocvr.circleVisibilityId1From) > 1 or count(ocvr.circleVisibilityId2To) > 1");
		TypedQuery<Object[]> qPairs = em.createQuery(sb.toString(), Object[].class);
		qPairs.getResultList().forEach(result -> {
			String realmId = result[0] != null ? result[0].toString() : null;
			String circleIdFrom = result[1] != null ? result[1].toString() : null;
			String circleIdTo = result[3] != null ? result[3].toString() : null;
			TypedQuery<OlvidCircleVisibilityRules> queryFromTo = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromAndTo", OlvidCircleVisibilityRules.class);
			// Which side is null picks the named query, and only that query's parameters are
			// bound. The null side's id is never passed as a parameter.
			if(circleIdTo == null){
				queryFromTo = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromAndToIsNull", OlvidCircleVisibilityRules.class);
				queryFromTo.setParameter("realmId", realmId);
				queryFromTo.setParameter("fromId", circleIdFrom);
			}else if(circleIdFrom == null){
				queryFromTo = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromIsNullAndTo", OlvidCircleVisibilityRules.class);
				queryFromTo.setParameter("realmId", realmId);
				queryFromTo.setParameter("toId", circleIdTo);
			}else{
				queryFromTo.setParameter("realmId", realmId);
				queryFromTo.setParameter("fromId", circleIdFrom);
				queryFromTo.setParameter("toId", circleIdTo);
			}
			List<OlvidCircleVisibilityRules> olvidCirclesFromTo = queryFromTo.getResultList();
			// The number of distinct visibility values decides the strategy: one value means plain
			// duplicates, several mean conflicting rules.
			List<String> visibilities = olvidCirclesFromTo.stream().map(OlvidCircleVisibilityRules::getVisibility).distinct().collect(Collectors.toList());
			int countLinks = 0;
			if(!visibilities.isEmpty()){
				if(visibilities.size() == 1){
					TypedQuery<OlvidCircleVisibilityRules> querySelectDuplicateRules = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromTo", OlvidCircleVisibilityRules.class);
					querySelectDuplicateRules.setParameter("realmId", realmId);
					querySelectDuplicateRules.setParameter("fromId", circleIdFrom);
					querySelectDuplicateRules.setParameter("toId", circleIdTo);
					List<String> ids = olvidCirclesFromTo.stream().map(OlvidCircleVisibilityRules::getId).collect(Collectors.toList());
					// Keeps the last row in result order and deletes the rest; rows with ids [a,
					// b, c] all set to YES delete a and b.
					ids.remove(ids.size() - 1);
					countLinks = em.createNamedQuery("OlvidCircleVisibilityRules.deleteCircleRulesWithIds").setParameter("ids", ids).executeUpdate();
				}else{
					TypedQuery<OlvidCircleVisibilityRules> querySelectDuplicateRules = em.createNamedQuery("OlvidCircleVisibilityRules.getByIdFromTo", OlvidCircleVisibilityRules.class);
					querySelectDuplicateRules.setParameter("realmId", realmId);
					querySelectDuplicateRules.setParameter("fromId", circleIdFrom);
					querySelectDuplicateRules.setParameter("toId", circleIdTo);
					// Collects the ids of every row whose visibility is not exactly "NO", so
					// deleting them leaves only the NO rules. Rows [a:YES, b:NO, c:YES] give ids
					// [a, c], size 2 against 3, so a and c are deleted.
					List<String> ids = olvidCirclesFromTo.stream().filter(rule -> !rule.getVisibility().contentEquals("NO")).map(OlvidCircleVisibilityRules::getId).collect(Collectors.toList());
					if(ids.size() != olvidCirclesFromTo.size()){
						countLinks = em.createNamedQuery("OlvidCircleVisibilityRules.deleteCircleRulesWithIds").setParameter("ids", ids).executeUpdate();
					}else{
						ids.remove(ids.size() - 1);
						countLinks = em.createNamedQuery("OlvidCircleVisibilityRules.deleteCircleRulesWithIds").setParameter("ids", ids).executeUpdate();
					}
				}
			}
		});
	}
}
