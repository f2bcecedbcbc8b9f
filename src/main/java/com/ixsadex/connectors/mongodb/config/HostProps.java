/*
 * Declares the schema for one entry of the hosts list. Its "host" and "port" keys are the ones
 * getListServerAddress reads, which expects host as a String and port as an Integer or absent.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

@Schema(title = "Hosts", description = "", type = "object")
public class HostProps {

  public static final String PROPERTY_HOST = "host";
  public static final String PROPERTY_HOST_TITLE = "Host";
  public static final String PROPERTY_HOST_DESC = "The hostname of the MongoDB instance. The default is 'localhost'.";

  public static final String PROPERTY_PORT = "port";
  public static final String PROPERTY_PORT_TITLE = "Port";
  public static final String PROPERTY_PORT_DESC = "The port of the MongoDB instance. The default '27017'.";

  @SchemaProperty(title = PROPERTY_HOST_TITLE, name = PROPERTY_HOST, description = PROPERTY_HOST_DESC)
  @StringProperty
  public String host;

  /**
   * A nullable Integer, so an omitted port stays null and getListServerAddress falls back to the
   * driver default.
   */
  @SchemaProperty(title = PROPERTY_PORT_TITLE, name = PROPERTY_PORT, description = PROPERTY_PORT_DESC)
  public Integer port;

}
