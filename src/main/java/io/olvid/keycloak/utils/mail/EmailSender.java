/*
 * Sends an email through the session's EmailSenderProvider using the realm's SMTP configuration.
 * One overload addresses a UserModel, the other a plain address string, and both pass
 * EmailException on to the caller.
 */
package io.olvid.keycloak.utils.mail;

import org.jboss.logging.Logger;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class EmailSender {
    private static final Logger logger = Logger.getLogger(EmailSender.class);

    /**
     * Simply envelope an {@link EmailSenderProvider}'s #send functions to allow easy
     * email subject/textBody/htmlBody sending.
     */
    public static void send(KeycloakSession session,
                            RealmModel realm,
                            UserModel user,
                            String subject,
                            String textBody,
                            String htmlBody) throws EmailException {

        // The provider is fetched from the session on each call. Subject, text body and HTML body
        // are passed through unchanged, such as those built by Email.
        EmailSenderProvider provider = session.getProvider(EmailSenderProvider.class);
        provider.send(realm.getSmtpConfig(), user, subject, textBody, htmlBody);
    }
    public static void send(KeycloakSession session,
                            RealmModel realm,
                            String address,
                            String subject,
                            String textBody,
                            String htmlBody) throws EmailException {
        // Same as the user overload, but delivers to the given address string.
        EmailSenderProvider provider = session.getProvider(EmailSenderProvider.class);
        provider.send(realm.getSmtpConfig(), address, subject, textBody, htmlBody);
    }
}
