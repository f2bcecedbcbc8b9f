/*
 * Registers the file-upload connector as a data source type, passing the category, description and
 * title from the connector config to the base type. Its schema is generated from the config
 * class's annotations. Input is matched by the shared file-upload suggestion checker. It adds no
 * extra schema, supplies no initial field mapping and suggests no data source config.
 */
package com.ixsadex.connectors.fileupload;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import javax.inject.Inject;

public class FileUploadDataSourceType extends DataSourceType {

    @Inject
    protected FileUploadDataSourceType() {
        super(FileUploadConnectorConfig.CATEGORY, FileUploadConnectorConfig.DESCRIPTION, FileUploadConnectorConfig.TITLE);
    }

    @Override
    protected void addConnectorSpecificSchema() {

    }

    @Override
    public FieldMappingConfig getInitialFieldMapping() {
        return null;
    }

    /**
     * Builds the schema again from the config class's annotations on every call.
     */
    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(FileUploadConnectorConfig.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        // Delegates entirely to the FILEUPLOAD suggestion checker, so this type and the checker
        // accept exactly the same inputs.
        return Suggester.DataSourceSuggestionChecker.FILEUPLOAD.test(input);
    }

    /**
     * Returns null for every input, so this type never proposes a ready-made data source.
     */
    @Override
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        return null;
    }
}
