/*
 * Holds the JSON request for a paged group listing: Jackson binds each annotated key to a field,
 * callers read the values through the getters, and equals and hashCode compare q, filters, limit,
 * offset, realmName and tabChose.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class GetGroupsPayloadModel {
    @JsonProperty("q")
    int q;
    /**
     * filters is a raw List, so Jackson fills it with whatever element types the JSON holds, such
     * as strings, numbers or maps.
     */
    @JsonProperty("filters")
    List filters;
    @JsonProperty("limit")
    int limit;
    @JsonProperty("offset")
    int offset;
    @JsonProperty("realmName")
    String realmName;
    @JsonProperty("tabChose")
    String tabChose;

    /**
     * A Boolean wrapper, so an absent key leaves null, which callers must tell apart from false
     * before unboxing.
     */
    @JsonProperty("isWithRestrictedInformations")
    Boolean isWithRestrictedInformations;


    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public List getFilters() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getTabChose() {
        return tabChose;
    }

    public void setTabChose(String tabChose) {
        this.tabChose = tabChose;
    }

    public Boolean getIsWithRestrictedInformations() {
        return isWithRestrictedInformations;
    }

    public void setIsWithRestrictedInformations(Boolean isWithRestrictedInformations) {
        this.isWithRestrictedInformations = isWithRestrictedInformations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetGroupsPayloadModel that = (GetGroupsPayloadModel) o;
        // Primitive fields compare with ==, the rest with Objects.equals, so null on both sides
        // counts as equal.
        return q == that.q && limit == that.limit && offset == that.offset && Objects.equals(filters, that.filters) && Objects.equals(realmName, that.realmName) && Objects.equals(tabChose, that.tabChose);
    }

    @Override
    public int hashCode() {
        // Hashes the same six values that equals compares.
        return Objects.hash(q, filters, limit, offset, realmName, tabChose);
    }
}
