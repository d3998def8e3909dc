package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Stand-in for an LDAP directory: UnboundID's in-memory directory server on port 389, where the
 * LDAP source connects, with schema checking off so that entries may carry memberOf.
 * Arguments: base DN, bind DN, password, LDIF file.
 */
public class DirectoryServer {

    public static InMemoryDirectoryServer start(String baseDn, String bindDn, String password, String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.addAdditionalBindCredentials(bindDn, password);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 389));
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args[2], args[3]);
        System.out.println("Directory stand-in listening on port 389");
    }
}
