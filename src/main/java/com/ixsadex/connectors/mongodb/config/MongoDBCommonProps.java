/*
 * Provides the shared list_hosts and list_credentials schema properties that MongoDBConfig's
 * nested properties reference through @SchemaPropertyRef on this class. The two are built
 * differently: hosts pass HostSupplier and true where credentials pass null and false.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.mongodb.config.supplier.HostSupplier;

public class MongoDBCommonProps extends Annotations.SchemaPropertyRefFactory {
  public static final String LIST_HOSTS = "list_hosts";
  public static final String LIST_HOSTS_TITLE = "Hosts";
  public static final String LIST_HOSTS_DESC = "Host and ports of Mongo nodes";

  public static final String LIST_CREDENTIALS = "list_credentials";
  public static final String LIST_CREDENTIALS_TITLE = "Credentials";
  public static final String LIST_CREDENTIALS_DESC = "Credentials for Mongo databases";

  public static Annotations.SchemaProperty getListHosts() { return Annotations.newSchemaProperty(
		  LIST_HOSTS, LIST_HOSTS_TITLE, LIST_HOSTS_DESC, null, HostSupplier.class, null, true);}
	public static Annotations.SchemaProperty getListCredentials() { return Annotations.newSchemaProperty(
			LIST_CREDENTIALS, LIST_CREDENTIALS_TITLE, LIST_CREDENTIALS_DESC, null, null, false);}
}
