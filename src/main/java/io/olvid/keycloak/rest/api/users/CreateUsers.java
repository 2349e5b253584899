/*
 * Creates a batch of users in an Olvid-enabled realm and reports, user by user, which were created
 * and which failed. After parsing, the permission check, the realm lookup and the realm's "olvid"
 * flag check, the handler turns the optional apply flags of the request into options built once
 * for the whole batch. It then calls UsersManagementHelper.createSingleUser for each input. A
 * failure on one user is caught and recorded, so the rest of the batch still runs. User ids that
 * the helper adds to a shared pending list are revoked together after the loop, and the response
 * also reports whether SMTP is misconfigured.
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
import io.olvid.keycloak.rest.api.apiModels.users.CreateUserErrorModel;
import io.olvid.keycloak.rest.api.apiModels.users.CreateUsersRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.CreateUsersResponseModel;
import io.olvid.keycloak.rest.api.configuration.Configuration;
import io.olvid.keycloak.rest.api.configuration.ConfigurationQueryJson.QueryJson;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class CreateUsers extends AbstractAdminApiEntryPoint {
    protected static final Logger logger = Logger.getLogger(CreateUsers.class);

    public CreateUsers(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        CreateUsersRequestModel request;
        try {
            request = objectMapper.readValue(postData, CreateUsersRequestModel.class);
        } catch (Exception e) {
            logger.warn("CreateUsers: invalid request payload", e);
            return invalidRequest();
        }
        String role = authenticatedUser.getFirstAttribute("olvid-role");
        if (!UsersManagementHelper.checkQueryIsAllowed(em, authenticatedUserRealm, QueryJson.QUERY_USERS_REST_CREATE, role)) {
            return permissionDenied();
        }
        RealmModel realmModel = session.realms().getRealmByName(Utils.emptyStringOrTrim(request.getRealmName()));
        if (realmModel == null) {
            return badRealmType();
        }
        // The "olvid" configuration flag defaults to false when absent, so a realm without it is
        // refused with the same badRealmType as an unknown realm.
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
            logger.error("Cannot access olvid users of a non olvid realm");
            return badRealmType();
        }
        // A missing or empty user list is rejected only after the realm checks have passed.
        if (request.getUsers() == null || request.getUsers().isEmpty()) {
            return invalidRequest();
        }
        // Boolean.TRUE.equals treats a null flag as false, so any management option left out of
        // the request is off.
        boolean applyCircleManagement = Boolean.TRUE.equals(request.getApplyCircleManagement());
        boolean applyGroupManagement = Boolean.TRUE.equals(request.getApplyGroupManagement());
        // The LDAP group sync scope is computed once per batch, and only when group management is
        // on; otherwise null is passed to every createSingleUser call.
        Utils.LdapGroupSyncScope ldapGroupSyncScope = applyGroupManagement ? Utils.computeLdapGroupSyncScope(session, realmModel) : null;
        boolean applyEnabledManagement = Boolean.TRUE.equals(request.getApplyEnabledManagement());
        // The config is built only when enabled management is on. The use-column and set-enabled
        // flags fall back to false when null, the enabled and disabled values pass through as
        // sent, and the last argument is always true here.
        UsersManagementHelper.EnabledManagementConfig enabledManagementConfig = applyEnabledManagement ? new UsersManagementHelper.EnabledManagementConfig(
                Boolean.TRUE.equals(request.getEnabledManagementUseColumn()),
                request.getEnabledManagementEnabledValue(),
                request.getEnabledManagementDisabledValue(),
                Boolean.TRUE.equals(request.getEnabledManagementSetEnabled()),
                true) : null;
        // createSingleUser appends to this shared list across iterations, so the revocation below
        // runs once for the whole batch rather than once per user.
        List<String> pendingRevokeUserIds = new ArrayList<>();
        List<CustomUserBasicWithPasswordModel> usersCreated = new ArrayList<>();
        List<CreateUserErrorModel> usersErrors = new ArrayList<>();
        for (CustomUserBasicWithPasswordModel userInput : request.getUsers()) {
            try {
                // getIsNoPassword is passed through as sent, without the null-to-false conversion
                // used for the other flags.
                CustomUserBasicWithPasswordModel created = UsersManagementHelper.createSingleUser(session, em, objectMapper, realmModel, userInput, request.getIsNoPassword(), authenticatedUser.getUsername(), applyCircleManagement, applyGroupManagement, ldapGroupSyncScope, enabledManagementConfig, pendingRevokeUserIds);
                usersCreated.add(created);
            } catch (Exception e) {
                logger.warn("CreateUsers: failed to create user " + userInput.getUsername(), e);
                // The error entry keeps the original input and the exception message, which may be
                // null.
                usersErrors.add(new CreateUserErrorModel(userInput, e.getMessage()));
            }
        }
        if (!pendingRevokeUserIds.isEmpty()) {
            // Collected ids are revoked once, after all creations, with the disable-user
            // revocation type.
            Configuration.subProcessRevokeUsers(em, session, authenticatedUser.getUsername(), realmModel.getName(), pendingRevokeUserIds, Constants.REVOCATION_TYPE_DISABLE_USER, realmModel, objectMapper);
        }
        // The status is success even when every user failed; for example, three inputs with one
        // failure yield two entries in usersCreated and one in usersErrors.
        try {
            CreateUsersResponseModel responseModel = new CreateUsersResponseModel();
            responseModel.setUsersCreated(usersCreated);
            responseModel.setUsersErrors(usersErrors);
            responseModel.setSmtpError(UsersManagementHelper.isSmtpMisconfigured(session));
            GenericReponseModel response = new GenericReponseModel();
            ResponseConstants responseConstants = new ResponseConstants();
            response.setUpGenericResponseModel(responseModel, responseConstants.STATUS_SUCCESS, 0, "", true);
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            logger.warn("CreateUsers: unexpected error", e);
            return internalError(e.getMessage());
        }
    }
}
