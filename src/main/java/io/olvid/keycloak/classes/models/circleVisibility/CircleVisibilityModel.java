/*
 * Carries one visibility circle between JSON and Java. Jackson builds it through the no-argument
 * constructor and fills the four fields by their @JsonProperty keys, skipping any key the class
 * does not declare instead of failing. Equality, hashing and the text form all read the same four
 * fields, so instances with equal values match in sets and maps.
 */
package io.olvid.keycloak.classes.models.circleVisibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A visibility circle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CircleVisibilityModel {
    @JsonProperty("id")
    String id;

    @JsonProperty("realmId")
    String realmId;

    @JsonProperty("name")
    String name;

    /**
     * A boxed Long, so the count stays null when the key is absent, and equals tells that apart
     * from an explicit 0.
     */
    @JsonProperty("membersCount")
    Long membersCount;

    /**
     * Jackson needs this empty constructor to create the instance before it sets the fields.
     */
    public CircleVisibilityModel() {
    }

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

    public Long getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Long membersCount) {
        this.membersCount = membersCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CircleVisibilityModel that = (CircleVisibilityModel) o;
        // Objects.equals counts two nulls as equal, so two freshly built models with no fields set
        // compare equal. membersCount is part of the comparison, so the same circle with a
        // different count does not match.
        return Objects.equals(id, that.id) && Objects.equals(realmId, that.realmId) && Objects.equals(name, that.name) && Objects.equals(membersCount, that.membersCount);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps equal objects at equal
        // hash codes.
        return Objects.hash(id, realmId, name, membersCount);
    }

    @Override
    public String toString() {
        return "CircleVisibilityModel{" +
                "id='" + id + '\'' +
                ", realmId='" + realmId + '\'' +
                ", name='" + name + '\'' +
                ", membersCount=" + membersCount +
                '}';
    }
}
