/*
 * Applies a batch of user updates to one realm and reports which users succeeded and which failed.
 * After the same parse, role and realm checks as the other admin entry points, it turns the
 * request's optional flags into booleans. When group management is requested, it computes one LDAP
 * group sync scope for the whole batch. Each user goes through
 * UsersManagementHelper.updateSingleUser, which shares one list of user ids to revoke across the
 * batch. That list is handed to a single revocation sub-process after the loop. The reply always
 * carries success status, and per-user failures are listed in usersErrors instead of failing the
 * request.
 */
package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.constants.ResponseConstants;
import io.olvid.keycloak.classes.models.users.CustomUserBasicWithPasswordModel;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.AbstractAdminApiEntryPoint;
import io.olvid.keycloak.rest.api.apiModels.configurations.response.generic.GenericReponseModel;
import io.olvid.keycloak.rest.api.apiModels.users.UpdateUserErrorModel;
import io.olvid.keycloak.rest.api.apiModels.users.UpdateUsersRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.UpdateUsersResponseModel;
import io.olvid.keycloak.rest.api.configuration.Configuration;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class UpdateUsers extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(UpdateUsers.class);

    public UpdateUsers(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        UpdateUsersRequestModel request;
        try {
            request = objectMapper.readValue(postData, UpdateUsersRequestModel.class);
        } catch (Exception e) {
            logger.warn("UpdateUsers: invalid request payload", e);
            return invalidRequest();
        }

        String role = authenticatedUser.getFirstAttribute("olvid-role");
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_UPDATE, role)) {
            return permissionDenied();
        }

        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
            logger.error("Cannot access olvid users of a non olvid realm");
            return badRealmType();
        }

        // A null or empty user list is rejected, so the loop and the revocation step never run on
        // an empty batch.
        if (request.getUsers() == null || request.getUsers().isEmpty()) {
            return invalidRequest();
        }

        // Extract per-request parameters from the model
        boolean applyPasswordManagement = Boolean.TRUE.equals(request.getApplyPasswordManagement());
        // Boolean.TRUE.equals maps an absent (null) field to false, so each management option is
        // applied only when the request sets it to true.
        boolean applyCircleManagement = Boolean.TRUE.equals(request.getApplyCircleManagement());
        boolean applyGroupManagement = Boolean.TRUE.equals(request.getApplyGroupManagement());
        // Passed to every user update as given, including null when the request omits it.
        List<String> managedAttributes = request.getManagedAttributes();

        // Compute LDAP group sync scope once per batch rather than once per user.
        Utils.LdapGroupSyncScope ldapGroupSyncScope = applyGroupManagement
                ? Utils.computeLdapGroupSyncScope(session, realmModel)
                : null;

        // Per-request enabled flag management; null when not requested.
        boolean applyEnabledManagement = Boolean.TRUE.equals(request.getApplyEnabledManagement());
        // The arguments are, in order: the use-column flag, the enabled value, the disabled value,
        // the set-enabled flag and a fixed false. When enabled management is off, each user update
        // receives null instead.
        UsersManagementHelper.EnabledManagementConfig enabledManagementConfig = applyEnabledManagement
                ? new UsersManagementHelper.EnabledManagementConfig(
                        Boolean.TRUE.equals(request.getEnabledManagementUseColumn()),
                        request.getEnabledManagementEnabledValue(),
                        request.getEnabledManagementDisabledValue(),
                        Boolean.TRUE.equals(request.getEnabledManagementSetEnabled()),
                        false)
                : null;

        // Collects ids of users to be revoked after the update loop
        List<String> pendingRevokeUserIds = new ArrayList<>();

        // Each input user ends up in exactly one of these two lists: the result is added on
        // success, and the input is recorded in the catch on failure.
        List<CustomUserBasicWithPasswordModel> usersUpdated = new ArrayList<>();
        List<UpdateUserErrorModel> usersErrors = new ArrayList<>();

        // A failure for one user is caught inside the loop, so processing continues with the next
        // user.
        for (CustomUserBasicWithPasswordModel userInput : request.getUsers()) {
            try {
                // ldapGroupSyncScope is null when group management is off. The IsNoPassword value
                // is passed raw and may be null. pendingRevokeUserIds is the same list for every
                // call, so ids gathered from all users accumulate in it.
                UpdateUserResult result = UsersManagementHelper.updateSingleUser(
                        session, em, objectMapper, realmModel, userInput,
                        applyPasswordManagement,
                        request.getIsNoPassword(),
                        authenticatedUser.getUsername(),
                        applyCircleManagement,
                        applyGroupManagement,
                        managedAttributes,
                        ldapGroupSyncScope,
                        enabledManagementConfig,
                        pendingRevokeUserIds
                );
                usersUpdated.add(result.getUpdatedUser());
            } catch (Exception e) {
                logger.warn("UpdateUsers: failed to update user " + userInput.getUsername(), e);
                // The error entry keeps the original input model together with the exception
                // message, which may be null.
                usersErrors.add(new UpdateUserErrorModel(userInput, e.getMessage()));
            }
        }

        // Hand the collected users over to the revoke sub-process
        if (!pendingRevokeUserIds.isEmpty()) {
            // Revocation runs once for the whole batch with the disable-user revocation type,
            // after all updates, including when some users failed. It sits outside both try
            // blocks, so any exception it throws is not caught in this method.
            Configuration.subProcessRevokeUsers(em, session,
                    authenticatedUser.getUsername(), realmModel.getName(),
                    pendingRevokeUserIds, Constants.REVOCATION_TYPE_DISABLE_USER, realmModel, objectMapper);
        }

        try {
            UpdateUsersResponseModel responseModel = new UpdateUsersResponseModel();
            responseModel.setUsersUpdated(usersUpdated);
            responseModel.setUsersErrors(usersErrors);

            GenericReponseModel response = new GenericReponseModel();
            // Status is success even when usersErrors is non-empty, so clients must read
            // usersErrors to learn about failed users.
            response.setUpGenericResponseModel(responseModel, new ResponseConstants().STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), "application/json").build();
        } catch (Exception e) {
            logger.warn("UpdateUsers: unexpected error", e);
            // Only building or serialising the response can reach this catch, because per-user
            // failures are already caught inside the loop.
            return internalError(e.getMessage());
        }
    }
}
