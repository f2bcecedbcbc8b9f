package com.ixsadex.connectors.fs.ds;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.FSFactory;
import com.ixsadex.connectors.fs.config.supplier.FieldMappingsFSDefaultSupplier;
import com.ixsadex.connectors.models.DataSource;

import java.util.List;

/**
 * A data source type whose documents are the files of a file system: its data sources name the
 * file system's start URL ("url"), which validation checks can be reached unless verify_access
 * is false.
 */
public abstract class FSType extends DataSourceType implements FSFactory {

  /**
   * Key of the start URL that FSFetcher opens with the file system this type creates.
   */
  public static final String URL = "url";
  public static final String VERIFY_ACCESS = "verify_access";

  protected FSType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
  }

  /**
   * The scheme prefix of the file system's URLs, such as "ftp://".
   */
  public abstract String getFSPrefix();

  @Override
  public FSType getType(DataSource ds) {
    // Every data source of this type resolves to this same instance.
    return this;
  }

  @Override
  public FieldMappingConfig getInitialFieldMapping() {
    return new FieldMappingsFSDefaultSupplier().getInitialFieldMapping();
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    // Reachability is checked only when basic validation found no errors, so an invalid URL is
    // never probed; verify_access defaults to true.
    if (errors.isEmpty() && ds.getBoolean(VERIFY_ACCESS, true)) {
      reachabilityCheck(ds, ds.getString(URL), errors);
    }
    return errors;
  }

  /**
   * Adds an error when the URL can't be reached with the data source's credentials.
   */
  protected abstract void reachabilityCheck(DataSource ds, String url, List<ValidationError> errors);

  /**
   * FSFetcher wraps any exception from this in a ConnectorException.
   */
  @Override
  public abstract FS createFS(DataSource ds) throws Exception;
}
