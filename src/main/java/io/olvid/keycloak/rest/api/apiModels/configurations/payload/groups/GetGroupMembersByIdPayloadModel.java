/*
 * Holds the JSON request for listing a group's members: Jackson binds each annotated key to a
 * field, callers read the values through the getters, and equals, hashCode and toString all cover
 * the same eight fields.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.groups;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class GetGroupMembersByIdPayloadModel {
    /**
     * Here q is a String, while the other group payloads declare it as an int.
     */
    @JsonProperty("q")
    String q;
    @JsonProperty("realmName")
    String realmName;
    @JsonProperty("id")
    String id;
    @JsonProperty("filters")
    List<String> filters;
    /**
     * limit and offset are primitive ints, so a request that omits them yields 0 rather than null.
     */
    @JsonProperty("limit")
    int limit;
    @JsonProperty("offset")
    int offset;
    @JsonProperty("tabChose")
    String tabChose;
    /**
     * filters and groupList stay null when their keys are absent; Objects.equals and Objects.hash
     * below accept that.
     */
    @JsonProperty("groupList")
    List<String> groupList;



    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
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

    public String getTabChose() {
        return tabChose;
    }

    public void setTabChose(String tabChose) {
        this.tabChose = tabChose;
    }

    public List<String> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<String> groupList) {
        this.groupList = groupList;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetGroupMembersByIdPayloadModel that = (GetGroupMembersByIdPayloadModel) o;
        // Compares through the getters; lists match only with the same elements in the same order,
        // so filters ["a","b"] and ["b","a"] make the payloads unequal.
        return getLimit() == that.getLimit() && getOffset() == that.getOffset() && Objects.equals(getQ(), that.getQ()) && Objects.equals(getRealmName(), that.getRealmName()) && Objects.equals(getId(), that.getId()) && Objects.equals(getFilters(), that.getFilters()) && Objects.equals(getTabChose(), that.getTabChose()) && Objects.equals(getGroupList(), that.getGroupList());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, so equal payloads share a hash.
        return Objects.hash(getQ(), getRealmName(), getId(), getFilters(), getLimit(), getOffset(), getTabChose(), getGroupList());
    }

    @Override
    public String toString() {
        // String fields are single-quoted and lists print through their own toString, e.g.
        // filters=[x, y].
        return "GetGroupMembersByIdPayloadModel{" +
                "q='" + q + '\'' +
                ", realmName='" + realmName + '\'' +
                ", id='" + id + '\'' +
                ", filters=" + filters +
                ", limit=" + limit +
                ", offset=" + offset +
                ", tabChose='" + tabChose + '\'' +
                ", groupList=" + groupList +
                '}';
    }
}
