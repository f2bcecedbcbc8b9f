/*
 * Declares the hadoop-connector configuration schema. String constants give each property's key,
 * title, description and default. Annotated fields of the nested properties class bind those
 * constants into schema entries, which `HadoopType.getSchema` turns into an object type through
 * `SchemaGenerator`. `HadoopType.validate` reads a `DataSource` by the same key constants, so
 * renaming a key changes both the schema and the validation lookups. Group annotations sort
 * properties into labelled sections, and the class-level overrides set the category and type
 * description defaults.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.hadoop.config.supplier.MapperAllowedValuesSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.MapperSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.RealmAllowedValuesSupplier;
import com.ixsadex.connectors.hadoop.config.supplier.RealmSupplier;

import java.util.List;

/**
 * The category default equals the category `HadoopType` passes to its base constructor, and the
 * description default reuses `DESCRIPTION`, so both places show the same text.
 */
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride (field = "category", defaultValue = "Hadoop cluster"),
        @Annotations.SchemaPropertyOverride (field = "type_description", defaultValue = HadoopConfig.DESCRIPTION)
})
public class HadoopConfig extends BaseConfig {
    public static final String TYPE = "hadoop-connector";
    // This is the same text as the literal in `HadoopType`'s constructor; the two must be edited
    // together to stay identical.
    public static final String DESCRIPTION = "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. This uses a Hadoop job jar to pass arguments to Hadoop for processing with MapReduce.";
    // hadoop props
    public static final String HADOOP_HOME  = "hadoop_home";
    public static final String HADOOP_HOME_TITLE  = "Hadoop home";
    public static final String HADOOP_HOME_DESC  = "Path to the Hadoop home directory where $HADOOP_HOME/bin/hadoop can be found. The connector requires access to either a full Hadoop installation, or a Hadoop client provided by your Hadoop distribution that has been configured to access the Hadoop installation.";

    // The job jar is resolved first under the module's plugin assets directory, then as a path on
    // its own, so either a bare file name or a full path passes validation.
    public static final String JOB_JAR = "job_jar";
    public static final String JOB_JAR_TITLE = "Job Jar";
    public static final String JOB_JAR_DESC = "Path and name of the Hadoop job jar. Unless you are using a custom job jar, the default provided by Fusion is preferred.";
    // Users do not set this key; `HadoopType.validateHadoopJobJar` writes the resolved full jar
    // path here once one of its two lookups finds a file.
    public static final String JOB_JAR_PATH = "job_jar_path";

    public static final String INPUT  = "hadoop_input";
    public static final String INPUT_TITLE  = "Input source";
    public static final String INPUT_DESC  = "Hadoop input source file/directory";

    public static final String MAPPER  = "hadoop_mapper";
    public static final String MAPPER_TITLE  = "Mapper";
    public static final String MAPPER_DESC  = "Hadoop Ingest Mapper";

    public static final String REDUCER  = "reducers";
    public static final String REDUCER_TITLE  = "Number of Reducers";
    public static final String REDUCER_DESC  = "(Expert) Depending on the OutputFormat and your system resources, you may wish to have Hadoop do a reduce step first so as to not open too many connections to the output resource";

    // fusion client props
    public static final String FUSION_CLIENT = "Fusion Client";
    public static final String ENDPOINTS = "fusion_endpoints";
    public static final String ENDPOINTS_ARR_TITLE  = "List of Fusion Endpoints";
    public static final String ENDPOINTS_DEFAULT = "http://localhost:8764";
    public static final String REALM_TITLE  = "Fusion client's Authentication";
    public static final String REALM_DESC  = "Fusion's Realm, If 'native' is selected the password is mandatory. If 'kerberos' is selected the Login Configuration is mandatory.";
    // `HadoopType.validate` reads this through `Realm.get`: NATIVE requires a non-blank password,
    // KERBEROS a non-blank login config, and any other result is reported as a missing realm.
    public static final String REALM  = "fusion_realm";
    public static final String USER  = "fusion_user";
    public static final String USER_TITLE  = "User/Principal";
    public static final String USER_DESC  = "Fusion client's User or Principal if Kerberos is chosen.";
    public static final String PASSWORD  = "fusion_password";
    public static final String PASSWORD_TITLE  = "Password";
    public static final String PASSWORD_DESC  = "Fusion client User's password, leave empty if kerberos is use.";

    public static final String LOGIN_CONFIG = "fusion_login_config";
    public static final String LOGIN_CONFIG_TITLE = "Login Config";
    public static final String LOGIN_CONFIG_DESC = "The file path of Login Configuration for Fusion kerberized, it must be placed in every mapper/reduce node.";
    public static final String LOGIN_APP_NAME = "fusion_login_app_name";
    public static final String LOGIN_APP_NAME_TITLE = "Config App Name";
    public static final String LOGIN_APP_NAME_DESC = "Login Config App Name FusionClient by default.";
    public static final String LOGIN_APP_NAME_DEFAULT = "FusionClient";

    // Defaults are strings even for integer and boolean properties because they feed the
    // string-typed `defaultValue` annotation attribute, for example "500" for the integer batch
    // size.
    public static final String FUSION_BATCHSIZE = "fusion_batchsize";
    public static final String FUSION_BATCHSIZE_TITLE = "Batch Size";
    public static final String FUSION_BATCHSIZE_DESC = "Fusion Client Batch Size";
    public static final String FUSION_BATCHSIZE_DEFAULT = "500";

    public static final String FUSION_BUFFER_TIMEOUTMS = "fusion_buffer_timeoutms";
    public static final String FUSION_BUFFER_TIMEOUTMS_TITLE = "Timeout (ms)";
    public static final String FUSION_BUFFER_TIMEOUTMS_DESC = "Fusion Client Timeout (ms).";
    public static final String FUSION_BUFFER_TIMEOUTMS_DEFAULT = "1000";

    public static final String FUSION_FAIL_ON_ERROR = "fusion_fail_on_error";
    public static final String FUSION_FAIL_ON_ERROR_TITLE = "Fail on Error";
    public static final String FUSION_FAIL_ON_ERROR_DESC = "Fusion Client Fail on Error";
    public static final String FUSION_FAIL_ON_ERROR_DEFAULT = "false";

    // Kerberos
    public static final String RUN_KINIT = "run_kinit";
    // While this flag is true, validation requires the kinit command, principal, keytab and cache
    // keys to be non-blank. While it is false, none of the four is checked.
    public static final String RUN_KINIT_TITLE	= "Run 'kinit'";
    public static final String RUN_KINIT_DESC	= "If your Hadoop installation requires job requests to authenticate with Kerberos, this option will allow Fusion to run 'kinit' to get a valid ticket.";
    public static final String KINIT_CMD  = "kinit_cmd";
    public static final String KINIT_CMD_TITLE	= "'kinit' command";
    public static final String KINIT_CMD_DESC	= "Full path to the 'kinit' binary.";
    public static final String KINIT_CMD_DEFAULT	= "kinit";
    public static final String KINIT_USER  = "kinit_principal";
    public static final String KINIT_USER_TITLE	= "'kerberos' principal";
    public static final String KINIT_USER_DESC	= "Kerberos principal name, i.e., username@YOUR-REALM.COM";
    public static final String KINIT_KEYTAB  = "kinit_keytab";
    public static final String KINIT_KEYTAB_TITLE	= "'kerberos' keytab";
    public static final String KINIT_KEYTAB_DESC	= "Full path to the Kerberos keytab file.";
    public static final String KINIT_CACHE  = "kinit_cache";
    public static final String KINIT_CACHE_TITLE	= "'kerberos' cache";
    public static final String KINIT_CACHE_DESC	= "Full path of 'kerberos' cache. If this path does not exist, it will be created.";

    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    HadoopProperties properties;

    // Narrows the inherited return type so callers get the Hadoop-specific properties without
    // casting.
    @Override
    public HadoopProperties getProperties() {
        return properties;
    }

    // Groups only arrange properties into labelled sections and add no validation. Keys missing
    // from every group, such as Hadoop home, job jar, input, mapper and reducers, stay outside
    // these three sections.
    @Annotations.SchemaPropertyGroups({
      @Annotations.SchemaPropertyGroup(label = FUSION_CLIENT, properties = {
        ENDPOINTS,
        REALM,
        USER,
        PASSWORD,
        LOGIN_CONFIG,
        LOGIN_APP_NAME,
        FUSION_BATCHSIZE,
        FUSION_BUFFER_TIMEOUTMS,
        FUSION_FAIL_ON_ERROR
      }),
      @Annotations.SchemaPropertyGroup(label = "Kerberos Authentication", properties = {
        RUN_KINIT,
        KINIT_CMD,
        KINIT_USER,
        KINIT_KEYTAB,
        KINIT_CACHE
      }),
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = "initial_mapping")
    })
    protected static class HadoopProperties extends BaseProps {
        @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
        private FieldMappingConfig initialFieldMapping;

        // Validation joins this with `bin/hadoop` and reports an error unless that path is a
        // regular file.
        @Annotations.SchemaProperty(title = HADOOP_HOME_TITLE, name = HADOOP_HOME, description = HADOOP_HOME_DESC, required = true)
        @Annotations.StringProperty(minLength = 1)
        private String hadoopHome;

        // The default is a bare file name, so it only passes validation if it exists in the
        // module's plugin assets directory or under the working directory.
        @Annotations.SchemaProperty(title = JOB_JAR_TITLE, name = JOB_JAR, description = JOB_JAR_DESC, required = true, defaultValue = "ixsadex-hadoop-job-2.2.7.jar")
        @Annotations.StringProperty(minLength = 1)
        private String jobJar;

        // Hidden and read-only because its value comes from jar validation rather than user input.
        // Any earlier value stays if the jar is not found.
        @Annotations.SchemaProperty(title = JOB_JAR_PATH, name = JOB_JAR_PATH, description = "The hadoop job path added by the connector.", hints = {"hidden", "readonly"})
        private String jobJarPath;

        @Annotations.SchemaProperty(title = INPUT_TITLE, name = INPUT, description = INPUT_DESC, required = true)
        @Annotations.StringProperty(minLength = 1)
        private String input;

        // Both the default mapper and the allowed choices come from suppliers rather than literals
        // here.
        @Annotations.SchemaProperty(title = MAPPER_TITLE, name = MAPPER, description = MAPPER_DESC, required = true, defaultValueSupplier = MapperSupplier.class)
        @Annotations.StringProperty(allowedValuesSupplier = MapperAllowedValuesSupplier.class)
        private String mapper;
        // This field has no `SchemaProperty` annotation; it takes its key, title, description and
        // empty default list from `HadoopCommonProps`, and each element's shape comes from
        // `MapperArgProps`.
        @Annotations.SchemaPropertyRef(clazz = HadoopCommonProps.class)
        List<MapperArgProps> mapperArgs;

        // The minimum is inclusive, so zero reducers is valid and is also the default.
        @Annotations.SchemaProperty(title = REDUCER_TITLE, name = REDUCER, description = REDUCER_DESC, defaultValue = "0", hints = {"advanced"})
        @Annotations.IntegerProperty(minimum = 0L, exclusiveMinimum = false)
        private Integer reducer;

        // At least one endpoint is required, and each entry must have url format.
        @Annotations.SchemaProperty(title = ENDPOINTS_ARR_TITLE, name = ENDPOINTS, required = true, defaultValue = ENDPOINTS_DEFAULT)
        @Annotations.ArrayProperty(minItems = 1)
        @Annotations.StringProperty(format = "url")
        private List<String> endpoints;
        @Annotations.SchemaProperty(title = REALM_TITLE, name = REALM, description = REALM_DESC, defaultValueSupplier = RealmSupplier.class)
        @Annotations.StringProperty(allowedValuesSupplier = RealmAllowedValuesSupplier.class)
        private String realm;
        // The schema requires this for both realms; under Kerberos it holds the principal.
        @Annotations.SchemaProperty(title = USER_TITLE, name = USER, description = USER_DESC, required = true)
        private String user;
        // The schema does not require the password. Validation enforces it only when the realm is
        // NATIVE, and the secret hint marks it for masking.
        @Annotations.SchemaProperty(title = PASSWORD_TITLE, name = PASSWORD, description = PASSWORD_DESC, hints = {"secret"})
        private String password;
        // Validation requires this only when the realm is KERBEROS.
        @Annotations.SchemaProperty(title = LOGIN_CONFIG_TITLE, name = LOGIN_CONFIG, description = LOGIN_CONFIG_DESC)
        private String loginConfig;
        @Annotations.SchemaProperty(title = LOGIN_APP_NAME_TITLE, name = LOGIN_APP_NAME, description = LOGIN_APP_NAME_DESC, defaultValue = LOGIN_APP_NAME_DEFAULT)
        private String loginAppName;
        // Both numeric client settings below declare a minimum of one with `exclusiveMinimum` set,
        // unlike the reducer count, whose zero minimum is inclusive.
        @Annotations.SchemaProperty(title = FUSION_BATCHSIZE_TITLE, name = FUSION_BATCHSIZE, description = FUSION_BATCHSIZE_DESC, defaultValue = FUSION_BATCHSIZE_DEFAULT, hints = {"advanced"})
        @Annotations.IntegerProperty(minimum = 1L, exclusiveMinimum = true)
        private Integer batchSize;
        // Declared as a `Long` while still constrained through `IntegerProperty`.
        @Annotations.SchemaProperty(title = FUSION_BUFFER_TIMEOUTMS_TITLE, name = FUSION_BUFFER_TIMEOUTMS, description = FUSION_BUFFER_TIMEOUTMS_DESC, defaultValue = FUSION_BUFFER_TIMEOUTMS_DEFAULT, hints = {"advanced"})
        @Annotations.IntegerProperty(minimum = 1L, exclusiveMinimum = true)
        private Long bufferTimeoutms;
        @Annotations.SchemaProperty(title = FUSION_FAIL_ON_ERROR_TITLE, name = FUSION_FAIL_ON_ERROR, description = FUSION_FAIL_ON_ERROR_DESC, defaultValue = FUSION_FAIL_ON_ERROR_DEFAULT, hints = {"advanced"})
        @Annotations.BooleanProperty
        private Boolean failOnError;

        // Defaults to false, so the kinit fields below are only checked once a user turns this on.
        @Annotations.SchemaProperty(title = RUN_KINIT_TITLE, name = RUN_KINIT, description = RUN_KINIT_DESC, defaultValue = "false")
        private Boolean runKinit;
        // The default is a bare command name rather than a full path, and validation only checks
        // that the value is non-blank.
        @Annotations.SchemaProperty(title = KINIT_CMD_TITLE, name = KINIT_CMD, description = KINIT_CMD_DESC, defaultValue = KINIT_CMD_DEFAULT)
        private String kinitCMD;
        // The principal, keytab and cache carry no schema-level requirement; validation alone
        // enforces them while `run_kinit` is true.
        @Annotations.SchemaProperty(title = KINIT_USER_TITLE, name = KINIT_USER, description = KINIT_USER_DESC)
        private String kinitUser;
        @Annotations.SchemaProperty(title = KINIT_KEYTAB_TITLE, name = KINIT_KEYTAB, description = KINIT_KEYTAB_DESC)
        private String kinitKeytab;
        @Annotations.SchemaProperty(title = KINIT_CACHE_TITLE, name = KINIT_CACHE, description = KINIT_CACHE_DESC)
        private String kinitCache;

    }
}
