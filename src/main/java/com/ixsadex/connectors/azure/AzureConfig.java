/*
 * Declares the configuration schema of the Azure connector through annotations. String constants
 * supply each property's key, title, description and default, and the nested AzureProperties
 * fields carry the annotations that turn them into schema properties grouped for display. The
 * service type chooses between a table crawl and a blob crawl, so the table and blob groups each
 * hold settings that only one of the two uses. AzureFetcher and AzureService read the stored
 * values back from the DataSource by the same key constants, so a key renamed here must change
 * there too.
 */
package com.ixsadex.connectors.azure;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.config.supplier.MaxBytesDefaultValueSupplier;

/**
 * The overrides give the inherited category property the default "Repository" and make the
 * inherited type description default to this schema's own description text.
 */
@Annotations.Schema(type = AzureConfig.TYPE, title = AzureConfig.TITLE, description = AzureConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue =
                "Repository"),
        @Annotations.SchemaPropertyOverride(field = "type_description",
                defaultValue = AzureConfig.DESCRIPTION)
})
public class AzureConfig extends BaseConfig {
    public final static String TYPE = "azure-connector";
    public final static String TITLE = "Azure";
    public static final String DESCRIPTION = "Crawl Azure objects.";

    //main configurations
    public final static String AZURE_SERVICE_TYPE = "service_type";
    public final static String AZURE_SERVICE_TYPE_TITLE = "Azure service type";
    // Although this text speaks of Blobs or Tables, the only accepted values are the group labels
    // "Azure Table" and "Azure Blob" allowed on serviceType, and AzureFetcher compares against
    // those exact strings.
    public final static String AZURE_SERVICE_TYPE_DESCRIPTION = "The Azure service type to crawl, either Blobs or Tables.";

    // AzureService.getAzureConnection reads this key and uses it as the AccountName of the
    // connection string.
    public final static String AZURE_STORAGE_ACCOUNT = "storage_account";
    public final static String AZURE_STORAGE_ACCOUNT_TITLE = "Storage Account";
    public final static String AZURE_STORAGE_ACCOUNT_DESCRIPTION =
            "The Azure storage account name.";

    // The key for this property is the literal "token_secret", repeated in AzureProperties and in
    // AzureService.getAzureConnection, where it becomes the AccountKey.
    public static final String AZURE_TOKEN_SECRET_TITLE = "Token Secret";
    public static final String AZURE_TOKEN_SECRET_DESCRIPTION = "A valid Azure Access Key for authentication.";

    // The AzureService constructor reads this as a long and narrows it to int to size its fixed
    // thread pool.
    public final static String AZURE_MAX_THREADS = "max_threads";
    public final static String AZURE_MAX_THREADS_TITLE = "Maximum number of threads";
    public final static String AZURE_MAX_THREADS_DESCRIPTION =
            "The maximum number of threads to use for fetching data. Each thread will create a new connection to the " +
                    "repository, which may make overall throughput faster, but will also require more system resources including CPU and memory.";
    // Kept as a string for use as an annotation default; AzureService parses it with Long.valueOf
    // when the data source has no value.
    public final static String AZURE_MAX_THREADS_DEFAULT = "5";

    // AzureService uses this value as its batch limit: checkBatchSize waits while more than this
    // many tasks have been created but have not finished.
    public final static String AZURE_MAX_CONNECTIONS = "max_connections";
    public final static String AZURE_MAX_CONNECTIONS_TITLE = "Maximum number of connections";
    public final static String AZURE_MAX_CONNECTIONS_DESCRIPTION =
            "Maximum number of simultaneous connections to the repository. This value usually does not need to be changed.";
    // With the default 5000, checkBatchSize starts waiting once the 5001st unfinished task exists,
    // because the check is a strict greater-than.
    public final static String AZURE_MAX_CONNECTIONS_DEFAULT = "5000";

    // blob specific properties
    public static final String AZURE_STORAGE_CONTAINER = "storage_container";
    public static final String AZURE_STORAGE_CONTAINER_TITLE = "Storage Container";
    public static final String AZURE_STORAGE_CONTAINER_DESCRIPTION = "The name of an Azure Blob container.";

    // The key for this property is the literal "max_bytes", which the blob group below also names.
    public static final String AZURE_MAX_BYTES_TITLE = "Max Bytes";
    public static final String AZURE_MAX_BYTES_DESCRIPTION = "The maximum size, in bytes, of a document to crawl.";

    //table specific properties
    public final static String AZURE_TABLES = "tables";
    public final static String AZURE_TABLES_TITLE = "Table name";
    public final static String AZURE_TABLES_DESCRIPTION =
            "The Azure table to index.";

    // Belongs to the table group, next to the table name.
    public static final String AZURE_TABLE_FILTER = "table_filter_statement";
    public static final String AZURE_TABLE_FILTER_TITLE = "Table Filter Statement";
    public static final String AZURE_TABLE_FILTER_DESCRIPTION = "A filter to apply to the crawl. Use Azure's syntax " +
            "for " +
            "filtering table queries.";

    // These two labels serve both as group titles and as the only allowed values of service_type;
    // AzureFetcher.init matches them to pick the table or blob service.
    public static final String AZURE_TABLE_GROUP = "Azure Table";
    public static final String AZURE_BLOB_GROUP = "Azure Blob";

    // parserId and properties take their schema metadata from CommonSchemaPropertyMetadata rather
    // than declaring it here.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private AzureProperties properties;

    @Override
    public AzureProperties getProperties() {
        return properties;
    }

    // Groups only arrange properties for display; service type, storage account and token secret
    // belong to no group here.
    @Annotations.SchemaPropertyGroups(value = {
            @Annotations.SchemaPropertyGroup(label = "Crawl Performance",
                    properties = {AZURE_MAX_THREADS, AZURE_MAX_CONNECTIONS}),
            @Annotations.SchemaPropertyGroup(label = AZURE_TABLE_GROUP, properties = {AZURE_TABLES, AZURE_TABLE_FILTER}),
            @Annotations.SchemaPropertyGroup(label = AZURE_BLOB_GROUP, properties = {AZURE_STORAGE_CONTAINER, "max_bytes"}),
            @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
    })
    private static class AzureProperties extends BaseProps {
        // Required and limited to the two group labels, so the choice made here decides which
        // service AzureFetcher builds.
        @Annotations.SchemaProperty(name = AZURE_SERVICE_TYPE, title = AZURE_SERVICE_TYPE_TITLE,
                description = AZURE_SERVICE_TYPE_DESCRIPTION, required = true)
        @Annotations.StringProperty(allowedValues = {AZURE_TABLE_GROUP, AZURE_BLOB_GROUP})
        private String serviceType;

        @Annotations.SchemaProperty(name = AZURE_STORAGE_ACCOUNT, title = AZURE_STORAGE_ACCOUNT_TITLE,
                description = AZURE_STORAGE_ACCOUNT_DESCRIPTION, required = true)
        @Annotations.StringProperty(minLength = 1)
        private String storageAccount;

        // The secret hint marks the access key as a secret; together with required, minLength 1
        // rules out an empty string as well as an absent value.
        @Annotations.SchemaProperty(name = "token_secret", title = AZURE_TOKEN_SECRET_TITLE, description = AZURE_TOKEN_SECRET_DESCRIPTION,
                hints = "secret", required = true)
        @Annotations.StringProperty(minLength = 1)
        private String tokenSecret;

        // The schema default applies when the user gives none, and AzureService falls back to the
        // same default constants again when reading the data source.
        @Annotations.SchemaProperty(name = AZURE_MAX_THREADS, title = AZURE_MAX_THREADS_TITLE,
                description = AZURE_MAX_THREADS_DESCRIPTION, defaultValue = AZURE_MAX_THREADS_DEFAULT)
        private int maxThreads;

        @Annotations.SchemaProperty(name = AZURE_MAX_CONNECTIONS, title = AZURE_MAX_CONNECTIONS_TITLE,
                description = AZURE_MAX_CONNECTIONS_DESCRIPTION,
                defaultValue = AZURE_MAX_CONNECTIONS_DEFAULT)
        private int maxConnections;

        // Not required, since a table crawl does not use it, but when present it must be
        // non-empty.
        @Annotations.SchemaProperty(name = AZURE_STORAGE_CONTAINER, title = AZURE_STORAGE_CONTAINER_TITLE,
                description = AZURE_STORAGE_CONTAINER_DESCRIPTION)
        @Annotations.StringProperty(minLength = 1)
        private String storageContainer;

        // The default value comes from MaxBytesDefaultValueSupplier instead of a constant.
        @Annotations.SchemaProperty(name = "max_bytes", title = AZURE_MAX_BYTES_TITLE,
                description = AZURE_MAX_BYTES_DESCRIPTION, defaultValueSupplier = MaxBytesDefaultValueSupplier.class)
        private int maxBytes;

        // Optional for the reverse reason: only the table crawl uses it.
        @Annotations.SchemaProperty(name = AZURE_TABLES, title = AZURE_TABLES_TITLE, description = AZURE_TABLES_DESCRIPTION)
        @Annotations.StringProperty(minLength = 1)
        private String tables;

        // Unlike the other optional string fields, it carries no minLength rule.
        @Annotations.SchemaProperty(name = AZURE_TABLE_FILTER,
                title = AZURE_TABLE_FILTER_TITLE,
                description = AZURE_TABLE_FILTER_DESCRIPTION,
                hints = {"lengthy"})
        private String tableFilter;

        // Both fields take their schema definitions from BaseCommonProps.
        @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
        private Boolean commitOnFinish;

        @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
        private FieldMappingConfig initialFieldMapping;
    }
}
