/*
 * Describes the FTP connector's configuration through schema annotations that SchemaGenerator
 * reads when FtpType.getSchema passes it this class. The top level holds a parser id and a nested
 * properties object. FtpProps adds credentials, crawl limits and path filters to the inherited
 * filesystem properties, each taking its metadata by reference from shared property classes, and
 * the property groups arrange them into labelled sections.
 */
package com.ixsadex.connectors.fs.ds.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.fs.config.FSBaseProps;
import com.ixsadex.connectors.fs.config.FSCommonProps;
import com.ixsadex.connectors.fs.config.supplier.CrawlBoundsDefaultValueSupplier;

import java.util.List;

/**
 * TYPE, TITLE and DESCRIPTION are constants because annotation values must be compile-time
 * constants; DESCRIPTION also becomes the default of type_description.
 */
@Annotations.Schema(type = FtpConfig.TYPE, title = FtpConfig.TITLE, description = FtpConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = FtpConfig.DESCRIPTION)
})
public class FtpConfig extends BaseConfig {

  public static final String TYPE = "ftp-fs-connector";
  public static final String TITLE = "FTP";
  public static final String DESCRIPTION = "A crawler for FTP sites using either simple FTP or SFTP.";

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  FtpProps properties;

  public FtpProps getProperties() {
    return properties;
  }

  // The group lists hold schema property names in snake_case form, not the Java field names.
  @Annotations.SchemaPropertyGroups({
      @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {"max_docs", "max_bytes", "index_directories", "crawl_depth", "bounds", "include_paths", "exclude_paths", "include_extensions"}),
      @Annotations.SchemaPropertyGroup(label = "Crawl Performance", properties = {"max_threads", "add_failed_docs", "crawl_item_timeout", "maximum_connections"}),
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})})
  private static class FtpProps extends FSBaseProps {

    // When this is left blank, FtpType.validate replaces both username and password with the ftp
    // defaults.
    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    private String username;

    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    private String password;

    // The minimum is inclusive, so -1, 0 and positive depths are within the declared range and
    // anything below -1 is outside it.
    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    @Annotations.IntegerProperty(minimum = -1, exclusiveMinimum = false)
    Integer crawlDepth;

    // The allowed values are supplied by CrawlBoundsDefaultValueSupplier when the schema is
    // generated, not listed here.
    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    @Annotations.StringProperty(allowedValuesSupplier = CrawlBoundsDefaultValueSupplier.class)
    String crawlBounds;

    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    List<String> includePaths;

    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    List<String> excludePaths;

    @Annotations.SchemaPropertyRef(clazz = FSCommonProps.class)
    List<String> includeExtensions;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    Boolean commitOnFinish;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    Boolean verifyAccess;
  }
}
