/*
 * Declares the settings schema for a Hadoop job connector: Hadoop paths, input, mapper and reducer
 * count, client endpoints, credentials, batching and Kerberos kinit options. The string constants
 * hold each property's schema name, title, description and default. The annotations on
 * HadoopConfig and on its nested HadoopProperties class read those constants, so each value is
 * written only once. HadoopConfig holds one HadoopProperties instance and returns it through
 * getProperties. HadoopProperties groups the client and Kerberos fields and sets per-field
 * defaults, bounds, allowed-value suppliers and hints.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.datasource.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.hadoop.config.supplier.MapperAllowedValuesSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.MapperSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.RealmAllowedValuesSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.RealmSupplier;

import java.util.List;

/**
 * Replaces the defaults of two inherited schema fields, category and type_description, for this
 * connector type. The second default comes from DESCRIPTION, which works only because that
 * constant is a compile-time String.
 */
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Hadoop cluster"),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = HadoopConfig.DESCRIPTION)
})
public class HadoopConfig extends BaseConfig {

  // Public identifier for this connector type; nothing in this class reads it.
  public static final String TYPE = "hadoop-connector";

  // Built only from concatenated literals, so Java treats it as a constant expression, which is
  // required for its use as an annotation value above. Turning it into a computed value would stop
  // the class-level override from compiling.
  public static final String DESCRIPTION = "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. " +
      "This uses a Hadoop job jar to pass arguments to Hadoop for processing with MapReduce.";

  // Schema name of the required hadoopHome field, which also has minLength 1, so an empty string
  // fails validation.
  public static final String HADOOP_HOME = "hadoop_home";
  public static final String HADOOP_HOME_TITLE = "Hadoop home";
  public static final String HADOOP_HOME_DESC = "Path to the Hadoop home directory where $HADOOP_HOME/bin/hadoop can be found. " +
      "The connector requires access to either a full Hadoop installation, or a Hadoop client provided by your Hadoop distribution " +
      "that has been configured to access the Hadoop installation.";

  // Schema name of the required jobJar field; its default file name is set directly on the field's
  // annotation rather than through a constant here.
  public static final String JOB_JAR = "job_jar";
  public static final String JOB_JAR_TITLE = "Job Jar";
  public static final String JOB_JAR_DESC = "Path and name of the Hadoop job jar. Unless you are using a custom job jar, the default provided by Fusion is preferred.";
  // Declared next to JOB_JAR but not referenced by any annotation in this class.
  public static final String JOB_JAR_PATH = "job_jar_path";

  // Schema name of the required input field, which like hadoopHome and jobJar rejects empty
  // strings through minLength 1.
  public static final String INPUT = "hadoop_input";
  public static final String INPUT_TITLE = "Input source";
  public static final String INPUT_DESC = "Hadoop input source file/directory";

  // Schema name of the mapper field; both its default and its allowed values come from supplier
  // classes, so the choices are not fixed in this file.
  public static final String MAPPER = "hadoop_mapper";
  public static final String MAPPER_TITLE = "Mapper";
  public static final String MAPPER_DESC = "Hadoop Ingest Mapper";

  // Schema name of the reducer count. Its bounds are minimum 0 with exclusiveMinimum false, so 0
  // is accepted; it is also the default.
  public static final String REDUCER = "reducers";
  public static final String REDUCER_TITLE = "Number of Reducers";
  public static final String REDUCER_DESC = "(Expert) Depending on the OutputFormat and your system resources, you may wish to have Hadoop do " +
      "a reduce step first so as to not open too many connections to the output resource";

  // Label of the first property group. HADOOP_HOME, JOB_JAR, INPUT, MAPPER and REDUCER appear in
  // none of the three groups.
  public static final String FUSION_CLIENT = "Fusion Client";

  // Schema name of the endpoints list, which needs at least one item, each in url format. The
  // single default entry below satisfies minItems 1.
  public static final String ENDPOINTS = "fusion_endpoints";
  public static final String ENDPOINTS_ARR_TITLE = "List of Fusion Endpoints";
  public static final String ENDPOINTS_DEFAULT = "http://localhost:8764";

  // REALM_DESC states which other fields each realm choice needs. In this schema, however, neither
  // password nor loginConfig is marked required, so that pairing is written only in text here.
  public static final String REALM_TITLE = "Fusion client's Authentication";
  public static final String REALM_DESC = "Fusion's Realm, If 'native' is selected the password is mandatory. If 'kerberos' is selected the Login Configuration is mandatory.";
  public static final String REALM = "fusion_realm";

  // Schema name of the user field, which is required whichever realm is chosen.
  public static final String USER = "fusion_user";
  public static final String USER_TITLE = "User/Principal";
  public static final String USER_DESC = "Fusion client's User or Principal if Kerberos is chosen.";

  // Schema name of the password field; the field carries the hint "secret" and has no required
  // flag.
  public static final String PASSWORD = "fusion_password";
  public static final String PASSWORD_TITLE = "Password";
  public static final String PASSWORD_DESC = "Fusion client User's password, leave empty if kerberos is use.";

  // Schema name of the optional login configuration path, shown in the client group next to the
  // realm it depends on.
  public static final String LOGIN_CONFIG = "fusion_login_config";
  public static final String LOGIN_CONFIG_TITLE = "Login Config";
  public static final String LOGIN_CONFIG_DESC = "The file path of Login Configuration for Fusion kerberized, it must be placed in every mapper/reduce node.";

  public static final String LOGIN_APP_NAME = "fusion_login_app_name";
  public static final String LOGIN_APP_NAME_TITLE = "Config App Name";
  public static final String LOGIN_APP_NAME_DESC = "Login Config App Name FusionClient by default.";
  // Used as the loginAppName default, so a config that omits that field gets this value from the
  // schema.
  public static final String LOGIN_APP_NAME_DEFAULT = "FusionClient";

  // Schema name of batchSize. Its bounds use minimum 1 with exclusiveMinimum true, so only values
  // above 1 are accepted: 2 passes and 1 fails.
  public static final String FUSION_BATCHSIZE = "fusion_batchsize";
  public static final String FUSION_BATCHSIZE_TITLE = "Batch Size";
  public static final String FUSION_BATCHSIZE_DESC = "Fusion Client Batch Size";
  // Held as a String because annotation defaultValue takes text; the field itself is an Integer,
  // and 500 falls inside its bounds.
  public static final String FUSION_BATCHSIZE_DEFAULT = "500";

  // Schema name of bufferTimeoutms, a Long field that uses the integer bounds minimum 1 with
  // exclusiveMinimum true, so the smallest accepted timeout is 2.
  public static final String FUSION_BUFFER_TIMEOUTMS = "fusion_buffer_timeoutms";
  public static final String FUSION_BUFFER_TIMEOUTMS_TITLE = "Timeout (ms)";
  public static final String FUSION_BUFFER_TIMEOUTMS_DESC = "Fusion Client Timeout (ms).";
  // Default timeout in milliseconds, given as text like the other defaults; 1000 passes the
  // above-1 bound.
  public static final String FUSION_BUFFER_TIMEOUTMS_DEFAULT = "1000";

  // Schema name of failOnError, a Boolean field whose default is the text "false" from
  // FUSION_FAIL_ON_ERROR_DEFAULT.
  public static final String FUSION_FAIL_ON_ERROR = "fusion_fail_on_error";
  public static final String FUSION_FAIL_ON_ERROR_TITLE = "Fail on Error";
  public static final String FUSION_FAIL_ON_ERROR_DESC = "Fusion Client Fail on Error";
  public static final String FUSION_FAIL_ON_ERROR_DEFAULT = "false";

  // Schema name of runKinit, the first member of the Kerberos Authentication group; it defaults to
  // "false".
  public static final String RUN_KINIT = "run_kinit";
  public static final String RUN_KINIT_TITLE = "Run 'kinit'";
  public static final String RUN_KINIT_DESC = "If your Hadoop installation requires job requests to authenticate with Kerberos, this option will allow Fusion to run 'kinit' to get a valid ticket.";

  // Schema name of kinitCMD. Its default is a bare command name, not the full path the description
  // asks for.
  public static final String KINIT_CMD = "kinit_cmd";
  public static final String KINIT_CMD_TITLE = "'kinit' command";
  public static final String KINIT_CMD_DESC = "Full path to the 'kinit' binary.";
  public static final String KINIT_CMD_DEFAULT = "kinit";

  // Schema name of the Kerberos principal field; like the keytab and cache fields it has no
  // default and no required flag.
  public static final String KINIT_USER = "kinit_principal";
  public static final String KINIT_USER_TITLE = "'kerberos' principal";
  public static final String KINIT_USER_DESC = "Kerberos principal name, i.e., username@YOUR-REALM.COM";

  public static final String KINIT_KEYTAB = "kinit_keytab";
  public static final String KINIT_KEYTAB_TITLE = "'kerberos' keytab";
  public static final String KINIT_KEYTAB_DESC = "Full path to the Kerberos keytab file.";

  // Schema name of the cache path field, the last member of the Kerberos group.
  public static final String KINIT_CACHE = "kinit_cache";
  public static final String KINIT_CACHE_TITLE = "'kerberos' cache";
  public static final String KINIT_CACHE_DESC = "Full path of 'kerberos' cache. If this path does not exist, it will be created.";

  // Package-private and without an initializer, so it stays null until the config is filled from
  // outside this class. getProperties returns whatever is held here at that point.
  @Annotations.SchemaPropertyRef(clazz=CommonSchemaPropertyMetadata.class)
  HadoopProperties properties;

  // Declares HadoopProperties as its return type, so callers receive the Hadoop-specific
  // properties type without a cast.
  @Override
  public HadoopProperties getProperties() {
    return properties;
  }

  // The three group annotations list members by schema name. Almost every entry comes from a
  // constant above, so renaming a constant's value changes the field annotation and the group
  // together. The one exception is the literal "initial_mapping", which has to match its property
  // by hand.
  @SuppressWarnings("all")
  @Annotations.SchemaPropertyGroups(
      {
          // Only these nine client settings fall under this label. Their listed order here may
          // differ from the order in which the fields are declared below.
          @Annotations.SchemaPropertyGroup(label=HadoopConfig.FUSION_CLIENT, properties={
              HadoopConfig.ENDPOINTS,
              HadoopConfig.REALM,
              HadoopConfig.USER,
              HadoopConfig.PASSWORD,
              HadoopConfig.LOGIN_CONFIG,
              HadoopConfig.LOGIN_APP_NAME,
              HadoopConfig.FUSION_BATCHSIZE,
              HadoopConfig.FUSION_BUFFER_TIMEOUTMS,
              HadoopConfig.FUSION_FAIL_ON_ERROR
          }),
          @Annotations.SchemaPropertyGroup(label="Kerberos Authentication", properties={
              HadoopConfig.RUN_KINIT,
              HadoopConfig.KINIT_CMD,
              HadoopConfig.KINIT_USER,
              HadoopConfig.KINIT_KEYTAB,
              HadoopConfig.KINIT_CACHE
          }),
          @Annotations.SchemaPropertyGroup(label="Field Mapping", properties={"initial_mapping"})
      }
  )
  protected static class HadoopProperties extends BaseProps {
    // Has no SchemaProperty annotation of its own; its schema comes in through the reference to
    // BaseCommonProps. The literal "initial_mapping" in the Field Mapping group is the only group
    // entry that is not a constant.
    @Annotations.SchemaPropertyRef(clazz=BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;

    /**
     * Path to the Hadoop installation
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.HADOOP_HOME,
        title=HadoopConfig.HADOOP_HOME_TITLE,
        description=HadoopConfig.HADOOP_HOME_DESC,
        required=true
    )
    @Annotations.StringProperty(minLength=1)
    private String hadoopHome;
    /**
     * Job jar and path
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.JOB_JAR,
        title=HadoopConfig.JOB_JAR_TITLE,
        description=HadoopConfig.JOB_JAR_DESC,
        required=true,
        defaultValue = "ixsadex-hadoop-job-2.2.7.jar"

    )
    @Annotations.StringProperty(minLength=1)
    private String jobJar;

    /**
     * Hadoop Input source
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.INPUT,
        title=HadoopConfig.INPUT_TITLE,
        description=HadoopConfig.INPUT_DESC,
        required=true
    )
    @Annotations.StringProperty(minLength=1)
    private String input;

    /**
     * The Class that will be called as the Mapper
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.MAPPER,
        title=HadoopConfig.MAPPER_TITLE,
        description=HadoopConfig.MAPPER_DESC,
        defaultValueSupplier = MapperSupplier.class,
        required=true
    )
    @Annotations.StringProperty(allowedValuesSupplier = MapperAllowedValuesSupplier.class)
    private String mapper;

    /**
     * Position argument key / value properties for the mapper arguments
     */
    @Annotations.SchemaPropertyRef(clazz=HadoopCommonProps.class)
    List<MapperArgProps> mapperArgs;

    /**
     * Number of desired reducers.
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.REDUCER,
        title=HadoopConfig.REDUCER_TITLE,
        description=HadoopConfig.REDUCER_DESC,
        defaultValue = "0",
        hints="advanced"
    )
    @Annotations.IntegerProperty(minimum = 0, exclusiveMinimum = false)
    //Default to 0 -- i.e., no reduce
    private Integer reducer;

    /**
     * The endpoints of Fusion IndexingPipelines to be configured
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.ENDPOINTS,
        title=HadoopConfig.ENDPOINTS_ARR_TITLE,
        required = true,
        defaultValue = ENDPOINTS_DEFAULT
    )
    @Annotations.ArrayProperty(minItems = 1)
    @Annotations.StringProperty(format = "url")
    private List<String> endpoints;
    /**
     * Fusion client's Authentication
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.REALM,
        title=HadoopConfig.REALM_TITLE,
        description=HadoopConfig.REALM_DESC,
        defaultValueSupplier = RealmSupplier.class)
    @Annotations.StringProperty(allowedValuesSupplier = RealmAllowedValuesSupplier.class)
    private String realm;
    /**
     * Fusion user or Principal
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.USER,
        title=HadoopConfig.USER_TITLE,
        description=HadoopConfig.USER_DESC,
        required = true
    )
    private String user;
    /**
     * Fusion password
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.PASSWORD,
        title=HadoopConfig.PASSWORD_TITLE,
        description=HadoopConfig.PASSWORD_DESC,
        hints="secret"
    )
    private String password;
    /**
     * Fusion Login Configuration
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.LOGIN_CONFIG,
        title=HadoopConfig.LOGIN_CONFIG_TITLE,
        description=HadoopConfig.LOGIN_CONFIG_DESC
    )
    private String loginConfig;
    /**
     * Login Config App Name FusionClient by default.
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.LOGIN_APP_NAME,
        title=HadoopConfig.LOGIN_APP_NAME_TITLE,
        description=HadoopConfig.LOGIN_APP_NAME_DESC,
        defaultValue = HadoopConfig.LOGIN_APP_NAME_DEFAULT
    )
    private String loginAppName;
    /**
     * Batch Size
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.FUSION_BATCHSIZE,
        title=HadoopConfig.FUSION_BATCHSIZE_TITLE,
        description=HadoopConfig.FUSION_BATCHSIZE_DESC,
        defaultValue = HadoopConfig.FUSION_BATCHSIZE_DEFAULT,
        hints="advanced"
    )
    @Annotations.IntegerProperty(minimum = 1, exclusiveMinimum = true)
    private Integer batchSize;
    /**
     * Fusion client timeout
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.FUSION_BUFFER_TIMEOUTMS,
        title=HadoopConfig.FUSION_BUFFER_TIMEOUTMS_TITLE,
        description=HadoopConfig.FUSION_BUFFER_TIMEOUTMS_DESC,
        defaultValue = HadoopConfig.FUSION_BUFFER_TIMEOUTMS_DEFAULT,
        hints="advanced"
    )
    @Annotations.IntegerProperty(minimum = 1, exclusiveMinimum = true)
    private Long bufferTimeoutms;
    /**
     * Fusion client fail on Error
     */
    @Annotations.SchemaProperty(
        name=HadoopConfig.FUSION_FAIL_ON_ERROR,
        title=HadoopConfig.FUSION_FAIL_ON_ERROR_TITLE,
        description=HadoopConfig.FUSION_FAIL_ON_ERROR_DESC,
        defaultValue = HadoopConfig.FUSION_FAIL_ON_ERROR_DEFAULT,
        hints="advanced"
    )
    @Annotations.BooleanProperty
    private Boolean failOnError;
    /**
     * Run kinit
     */
    @Annotations.SchemaProperty(
        title=HadoopConfig.RUN_KINIT_TITLE,
        name=HadoopConfig.RUN_KINIT,
        description=HadoopConfig.RUN_KINIT_DESC,
        defaultValue = "false"
    )
    private Boolean runKinit;
    /**
     * kinit command
     */
    @Annotations.SchemaProperty(
        title=HadoopConfig.KINIT_CMD_TITLE,
        name=HadoopConfig.KINIT_CMD,
        description=HadoopConfig.KINIT_CMD_DESC,
        defaultValue = HadoopConfig.KINIT_CMD_DEFAULT
    )
    private String kinitCMD;
    /**
     * kinit with regular user principal
     */
    @Annotations.SchemaProperty(
        title=HadoopConfig.KINIT_USER_TITLE,
        name=HadoopConfig.KINIT_USER,
        description=HadoopConfig.KINIT_USER_DESC
    )
    private String kinitUser;
    /**
     * kinit with a keytab
     */
    @Annotations.SchemaProperty(
        title=HadoopConfig.KINIT_KEYTAB_TITLE,
        name=HadoopConfig.KINIT_KEYTAB,
        description=HadoopConfig.KINIT_KEYTAB_DESC
    )
    private String kinitKeytab;
    /**
     * kinit with cache ticket
     */
    @Annotations.SchemaProperty(
        title=HadoopConfig.KINIT_CACHE_TITLE,
        name=HadoopConfig.KINIT_CACHE,
        description=HadoopConfig.KINIT_CACHE_DESC
    )
    private String kinitCache;
  }
}
