package com.ixsadex.connectors.fs.ds;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.ds.config.S3Config;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Type extends FSType {
  private final static Logger LOG = LoggerFactory.getLogger(S3Type.class);

  public static final String USE_AWS_SIGNATURE_V4 = "use_sigv4";
  public static final String AWS_REGION = "aws_region";

  public S3Type() {
    super("Filesystem",
        "Connector to index content in AWS S3 buckets.",
        "S3");
  }

  @Override
  protected void addConnectorSpecificSchema() {}

  /**
   * Reachability is checked by opening the filesystem and resolving the URL once. Any failure,
   * whether bad credentials, a missing bucket or an unresolved key, is logged and recorded as a
   * "value.not.allowed" error on properties.url.
   */
  @Override
  protected void reachabilityCheck(DataSource ds, String url, List<ValidationError> errors) {
    S3FS s3Fs = null;
    try {
      s3Fs = new S3FS(ds);
      s3Fs.get(url);
    } catch (Exception e) {
      LOG.error("Error", e);
      errors.add(new ValidationError("properties.url", url, "value.not.allowed", e));
    } finally {
      // Null when the S3FS constructor itself failed, so there is nothing to close.
      if (s3Fs != null) {
        s3Fs.close();
      }
    }
  }

  @Override
  public String getFSPrefix() {
    return "s3://";
  }

  @Override
  public FS createFS(DataSource fsds) throws Exception {
    return new S3FS(fsds);
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(S3Config.class);
  }

  public boolean canHandleInput(String input) {
    // Decides by the suggester's S3 check whether an input looks like an S3 location.
    return Suggester.DataSourceSuggestionChecker.S3.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // Builds a data source of the given type with this connector's schema, using the input as its
    // url.
    DataSource dataSource = new DataSource(dataSourceType, "lucid.s3", getSchema());
    dataSource.setProperty("url", input);
    return dataSource;
  }
}
