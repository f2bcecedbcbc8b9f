/*
 * Defines the configuration schema for a connector that crawls one file already stored as a blob.
 * The class annotations set the schema's title, description and type, and override defaults so
 * that category and type_description take the constants below and parserId is required with a
 * default of "_system". The nested properties class holds the user-facing fields: a required blob
 * file ID, an optional hidden collection, and a media type. The fetcher reads these values back
 * from the data source's property map by name.
 */
package com.ixsadex.connectors.fileupload;

import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

@Annotations.Schema(
    title = FileUploadConnectorConfig.TITLE,
    description = FileUploadConnectorConfig.DESCRIPTION,
    type = FileUploadConnectorConfig.TYPE
)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = FileUploadConnectorConfig.CATEGORY),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = FileUploadConnectorConfig.DESCRIPTION),
    @Annotations.SchemaPropertyOverride(field = "parserId", required = true, defaultValue = "_system"),
})
public class FileUploadConnectorConfig extends BaseConfig {

    // Passed to the schema annotation as its type identifier; the data source type class uses the
    // category, description and title constants but not this one.
    public static final String TYPE = "file-upload-datasource";
    public static final String CATEGORY = "Filesystem";
    public static final String TITLE = "File Upload";
    public static final String DESCRIPTION = "A connector that can crawl a single file that has been uploaded through Fusion's Blob Store.";
    // Serves both as the schema name of the mediaType property below and as the key the fetcher
    // looks up in the data source properties, so changing it changes both sides together.
    public static final String MEDIA_TYPE_PROP = "mediaType";

    // Schema metadata for parserId comes from the shared common property definitions rather than a
    // local annotation.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private FileUploadConfigProperties properties;

    // Returns the nested properties object itself, so callers see the configured file ID,
    // collection and media type.
    @Override
    public FileUploadConfigProperties getProperties() {
        return this.properties;
    }

    private static class FileUploadConfigProperties {

        /**
         * Must be non-empty and is marked as a reference to a file-type blob; the fetcher matches
         * it against manifest ids in the blob collection.
         */
        @Annotations.SchemaProperty(title = "File ID", name = "fileId", required = true,
            description = "The file ID of the blob record that stores this file.")
        @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.FILE,
            reference = FusionResourceType.BLOB)
        private String fileId;

        /**
         * The pattern allows only letters, digits, underscores and hyphens, so "docs_v-2" is
         * accepted and "my docs" is rejected.
         */
        @Annotations.SchemaProperty(title = "Collection", name = "collection", required = false,
            description = "Collection documents will be indexed to.",
            hints = "hidden")
        @Annotations.StringProperty(pattern = "^[a-zA-Z0-9_-]+$")
        private String collectionId;

        /**
         * When left unset, the schema default of application/octet-stream applies.
         */
        @Annotations.SchemaProperty(title = "File Media Type", name = MEDIA_TYPE_PROP,
            description = "The Media type (aka, MIME type or Content-Type) to associate this file with. Useful during file parsing",
            defaultValue = "application/octet-stream")
        private String mediaType;
    }
}
