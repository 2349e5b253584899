/*
 * Stores and looks up per-user direct-auth-token credentials through the user's Keycloak
 * credential manager, and offers two static lookups used at request time. getUserTokenFromNonce
 * maps a one-time nonce to the user's token. checkForDirectAuthToken matches a request's username
 * and token headers, then clears that credential's nonce and saves it, so the nonce no longer
 * leads to the token. Both lookups parse every stored credential of this type through
 * DirectAuthTokenModel, so one that fails to parse aborts the lookup with a RuntimeException.
 */
package io.olvid.keycloak.credentials;

import java.util.stream.Collectors;

import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class DirectAuthTokenCredentialProvider implements CredentialProvider<DirectAuthTokenModel> {
    /**
     * Used only to build the type metadata; the static lookups take their own session.
     */
    private final KeycloakSession session;

    DirectAuthTokenCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public String getType() {
        // The factory id uses the same TYPE string, which ties this provider to the stored
        // credentials it reads.
        return DirectAuthTokenModel.TYPE;
    }

    @Override
    public CredentialModel createCredential(RealmModel realmModel, UserModel userModel, DirectAuthTokenModel credentialModel) {
        // Hands the model to the user's credential manager to store; its id, creation date and
        // JSON secret were set by DirectAuthTokenModel.
        return userModel.credentialManager().createStoredCredential(credentialModel);
    }

    @Override
    public boolean deleteCredential(RealmModel realmModel, UserModel userModel, String credentialId) {
        return userModel.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public DirectAuthTokenModel getCredentialFromModel(CredentialModel credentialModel) {
        // Rebuilds the typed model by parsing the stored secret JSON; malformed JSON becomes a
        // RuntimeException.
        return DirectAuthTokenModel.createFromCredentialModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext metadataContext) {
        return CredentialTypeMetadata.builder()
                .type(getType())
                .category(CredentialTypeMetadata.Category.PASSWORDLESS)
                .displayName("Olvid Direct Auth Token")
                .removeable(true)
                .build(session);
    }


    /**
     * Returns the user, or null when either header is absent, the user is unknown or disabled, or
     * no stored credential of this type holds exactly that token.
     */
    public static UserModel checkForDirectAuthToken(KeycloakSession session) {
        String username = session.getContext().getRequestHeaders().getHeaderString("direct-auth-username");
        String token = session.getContext().getRequestHeaders().getHeaderString("direct-auth-token");

        if (username == null || token == null) {
            return null;
        }

        UserModel userModel = session.users().getUserByUsername(session.getContext().getRealm(), username);
        if (userModel == null || !userModel.isEnabled()) {
            return null;
        }

        // Parses each stored credential, keeps those whose token equals the header value, and
        // takes the first; e.g. credentials with tokens A and B and header B give the second one's
        // model, header C gives null.
        DirectAuthTokenModel directAuthTokenModel = userModel.credentialManager().getStoredCredentialsByTypeStream(DirectAuthTokenModel.TYPE)
                .filter(m -> DirectAuthTokenModel.createFromCredentialModel(m).getToken().equals(token))
                .map(DirectAuthTokenModel::createFromCredentialModel)
                .collect(Collectors.collectingAndThen(Collectors.toList(),  l -> l.isEmpty() ? null : l.get(0)));

        if (directAuthTokenModel == null) {
            return null;
        }

        // the token has been used, so its nonce can no longer be used
        directAuthTokenModel.removeMagicNonce();
        // removeMagicNonce changed only the in-memory model; this writes the new secret JSON back,
        // so later getUserTokenFromNonce calls no longer match this credential.
        userModel.credentialManager().updateStoredCredential(directAuthTokenModel);

        return userModel;
    }


    /**
     * Returns the token of the user's first credential whose stored nonce equals the given one, or
     * null for an unknown user, a null nonce or no match.
     */
    public static String getUserTokenFromNonce(KeycloakSession session, String username, String nonce) {
        UserModel userModel = session.users().getUserByUsername(session.getContext().getRealm(), username);
        if (userModel == null) {
            return null;
        }

        return userModel.credentialManager().getStoredCredentialsByTypeStream(DirectAuthTokenModel.TYPE)
                .filter(m -> nonce != null && nonce.equals(DirectAuthTokenModel.createFromCredentialModel(m).getMagicNonce()))
                .map(m -> DirectAuthTokenModel.createFromCredentialModel(m).getToken())
                .collect(Collectors.collectingAndThen(Collectors.toList(),  l -> l.isEmpty() ? null : l.get(0)))
        ;
    }
}
