/*
 * Validates and describes a Hadoop data source. `validate` runs the base checks and may stop
 * early. It then checks the local Hadoop install, locates the job jar, and applies the realm and
 * kinit rules, adding every problem to one shared error list rather than failing on the first.
 * Locating the jar writes its resolved path back into the data source under `job_jar_path`, so a
 * passing validation also changes the data source. Subclasses supply only `getModule`, which picks
 * the plugin assets directory searched first for the jar.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.hadoop.config.HadoopConfig;
import com.ixsadex.connectors.hadoop.utils.Realm;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector for running a Hadoop job to ingest external content into an index.
 *
 */
public abstract class HadoopType extends DataSourceType {
  private final static Logger log = LoggerFactory.getLogger(HadoopType.class);

  /**
   * The category and description passed up match the category override and the `DESCRIPTION`
   * constant in `HadoopConfig`; only the title varies per subclass.
   */
  protected HadoopType(String title) {
    super("Hadoop cluster", "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. This uses a Hadoop job jar to pass arguments to Hadoop for processing with MapReduce.", title);
  }

  protected void addConnectorSpecificSchema() {

  }

  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.HADOOP.test(input);
  }

  public DataSource suggestDSConfig(String input, String dataSourceType) {
    return null;
  }

  @Override
  public List<ValidationError> validate(DataSource datasource) {
    List<ValidationError> errors = super.validate(datasource);

    // When `verify_access` is present and reads as false, only the base errors are returned and
    // every filesystem, realm and kinit check is skipped; an absent value leaves all checks on.
    if(datasource.getProperty("verify_access") != null && !StringUtils.getBoolean(datasource.getProperty
            ("verify_access"))) {
      return errors;
    }

    // The Hadoop binary is looked for only when base validation found nothing, so a broken base
    // config does not also report a missing Hadoop home.
    if(errors.isEmpty())
      reachabilityCheck(datasource, errors);

    // ensure the job jar exists
    validateHadoopJobJar(datasource, errors);

    // Only NATIVE and KERBEROS add requirements; any other realm lands in the default case and is
    // reported as unselected. A value of only whitespace counts as empty, so a password of three
    // spaces still fails.
    Realm realm = Realm.get(datasource.getString(HadoopConfig.REALM));
    switch (realm) {
      case NATIVE:
        // the password must not be empty
        String password = datasource.getString(HadoopConfig.PASSWORD);
        if (password == null || password.trim().isEmpty()) {
          errors.add(new ValidationError(HadoopConfig.PASSWORD, "value.required", "Password is required when NATIVE Realm is selected"));
        }
        break;
      case KERBEROS:
        String authLogin = datasource.getString(HadoopConfig.LOGIN_CONFIG);
        if (authLogin == null || authLogin.trim().isEmpty()) {
          errors.add(new ValidationError(HadoopConfig.LOGIN_CONFIG, "value.required", "Login Config is required when KERBEROS Realm is selected"));
        }
        break;
      default:
        errors.add(new ValidationError(HadoopConfig.REALM, "value.required", "Select a Realm."));
        break;
    }


    // The kinit checks do not depend on the realm: with `run_kinit` true, each of the four
    // settings must be non-blank, and each missing one adds its own error.
    boolean runKinit = datasource.getBoolean(HadoopConfig.RUN_KINIT);
    if (runKinit) {
      String kinitCmd = datasource.getString(HadoopConfig.KINIT_CMD);
      String kinitUser = datasource.getString(HadoopConfig.KINIT_USER);
      String kinitKeytab = datasource.getString(HadoopConfig.KINIT_KEYTAB);
      String kinitCache = datasource.getString(HadoopConfig.KINIT_CACHE);
      if (kinitCmd == null || kinitCmd.trim().isEmpty()) {
        errors.add(new ValidationError(HadoopConfig.KINIT_CMD, "value.required", "Add full path of the 'kinit' binary"));
      }
      if (kinitUser == null || kinitUser.trim().isEmpty()) {
        errors.add(new ValidationError(HadoopConfig.KINIT_USER, "value.required", "Kerberos principal can not be empty"));
      }
      if (kinitKeytab == null || kinitKeytab.trim().isEmpty()) {
        errors.add(new ValidationError(HadoopConfig.KINIT_KEYTAB, "value.required", "Kerberos keytab can not be empty"));
      }
      if (kinitCache == null || kinitCache.trim().isEmpty()) {
        errors.add(new ValidationError(HadoopConfig.KINIT_CACHE, "value.required", "Kerberos cache can not be empty"));
      }
    }

    return errors;
  }

  private void reachabilityCheck(DataSource datasource, List<ValidationError> errors) {
    // verify hadoop is where the user says it is
    String hadoopHome = datasource.getString(HadoopConfig.HADOOP_HOME);
    // The Hadoop home must contain `bin/hadoop` as a regular file; a directory at that path fails
    // too.
    File mapred = new File(hadoopHome+File.separator+"bin"+File.separator+"hadoop");
    if (!mapred.exists() || !mapred.isFile()) {
      errors.add(new ValidationError(HadoopConfig.HADOOP_HOME, "file.not.found", "Hadoop Home not found at: " + mapred.toString()));
    }
  }

  /**
   * At configuration time, validate the job jar exists at the expected location
   *
   * @param datasource - the datasource config to use
   * @param errors - output for the errors we find
   */
  public void validateHadoopJobJar(DataSource datasource, List<ValidationError> errors) {
    // The plugin assets directory is tried first, then `job_jar` as a path on its own (relative
    // paths resolve against the working directory). The first regular file found is stored as
    // `job_jar_path`; otherwise the error names both paths tried.
    String jobJar = datasource.getString(HadoopConfig.JOB_JAR);
    // The prefix ends with a separator, so plain concatenation works. A null `job_jar` becomes the
    // text "null" here, and the fallback is skipped because it only builds a `File` for a non-null
    // name.
    String hadoopJob = getHadoopJobPath() + jobJar;
    File jobJarFile = new File(hadoopJob);
    if (jobJarFile.exists() && jobJarFile.isFile()) {
      log.info(String.format("validating hadoop job in [%s]", hadoopJob));
      datasource.setProperty(HadoopConfig.JOB_JAR_PATH, hadoopJob);
    } else {
      // wasn't part of the vanilla connector-plugins
      jobJarFile = jobJar == null ? null : new File(jobJar);
      if (jobJarFile != null && jobJarFile.exists() && jobJarFile.isFile()) {
        log.info(String.format("validating hadoop job in [%s]", jobJar ));
        datasource.setProperty(HadoopConfig.JOB_JAR_PATH, jobJar);
      } else {
        errors.add(new ValidationError(HadoopConfig.JOB_JAR, "value.not.allowed", String.format("hadoop job was not found in [%s] or [%s]",hadoopJob,jobJar)));
      }
    }
  }

  /**
   * We're looking for the Hadoop job jar in a particular location under the Fusion app root
   * @return full path to the directory where we expect the hadoop job jar to reside
   */
  public String getHadoopJobPath() {
    // For example, module `hadoop` gives `CONNECTORS_APP_DIR/plugins/hadoop/assets/`, and
    // `job_jar` `x.jar` then resolves to that directory plus `x.jar`.
    StringBuilder str = new StringBuilder();
    str = str.append(ClassicConnectorsConstants.CONNECTORS_APP_DIR).append(File.separator);
    str = str.append("plugins").append(File.separator);
    str = str.append(getModule()).append(File.separator);
    str = str.append("assets").append(File.separator);
    return str.toString();
  }

  /**
   * Derived classes should return the name of their module here so we can locate their
   * hadoop job jar properly
   */
  public abstract String getModule();

  public ObjectType getSchema() {
    return SchemaGenerator.processObject(HadoopConfig.class);
  }
}
