/*
 * Persists DataSource items under the "/connectors/datasources" path of the parent ItemStore, and
 * encrypts or decrypts only the properties that the connector's schema marks as encrypted. Both
 * the writer and the reader find the Connector by the datasource's connector name, then its
 * DataSourceType by type. They then walk the object schema stored under the "properties" key with
 * an encrypting or decrypting visitor. getItem turns a deserialization failure into an absent
 * result, so one unreadable entry does not make the lookup throw.
 */
package com.ixsadex.connectors.datasource;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.models.DataSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class DataSourceStore extends ItemStore<DataSource> {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceStore.class);

    @Inject
    public DataSourceStore(CuratorComponent curator,
                           MetricRegistry metrics,
                           ObjectMapper mapper,
                           StringEncryptor encryptor,
                           StringDecryptor decryptor,
                           ConnectorManager connectorManager) {
        // The reader and writer are built once here and share the injected mapper and connector
        // manager; the encryptor goes only to the writer and the decryptor only to the reader.
        super(curator, metrics,
                "/connectors/datasources",
                new DataSourceItemReader(mapper, decryptor, connectorManager),
                new DataSourceItemWriter(mapper, encryptor, connectorManager));
    }

    /**
     * Only ItemDeserializationException is caught; other ItemStoreException subtypes still
     * propagate. An entry whose bytes cannot be read is logged by id and then looks the same as a
     * missing item.
     */
    @Override
    public ItemReadStore.ItemAndVersion<DataSource> getItem(String id) throws ItemStoreException {
        try {
            return super.getItem(id);
        } catch (ItemStoreException.ItemDeserializationException e) {
            LOG.error("Problem deserializing DataSource: " + id);
            return ItemReadStore.ItemAndVersion.absent();
        }
    }

    private static class DataSourceItemWriter implements ItemWriter<DataSource> {

        private final ObjectMapper mapper;
        private final StringEncryptor encryptor;
        private final ConnectorManager connectorManager;

        public DataSourceItemWriter(ObjectMapper mapper,
                                    StringEncryptor encryptor,
                                    ConnectorManager connectorManager) {
            this.mapper = mapper;
            this.encryptor = encryptor;
            this.connectorManager = connectorManager;
        }

        /**
         * Any failure, including a missing connector or type or a schema node that is not an
         * ObjectType, becomes an IOException that names the datasource id, and no bytes are
         * produced.
         */
        @Override
        public byte[] write(DataSource item) throws IOException {
            try {
                DataSource encryptedDataSource = encryptDataSource(item);
                return mapper.writeValueAsBytes(encryptedDataSource);
            } catch (Exception e) {
                throw new IOException("Could not encrypt DataSource: " + item.getId(), e);
            }
        }

        // this uses the schema to selectively encrypt only those properties
        // which were marked as Encrypted in the schema
        DataSource encryptDataSource(DataSource ds) throws Exception {
            // Unlike the reader, an unknown connector is an error here, so a datasource cannot be
            // written unless its connector is registered with the ConnectorManager.
            Connector connector = connectorManager.getConnector(ds.getConnector());
            if (connector != null) {
                DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
                if (dst != null) {
                    // The visitor runs on a DataSource built from the argument, not on the
                    // argument itself, and the serialized result comes from that new object.
                    DataSource copy = new DataSource(ds);
                    SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.EncryptingVisitor(encryptor));
                    // The cast requires the "properties" entry of the type schema to be an
                    // ObjectType; otherwise the ClassCastException is wrapped into an IOException
                    // by write.
                    procesor.acceptProperties(copy.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
                    return copy;
                } else {
                    throw new Exception("Could not load DataSourceType '" + ds.getType() + "' for Connector '" + ds.getConnector() + "'");
                }
            } else {
                throw new Exception("Could not load Connector '" + ds.getConnector() + "'");
            }
        }
    }

    private static class DataSourceItemReader implements ItemReader<DataSource> {

        private final ObjectMapper mapper;
        private final StringDecryptor decryptor;
        private final ConnectorManager connectorManager;

        public DataSourceItemReader(ObjectMapper mapper, StringDecryptor decryptor, ConnectorManager connectorManager) {
            this.mapper = mapper;
            this.decryptor = decryptor;
            this.connectorManager = connectorManager;
        }

        @Override
        public DataSource read(byte[] bytes) throws IOException {
            // readValue runs outside the try, so its failures propagate unchanged; only decryption
            // failures are wrapped with the datasource id.
            DataSource dataSource = mapper.readValue(bytes, DataSource.class);
            try {
                decryptDataSource(dataSource);
                return dataSource;
            } catch (Exception e) {
                throw new IOException("Could not decrypt DataSource: " + dataSource.getId(), e);
            }
        }

        // this uses the schema to selectively restore only those properties
        // which were marked as Encrypted in the schema
        void decryptDataSource(DataSource ds) throws Exception {
            // An unknown connector only logs at debug, listing the registered controller names
            // joined by commas, and the item is returned with its properties left in their stored
            // form.
            Connector connector = connectorManager.getConnector(ds.getConnector());
            if (connector == null) {
                LOG.debug("Could not load Connector '" + ds.getConnector() + "'. Connectors" +
                        " that are available: " + connectorManager.getControllers().keySet().stream().collect(Collectors.joining(",")));
                return;
            }
            DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
            // A known connector with an unknown type is an error, unlike the unknown-connector
            // case; decryption happens in place on the freshly deserialized object.
            if (dst != null) {
                SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.DecryptingVisitor(decryptor));
                procesor.acceptProperties(ds.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
            } else {
                throw new Exception("Could not load DataSourceType '" + ds.getType() + "' for Connector '" + ds.getConnector() + "'");
            }
        }
    }
}
