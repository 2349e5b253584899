/*
 * Stores and validates per-user magic-token credentials, each holding a random token plus an
 * optional expiry. isUserMagicTokenValid is the lookup path. It parses the user's stored
 * credentials of this type through MagicTokenModel, finds the first one with the given token, and
 * deletes it if it has expired, so expired tokens are removed when they are first checked.
 */
package io.olvid.keycloak.credentials;

import java.util.Objects;

import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class MagicTokenCredentialProvider implements CredentialProvider<MagicTokenModel> {
    /**
     * Used only to build the type metadata.
     */
    private final KeycloakSession session;

    MagicTokenCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public String getType() {
        return MagicTokenModel.TYPE;
    }

    @Override
    public CredentialModel createCredential(RealmModel realmModel, UserModel userModel, MagicTokenModel credentialModel) {
        return userModel.credentialManager().createStoredCredential(credentialModel);
    }

    @Override
    public boolean deleteCredential(RealmModel realmModel, UserModel userModel, String credentialId) {
        return userModel.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public MagicTokenModel getCredentialFromModel(CredentialModel credentialModel) {
        // Parses both the credential data and the secret JSON; if either is malformed, a
        // RuntimeException is thrown.
        return MagicTokenModel.createFromCredentialModel(credentialModel);
    }


    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext metadataContext) {
        return CredentialTypeMetadata.builder()
                .type(getType())
                .category(CredentialTypeMetadata.Category.PASSWORDLESS)
                .displayName("Olvid Magic Token")
                .removeable(true)
                .build(session);
    }

    /**
     * True only if a stored credential of this type holds this token and has not expired; e.g. a
     * token with expiry 1000 checked at time 1500 is deleted and false is returned, while one with
     * no expiry stays valid.
     */
    public static boolean isUserMagicTokenValid(UserModel user, String magicToken) {
        MagicTokenModel magicToken2Check = user.credentialManager().getStoredCredentialsByTypeStream(MagicTokenModel.TYPE)
                .map(MagicTokenModel::createFromCredentialModel)
                .filter(mgt -> Objects.equals(mgt.getToken(), magicToken))
                .findFirst()
                .orElse(null);
        if (magicToken2Check == null) {
            return false;
        }
        if (!magicToken2Check.isTokenStillValid()) {
            // The expired credential is deleted at once, so a second check with the same token
            // fails at the lookup rather than here.
            user.credentialManager().removeStoredCredentialById(magicToken2Check.getId());
            return false;
        }
        return true;
    }
}
