/*
 * Names four group-member query modes: group list or single group, each with or without details.
 */
package io.olvid.keycloak.rest.api.configuration;

public enum GroupMembersQueryType {
    GROUP_LIST_NO_DETAILS,
    GROUP_LIST_WITH_DETAILS,
    SINGLE_GROUP_NO_DETAILS,
    SINGLE_GROUP_WITH_DETAILS,
}
