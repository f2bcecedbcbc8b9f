/*
 * Stores DataSource items under "/connectors/datasources" through the ItemStore base, and encrypts
 * or decrypts secret properties as items are written or read. The writer and the reader both look
 * up the item's connector and type in ConnectorsRegistryMap, then take the "properties" object
 * schema from the type. They walk that schema recursively: string fields marked encrypted are
 * converted, and nested object fields are copied into a new map before the walk goes into them. An
 * unknown connector or type, or any failure while converting, ends as an IOException, so an item
 * can only be written or read while its connector is registered.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class DataSourceStore extends ItemStore<DataSource> {

  @Inject
  public DataSourceStore(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper, StringEncryptor encryptor, StringDecryptor decryptor, ConnectorsRegistryMap connectorMap) {
    super(curator, metrics, "/connectors/datasources", new DataSourceItemReader(mapper, decryptor, connectorMap), new DataSourceItemWriter(mapper, encryptor, connectorMap));
  }

  private static class DataSourceItemWriter implements ItemWriter<DataSource> {
    private final ObjectMapper mapper;
    private final StringEncryptor encryptor;
    private final ConnectorsRegistryMap connectorMap;

    public DataSourceItemWriter(ObjectMapper mapper, StringEncryptor encryptor, ConnectorsRegistryMap connectorMap) {
      this.mapper = mapper;
      this.encryptor = encryptor;
      this.connectorMap = connectorMap;
    }

    @Override
    public byte[] write(DataSource item) throws IOException {
      try {
        DataSource encryptedDataSource = encryptDataSource(item);
        return mapper.writeValueAsBytes(encryptedDataSource);
      } catch (Exception e) {
        throw new IOException("Could not encrypt DataSource: " + item.getId(), e);
      }
    }

    DataSource encryptDataSource(DataSource ds) throws Exception {
      Connector connector = connectorMap.get(ds.getConnector());
      if (connector != null) {
        DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
        if (dst != null) {
          // The encrypted values are put into this copy's property map, so they are what gets
          // serialized.
          DataSource copy = new DataSource(ds);
          // The schema entry "properties" must be an ObjectType. If it is null, the recursive walk
          // throws NullPointerException, which write wraps as an IOException.
          encryptDataSource(copy.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
          return copy;
        } else {
          throw new Exception("Could not load DataSourceType '"+ds.getType()+"' for Connector '"+ds.getConnector()+"'");
        }
      } else {
        throw new Exception("Could not load Connector '"+ds.getConnector()+"'");
      }
    }

    /**
     * The walk goes over the schema's keys, not the data's keys. Data keys that are not in the
     * schema stay as they are. An object field is entered only when its value is a Map; any other
     * value is left unchanged.
     */
    void encryptDataSource(Map<String, Object> properties, ObjectType schema) throws Exception {
      for (Map.Entry<String, AnyType> property : schema.getProperties().entrySet()) {
        AnyType propertySchema = property.getValue();

        if (propertySchema instanceof StringType && ((StringType) propertySchema).isEncrypted()) {
          properties.put(property.getKey(), encryptor.encrypt((String) properties.get(property.getKey())));
        }

        if (propertySchema instanceof ObjectType) {
          Object objectProperties = properties.get(property.getKey());
          if (objectProperties != null && objectProperties instanceof Map) {
            // copy the nested properties before modifying them
            Map<String, Object> objectPropertiesMap = new HashMap<>();
            objectPropertiesMap.putAll((Map) objectProperties);
            encryptDataSource(objectPropertiesMap, (ObjectType) propertySchema);

            properties.put(property.getKey(), objectPropertiesMap);
          }
        }
      }
    }
  }

  private static class DataSourceItemReader implements ItemReader<DataSource> {
    private final ObjectMapper mapper;
    private final StringDecryptor decryptor;
    private final ConnectorsRegistryMap connectorMap;

    public DataSourceItemReader(ObjectMapper mapper, StringDecryptor decryptor, ConnectorsRegistryMap connectorMap) {
      this.mapper = mapper;
      this.decryptor = decryptor;
      this.connectorMap = connectorMap;
    }

    @Override
    public DataSource read(byte[] bytes) throws IOException {
      // Deserializes first and then decrypts that fresh object in place. No copy is needed because
      // nothing else holds this object.
      DataSource dataSource = mapper.readValue(bytes, DataSource.class);
      try {
        decryptDataSource(dataSource);
        return dataSource;
      } catch (Exception e) {
        throw new IOException("Could not decrypt DataSource: " + dataSource.getId());
      }
    }

    void decryptDataSource(DataSource ds) throws Exception {
      Connector connector = connectorMap.get(ds.getConnector());
      if (connector != null) {
        DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
        if (dst != null) {
          decryptDataSource(ds.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
        } else {
          throw new Exception("Could not load DataSourceType '"+ds.getType()+"' for Connector '"+ds.getConnector()+"'");
        }
      } else {
        throw new Exception("Could not load Connector '"+ds.getConnector()+"'");
      }
    }

    /**
     * This mirrors the writer's walk, with decrypt in place of encrypt, so each field marked
     * encrypted in the schema is turned back into plain text.
     */
    void decryptDataSource(Map<String, Object> properties, ObjectType schema) throws Exception {
      for (Map.Entry<String, AnyType> property : schema.getProperties().entrySet()) {
        AnyType propertySchema = property.getValue();

        if (propertySchema instanceof StringType && ((StringType) propertySchema).isEncrypted()) {
          properties.put(property.getKey(), decryptor.decrypt((String) properties.get(property.getKey())));
        }

        if (propertySchema instanceof ObjectType) {
          Object objectProperties = properties.get(property.getKey());
          if (objectProperties != null && objectProperties instanceof Map) {
            // copy the nested properties before modifying them
            Map<String, Object> objectPropertiesMap = new HashMap<>();
            objectPropertiesMap.putAll((Map) objectProperties);
            decryptDataSource(objectPropertiesMap, (ObjectType) propertySchema);

            properties.put(property.getKey(), objectPropertiesMap);
          }
        }
      }
    }
  }
}
