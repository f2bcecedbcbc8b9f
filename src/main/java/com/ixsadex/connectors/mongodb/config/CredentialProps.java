/*
 * Declares the schema for one credentials entry: database, username and password as annotated
 * fields, plus an id whose property comes from BaseAuthConfig. The key constants match the map
 * keys that MongoDBUtils.getListCredentials reads, so renaming one stops that value from reaching
 * the credential.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

@Schema(title = "Credentials", description = "", type = "object")
public class CredentialProps {
  public static final String DATABASE = "database";
  public static final String DATABASE_TITLE = "Database";
  public static final String DATABASE_DESC = "The database where the user is defined";
  public static final String USERNAME = "username";
  public static final String USERNAME_TITLE = "Username";
  public static final String USERNAME_DESC = "The username to use if the MongoDB instance requires a username and password.";
  public static final String PASSWORD = "password";
  public static final String PASSWORD_TITLE = "Password";
  public static final String PASSWORD_DESC = "The password to use if the MongoDB instance requires a username and password.";

  @SchemaProperty(name = DATABASE, title = DATABASE_TITLE, description = DATABASE_DESC)
  private String database;
  @SchemaProperty(name = USERNAME, title = USERNAME_TITLE, description = USERNAME_DESC)
  private String username;
  /**
   * Only this field carries the "secret" hint and an encrypted string property; getListCredentials
   * still reads it under the plain "password" key and fails on null.
   */
  @SchemaProperty(name = PASSWORD, title = PASSWORD_TITLE, description = PASSWORD_DESC, hints = {"secret"})
  @StringProperty(encrypted = true)
  private String password;
  /**
   * Resolved through BaseAuthConfig, whose getId builds the "id" property.
   */
  @SchemaPropertyRef(clazz = BaseAuthConfig.class)
  private String id;
}
