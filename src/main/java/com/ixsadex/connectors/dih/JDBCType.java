/*
 * Describes the JDBC data source type. It suggests a config from a pasted URL, derives its schema
 * from JdbcConfig, and validates a data source in stages. Each stage returns early once earlier
 * checks have failed. Base checks come first, then the JdbcConfig property checks, then the URL
 * syntax. Last comes a live test import that uses drivers loaded from the blob store.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.dih.driver.BlobStoreDriverSource;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Data source type for JDBC databases.
 */
public class JDBCType extends DataSourceType {
  private final BlobStore blobStore;

  @Inject
  public JDBCType(BlobStore blobStore) {
    super("Database", "Connector for any JDBC database. This connector requires a JDBC driver to be loaded before creating the datasource.", "JDBC");
    this.blobStore = blobStore;
  }

  protected void addConnectorSpecificSchema() {
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // The suggested source uses the "lucid.jdbc" connector with the input stored unchanged as its
    // url.
    DataSource dataSource = new DataSource(dataSourceType, "lucid.jdbc", getSchema());
    dataSource.setProperty("url", input);
    return dataSource;
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    // First let's validate what is common across all type
    List<ValidationError> errors = super.validate(ds);

    // If there are errors on the most basic stuff, we quit now.
    if (!errors.isEmpty())
      return errors;

    Map<String, Object> properties = ds.getProperties();

    // JdbcConfig validation
    errors.addAll(JDBCDataSourceValidator.validate(properties));

    // A missing url becomes "" and then fails the scheme check, since its first part is "" rather
    // than "jdbc".
    String url = ds.getString("url", "").trim();

    // Tests if the url is valid/encode-able.
    String charEncoding = "UTF-8";

    try {
      String[] urlParts = url.split(":");

      if (!urlParts[0].equals("jdbc")) {
        throw new URISyntaxException(url, "Invalid url schema type -'" + urlParts[0] + "' must start with 'jdbc'");
      }

      // The URL is fully URL-encoded before parsing, so this checks that the encoded string forms
      // a URI.
      new URI(URLEncoder.encode(url, charEncoding));

    } catch (URISyntaxException e) {
      errors.add(new ValidationError("properties.url", url, "Invalid URL: " + url, e));
      return errors;
    } catch (UnsupportedEncodingException e) {
      errors.add(new ValidationError("properties.url", url, "URL Validator Unsupported Encoding : " + charEncoding, e));
      return errors;
    }
    // Saves the trimmed URL back onto the data source.
    ds.setProperty("url", url);

    // The live test is skipped only when verify_access is present and false. If it is absent, the
    // test runs.
    if (ds.getProperty("verify_access")!=null && !StringUtils.getBoolean(ds.getProperty("verify_access")))
      return errors;

    // Now, test that we can actually import stuff if we don't have any errors so far
    if (errors.isEmpty()) {
      // The test import loads JDBC drivers from the blob store, so the driver must be uploaded
      // before validation can pass.
      BlobStoreDriverSource driverSource = new BlobStoreDriverSource(blobStore);
      errors.addAll(JDBCDataSourceValidator.testImport(driverSource, properties));
    }

    return errors;
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(JdbcConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.JDBC.test(input);
  }

}
