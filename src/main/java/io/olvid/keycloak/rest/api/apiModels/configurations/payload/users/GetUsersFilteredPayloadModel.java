/*
 * Describes a paged, filtered query for users in one realm, bound from JSON by Jackson through the
 * annotated fields and read back through getters. limit and offset set the page window, filters
 * holds the criteria, and tabChose and isWithRestrictedInformations travel with the query for the
 * receiving code to act on.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class GetUsersFilteredPayloadModel {

    @JsonProperty("q")
    int q;
    /**
     * Declared as a raw List, so Jackson has no element type to bind to: JSON objects inside it
     * arrive as maps and scalars as their plain Java types, and readers must cast each element.
     */
    @JsonProperty("filters")
    List filters;
    /**
     * limit and offset are primitive ints, so each defaults to 0 when absent; for example, a body
     * with only "offset": 20 gives limit 0 and offset 20.
     */
    @JsonProperty("limit")
    int limit;
    @JsonProperty("offset")
    int offset;
    @JsonProperty("realmName")
    String realmName;
    @JsonProperty("tabChose")
    String tabChose;
    /**
     * A Boolean wrapper, so a missing key leaves it null rather than false.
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
        GetUsersFilteredPayloadModel that = (GetUsersFilteredPayloadModel) o;
        return q == that.q && limit == that.limit && offset == that.offset && Objects.equals(filters, that.filters) && Objects.equals(realmName, that.realmName) && Objects.equals(tabChose, that.tabChose);
    }

    @Override
    public int hashCode() {
        return Objects.hash(q, filters, limit, offset, realmName, tabChose);
    }

    @Override
    public String toString() {
        return "GetUsersFilteredPayloadModel{" +
                "q=" + q +
                ", filters=" + filters +
                ", limit=" + limit +
                ", offset=" + offset +
                ", realmName='" + realmName + '\'' +
                ", tabChose='" + tabChose + '\'' +
                '}';
    }
}
