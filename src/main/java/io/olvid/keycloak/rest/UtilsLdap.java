/*
 * Helpers for a realm's LDAP or Kerberos user-storage components. One picks those components out
 * of a realm; the other opens a JNDI directory context from the connection settings stored in such
 * a component's configuration.
 */
package io.olvid.keycloak.rest;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapContext;

import org.jboss.logging.Logger;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.LDAPConstants;
import org.keycloak.models.RealmModel;

public class UtilsLdap {

    protected static final Logger logger = Logger.getLogger(UtilsLdap.class);

    /**
     * Opens a directory context on the LDAP server configured in the given user provider.
     */
    public static DirContext LDAPctx (ComponentModel userProvider) throws NamingException{
        MultivaluedHashMap<String, String> config = userProvider.getConfig();

        // The environment uses the JDK's LDAP context factory; URL and authentication type are
        // read as the first stored value, so both entries must be present in the component's
        // configuration or this fails before any connection is tried.
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(LdapContext.CONTROL_FACTORIES, "com.sun.jndi.ldap.ControlFactory");
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.STATE_FACTORIES, "PersonStateFactory");
        environment.put(Context.OBJECT_FACTORIES, "PersonObjectFactory");
        environment.put(Context.PROVIDER_URL,config.get(LDAPConstants.CONNECTION_URL).get(0));
        environment.put(Context.SECURITY_AUTHENTICATION, config.get(LDAPConstants.AUTH_TYPE).get(0));
        // An anonymous bind (auth type "none") stores no bind DN or credential.
        if (config.getFirst(LDAPConstants.BIND_DN) != null) {
            environment.put(Context.SECURITY_PRINCIPAL, config.getFirst(LDAPConstants.BIND_DN));
        }
        if (config.getFirst(LDAPConstants.BIND_CREDENTIAL) != null) {
            environment.put(Context.SECURITY_CREDENTIALS, config.getFirst(LDAPConstants.BIND_CREDENTIAL));
        }

        // Creating the context connects and binds right away, so an unreachable server or rejected
        // credentials surface here as a NamingException to the caller.
        return new InitialDirContext(environment);
    }

    /**
     * Returns the realm's components named "ldap" or "kerberos".
     */
    public static List<ComponentModel> getRealmProvider(RealmModel realmModel) {
        List<ComponentModel> list = realmModel.getComponentsStream().collect(Collectors.toList());

        // Components without a name are skipped before the comparison; the result keeps the
        // realm's component order and is empty when nothing matches.
        return list.stream().filter(elem ->
                        elem.getName() != null && (
                                elem.getName().equals(LDAPConstants.LDAP_PROVIDER)
                                        || elem.getName().equals("kerberos"))
        ).collect(Collectors.toList());
    }

}
