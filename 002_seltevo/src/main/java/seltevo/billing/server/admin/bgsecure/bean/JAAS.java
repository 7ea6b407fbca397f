/*
 * Configures JAAS login once by pointing the standard java.security.auth.login.config property at
 * the jaas.config resource found on the classpath. It also copies the LDAP settings and the server
 * encoding from Setup into system properties, where the JAAS configuration can read them.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.net.URL;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class JAAS {
    private static Logger log = Logger.getLogger("server");
    /**
     * Set only after every property has been written, so later calls to init do nothing.
     */
    private static boolean inited = false;

    public static void init(Setup setup) {
        if( !inited ) {
            URL jaasConf = JAAS.class.getClassLoader().getResource("jaas.config");
            // When the file is missing, the error is logged and printed, but the LDAP properties
            // are still set and inited still becomes true. A later call therefore does not look
            // for the file again.
            if (jaasConf != null) {
                System.setProperty("java.security.auth.login.config", jaasConf.toString());
            } else {
                log.error("Can't find jaas.config in classpath!");
                System.err.println("Can't find jaas.config in classpath!");
            }

            // Each Setup key falls back to a default when absent, e.g. a single space for
            // userProvider, "()" for the filter, and Cp1251 for the encoding.
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.userProvider", setup.get("bgsecure.jaas.ldap.userProvider", " "));
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.authIdentity", setup.get("bgsecure.jaas.ldap.authIdentity", " "));
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.userFilter", setup.get("bgsecure.jaas.ldap.userFilter", "()"));
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.useSSL", setup.get("bgsecure.jaas.ldap.useSSL", "false"));
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.authzIdentity", setup.get("bgsecure.jaas.ldap.authzIdentity", ""));
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.debug", setup.get("bgsecure.jaas.ldap.debug", "false"));
            System.setProperty("seltevo.billing.server.encoding", setup.get("encoding", "Cp1251"));
            inited = true;
        }
    }

}
