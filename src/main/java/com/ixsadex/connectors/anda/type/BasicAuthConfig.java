/*
 * Describes one basic-auth credential entry as a configuration schema. Each private field carries
 * schema annotations whose names, titles and descriptions come from the public constants, giving
 * host, port, realm, userName and password properties. Host and port are required, and password is
 * marked encrypted with a secret hint. The class has no logic; its shape is read through its
 * annotations.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.mongodb.config.BaseAuthConfig;

public class BasicAuthConfig {
    public static final String HOST_PROP = "host";
    public final static String HOST_TITLE = "Host";
    public final static String HOST_DESC = "The host of the site. You can specify * to authenticate against any host. (Warning authentication cookies will be send to any host)";
    /**
     * The "port" key is the same one HttpCredentialMapper fills with 80 when a basic, digest or
     * NTLM map lacks it.
     */
    public final static String PORT_PROP = "port";
    public final static String PORT_TITLE = "Port";
    public final static String PORT_DESC = "The port. You can specify -1 to authenticate against any port";
    public final static String REALM_PROP = "realm";
    public final static String REALM_TITLE = "Realm";
    public final static String REALM_DESC = "The realm for the site, if any";
    /**
     * The exposed key is userName, set through the annotation's name attribute, even though the
     * field itself is called user.
     */
    public final static String USER_PROP = "userName";
    public final static String USER_TITLE = "User";
    public final static String USER_DESC = "The username to use for authentication";
    public final static String PASSWORD_PROP = "password";
    public final static String PASSWORD_TITLE = "Password";
    public final static String PASSWORD_DESC = "The password for the user";
    /**
     * The host name to match against
     */
    @SchemaProperty(name = HOST_PROP,
            title = HOST_TITLE,
            description = HOST_DESC,
            required = true)
    @StringProperty
    private String host;
    /**
     * The port to match against
     */
    @SchemaProperty(name = PORT_PROP,
            title = PORT_TITLE,
            description = PORT_DESC,
            required = true)
    @NumberProperty
    private Integer port;
    /**
     * Realm to match against
     */
    @SchemaProperty(name = REALM_PROP,
            title = REALM_TITLE,
            description = REALM_DESC
    )
    @StringProperty
    private String realm;
    /**
     * User to log in as
     */
    @SchemaProperty(name = USER_PROP,
            title = USER_TITLE,
            description = USER_DESC
    )
    @StringProperty
    private String user;
    /**
     * Password to log in with
     */
    @SchemaProperty(name = PASSWORD_PROP,
            title = PASSWORD_TITLE,
            description = PASSWORD_DESC,
            hints = "secret"
    )
    @StringProperty(encrypted = true)
    private String password;

    /**
     * The id links an entry to BaseAuthConfig; WebAndaType.runConnectorSpecificVerification fills
     * a random UUID into any credential row whose id is missing.
     */
    @SchemaPropertyRef(clazz = BaseAuthConfig.class)
    private String id;


}
