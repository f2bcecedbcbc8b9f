/*
 * Supplies the identity the crawler presents to websites: a user-agent name plus an optional
 * contact email address and web address.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface CrawlIdConfig extends Model {

  /**
   * The name defaults to a fixed name/version string. The email and web address declare no default
   * and may be unset.
   */
  @Property(title = "HTTP user-agent name",
      description = "Name the connector should use when identifying itself to a website in order to crawl it.",
      hints = {"v1LegacyId:f.userAgentName", "advanced"}, order = 1)
  @StringSchema(defaultValue="Ixsadex-Anda/2.0")
  String userAgentName();

  @Property(title = "HTTP user-agent email address",
      description = "Email address to use as part of connector identification.",
      hints = {"v1LegacyId:f.userAgentEmail", "advanced"}, order = 2)
  @StringSchema
  String userAgentEmail();

  @Property(title = "HTTP user-agent web address",
      description = "Web address to use as part of connector identification.",
      hints = {"v1LegacyId:f.userAgentWebAddr", "advanced"}, order = 3)
  @StringSchema
  String userAgentWebAddr();

}
