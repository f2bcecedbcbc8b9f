/*
 * Validates solrxml data sources against SolrXMLType through DataSourceTypeValidator, checking
 * both refusals and the defaults a valid source gains. errorsOf expects validation to fail and
 * returns the errors it reports. The last test validates directly, first with an unknown property
 * and then, once that is removed, successfully.
 */
package com.ixsadex.connectors.solrxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.datasource.DataSourceTypeValidator;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolrXMLTypeTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each call builds a fresh validator with solrxml registered, so tests share no state. fail
   * throws an AssertionError, which the catch does not take, so a passing validation fails the
   * test. The return after it only satisfies the compiler.
   */
  private List<ValidationError> errorsOf(Map<String, Object> properties) {
    DataSourceTypeValidator validator = new DataSourceTypeValidator();
    validator.registerDataSourceType("solrxml", new SolrXMLType());
    DataSource ds = new DataSource("solrxml", "lucid.solrxml");
    ds.setId("xml");
    ds.setPipeline("default");
    properties.forEach(ds::setProperty);
    try {
      validator.validate(ds, true);
      fail("validation passed");
      return null;
    } catch (DatasourceValidationException e) {
      return e.getErrors();
    }
  }

  @Test
  public void missingDirectoryIsRefused() {
    // A path inside the temporary folder that is never created.
    String missing = new File(folder.getRoot(), "nowhere").getAbsolutePath();
    ValidationError error = errorsOf(new java.util.HashMap<>(Map.of("path", missing))).get(0);
    assertEquals("properties.path", error.field);
    assertTrue(error.getMessage(), error.getMessage().contains("doesn't exist"));
  }

  @Test
  public void schemaRefusesMissingRequiredAndWrongTypes() {
    // Without path, the required-value error for that field comes first.
    ValidationError missing = errorsOf(new java.util.HashMap<>(Map.of("max_docs", 5))).get(0);
    assertEquals("properties.path", missing.field);
    assertEquals("value.required", missing.error);

    // Two values have the wrong type. The errors must name exactly those two fields, in either
    // order, with no error reported for unknown_property.
    List<ValidationError> wrong = errorsOf(new java.util.HashMap<>(Map.of("path", folder.getRoot().getPath(),
        "max_docs", "many", "generate_unique_key", "yes", "unknown_property", 1)));
    assertEquals(Set.of("properties.max_docs", "properties.generate_unique_key"),
        Set.of(wrong.get(0).field, wrong.get(1).field));
    assertEquals(2, wrong.size());
  }

  @Test
  public void validDataSourceGetsDefaultsAndUrl() throws Exception {
    DataSourceTypeValidator validator = new DataSourceTypeValidator();
    validator.registerDataSourceType("solrxml", new SolrXMLType());
    DataSource ds = new DataSource("solrxml", "lucid.solrxml");
    ds.setId("xml");
    // The spaces around the path are trimmed, since the resulting url is the folder's URI.
    ds.setProperty("path", " " + folder.getRoot().getPath() + " ");
    ds.setProperty("surprise", 1);
    try {
      validator.validate(ds, true);
      fail("an unknown property passed");
    } catch (DatasourceValidationException e) {
      assertEquals("properties.surprise", e.getErrors().get(0).field);
    }
    // The same data source passes once the unknown property is removed.
    ds.getProperties().remove("surprise");
    DataSource valid = validator.validate(ds, true);
    assertEquals(folder.getRoot().toURI().toString(), valid.getProperty("url"));
    // The defaults are max_docs -1, include_paths matching .xml files, and commit_on_finish true.
    assertEquals(-1, valid.getInt("max_docs"));
    assertEquals(List.of(".*\\.xml"), valid.getProperty("include_paths"));
    assertEquals(true, valid.getProperty("commit_on_finish"));
  }
}
