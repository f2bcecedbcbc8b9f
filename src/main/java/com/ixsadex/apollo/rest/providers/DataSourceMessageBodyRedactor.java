/*
 * Redacts the properties of a DataSource before it is written out. It looks up the entity's
 * connector in the registry, then the data source type under the entity's type, and takes the
 * "properties" sub-schema from that type's schema. That sub-schema and the entity's properties map
 * go to the inherited redacting processor. If either the connector or the type is missing, it logs
 * an error and returns with the entity unchanged.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceMessageBodyRedactor extends DefaultMessageBodyRedactor<DataSource> {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceMessageBodyRedactor.class);

    private final ConnectorRegistry connectorRegistry;

    @Inject
    public DataSourceMessageBodyRedactor(ConnectorRegistry connectorRegistry) {
        super(DataSource.class);
        this.connectorRegistry = connectorRegistry;
    }

    @Override
    public void redactEntity(DataSource entity) {
        Connector connector = connectorRegistry.get(entity.getConnector());
        if (connector == null) {
            LOG.error("Connector type '" + entity.getConnector() + "' not present. Cannot redact values");
            return;
        }
        DataSourceType dataSourceType = connector.getDataSourceTypes().get(entity.getType());
        if (dataSourceType == null) {
            LOG.error("Data source type '" + entity.getType() + "' not present. Cannot redact values");
            return;
        }
        ObjectType dataSourceSchema = dataSourceType.getSchema();
        // The cast assumes the type schema's "properties" entry is an ObjectType; any other schema
        // type there throws ClassCastException.
        ObjectType propertiesSchema =
          (ObjectType) dataSourceSchema.getProperties().get("properties");
        getRedactingProcessor().acceptProperties(entity.getProperties(), propertiesSchema);
    }
}
