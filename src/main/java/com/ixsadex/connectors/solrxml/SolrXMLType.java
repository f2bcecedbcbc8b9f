/*
 * Registers the SolrXML datasource type and checks and completes its configuration. validate first
 * collects the base class errors, trims the path, and then, unless verify_access is explicitly
 * false, fills in a default include pattern. It checks the path on disk only when no earlier error
 * was found. cast adds a url property holding the absolute file URI. getSchema builds the schema
 * from the SolrXMLConfig annotations.
 */
package com.ixsadex.connectors.solrxml;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.FileUtils;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrXMLType extends DataSourceType {

  static final Logger LOG = LoggerFactory.getLogger(SolrXMLType.class);

  public SolrXMLType() {
    super("Filesystem", SolrXMLConfig.DESCRIPTION, SolrXMLConfig.TITLE);
  }

  protected void addConnectorSpecificSchema() {
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    // Base validation runs first. Its error list decides whether the reachability check runs at
    // all, and that check only adds to the same list.
    List<ValidationError> errors = super.validate(ds);
    // A missing path becomes an empty string before trimming. Writing the trimmed value back means
    // cast and the fetcher see it without surrounding spaces.
    String path = ds.getString("path", "").trim();
    LOG.debug(String.format("Using the Path [%s]", path));
    // update mapped path to avoid any leading or trailing whitespace
    ds.setProperty("path", path);

    // A missing verify_access counts as true, so defaults and disk checks apply unless the flag is
    // explicitly false.
    if (ds.getProperty("verify_access") == null ||
        StringUtils.getBoolean(ds.getProperty("verify_access"))) {
      if (ds.getProperty("include_paths") == null) {
        // add default include pattern if nothing was supplied
        ds.setProperty("include_paths", Arrays.asList(new String[]{".*\\.xml"}));
      }

      if (errors.isEmpty()) {
        reachabilityCheck(path, errors);
      }
    }
    return errors;
  }

  /**
   * Resolves the path the same way cast and the fetcher do. It checks existence before
   * readability, so it adds at most one error, always keyed properties.path with the code
   * value.not.allowed.
   */
  private void reachabilityCheck(String path, List<ValidationError> errors) {
    File f = FileUtils.resolveRelativePath(path);
    if (!f.exists()) {
      errors.add(new ValidationError("properties.path", path, "value.not.allowed", new Exception("root path " + f.toURI() + " doesn't exist (permissions issue?)")));
      return;
    }
    if (!f.canRead()) {
      errors.add(new ValidationError("properties.path", path, "value.not.allowed", new Exception("root path " + f.toURI() + " exists but is not readable (permissions issue?)")));
      return;
    }
  }

  @Override
  public DataSource cast(DataSource input) {
    DataSource res = super.cast(input);

    // Add file URLs containing ABSOLUTE PATH
    String fileString = (String) res.getProperty("path");
    // The url is the URI form of the resolved file, so a relative path is stored as an absolute
    // file URI string.
    File f = FileUtils.resolveRelativePath(fileString);
    res.setProperty("url", f.toURI().toString());
    return res;
  }

  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SolrXMLConfig.class);
  }

  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SOLRXML.test(input);
  }

  /**
   * The new datasource's path is set to the file's URI string, not to the raw input text.
   */
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    DataSource dataSource = new DataSource(dataSourceType, "lucid.solrxml", getSchema());
    File file = FileUtils.resolveRelativePath(input);
    dataSource.setProperty("path", file.toURI().toString());
    return dataSource;
  }

}
