package io.olvid.keycloak.classes.models.groups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.users.CustomUserModel;

import java.util.List;

/**
 * Console view of a Keycloak group and of its Olvid group, if any (configuration queries 28, 29,
 * 31-33, 37, 50, 63, 84).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomGroupModel {
    @JsonProperty("id")
    String id;

    @JsonProperty("name")
    String name;

    @JsonProperty("path")
    String path;

    @JsonProperty("parentId")
    String parentId;

    /**
     * Group attribute olvid-name: the name the members see instead of the Keycloak name.
     */
    @JsonProperty("olvidName")
    String olvidName;

    /**
     * Group attribute olvid-description.
     */
    @JsonProperty("description")
    String description;

    /**
     * Group attribute olvid-group is "true": the group is an Olvid discussion.
     */
    @JsonProperty("isOlvidGroup")
    Boolean isOlvidGroup;

    /**
     * Group attribute olvid-roles-enabled is "true": members get the permissions of their role.
     */
    @JsonProperty("rolesEnabled")
    Boolean rolesEnabled;

    /**
     * Whether the group has an enabled, signed Olvid group.
     */
    @JsonProperty("enabled")
    Boolean enabled;

    @JsonProperty("hasPhoto")
    Boolean hasPhoto;

    @JsonProperty("membersCount")
    Long membersCount;

    @JsonProperty("subGroupsCount")
    Long subGroupsCount;

    /**
     * Only with members (isWithMembers).
     */
    @JsonProperty("members")
    List<CustomUserModel> members;

    /**
     * Only for the groups of one user (query 63): that user's role in the group (user attribute
     * olvid-role-group-{id}).
     */
    @JsonProperty("role")
    String role;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getOlvidName() {
        return olvidName;
    }

    public void setOlvidName(String olvidName) {
        this.olvidName = olvidName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsOlvidGroup() {
        return isOlvidGroup;
    }

    public void setIsOlvidGroup(Boolean isOlvidGroup) {
        this.isOlvidGroup = isOlvidGroup;
    }

    public Boolean getRolesEnabled() {
        return rolesEnabled;
    }

    public void setRolesEnabled(Boolean rolesEnabled) {
        this.rolesEnabled = rolesEnabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(Boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public Long getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Long membersCount) {
        this.membersCount = membersCount;
    }

    public Long getSubGroupsCount() {
        return subGroupsCount;
    }

    public void setSubGroupsCount(Long subGroupsCount) {
        this.subGroupsCount = subGroupsCount;
    }

    public List<CustomUserModel> getMembers() {
        return members;
    }

    public void setMembers(List<CustomUserModel> members) {
        this.members = members;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
