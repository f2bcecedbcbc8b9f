/*
 * Describes the configuration schema for the HDFS connector. The outer class gives the schema
 * identity, and the nested HDFSProps holds the crawl settings, the Kerberos sign-in fields and an
 * advanced converter class name. The Kerberos fields appear as a group of their own, and the
 * with_kerberos description is replaced with HDFS wording. Nothing here loads the converter class
 * or checks the Kerberos values; the fields only record what the user supplies.
 */
package com.ixsadex.connectors.fs.ds.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.fs.config.FSBaseProps;
import com.ixsadex.connectors.fs.config.FSCommonProps;
import com.ixsadex.connectors.fs.config.supplier.CrawlBoundsDefaultValueSupplier;

import java.util.List;

@Schema(type = HDFSConfig.TYPE, title = HDFSConfig.TITLE, description = HDFSConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
    @SchemaPropertyOverride(field = "type_description", defaultValue = HDFSConfig.DESCRIPTION),
})
public class HDFSConfig extends BaseConfig {
    public static final String TYPE = "hdfs-fs-connector";
    public static final String TITLE = "HDFS";
    public static final String DESCRIPTION = "Connector for HDFS or similar Hadoop filesystems.";


    // The schema name of the converter property. The field annotation reads this constant, so
    // changing it renames the property.
    public static final String CONVERTER = "converter";
    public static final String CONVERTER_TITLE = "Converter";
    public static final String CONVERTER_DESCRIPTION = "Fully-qualified classname for a custom converter to produce valid SolrInputDocuments " +
            "extracted from Hadoop Sequence or MapReduce files.";

    // Used only by the override on with_kerberos below, replacing the shared description from
    // FSCommonProps.
    public static final String WITH_KERBEROS_DESCRIPTION = "Set to true to use Kerberos to authenticate to HDFS for access to the content.";


    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    HDFSProps properties;

    @Override
    public HDFSProps getProperties() {
        return properties;
    }

    // The Kerberos Authentication group sits between Limit Documents and Crawl Performance. It
    // uses snake_case names that do not change when the Java fields are renamed.
    @SchemaPropertyGroups(value = {
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "max_docs", "max_bytes", "index_directories", "crawl_depth",  "bounds",
                    "include_paths", "exclude_paths", "include_extensions"
            }),
            @SchemaPropertyGroup(label = "Kerberos Authentication", properties = {"with_kerberos", "kerberos_user", "kerberos_keytab"}),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "max_threads", "add_failed_docs", "crawl_item_timeout", "maximum_connections"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"}),
    })
    @SchemaPropertyOverrides(values = {
            @SchemaPropertyOverride(field = "with_kerberos", description = HDFSConfig.WITH_KERBEROS_DESCRIPTION)
    })
    private static class HDFSProps extends FSBaseProps {

        // Marked advanced and given no default, so it stays null unless set. The description asks
        // for a fully-qualified class name, but nothing in this class checks that the name
        // resolves.
        @SchemaProperty(
                name = HDFSConfig.CONVERTER,
                title = HDFSConfig.CONVERTER_TITLE,
                description = HDFSConfig.CONVERTER_DESCRIPTION,
                hints = "advanced"
        )
        @StringProperty
        String converter;

        // Primitive boolean, so it is false when absent and never null, while commitOnFinish and
        // verifyAccess below can be null.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        boolean withKerberos;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        String kerberosUser;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        String kerberosKeytab;

        // The minimum of -1 is inclusive, so -1 passes and -2 does not. The Integer is null when
        // not given.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @IntegerProperty(minimum = -1, exclusiveMinimum = false)
        Integer crawlDepth;

        // Allowed values come from CrawlBoundsDefaultValueSupplier, the same supplier used by the
        // other filesystem connectors.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @StringProperty(allowedValuesSupplier = CrawlBoundsDefaultValueSupplier.class)
        String crawlBounds;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> excludePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includeExtensions;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean commitOnFinish;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean verifyAccess;

    }
}
