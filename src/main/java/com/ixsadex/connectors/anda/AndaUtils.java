/*
 * Builds a crawler CrawlConfig from a data source and its AndaType. It sets the ids, a filesystem
 * container, a crawl-db store chosen by the crawlDBType property, the fetcher and the emitter. It
 * then copies each property name the type exposes, plus the type's static properties, into the
 * global, fetcher or fetcher-filesystem section according to its prefix. The job overload also
 * attaches the job to the emitter config and validates the result. The path helpers place data
 * under CONNECTORS_DATA_DIR/<kind>/<connector>/<id>, and array-typed values are normalized by
 * convert.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.impl.FSCrawlerContainer;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.WriteableFS;
import crawler.common.filesystem.impl.LocalFS;
import crawler.common.filesystem.impl.RAMStoreLocalFS;
import crawler.crawldb.impl.MapDBStore;
import crawler.crawldb.impl.RAMStore;
import crawler.emit.ConnectorsEmitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaUtils {

  public static final String ANDA_USER_AGENT_STRING =
      "Mozilla/5.0 (compatible; IxsaDex-Anda/4.0)";
  private static final Logger LOG = LoggerFactory.getLogger(AndaUtils.class);
  private static final String SOLR_CRAWLDB_COLLECTION_PREFIX = "crawldb_";

  /**
   * Builds and validates the crawl configuration for a connector job.
   */
  public static CrawlConfig initConfig(final ConnectorJob job) throws ConnectorException {
    final CrawlConfig config;
    try {
      config =
          initConfig(job.getDataSource(),
              (AndaType) job.getConnector().getDataSourceTypes()
                  .get(job.getDataSource().getType()));
      // Stores the job as "connector_job" under the first emitter key; the DataSource overload has
      // already set the emitters.
      config.set(config.getEmitterConfigKeys().get(0), "connector_job", job);
    } catch (CrawlConfigException | ComponentInitException e) {
      throw new ConnectorException("Failed to initialize configuration", e);
    }

    // Only this overload validates; callers of the DataSource overload, such as AndaType.validate,
    // call validateAllConfig themselves.
    try {
      config.validateAllConfig();
    } catch (CrawlConfigException e) {
      throw new ConnectorException("Configuration validation failure", e);
    }

    return config;
  }

  /**
   * Builds the crawl configuration of a data source from its properties and its type.
   */
  public static CrawlConfig initConfig(final DataSource ds, final AndaType type)
      throws CrawlConfigException, ComponentInitException {
    // The schema's "properties" entry is cast to ObjectType; it is used below to find which
    // property names are ArrayType.
    final ObjectType schema =
        (ObjectType) type.getSchema().getProperties().get("properties");
    final CrawlConfig config = new CrawlConfig(ds.getId(), schema);

    config.setCollectionId(ds.getCollection());
    config.setParserId(ds.getParserId());
    config.setPipelineId(ds.getPipeline());
    config.setConnectorType(ds.getType());

    // The container root is the parent of getContainerPath, that is
    // CONNECTORS_DATA_DIR/container/<connector>, shared by every data source of that connector.
    config.setContainer(new FSCrawlerContainer((WriteableFS) FSFactory
        .getFS(LocalFS.class.getName(), null), config, getContainerPath(ds).getParentFile()
        .getAbsolutePath()));

    // configure crawler
    config.setCrawlController(type.getCrawlControllerClassName());

    final String crawlDBType =
        (String) ds.getProperty(AndaType.CRAWLDB_TYPE_PROP);

    // A missing crawlDBType or "in-memory" selects RAMStore over RAMStoreLocalFS. Any other
    // string, including "on-disk", selects MapDBStore. Both stores get the per-id crawl-db
    // directory.
    if (null == crawlDBType
        || crawlDBType.equals(AndaType.CrawlDBType.IN_MEMORY.getType())) {
      // This is an in-memory crawldb
      config.setCrawlDBStore(RAMStore.class.getName());
      config.setMap(config.getCrawlDBStoreConfigKey(), "fs",
          Collections.singletonMap("class", RAMStoreLocalFS.class.getName()));
      config.set(config.getCrawlDBStoreConfigKey(), "directory",
          getCrawlDBPath(ds).getAbsolutePath());
    } else {
      config.setCrawlDBStore(MapDBStore.class.getName());
      config.set(config.getCrawlDBStoreConfigKey(), "directory",
          getCrawlDBPath(ds).getAbsolutePath());
    }

    config.setFetcher(type.getFetcherClass().getName());
    config.setEmitters(ConnectorsEmitter.class.getName());

    // The HashSet collapses names that appear in more than one group and makes the iteration order
    // unspecified.
    final Set<String> propNames =
        new HashSet<String>(type.getAndaPropertyNames());

    final Map<String, Object> staticProps =
        new HashMap<String, Object>(type.getGlobalStaticProperties());
    // Fetcher static keys get the "f." prefix so that the routing loop below sends them to the
    // fetcher section.
    for (Map.Entry<String, Object> fsp : type
        .getFetcherStaticProperties().entrySet()) {
      staticProps.put(AndaType.FETCHER_PREFIX + fsp.getKey(), fsp.getValue());
    }

    propNames.addAll(staticProps.keySet());
    final Map<String, Object> fsConfigMap = new HashMap<String, Object>();

    for (String propName : propNames) {
      // A static value wins over the data source's value for the same name. Names with no value in
      // either place are skipped.
      Object o =
          (staticProps.containsKey(propName) ? staticProps.get(propName) : ds
              .getProperty(propName));
      if (null == o) {
        continue;
      }

      if (schema.getProperties().get(propName) instanceof ArrayType) {
        o = convert(o);
      }

      // "f.fs." must be tested before "f.", because it also starts with "f.". For example,
      // "f.fs.root" becomes key "root" in the fs map, and "f.maxSize" becomes fetcher key
      // "maxSize".
      if (propName.startsWith(AndaType.FETCHER_FS_PREFIX)) {
        propName = propName.substring(AndaType.FETCHER_FS_PREFIX.length());
        fsConfigMap.put(propName, o);
      } else if (propName.startsWith(AndaType.FETCHER_PREFIX)) {
        propName = propName.substring(AndaType.FETCHER_PREFIX.length());
        config.set(config.getFetcherConfigKey(), propName, o);
      } else if (propName.equals(AndaType.CRAWLDB_TYPE_PROP)) {
        /*
         * This is a connectors-only property. Do not set
         */
      } else {
        config.set(config.getGlobalConfigKey(), propName, o);
      }
    }

    // The fs map is set only when some "f.fs." property had a value, so no empty fs entry is
    // written.
    if (!fsConfigMap.isEmpty()) {
      config.setMap(config.getFetcherConfigKey(), "fs", fsConfigMap);
    }

    return config;
  }

  /**
   * For example, connector "web" with id "ds1" resolves to CONNECTORS_DATA_DIR/crawldb/web/ds1.
   */
  public static File getCrawlDBPath(final DataSource ds) {
    return new File(getBasePath(ds, "crawldb").getAbsolutePath() + File.separator + ds.getId());
  }

  public static File getContainerPath(final DataSource ds) {
    return new File(getBasePath(ds, "container").getAbsolutePath() + File.separator + ds.getId());
  }

  public static File getBasePath(final DataSource ds, final String parent) {
    return new File(
        ClassicConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + parent + File.separator
            + ds.getConnector());
  }

  /**
   * Normalizes a property value to an array. A List is used as is and an array is copied. A string
   * with more than one line is split on \n or \r\n, each line is trimmed and blank lines are
   * dropped, so "a\n\n b" gives ["a","b"]. A single-line string or any other object becomes a
   * one-element list, untrimmed.
   */
  @SuppressWarnings("unchecked")
  private static Object[] convert(final Object value) {
    final List<Object> list;
    if (value instanceof List) {
      list = (List<Object>) value;
    } else if (value.getClass().isArray()) {
      list = new ArrayList<>(Arrays.asList((Object[]) value));
    } else {
      list = new ArrayList<>();
      // convert each line to a value
      if (value instanceof String) {
        if (value.toString().split("\\r?\\n") != null && value.toString().split("\\r?\\n").length > 1) {
          String[] lines = value.toString().split("\\r?\\n");
          for (String line : lines) {
            if (!line.trim().isEmpty()) {
              list.add(line.trim());
            }
          }
        } else {
          list.add(value);
        }
      } else {
        list.add(value);
      }
    }

    final List<Object> result = new ArrayList<Object>();
    // Null elements are dropped. Map elements are kept as objects and everything else becomes its
    // String.valueOf. A Map[] is returned once any Map is seen; otherwise a String[] is returned.
    boolean isMap = false;
    for (final Object val : list) {
      if (val == null) {
        continue;
      }
      if (val instanceof Map) {
        isMap = true;
        result.add(val);
      } else {
        result.add(String.valueOf(val));
      }
    }

    return (isMap ? result.toArray(new Map[result.size()]) : result
        .toArray(new String[result.size()]));
  }


}
