/*
 * Defines the settings a Twitter connector accepts, as annotated fields that a schema layer reads
 * for each property's external name, title, description, default and limits. The four OAuth
 * credentials are required and must be non-empty, and the two secrets are also marked encrypted
 * and hinted as secret. Their names match the keys that TwitterHelper.createConfigBuilder reads
 * from the DataSource. Max documents takes its default from a supplier class and sleep from a
 * constant, while commit-on-finish and the initial field mapping reuse definitions held in
 * BaseCommonProps.
 */
package com.ixsadex.connectors.twitter;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.supplier.MaxDocsDefaultValueSupplier;

public class TwitterBaseConfig extends BaseProps {

  public static final String CONSUMER_KEY_TITLE = "Consumer Key";
  public static final String CONSUMER_KEY_DESC = "The OAuth Consumer Key is provided by Twitter when registering the application.";

  public static final String CONSUMER_SECRET_TITLE = "Consumer Secret";
  public static final String CONSUMER_SECRET_DESC = "The OAuth Consumer Secret is provided by Twitter when registering the application.";

  public static final String ACCESS_TOKEN_TITLE = "Access Token";
  public static final String ACCESS_TOKEN_DESC = "The OAuth Access Token is provided by Twitter when registering the application.";

  public static final String TOKEN_SECRET_TITLE = "Token Secret";
  public static final String TOKEN_SECRET_DESC = "The OAuth Token Secret is provided by Twitter when registering the application.";

  public static final String MAX_DOCS_TITLE = "Max Documents";
  public static final String MAX_DOCS_DESC = "The maximum number of documents to pull down, as a long. -1 for no limit";

  public static final String SLEEP_TITLE = "Sleep";
  public static final String SLEEP_DESC = "The amount of time, in milliseconds, to sleep when listening so as to not get throttled";
  /**
   * Held as a compile-time String constant so it can serve as the annotation's default value; it
   * is in milliseconds, so 10000 means ten seconds.
   */
  public static final String SLEEP_DEFAULT = "10000";

  /**
   * The name "consumer_key" must stay equal to the key TwitterHelper reads, or the credential will
   * not be found when the connection is built.
   */
  @SchemaProperty(
      title = CONSUMER_KEY_TITLE,
      name = "consumer_key",
      description = CONSUMER_KEY_DESC,
      required = true
  )
  @StringProperty(minLength = 1)
  private String consumerKey;

  /**
   * Unlike the consumer key, this value is flagged encrypted and hinted as secret, so it gets the
   * stricter handling the schema layer applies to such fields.
   */
  @SchemaProperty(
      title = CONSUMER_SECRET_TITLE,
      name = "consumer_secret",
      description = CONSUMER_SECRET_DESC,
      hints = {"secret"},
      required = true)
  @StringProperty(minLength = 1, encrypted = true)
  private String consumerSecret;

  @SchemaProperty(
      title = ACCESS_TOKEN_TITLE,
      name = "access_token",
      description = ACCESS_TOKEN_DESC,
      required = true)
  @StringProperty(minLength = 1)
  private String accessToken;

  @SchemaProperty(
      title = TOKEN_SECRET_TITLE,
      name = "token_secret",
      description = TOKEN_SECRET_DESC,
      hints = {"secret"},
      required = true
  )
  @StringProperty(minLength = 1, encrypted = true)
  private String tokenSecret;

  /**
   * There is no literal default here; the value comes from the supplier class, and per the
   * description -1 means no limit.
   */
  @SchemaProperty(
      title = MAX_DOCS_TITLE,
      name = "max_docs",
      description = MAX_DOCS_DESC,
      defaultValueSupplier = MaxDocsDefaultValueSupplier.class
  )
  private Integer maxDocs;

  @SchemaProperty(
      title = SLEEP_TITLE,
      name = "sleep",
      description = SLEEP_DESC,
      defaultValue = SLEEP_DEFAULT)
  private Integer sleep; //how long to sleep when listening so as to not get throttled

  /**
   * Only a reference to the property defined in BaseCommonProps, so its title, description and
   * default come from there and are not repeated here.
   */
  @SchemaPropertyRef(clazz = BaseCommonProps.class)
  private Boolean commitOnFinish;

  @SchemaPropertyRef(clazz = BaseCommonProps.class)
  private FieldMappingConfig initialFieldMapping;
}
