package io.olvid.keycloak.rest.api.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.models.groups.CustomGroupModel;
import io.olvid.keycloak.datatypes.JsonSharedSettings;
import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidData;
import io.olvid.keycloak.jpa.OlvidGroup;
import io.olvid.keycloak.jpa.OlvidGroupDao;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.apiModels.configurations.payload.groups.SetUnsetGroupRolesEnabledPayloadModel;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.groups.GetGroupEphemeralSettingsResponseModel;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.logging.Logger;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Configuration queries of groups, group photos and group roles (28-38, 40, 49, 50, 57, 63, 79,
 * 80, 83, 84). Configuration dispatches these codes here after its permission check; answers and
 * errors have the same shape as Configuration's. Every query names its target realm with
 * realmName, which must be an Olvid realm, and its group with id (a Keycloak group id).
 * <p>
 * A group is an Olvid group when its attribute olvid-group is "true". Each change to an Olvid
 * group re-signs its blob (OlvidGroupDao) and notifies the members concerned through the Olvid
 * server; other groups only get their Keycloak data changed. The console lists the groups below
 * the top-level group "olvid-groups", which query 32 creates when missing.
 * <p>
 * Group photos are stored as OlvidData: uid = 32 random bytes (dataUid its Base64), data =
 * AES-256-GCM of the photo as iv (12 bytes) || ciphertext || tag (16 bytes), encodedDataKey = the
 * raw 32-byte AES key, which goes into the signed group blob next to the uid (encodedPhotoKey).
 */
class ConfigurationGroups extends ConfigurationQueries {
    protected static final Logger logger = Logger.getLogger(ConfigurationGroups.class);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PHOTO_UID_LENGTH = 32;
    private static final int PHOTO_KEY_LENGTH = 32;
    private static final int PHOTO_IV_LENGTH = 12;
    private static final int PHOTO_TAG_BITS = 128;

    ConfigurationGroups(KeycloakSession session, EntityManager em, ObjectMapper objectMapper, RealmModel authenticatedUserRealm, UserModel authenticatedUser) {
        super(session, em, objectMapper, authenticatedUserRealm, authenticatedUser);
    }

    Response handle(QueryJson query) throws Exception {
        return inOlvidRealm(query, realmModel -> handle(realmModel, query));
    }

    private Response handle(RealmModel realmModel, QueryJson query) throws Exception {
        switch (query.q) {
            case QueryJson.QUERY_GET_GROUPS:
                return getGroups(realmModel, query, null);
            case QueryJson.QUERY_GET_GROUPS_BY_NAME:
                return getGroups(realmModel, query, Utils.emptyStringOrTrim(query.name));
            case QueryJson.QUERY_GET_USER_GROUPS:
                return getUserGroups(realmModel, query);
            case QueryJson.QUERY_CREATE_OLVID_GROUP:
                return createOlvidGroup(realmModel, query);
            case QueryJson.QUERY_SET_UNSET_GROUP_ROLES_ENABLED_BY_ID:
                return setRolesEnabled(realmModel, query);
            default:
                break;
        }

        // every other query works on one existing group
        GroupModel group = isBlank(query.id) ? null : session.groups().getGroupById(realmModel, query.id.trim());
        if (group == null) {
            return groupNotFound();
        }
        switch (query.q) {
            case QueryJson.QUERY_GET_GROUP_BY_ID:
                return reply(toGroupModel(realmModel, group, Boolean.TRUE.equals(query.isWithMembers)
                        ? GroupMembersQueryType.SINGLE_GROUP_WITH_DETAILS : GroupMembersQueryType.SINGLE_GROUP_NO_DETAILS));
            case QueryJson.QUERY_GET_GROUP_MEMBERS_BY_ID:
                return getGroupMembers(realmModel, group, query);
            case QueryJson.QUERY_UPDATE_GROUP_BY_ID:
                return updateGroup(realmModel, group, query);
            case QueryJson.QUERY_SET_UNSET_GROUP_OLVID_DISCUSSION_BY_ID:
                return setOlvidDiscussion(realmModel, group, query);
            case QueryJson.QUERY_ADD_GROUP_USERS:
                return changeGroupUsers(realmModel, group, query, true);
            case QueryJson.QUERY_REMOVE_GROUP_USERS:
                return changeGroupUsers(realmModel, group, query, false);
            case QueryJson.QUERY_SETUP_GROUP_AVATAR:
                return setupGroupAvatar(realmModel, group, query);
            case QueryJson.QUERY_REMOVE_GROUP_AVATAR:
                return removeGroupAvatar(realmModel, group);
            case QueryJson.QUERY_GET_GROUP_AVATAR:
                return getGroupAvatar(realmModel, group);
            case QueryJson.QUERY_DELETE_GROUP:
                return deleteGroup(realmModel, group);
            case QueryJson.QUERY_MOVE_GROUP:
                return moveGroup(realmModel, group, query);
            case QueryJson.QUERY_DUPLICATE_GROUP:
                return duplicateGroup(realmModel, group, query);
            case QueryJson.QUERY_SET_GROUP_SHARED_SETTINGS:
                return setSharedSettings(realmModel, group, query);
            case QueryJson.QUERY_GET_GROUP_EPHEMERAL_SETTINGS:
                return getSharedSettings(realmModel, group);
            case QueryJson.QUERY_SET_GROUP_USER_ROLE:
                return setGroupUserRole(realmModel, group, query);
            default:
                return invalidRequest();
        }
    }

    // region reading

    /**
     * Queries 28 and 29. Input: filters (each must be found, case-insensitively, in the name, the
     * Olvid name or the description), name (29 only, one more such filter), isWithMembers, limit
     * and offset (0: all). Data: {"groups": [CustomGroupModel...] sorted by path, "count": number of
     * matching groups}. Only the groups below "olvid-groups" are listed.
     */
    private Response getGroups(RealmModel realmModel, QueryJson query, String name) throws JsonProcessingException {
        List<String> filters = new ArrayList<>(nonBlank(query.filters));
        if (name != null) {
            if (name.isEmpty()) {
                return invalidRequest();
            }
            filters.add(name);
        }
        List<GroupModel> groups = new ArrayList<>();
        GroupModel root = findRootGroup(realmModel);
        if (root != null) {
            collectSubGroups(root, groups);
        }
        List<GroupModel> matching = groups.stream()
                .filter(group -> matches(group, filters))
                .sorted(Comparator.comparing(KeycloakModelUtils::buildGroupPath))
                .collect(Collectors.toList());
        GroupMembersQueryType type = Boolean.TRUE.equals(query.isWithMembers) ? GroupMembersQueryType.GROUP_LIST_WITH_DETAILS : GroupMembersQueryType.GROUP_LIST_NO_DETAILS;
        List<CustomGroupModel> page = new ArrayList<>();
        int from = Math.max(query.offset, 0);
        int to = query.limit > 0 ? Math.min(matching.size(), from + query.limit) : matching.size();
        for (int i = from; i < to; i++) {
            page.add(toGroupModel(realmModel, matching.get(i), type));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("groups", page);
        data.put("count", matching.size());
        return reply(data);
    }

    private static boolean matches(GroupModel group, List<String> filters) {
        String text = (group.getName() + "\n" + Utils.emptyStringOrTrim(Utils.getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_CUSTOM_OLVID_NAME))
                + "\n" + Utils.emptyStringOrTrim(Utils.getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_DESCRIPTION))).toLowerCase(Locale.ROOT);
        for (String filter : filters) {
            if (!text.contains(filter.trim().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Query 63. Input: userId, else username. Data: [CustomGroupModel...] of every group of that
     * user, sorted by path, each with the user's role in it.
     */
    private Response getUserGroups(RealmModel realmModel, QueryJson query) throws JsonProcessingException {
        UserModel user = null;
        if (!isBlank(query.userId)) {
            user = session.users().getUserById(realmModel, query.userId.trim());
        } else if (!isBlank(query.username)) {
            user = session.users().getUserByUsername(realmModel, query.username.trim());
        }
        if (user == null) {
            return userNotFound();
        }
        List<CustomGroupModel> groups = new ArrayList<>();
        for (GroupModel group : user.getGroupsStream().sorted(Comparator.comparing(KeycloakModelUtils::buildGroupPath)).collect(Collectors.toList())) {
            CustomGroupModel groupModel = toGroupModel(realmModel, group, GroupMembersQueryType.GROUP_LIST_NO_DETAILS);
            groupModel.setRole(Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + group.getId()));
            groups.add(groupModel);
        }
        return reply(groups);
    }

    /**
     * Query 57. Input: id, filters (ConfigurationDbQuery.SELECT_QUERY_FILTER_AND), limit and offset
     * (0: all). Data: {"users": [CustomUserModel...] sorted by username, "count": matching members}.
     */
    private Response getGroupMembers(RealmModel realmModel, GroupModel group, QueryJson query) throws JsonProcessingException {
        return reply(usersByIdsReply(realmModel, memberIds(realmModel, group), query));
    }

    /**
     * Query 38. Data: {"photo": the photo bytes (Base64)}, {} when the group has none.
     */
    private Response getGroupAvatar(RealmModel realmModel, GroupModel group) throws Exception {
        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        Map<String, Object> data = new HashMap<>();
        if (olvidGroup != null && olvidGroup.getGroupPhotoUid() != null) {
            OlvidData olvidData = findData(realmModel, olvidGroup.getGroupPhotoUid());
            if (olvidData != null && olvidData.getData() != null && olvidData.getEncodedDataKey() != null) {
                data.put("photo", decryptPhoto(olvidData.getEncodedDataKey(), olvidData.getData()));
            }
        }
        return reply(data);
    }

    /**
     * Query 80. Data: GetGroupEphemeralSettingsResponseModel, without settings when the group has
     * none (or is not an Olvid group).
     */
    private Response getSharedSettings(RealmModel realmModel, GroupModel group) throws Exception {
        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        GetGroupEphemeralSettingsResponseModel response = new GetGroupEphemeralSettingsResponseModel();
        if (olvidGroup != null && !isBlank(olvidGroup.getSerializedSharedSettings())) {
            response.setSharedSettings(objectMapper.readValue(olvidGroup.getSerializedSharedSettings(), JsonSharedSettings.class));
        }
        return reply(response);
    }

    // endregion

    // region group changes

    /**
     * Query 32. Input: name, optional data (description), optional id (parent group; default the
     * top-level "olvid-groups", created when missing). Creates an Olvid group (olvid-group "true")
     * and signs it. Data: its CustomGroupModel.
     */
    private Response createOlvidGroup(RealmModel realmModel, QueryJson query) throws Exception {
        String name = Utils.nullOrTrim(query.name);
        if (name == null) {
            return invalidRequest();
        }
        String description = Utils.nullOrTrim(query.data);
        if (description != null && description.length() > Constants.GROUP_ATTRIBUTE_DESCRIPTION_MAX_LENGTH) {
            return error(3, "description too long");
        }
        GroupModel parent;
        if (!isBlank(query.id)) {
            parent = session.groups().getGroupById(realmModel, query.id.trim());
            if (parent == null) {
                return groupNotFound();
            }
        } else {
            parent = getOrCreateRootGroup(realmModel);
        }
        GroupModel group;
        try {
            group = session.groups().createGroup(realmModel, name, parent);
        } catch (ModelDuplicateException e) {
            return groupAlreadyExists();
        }
        Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_OLVID_GROUP, "true");
        Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_DESCRIPTION, description);
        notifyMembers(resign(realmModel, group));
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_GROUP_CREATE, OlvidConsoleLogsDao.PARAMETER_GROUP_CREATE + " " + KeycloakModelUtils.buildGroupPath(group));
        return groupReply(realmModel, group);
    }

    /**
     * Query 30. Input: id, name (the Olvid name, attribute olvid-name) and data (the description,
     * at most 255 characters); an absent value is left as is, a blank one is removed. Data: the
     * CustomGroupModel.
     */
    private Response updateGroup(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        if (query.data != null && query.data.trim().length() > Constants.GROUP_ATTRIBUTE_DESCRIPTION_MAX_LENGTH) {
            return error(3, "description too long");
        }
        if (query.name != null) {
            Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_CUSTOM_OLVID_NAME, Utils.nullOrTrim(query.name));
        }
        if (query.data != null) {
            Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_DESCRIPTION, Utils.nullOrTrim(query.data));
        }
        notifyMembers(resign(realmModel, group));
        logGroupEdit(realmModel, group, "");
        return groupReply(realmModel, group);
    }

    /**
     * Query 31. Input: id, value. True makes the group an Olvid group and signs it; false removes
     * the flag and disables its Olvid group (a signed deletion). Data: the CustomGroupModel.
     */
    private Response setOlvidDiscussion(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        if (query.value == null) {
            return invalidRequest();
        }
        Collection<UserOrTopicToNotify> toNotify;
        if (query.value) {
            Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_OLVID_GROUP, "true");
            toNotify = resign(realmModel, group);
        } else {
            Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_OLVID_GROUP, null);
            toNotify = disable(realmModel, group);
        }
        notifyMembers(toNotify);
        logGroupEdit(realmModel, group, " (" + Constants.GROUP_ATTRIBUTE_OLVID_GROUP + ": " + query.value + ")");
        return groupReply(realmModel, group);
    }

    /**
     * Queries 33 (join) and 35 (leave). Input: id, usersUsernameList (usernames) and/or list (user
     * ids). A user who leaves loses its role in the group. Data: {"usersUpdated": [username...],
     * "usersErrors": [the names or ids not found]}.
     */
    private Response changeGroupUsers(RealmModel realmModel, GroupModel group, QueryJson query, boolean join) throws Exception {
        if ((query.usersUsernameList == null || query.usersUsernameList.isEmpty()) && (query.list == null || query.list.isEmpty())) {
            return invalidRequest();
        }
        List<String> usersUpdated = new ArrayList<>();
        List<String> usersErrors = new ArrayList<>();
        for (UserModel user : findUsers(realmModel, query.usersUsernameList, query.list, usersErrors)) {
            if (join) {
                user.joinGroup(group);
            } else {
                user.leaveGroup(group);
                Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + group.getId(), null);
            }
            usersUpdated.add(user.getUsername());
        }
        if (!usersUpdated.isEmpty()) {
            notifyMembers(resign(realmModel, group));
            log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_USER_GROUP_UPDATE, OlvidConsoleLogsDao.PARAMETER_USER_UPDATED + " " + String.join(", ", usersUpdated)
                    + (join ? " joined " : " left ") + KeycloakModelUtils.buildGroupPath(group));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("usersUpdated", usersUpdated);
        data.put("usersErrors", usersErrors);
        return reply(data);
    }

    /**
     * Query 34. Input: id, dataBytes (the photo, Base64 in the JSON). Only for Olvid groups. The
     * photo is stored encrypted as a new OlvidData and becomes the group photo. Data: the
     * CustomGroupModel.
     */
    private Response setupGroupAvatar(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        if (query.dataBytes == null || query.dataBytes.length == 0) {
            return invalidRequest();
        }
        if (!Utils.isOlvidGroup(group)) {
            return notAnOlvidGroup();
        }
        Set<UserOrTopicToNotify> toNotify = new HashSet<>();
        OlvidGroup olvidGroup = enabledOlvidGroup(realmModel, group, toNotify);

        byte[] photoUid = new byte[PHOTO_UID_LENGTH];
        RANDOM.nextBytes(photoUid);
        byte[] key = new byte[PHOTO_KEY_LENGTH];
        RANDOM.nextBytes(key);
        OlvidData olvidData = new OlvidData();
        olvidData.setRealmId(realmModel.getId());
        olvidData.setDataUid(Base64.getEncoder().encodeToString(photoUid));
        olvidData.setEncodedDataKey(key);
        olvidData.setData(encryptPhoto(key, query.dataBytes));
        em.persist(olvidData);

        // the former photo's OlvidData is left to CleanUpOlvidDataJob
        olvidGroup.setGroupPhotoUid(photoUid);
        toNotify.addAll(resign(realmModel, group));
        notifyMembers(toNotify);
        logGroupEdit(realmModel, group, " (photo set)");
        return groupReply(realmModel, group);
    }

    /**
     * Query 36. Only for Olvid groups. Data: the CustomGroupModel.
     */
    private Response removeGroupAvatar(RealmModel realmModel, GroupModel group) throws Exception {
        if (!Utils.isOlvidGroup(group)) {
            return notAnOlvidGroup();
        }
        Set<UserOrTopicToNotify> toNotify = new HashSet<>();
        OlvidGroup olvidGroup = enabledOlvidGroup(realmModel, group, toNotify);
        if (olvidGroup.getGroupPhotoUid() != null) {
            olvidGroup.setGroupPhotoUid(null);
            toNotify.addAll(resign(realmModel, group));
            logGroupEdit(realmModel, group, " (photo removed)");
        }
        notifyMembers(toNotify);
        return groupReply(realmModel, group);
    }

    /**
     * Query 40. Disables the Olvid groups of the group and of its subgroups (signed deletions),
     * then removes the Keycloak group with its subgroups. No data.
     */
    private Response deleteGroup(RealmModel realmModel, GroupModel group) throws Exception {
        String path = KeycloakModelUtils.buildGroupPath(group);
        List<GroupModel> groups = new ArrayList<>();
        groups.add(group);
        collectSubGroups(group, groups);
        Set<UserOrTopicToNotify> toNotify = new HashSet<>();
        for (GroupModel removed : groups) {
            toNotify.addAll(disable(realmModel, removed));
        }
        session.groups().removeGroup(realmModel, group);
        notifyMembers(toNotify);
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_GROUP_DELETE, "Group deleted: " + path);
        return reply(null);
    }

    /**
     * Query 49. Input: id, newId (the new parent; blank: the top-level "olvid-groups"). Data: the
     * CustomGroupModel.
     */
    private Response moveGroup(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        GroupModel parent;
        if (!isBlank(query.newId)) {
            parent = session.groups().getGroupById(realmModel, query.newId.trim());
            if (parent == null) {
                return groupNotFound();
            }
            for (GroupModel ancestor = parent; ancestor != null; ancestor = ancestor.getParent()) {
                if (ancestor.getId().equals(group.getId())) {
                    return error(3, "a group cannot move below itself");
                }
            }
        } else {
            parent = getOrCreateRootGroup(realmModel);
        }
        String oldPath = KeycloakModelUtils.buildGroupPath(group);
        try {
            session.groups().moveGroup(realmModel, group, parent);
        } catch (ModelDuplicateException e) {
            return groupAlreadyExists();
        }
        notifyMembers(resign(realmModel, group));
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_GROUP_MOVE, OlvidConsoleLogsDao.PARAMETER_GROUP_MOVE + " " + oldPath + " -> " + KeycloakModelUtils.buildGroupPath(group));
        return groupReply(realmModel, group);
    }

    /**
     * Query 50. Input: id, optional name (default: the name followed by " (copy)"). Creates a
     * sibling with the same attributes, members, member roles, photo and shared settings (not the
     * subgroups); an Olvid group gets its own new Olvid group. Data: the new CustomGroupModel.
     */
    private Response duplicateGroup(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        String name = Utils.nullOrTrim(query.name);
        if (name == null) {
            name = group.getName() + " (copy)";
        }
        GroupModel copy;
        try {
            copy = session.groups().createGroup(realmModel, name, group.getParent());
        } catch (ModelDuplicateException e) {
            return groupAlreadyExists();
        }
        for (Map.Entry<String, List<String>> attribute : group.getAttributes().entrySet()) {
            copy.setAttribute(attribute.getKey(), new ArrayList<>(attribute.getValue()));
        }
        String roleAttribute = Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + group.getId();
        for (UserModel groupMember : session.users().getGroupMembersStream(realmModel, group).collect(Collectors.toList())) {
            UserModel member = session.users().getUserById(realmModel, groupMember.getId());
            member.joinGroup(copy);
            Utils.setUserAttribute(member, Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + copy.getId(), Utils.getUserAttribute(member, roleAttribute));
        }
        Set<UserOrTopicToNotify> toNotify = new HashSet<>(resign(realmModel, copy));
        OlvidGroup source = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        OlvidGroup target = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), copy.getId());
        if (source != null && target != null && (source.getGroupPhotoUid() != null || source.getSerializedSharedSettings() != null)) {
            target.setGroupPhotoUid(source.getGroupPhotoUid());
            target.setSerializedSharedSettings(source.getSerializedSharedSettings());
            toNotify.addAll(resign(realmModel, copy));
        }
        notifyMembers(toNotify);
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_DUPLICATE_MOVE, OlvidConsoleLogsDao.PARAMETER_GROUP_DUPLICATE + " " + KeycloakModelUtils.buildGroupPath(group) + " -> " + KeycloakModelUtils.buildGroupPath(copy));
        return groupReply(realmModel, copy);
    }

    /**
     * Query 79. Input: id, dataObj (a JsonSharedSettings object) or data (the same as a JSON
     * string); neither, or no value set, removes the settings. Only for Olvid groups. Data:
     * GetGroupEphemeralSettingsResponseModel.
     */
    private Response setSharedSettings(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        if (!Utils.isOlvidGroup(group)) {
            return notAnOlvidGroup();
        }
        JsonSharedSettings settings;
        try {
            if (query.dataObj != null) {
                settings = objectMapper.convertValue(query.dataObj, JsonSharedSettings.class);
            } else if (!isBlank(query.data)) {
                settings = objectMapper.readValue(query.data, JsonSharedSettings.class);
            } else {
                settings = null;
            }
        } catch (Exception e) {
            return invalidRequest();
        }
        if (settings != null && settings.getReadOnce() == null && settings.getVisibilityDuration() == null && settings.getExistenceDuration() == null) {
            settings = null;
        }
        if (settings != null && ((settings.getVisibilityDuration() != null && settings.getVisibilityDuration() < 0)
                || (settings.getExistenceDuration() != null && settings.getExistenceDuration() < 0))) {
            return invalidRequest();
        }
        Set<UserOrTopicToNotify> toNotify = new HashSet<>();
        OlvidGroup olvidGroup = enabledOlvidGroup(realmModel, group, toNotify);
        olvidGroup.setSerializedSharedSettings(settings == null ? null : objectMapper.writeValueAsString(settings));
        toNotify.addAll(resign(realmModel, group));
        notifyMembers(toNotify);
        logGroupEdit(realmModel, group, " (shared settings: " + olvidGroup.getSerializedSharedSettings() + ")");
        GetGroupEphemeralSettingsResponseModel response = new GetGroupEphemeralSettingsResponseModel();
        response.setSharedSettings(settings);
        return reply(response);
    }

    /**
     * Query 83. Input: id, usersUsernameList, data (the role: a JSON array of permission names or a
     * comma-separated list; blank removes it). Sets the users' attribute olvid-role-group-{id},
     * read when the group has roles enabled. Data: {"usersUpdated": [...], "usersErrors": [...]}.
     */
    private Response setGroupUserRole(RealmModel realmModel, GroupModel group, QueryJson query) throws Exception {
        if (query.usersUsernameList == null || query.usersUsernameList.isEmpty()) {
            return invalidRequest();
        }
        String role = Utils.nullOrTrim(query.data);
        if (role != null && role.startsWith("[")) {
            try {
                objectMapper.readValue(role, new TypeReference<List<String>>() {});
            } catch (Exception e) {
                return error(3, "invalid role");
            }
        }
        List<String> usersUpdated = new ArrayList<>();
        List<String> usersErrors = new ArrayList<>();
        for (UserModel user : findUsers(realmModel, query.usersUsernameList, null, usersErrors)) {
            Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_GROUP_ROLE_PREFIX + group.getId(), role);
            usersUpdated.add(user.getUsername());
        }
        if (!usersUpdated.isEmpty()) {
            notifyMembers(resign(realmModel, group));
            log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_USER_GROUP_UPDATE, OlvidConsoleLogsDao.PARAMETER_USER_GROUP_ROLE_UPDATED + " " + String.join(", ", usersUpdated)
                    + " role in " + KeycloakModelUtils.buildGroupPath(group) + ": " + role);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("usersUpdated", usersUpdated);
        data.put("usersErrors", usersErrors);
        return reply(data);
    }

    /**
     * Query 84. Input: dataObj {id, rolesEnabled}. Sets or removes olvid-roles-enabled. Data: the
     * CustomGroupModel.
     */
    private Response setRolesEnabled(RealmModel realmModel, QueryJson query) throws Exception {
        SetUnsetGroupRolesEnabledPayloadModel.GroupRolesEnabledDataObj dataObj;
        try {
            dataObj = query.dataObj == null ? null : objectMapper.convertValue(query.dataObj, SetUnsetGroupRolesEnabledPayloadModel.GroupRolesEnabledDataObj.class);
        } catch (Exception e) {
            return invalidRequest();
        }
        if (dataObj == null || isBlank(dataObj.getId()) || dataObj.getRolesEnabled() == null) {
            return invalidRequest();
        }
        GroupModel group = session.groups().getGroupById(realmModel, dataObj.getId().trim());
        if (group == null) {
            return groupNotFound();
        }
        Utils.setGroupAttribute(group, Constants.GROUP_ATTRIBUTE_ROLES_ENABLED, dataObj.getRolesEnabled() ? "true" : null);
        notifyMembers(resign(realmModel, group));
        logGroupEdit(realmModel, group, " (" + Constants.GROUP_ATTRIBUTE_ROLES_ENABLED + ": " + dataObj.getRolesEnabled() + ")");
        return groupReply(realmModel, group);
    }

    // endregion

    // region Olvid groups

    /**
     * Re-signs the group when it is an Olvid group (creating its Olvid group if needed) and returns
     * whom to notify; nothing for other groups.
     */
    private Collection<UserOrTopicToNotify> resign(RealmModel realmModel, GroupModel group) throws Exception {
        if (!Utils.isOlvidGroup(group)) {
            return Collections.emptySet();
        }
        return OlvidGroupDao.enableThenUpdateOlvidGroupIfNeededAndGetMembersToNotify(session, em, realmModel, group, objectMapper, RANDOM);
    }

    private Collection<UserOrTopicToNotify> disable(RealmModel realmModel, GroupModel group) {
        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        if (olvidGroup == null) {
            return Collections.emptySet();
        }
        return OlvidGroupDao.disableGroupAndGetMembersToNotify(session, objectMapper, em, realmModel, olvidGroup);
    }

    /**
     * The enabled Olvid group of an Olvid group, created (or enabled) and signed first if needed.
     */
    private OlvidGroup enabledOlvidGroup(RealmModel realmModel, GroupModel group, Set<UserOrTopicToNotify> toNotify) throws Exception {
        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        if (olvidGroup == null || !olvidGroup.isEnabled()) {
            toNotify.addAll(resign(realmModel, group));
            olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        }
        return olvidGroup;
    }

    private void notifyMembers(Collection<UserOrTopicToNotify> toNotify) {
        if (!toNotify.isEmpty()) {
            OlvidServerApiHelper.sendNotifications(session, em, objectMapper, toNotify);
        }
    }

    private OlvidData findData(RealmModel realmModel, byte[] uid) {
        TypedQuery<OlvidData> q = em.createNamedQuery("OlvidData.getByUid", OlvidData.class);
        q.setParameter("realmId", realmModel.getId());
        q.setParameter("dataUid", Base64.getEncoder().encodeToString(uid));
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    private static byte[] encryptPhoto(byte[] key, byte[] photo) throws Exception {
        byte[] iv = new byte[PHOTO_IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(PHOTO_TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(photo);
        byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return data;
    }

    private static byte[] decryptPhoto(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(PHOTO_TAG_BITS, data, 0, PHOTO_IV_LENGTH));
        return cipher.doFinal(data, PHOTO_IV_LENGTH, data.length - PHOTO_IV_LENGTH);
    }

    // endregion

    // region helpers

    private CustomGroupModel toGroupModel(RealmModel realmModel, GroupModel group, GroupMembersQueryType type) {
        CustomGroupModel groupModel = new CustomGroupModel();
        groupModel.setId(group.getId());
        groupModel.setName(group.getName());
        groupModel.setPath(KeycloakModelUtils.buildGroupPath(group));
        groupModel.setParentId(group.getParentId());
        groupModel.setOlvidName(Utils.getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_CUSTOM_OLVID_NAME));
        groupModel.setDescription(Utils.getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_DESCRIPTION));
        groupModel.setIsOlvidGroup(Utils.isOlvidGroup(group));
        groupModel.setRolesEnabled("true".equalsIgnoreCase(Utils.getGroupAttribute(group, Constants.GROUP_ATTRIBUTE_ROLES_ENABLED)));
        OlvidGroup olvidGroup = OlvidGroupDao.getOlvidGroupById(em, realmModel.getId(), group.getId());
        groupModel.setEnabled(olvidGroup != null && olvidGroup.isEnabled());
        groupModel.setHasPhoto(olvidGroup != null && olvidGroup.getGroupPhotoUid() != null);
        List<String> memberIds = memberIds(realmModel, group);
        groupModel.setMembersCount((long) memberIds.size());
        groupModel.setSubGroupsCount(group.getSubGroupsCount());
        if (type == GroupMembersQueryType.GROUP_LIST_WITH_DETAILS || type == GroupMembersQueryType.SINGLE_GROUP_WITH_DETAILS) {
            groupModel.setMembers(usersByIds(realmModel, memberIds));
        }
        return groupModel;
    }

    private List<String> memberIds(RealmModel realmModel, GroupModel group) {
        return session.users().getGroupMembersStream(realmModel, group).map(UserModel::getId).collect(Collectors.toList());
    }

    /**
     * The users named by usernames and by ids, each once; the names and ids not found go to errors.
     */
    private List<UserModel> findUsers(RealmModel realmModel, List<String> usernames, List<String> ids, List<String> errors) {
        Map<String, UserModel> users = new LinkedHashMap<>();
        for (String username : usernames == null ? Collections.<String>emptyList() : usernames) {
            UserModel user = isBlank(username) ? null : session.users().getUserByUsername(realmModel, username.trim());
            if (user == null) {
                errors.add(username);
            } else {
                users.put(user.getId(), user);
            }
        }
        for (String id : ids == null ? Collections.<String>emptyList() : ids) {
            UserModel user = isBlank(id) ? null : session.users().getUserById(realmModel, id.trim());
            if (user == null) {
                errors.add(id);
            } else {
                users.put(user.getId(), user);
            }
        }
        return new ArrayList<>(users.values());
    }

    private GroupModel findRootGroup(RealmModel realmModel) {
        return session.groups().getTopLevelGroupsStream(realmModel)
                .filter(group -> Constants.ROOT_OLVID_GROUP_NAME.equals(group.getName()))
                .findFirst()
                .orElse(null);
    }

    private GroupModel getOrCreateRootGroup(RealmModel realmModel) {
        GroupModel root = findRootGroup(realmModel);
        return root != null ? root : session.groups().createGroup(realmModel, Constants.ROOT_OLVID_GROUP_NAME);
    }

    private static void collectSubGroups(GroupModel group, List<GroupModel> groups) {
        for (GroupModel subGroup : group.getSubGroupsStream().collect(Collectors.toList())) {
            groups.add(subGroup);
            collectSubGroups(subGroup, groups);
        }
    }

    /**
     * The answer of a query that changes one group: its CustomGroupModel without members.
     */
    private Response groupReply(RealmModel realmModel, GroupModel group) throws JsonProcessingException {
        return reply(toGroupModel(realmModel, group, GroupMembersQueryType.SINGLE_GROUP_NO_DETAILS));
    }

    /**
     * Logs an edition of the group; detail follows its path.
     */
    private void logGroupEdit(RealmModel realmModel, GroupModel group, String detail) {
        log(realmModel, OlvidConsoleLogsDao.LOG_TYPE_GROUP_EDIT, OlvidConsoleLogsDao.PARAMETER_GROUP_EDITION + " " + KeycloakModelUtils.buildGroupPath(group) + detail);
    }

    private Response groupNotFound() throws JsonProcessingException {
        return error(3, "group not found");
    }

    private Response groupAlreadyExists() throws JsonProcessingException {
        return error(3, "group already exists");
    }

    private Response notAnOlvidGroup() throws JsonProcessingException {
        return error(3, "not an Olvid group");
    }

    // endregion
}
