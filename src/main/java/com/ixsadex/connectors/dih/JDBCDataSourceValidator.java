package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.dih.driver.JDBCDriverSource;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Checks of a JDBC data source's properties, and a test import of its first row.
 */
public class JDBCDataSourceValidator {

  private JDBCDataSourceValidator() {
  }

  /**
   * A driver class must be named, and nested queries or a delta query need the primary key by which
   * they join the rows.
   */
  public static Collection<ValidationError> validate(Map<String, Object> properties) {
    List<ValidationError> errors = new ArrayList<>();
    if (isBlank(properties.get(JdbcConfig.DRIVER)) && isBlank(properties.get(JdbcConfig.MANUALLY_UPLOADED_DRIVER))) {
      errors.add(new ValidationError("properties." + JdbcConfig.DRIVER, null, "A JDBC driver class is required"));
    }
    Object nested = properties.get(JdbcConfig.NESTED_QUERIES);
    // Nested queries count only when they are a non-empty List.
    boolean joins = (nested instanceof List && !((List<?>) nested).isEmpty())
        || !isBlank(properties.get(JdbcConfig.DELTA_SQL_QUERY));
    if (joins && isBlank(properties.get(JdbcConfig.PRIMARY_KEY))) {
      errors.add(new ValidationError("properties." + JdbcConfig.PRIMARY_KEY, null,
          "Nested queries and a delta query need the primary key"));
    }
    return errors;
  }

  /**
   * Imports the first row in an embedded Solr of a temporary folder, with the drivers of the source,
   * and drops it; a failure is an error of the url.
   */
  public static Collection<ValidationError> testImport(JDBCDriverSource driverSource, Map<String, Object> properties) {
    List<ValidationError> errors = new ArrayList<>();
    File dir = null;
    DIHImporter importer = null;
    try {
      dir = Files.createTempDirectory("jdbc-test").toFile();
      // A null batch id registers no job, so the test row is dropped by the update chain.
      importer = new DIHImporter(dir.getPath(), null);
      DataSource ds = new DataSource();
      ds.setProperties(properties);
      importer.init();
      importer.copyJdbcJars(driverSource, null);
      importer.generateDihConfigs(ds);
      importer.startEmbeddedSolrServer();
      // Only one row is imported.
      DIHStatus status = importer.runImport(ds, 1);
      if (status.getStatus() == DIHStatus.Status.FAILED) {
        errors.add(new ValidationError("properties.url", properties.get("url"), "The import test failed: " + status.getError()));
      }
    } catch (Exception e) {
      errors.add(new ValidationError("properties.url", properties.get("url"), "The import test failed: " + e, e));
    } finally {
      if (importer != null) {
        // The importer is shut down before its folder is deleted.
        importer.shutdown();
      }
      // A null dir, when the temporary folder could not be created, is ignored.
      FileUtils.deleteQuietly(dir);
    }
    return errors;
  }

  private static boolean isBlank(Object value) {
    return value == null || StringUtils.isBlank(value.toString());
  }
}
