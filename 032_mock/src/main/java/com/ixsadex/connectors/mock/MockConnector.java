/*
 * Registers two mock data source types, "file" and "web", and builds jobs and security filters for
 * them. The constructor calls init, which logs two shared-class strings and registers both types.
 * Each type builds its property schema, rewrites a file source's url during cast, and validates
 * sources with a time-or-count rule and an access check that only bumps a static counter.
 * createConnectorJob picks a MockPipeline when asked or when none is given, then hands the
 * pipeline and the injected history to a new MockConnectorJob.
 */
package com.ixsadex.connectors.mock;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.ConnectorUtils;
import com.ixsadex.connectors.DataSourceHistory;
import com.ixsadex.connectors.DataSourceManager;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockConnector extends Connector {

  private static final Logger LOG = LoggerFactory.getLogger(MockConnector.class);

  public static final String TIME = "time";
  public static final String COUNT = "count";
  public static final String ABORT = "abort";
  public static final String CRASH = "crash";
  public static final String LARGE_TEXT = "large_text";

  public static final String STRING_PARAM = "param_s";
  public static final String INT_PARAM = "param_i";
  public static final String BOOL_PARAM = "param_b";

  public static final String FILE_TYPE = "file";
  public static final String WEB_TYPE = "web";

  public static final String NULL_UPDATE_CONTROLLER = "null_update_controller";

  // this is here so that tests can verify that reachabilityCheck() was called:
  public static AtomicInteger verifiedAccess = new AtomicInteger();

  public MockConnector() {
    // Registration happens here, so both types exist as soon as the connector is constructed.
    this.init();
  }

  public class MockType extends DataSourceType {
    protected MockType(String typeDescription) {
      super("mock", typeDescription, "mock");
    }

    /**
     * Only url is required, and it must be a non-empty string; STRING_PARAM also needs at least
     * one character but has no default, while INT_PARAM defaults to 2.
     */
    protected void addConnectorSpecificSchema() {
      addCommitSchema();
      schema.withRequired("url");
      schema.withProperty("url", StringType.create().withMinLength(1));
      schema.withProperty(TIME, IntegerType.create().withDefaultValue(0L));
      schema.withProperty(COUNT, IntegerType.create().withDefaultValue(0L));
      schema.withProperty(ABORT, BooleanType.create().withDefaultValue(false));
      schema.withProperty(CRASH, BooleanType.create().withDefaultValue(false));
      schema.withProperty(LARGE_TEXT, BooleanType.create().withDefaultValue(false));
      schema.withProperty(STRING_PARAM, StringType.create().withMinLength(1));
      schema.withProperty(INT_PARAM, IntegerType.create().withDefaultValue(2L));
      schema.withProperty(BOOL_PARAM, BooleanType.create().withDefaultValue(false));
      schema.withProperty("verify_access", BooleanType.create().withDefaultValue(false));
    }

    public FieldMappingConfig getInitialFieldMapping() {
      List<FieldMappingRule> rules = new ArrayList<FieldMappingRule>();
      // Copies the value of the "mock" field into "mock_mapped", so a document with mock=a also
      // gets mock_mapped=a.
      rules.add(new FieldMappingRule("mock", "mock_mapped", FieldMappingRule.Operation.COPY));
      FieldMappingConfig fm = new FieldMappingConfig("mock", rules, null);
      return fm;
    }

    @Override
    public DataSource cast(DataSource input) {
      // The inherited cast runs first, so the url rewrite below works on the already-cast source.
      input = super.cast(input);

      String type = input.getType();
      if (type.equals(MockConnector.FILE_TYPE)) {
        // if this is a file, the url may be a relative path, so resolve it ...
        String path = (String) input.getProperty("url");
        // A relative path such as "data/x" is resolved by ConnectorUtils and stored back as a
        // "file:" URI string; web sources keep their url unchanged.
        File f = ConnectorUtils.resolveRelativePath(path);
        input.setProperty("url", f.toURI().toString());
      }

      return input;
    }

    @Override
    public List<ValidationError> validate(DataSource ds) {
      Map<String, Object> map = ds.getProperties();

      // built-in validators
      List<ValidationError> errors = super.validate(ds);

      // either TIME or COUNT must be specified, both cannot be ignored
      if (map.get(TIME) == null && map.get(COUNT) == null) {
        errors.add(new ValidationError("properties.time", "value.required", "either 'time' or 'count' must be specified"));
      }

      // access is checked unless it was explicitly turned off
      boolean checkAccess = (map.get("verify_access") == null || StringUtils.getBoolean(map.get("verify_access")));
      if (checkAccess) {
        // The access check runs only when the built-in validators and the time/count rule raised
        // no errors.
        if (errors.isEmpty()) {
          reachabilityCheck(map, errors);
        }
      }

      return errors;
    }

    private void reachabilityCheck(Map<String, Object> map, List<ValidationError> errors) {
      // Adds no errors; the only effect is the counter increment, which lets callers count how
      // many validations reached this step.
      MockConnector.verifiedAccess.incrementAndGet();
    }
  }

  public class WebMockType extends MockType {
    protected WebMockType() {
      super(WEB_TYPE);
    }

    @Override
    protected void addConnectorSpecificSchema() {
      super.addConnectorSpecificSchema();
      // The ignore_robots default is read from the datasource defaults group when the schema is
      // built, not per source.
      schema.withProperty("ignore_robots", BooleanType.create().withDefaultValue(
          defaults.getBoolean(Defaults.Group.datasource, "ignore_robots")));
      schema.withProperty("proxy_host", StringType.create());
      schema.withProperty("proxy_username", StringType.create());
      schema.withProperty("proxy_password", StringType.create());
      schema.withProperty("proxy_port", IntegerType.create());
    }
  }

  public void init() {
    LOG.info("Shared lib: "+MockSharedClass.mockSharedString("lucid.mock"));
    LOG.info("Shared lib: "+MockSharedClass1.mockSharedString("lucid.mock"));

    // The file type uses the base schema, while the web type adds robots and proxy properties on
    // top of it.
    registerDataSourceType(FILE_TYPE, new MockType(FILE_TYPE));
    registerDataSourceType(WEB_TYPE, new WebMockType());
  }

  public void setDataSourceManager(DataSourceManager dsMgr) {
    // Lets the data source manager be injected from outside instead of being set by the base
    // class.
    this.dsMgr = dsMgr;
  }

  public void setHistory(DataSourceHistory history) {
    // The history set here is the one passed to every job created in createConnectorJob.
    this.history = history;
  }

  protected ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception {
    MockConnectorJob job = new MockConnectorJob();

    // use the mock pipeline if the DS property is set to true or no pipeline was given
    if (ds.getBoolean(NULL_UPDATE_CONTROLLER, false) || pipeline == null) {
      pipeline = new MockPipeline();
    }
    // The pipeline is chosen before init, so the job receives the replacement rather than a null.
    job.init(this, ds, pipeline, history);
    return job;
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, String user) {
    SecurityFilter f = new SecurityFilter("-*:*");
    // The user clause is added only for a non-null user; the data source id clause is always
    // added.
    if (user != null)
      f.getNestedClauses().put("user", user);
    f.getNestedClauses().put("_lw_data_source_s", ds.getId());
    return f;
  }
}
