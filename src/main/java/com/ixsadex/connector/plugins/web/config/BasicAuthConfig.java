/*
 * Describes one Basic authentication entry as a schema model: the host and port it applies to, an
 * optional realm, and the username and password to send. The order values 1 to 5 fix the property
 * sequence, and every property carries a v1LegacyId hint naming its key.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface BasicAuthConfig extends Model {

  @Property(title = "Host",
      description = "The host of the site. You can specify * to authenticate against any host. " +
          "(Warning authentication cookies will be send to any host)",
      hints = {"v1LegacyId:host"}, order = 1)
  @StringSchema
  String host();

  /**
   * The return type is Integer rather than int, so an entry may leave the port unset; the schema
   * limits a set value to 0 through 65535.
   */
  @Property(title = "Port",
      description = "The port. You can specify -1 to authenticate against any port",
      hints = {"v1LegacyId:port"}, order = 2)
  @NumberSchema(minimum = 0, maximum = 65535)
  Integer port();

  @Property(title = "Realm",
      description = "The realm for the site, if applicable",
      hints = {"v1LegacyId:realm"}, order = 3)
  @StringSchema
  String realm();

  @Property(title = "Username",
      description = "The username to use for authentication.",
      hints = {"v1LegacyId:userName"}, order = 4)
  @StringSchema
  String username();

  @Property(title = "Password",
      description = "The password to use for authentication.",
      hints = {"secret", "v1LegacyId:password"}, order = 5)
  @StringSchema
  String password();

}
