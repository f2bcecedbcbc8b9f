/*
 * Describes the configuration schema for the FTP/SFTP crawler through annotations rather than
 * executable code. The outer class holds the schema identity and the parser reference. The nested
 * FtpProps holds the crawl settings, and getProperties returns that object. Nearly every field
 * takes its title, description and default from a shared class through SchemaPropertyRef, so much
 * of what users see is decided in FSCommonProps, BaseCommonProps and CommonSchemaPropertyMetadata.
 */
package com.ixsadex.connectors.fs.ds.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.datasource.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.fs.config.FSBaseProps;
import com.ixsadex.connectors.fs.config.FSCommonProps;
import com.ixsadex.connectors.fs.config.supplier.CrawlBoundsDefaultValueSupplier;

import java.util.List;

/**
 * The TYPE, TITLE and DESCRIPTION constants below feed this annotation. DESCRIPTION is also the
 * default for type_description, so editing it changes both values at once.
 */
@Schema(type = FtpConfig.TYPE, title = FtpConfig.TITLE, description = FtpConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
    @SchemaPropertyOverride(field = "type_description", defaultValue = FtpConfig.DESCRIPTION),
})
public class FtpConfig extends BaseConfig {
    public static final String TYPE = "ftp-fs-connector";
    public static final String TITLE = "FTP";
    public static final String DESCRIPTION = "A crawler for FTP sites using either simple FTP or SFTP.";

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Package-private with no setter in this class. getProperties returns this same instance, so
    // every caller shares it and can change it.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    FtpProps properties;

    @Override
    public FtpProps getProperties() {
        return properties;
    }

    // Group entries use snake_case schema names, not the camelCase field names below. Renaming a
    // Java field leaves these lists unchanged, so they have to be edited by hand.
    @SchemaPropertyGroups(value = {
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "max_docs", "max_bytes", "index_directories", "crawl_depth",  "bounds",
                    "include_paths", "exclude_paths", "include_extensions"
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "max_threads", "add_failed_docs", "crawl_item_timeout", "maximum_connections"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"}),
    })
    private static class FtpProps extends FSBaseProps {

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String username;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String password;

        // Because exclusiveMinimum is false, -1 is inside the declared range and -2 is outside it.
        // As a boxed Integer, the field stays null when no value is given.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @IntegerProperty(minimum = -1, exclusiveMinimum = false)
        Integer crawlDepth;

        // The permitted choices are whatever CrawlBoundsDefaultValueSupplier returns, so the list
        // is changed there, not here.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @StringProperty(allowedValuesSupplier = CrawlBoundsDefaultValueSupplier.class)
        String crawlBounds;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> excludePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includeExtensions;

        // Boxed Boolean fields stay null when unset instead of becoming false, so readers must
        // handle null as well as true and false.
        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean commitOnFinish;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean verifyAccess;

    }
}
