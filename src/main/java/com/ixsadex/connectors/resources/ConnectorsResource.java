/*
 * Serves the connector REST routes. Each route checks that the named connector, data source, crawl
 * database or table exists, then hands the work to the connector manager or registry. Most calls
 * run inside answer, which turns exceptions into RESTErrors: not-found kinds become 404, job state
 * conflicts 409, validation, I/O and argument errors 400, and everything else 500. The lookup
 * helpers throw their own 404 RESTErrors, and answer passes these through unchanged. Samples are
 * cached per data source id in a shared map, and resource files live in per-connector folders
 * whose paths are checked to stay inside them.
 */
package com.ixsadex.connectors.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.client.resources.ConnectorsClientResource;
import com.ixsadex.common.models.Resource;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DataSourceSampler;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.exception.JobStateNotFoundException;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.manager.ConnectorsMain;
import com.ixsadex.connectors.manager.DefaultConnectorManager;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * The server side of {@link ConnectorsClientResource}: each route calls the connector service
 * core, and the core's errors leave as {@link RESTError}s with their HTTP status. Routes that
 * name no media type answer in JSON.
 */
@Path("/connectors")
@Produces(MediaType.APPLICATION_JSON)
public class ConnectorsResource implements ConnectorsClientResource {

  private static final String DATA_SOURCE_FIELD = "_lw_data_source_s";

  /**
   * Lets a route body throw checked exceptions, which answer then maps to an HTTP status.
   */
  private interface Call<T> {
    T call() throws Exception;
  }

  private final DefaultConnectorManager manager;
  private final ConnectorRegistry registry;
  private final ClientComponent clients;
  /**
   * Holds the last sample for each data source id. It is a concurrent map because several requests
   * can read and write it at once, and only datasourceDocsSample writes to it.
   */
  private final Map<String, List<PipelineDocument>> samples = new ConcurrentHashMap<>();

  @Inject
  public ConnectorsResource(DefaultConnectorManager manager, ConnectorRegistry registry, ClientComponent clients) {
    this.manager = manager;
    this.registry = registry;
    this.clients = clients;
  }

  @Override
  public Set<String> getConnectorTypes0() throws RESTError {
    return getConnectorTypes();
  }

  /**
   * Aborts every job; with initRegistry the connectors are created again from their definitions.
   */
  @Override
  public void reset(boolean initRegistry) throws RESTError {
    answer(() -> {
      registry.abortAllJobs();
      if (initRegistry) {
        // Each connector is built again from its stored config and loader, so it comes back as it
        // was registered.
        for (String name : registry.getConnectors().keySet()) {
          registry.initConnector(registry.getConfig(name), registry.getConnectorLoader(name));
        }
      }
      return null;
    });
  }

  @Override
  public void connectorsShutdown() throws RESTError {
    answer(() -> {
      registry.shutdown();
      return null;
    });
  }

  @Override
  public Set<String> getConnectorTypes() throws RESTError {
    return manager.getConnectorTypes();
  }

  /**
   * Category (the "category" default of a type's schema) to connector to its types, each with its
   * name and title.
   */
  @Override
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError {
    Map<String, Map<String, Collection<Map<String, String>>>> res = new TreeMap<>();
    for (Map.Entry<String, Connector> connector : manager.getControllers().entrySet()) {
      connector.getValue().getDataSourceTypes().forEach((name, type) -> {
        AnyType category = type.getSchema().getProperties().get("category");
        // Types whose schema has no category property, or no default for it, are grouped under the
        // empty-string key.
        String key = category == null || category.getDefaultValue() == null ? "" : category.getDefaultValue().toString();
        // The TreeMaps keep categories and connectors sorted; a connector's types stay in the
        // order its type map gives them, and a missing title becomes "null". Example: type "web"
        // titled "Web" in connector "webconn" with category default "Crawl" gives {"Crawl":
        // {"webconn": [{type: web, title: Web}]}}.
        res.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(connector.getKey(), k -> new ArrayList<>())
            .add(Map.of("type", name, "title", String.valueOf(type.getTitle())));
      });
    }
    return res;
  }

  @Override
  public boolean initConnector(String alias, String className) throws RESTError {
    // The connector is loaded through this class's class loader and the default connector resource
    // folder; the result is true when the manager returns a connector.
    return answer(() -> manager.initConnector(new ConnectorConfig(alias, className),
        new ConnectorLoader(getClass().getClassLoader(), ConnectorsMain.CONNECTORS_RESOURCE_FOLDER)) != null);
  }

  @Override
  public List<String> close(String connector, String collection, boolean dryRun) throws RESTError {
    return answer(() -> manager.close(connector, collection, dryRun));
  }

  @Override
  public Set<String> getConnectorSpecs0(String connector) throws RESTError {
    return getConnectorSchemaTypes(connector);
  }

  @Override
  public Set<String> getConnectorSchemaTypes(String connector) throws RESTError {
    return connector(connector).getDataSourceTypes().keySet();
  }

  @Override
  public ObjectType getConnectorSchemaType(String connector, String type) throws RESTError {
    DataSourceType dsType = connector(connector).getDataSourceTypes().get(type);
    if (dsType == null) {
      throw notFound("Data source type '" + type + "' in connector '" + connector + "' not found.");
    }
    return dsType.getSchema();
  }

  @Override
  public void setClosing(String connector, String collection, boolean close) throws RESTError {
    // Checked outside answer, so an unknown connector gets a 404 before the manager is called.
    connector(connector);
    answer(() -> {
      manager.setClosing(connector, collection, close);
      return null;
    });
  }

  /**
   * Resets the crawl state of the connector's data sources in the collection.
   */
  @Override
  public Map<String, Object> reset(String connector, String collection) throws RESTError {
    connector(connector);
    return answer(() -> manager.resetAll(connector, collection));
  }

  @Override
  public JobStatus startJob(String id) throws RESTError {
    // A missing data source is reported as 404 before the manager tries to start a job.
    dataSource(id);
    return answer(() -> JobStatus.fromMap(manager.startJob(id)));
  }

  @Override
  public List<JobStatus> listJobs(String connector) throws RESTError {
    // each listed job's status as its own route answers it, which a status rebuilt from its map is not
    List<JobStatus> statuses = new ArrayList<>();
    for (Map<String, Object> job : answer(() -> manager.listJobs(connector))) {
      // Each job gets its own getJobStatus call, so a job whose status has disappeared makes the
      // whole list fail with 404.
      statuses.add(getJobStatus(String.valueOf(job.get(JobStatus.DATASOURCE_ID))));
    }
    return statuses;
  }

  @Override
  public JobStatus getJobStatus(String id) throws RESTError {
    JobStatus status = answer(() -> manager.getStatus(id));
    // The manager returns null rather than throwing when there is no status, and that null becomes
    // a 404.
    if (status == null) {
      throw notFound("No job of data source '" + id + "' has run.");
    }
    return status;
  }

  @Override
  public Map<String, Object> getPipelineStats(String id) throws RESTError {
    return answer(() -> manager.getPipelineStats(id));
  }

  /**
   * False when no connector holds a job of that id.
   */
  @Override
  public boolean stopJob(String id, boolean abort, long waitTime) throws RESTError {
    // This check runs outside answer, so an id that no connector knows returns false instead of an
    // error.
    if (manager.getControllers().values().stream().noneMatch(c -> c.jobExists(id))) {
      return false;
    }
    return answer(() -> manager.stopJob(id, abort, waitTime));
  }

  @Override
  public List<com.ixsadex.connectors.Error> finishAllJobs(String connector, String collection, boolean abort,
      long waitTime) throws RESTError {
    return manager.finishAllJobs(connector, collection, abort, waitTime);
  }

  @Override
  public DataSource addDataSource(DataSource datasource) throws RESTError {
    return answer(() -> manager.addDataSource(datasource, true));
  }

  @Override
  public DataSource getDataSource(String dataSourceId) throws RESTError {
    return dataSource(dataSourceId);
  }

  @Override
  public List<DataSource> getDataSources(String collection) throws RESTError {
    // A null collection lists the data sources of every collection.
    return answer(() -> collection == null ? manager.getDataSources() : manager.getDataSources(collection));
  }

  @Override
  public void removeDataSource(String dataSourceId, boolean force, boolean remove_output) throws RESTError {
    dataSource(dataSourceId);
    answer(() -> {
      if (remove_output) {
        manager.deleteOutputData(dataSourceId);
      }
      manager.removeDataSource(dataSourceId, force);
      return null;
    });
  }

  /**
   * The documents of a short run of a copy of the data source; the last sample of a data source is
   * returned again unless refresh is set. Field values are cut to maxFieldLength characters.
   */
  @Override
  public List<PipelineDocument> datasourceDocsSample(String dataSourceId, Integer limit, Integer wait,
      Boolean refresh, Integer maxFieldLength, Boolean excludeBinaryFields) throws RESTError {
    DataSource ds = dataSource(dataSourceId);
    List<PipelineDocument> docs = samples.get(dataSourceId);
    // A cached sample is reused for any later call, even one with a different limit or wait; the
    // sampler runs only on first use or when refresh is true.
    if (docs == null || Boolean.TRUE.equals(refresh)) {
      docs = answer(() -> new DataSourceSampler(manager, registry, ds).sample(limit, wait));
      samples.put(dataSourceId, docs);
    }
    // Each call returns new document copies, so trimming and exclusion leave the cached documents
    // as they were.
    List<PipelineDocument> res = new ArrayList<>();
    for (PipelineDocument doc : docs) {
      PipelineDocument copy = new PipelineDocument(doc.getId());
      copy.getCommands().addAll(doc.getCommands());
      // With excludeBinaryFields true, the document content is left out along with the byte-array
      // field values below.
      if (!Boolean.TRUE.equals(excludeBinaryFields)) {
        copy.setContent(doc.getContent());
      }
      for (List<PipelineField> values : doc.getFields().values()) {
        for (PipelineField field : values) {
          Object value = field.getValue();
          if (value instanceof byte[] && Boolean.TRUE.equals(excludeBinaryFields)) {
            continue;
          }
          // Only string values are cut: with maxFieldLength 5, "abcdefgh" becomes "abcde". Values
          // of other types, and any value when maxFieldLength is null, pass through whole.
          if (value instanceof String && maxFieldLength != null && ((String) value).length() > maxFieldLength) {
            value = ((String) value).substring(0, maxFieldLength);
          }
          // Each value is added on its own under its field name, so multi-valued fields keep all
          // their values.
          copy.addField(field.getName(), value);
        }
      }
      res.add(copy);
    }
    return res;
  }

  /**
   * A sample run through the index pipeline (the data source's, unless one is named) without
   * indexing it.
   */
  @Override
  public IndexPipelineClientResource.IndexPipelineDebugResponse datasourceDocsSamplePipelineDebug(
      String dataSourceId, Integer limit, Integer wait, Boolean refresh, Integer maxFieldLength,
      Boolean excludeBinaryFields, String pipeline, RequestParams requestParams) throws RESTError {
    DataSource ds = dataSource(dataSourceId);
    // Goes through the sample route, so the pipeline sees the same cached, trimmed documents.
    List<PipelineDocument> docs =
        datasourceDocsSample(dataSourceId, limit, wait, refresh, maxFieldLength, excludeBinaryFields);
    // Only documents without commands are sent to the debug call.
    return answer(() -> clients.getResourceClient(IndexPipelineClientResource.class).get()
        .debug(pipeline != null ? pipeline : ds.getPipeline(), ds.getCollection(), requestParams.getParams(),
            docs.stream().filter(doc -> doc.getCommands().isEmpty()).collect(Collectors.toList())));
  }

  @Override
  public List<String> removeDataSources(String collection, boolean force, boolean remove_output) throws RESTError {
    return answer(() -> {
      // Every data source's output is deleted first; a failure stops the route before any data
      // source is removed.
      if (remove_output) {
        for (DataSource ds : manager.getDataSources(collection)) {
          manager.deleteOutputData(ds.getId());
        }
      }
      return manager.removeDataSources(collection, force);
    });
  }

  @Override
  public boolean updateDataSource(String dataSourceId, DataSource datasource) throws RESTError {
    // A body without an id takes the id from the path; a body with a different id is refused with
    // 400 before the data source is looked up.
    if (datasource.getId() == null) {
      datasource.setId(dataSourceId);
    } else if (!datasource.getId().equals(dataSourceId)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
          new IllegalArgumentException("Data source id '" + datasource.getId() + "' is not '" + dataSourceId + "'."));
    }
    // Only existing data sources can be updated; an unknown id gives 404.
    dataSource(dataSourceId);
    return answer(() -> manager.updateDataSource(datasource, true));
  }

  @Override
  public void deleteOutputData(String dataSourceId) throws RESTError {
    dataSource(dataSourceId);
    answer(() -> {
      manager.deleteOutputData(dataSourceId);
      return null;
    });
  }

  @Override
  public Map<String, Object> getDb(String dataSourceId) throws RESTError {
    // db checks both the data source and its crawl database, and answer passes on its 404
    // RESTErrors unchanged.
    return answer(() -> db(dataSourceId).getStats());
  }

  /**
   * Resets the data source: its crawl database is dropped, and with remove_output its documents
   * are deleted.
   */
  @Override
  public void dropDb(String dataSourceId, boolean remove_output) throws RESTError {
    dataSource(dataSourceId);
    answer(() -> {
      manager.reset(null, null, dataSourceId);
      if (remove_output) {
        manager.deleteOutputData(dataSourceId);
      }
      return null;
    });
  }

  @Override
  public Map<String, Object> getTableStats(String dataSourceId, String table) throws RESTError {
    // The two-argument db also checks that the table exists, so an unknown table gives 404.
    return answer(() -> db(dataSourceId, table).getTableStats(table));
  }

  @Override
  public boolean dropTable(String dataSourceId, String table) throws RESTError {
    return answer(() -> db(dataSourceId, table).dropTable(table));
  }

  /**
   * Up to rows item ids of the table, from the one named by start; "next" names the item that the
   * next page starts at.
   */
  @Override
  public Map<String, Object> getItems(String dataSourceId, String table, String continuation, int rows)
      throws RESTError {
    // Zero or negative rows fall back to pages of 10.
    int pageSize = rows > 0 ? rows : 10;
    List<String> ids = new ArrayList<>();
    answer(() -> {
      db(dataSourceId, table).visit(table, new DbVisitor() {
        @Override
        public String getStartKey() {
          return continuation;
        }

        @Override
        public long getRows() {
          // One key beyond the page is read, so the first key of the next page is known without a
          // second read. Example: rows 3 and keys a, b, c, d, e from the start key give items [a,
          // b, c] and next d.
          return pageSize + 1;
        }

        @Override
        public void visit(String key, Object value) {
          ids.add(key);
        }
      });
      return null;
    });
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("items", ids.subList(0, Math.min(pageSize, ids.size())));
    // next is null when no more than pageSize keys were read, which marks the last page.
    res.put("next", ids.size() > pageSize ? ids.get(pageSize) : null);
    return res;
  }

  @Override
  public Object getItem(String dataSourceId, String table, String item) throws RESTError {
    Object value = answer(() -> db(dataSourceId, table).getItem(table, item));
    // A null value means the item does not exist, and that becomes a 404.
    if (value == null) {
      throw notFound("Item '" + item + "' not found in table '" + table + "'.");
    }
    return value;
  }

  /**
   * Removes the item in a batch of its own, refused while a job updates the database.
   */
  @Override
  public void deleteItem(String dataSourceId, String table, String item) throws RESTError {
    Object removed = answer(() -> {
      ConnectorDb db = db(dataSourceId, table);
      // The batch id comes from the item name: item "x" gives "delete-x".
      String batchId = "delete-" + item;
      db.beginUpdates(batchId);
      try {
        return db.removeItem(table, item);
      } finally {
        db.commitUpdates(batchId);
      }
    });
    // A null from removeItem counts as nothing removed and gives 404, but only after the batch has
    // been committed.
    if (removed == null) {
      throw notFound("Item '" + item + "' not found in table '" + table + "'.");
    }
  }

  @Override
  public DataSource validateDataSource(boolean removeUnknownProperties, boolean verifyAccess, DataSource dataSource)
      throws RESTError {
    return answer(() -> manager.validateDataSource(dataSource, removeUnknownProperties, verifyAccess));
  }

  @Override
  public List<Map<String, Object>> getHistory(boolean cumulative, String id) throws RESTError {
    // The cumulative history is one entry wrapped in a list, so both forms share the same return
    // type.
    return cumulative ? List.of(manager.getCumulativeHistory(id)) : manager.getHistory(id);
  }

  @Override
  public void removeHistory(String id) throws RESTError {
    manager.removeHistory(id);
  }

  @Override
  public List<Resource> listResources(String connectorType, String parent, String id) throws RESTError {
    // Only regular files are listed, not subfolders. If the folder does not exist, listFiles
    // returns null and the result is an empty list.
    File[] files = resourceFolder(connectorType, parent, id).listFiles(File::isFile);
    List<Resource> res = new ArrayList<>();
    if (files != null) {
      for (File file : files) {
        res.add(new Resource(file.getName(), connectorType, parent, id, file.length(), file.lastModified()));
      }
    }
    return res;
  }

  /**
   * Stores the first part of the form under the resource's name.
   */
  @Override
  public void uploadResource(String connectorType, String resourceName, String parent, String id,
      FormDataMultiPart data) throws RESTError {
    File folder = resourceFolder(connectorType, parent, id);
    // Parts from all form fields are flattened into one list, and only the content of the first is
    // stored.
    List<FormDataBodyPart> parts = data == null ? List.of()
        : data.getFields().values().stream().flatMap(List::stream).collect(Collectors.toList());
    if (parts.isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
          new IllegalArgumentException("No content for resource '" + resourceName + "'."));
    }
    answer(() -> {
      // Creating the folder tree first lets the first upload to a new collection or id folder
      // succeed.
      Files.createDirectories(folder.toPath());
      try (InputStream in = parts.get(0).getValueAs(InputStream.class)) {
        // within refuses a resource name that resolves outside the folder, such as "../x"; an
        // existing file with the same name is replaced.
        Files.copy(in, within(folder, new File(folder, resourceName)).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return null;
    });
  }

  @Override
  public void deleteResource(String connectorType, String resourceName, String parent, String id) throws RESTError {
    // resource already gives 404 for a missing file; a file that exists but cannot be deleted also
    // gets a 404 here.
    if (!resource(connectorType, resourceName, parent, id).delete()) {
      throw notFound("Resource '" + resourceName + "' could not be deleted.");
    }
  }

  @Override
  public InputStream openResource(String connectorType, String resourceName, String parent, String id)
      throws RESTError {
    File file = resource(connectorType, resourceName, parent, id);
    // The stream is returned unread, and whoever receives it must close it; a file that cannot be
    // opened throws an IOException, which answer maps to 400.
    return answer(() -> new FileInputStream(file));
  }

  /**
   * The filter of the first data source of the collection whose connector builds one; null when
   * none does.
   */
  @Override
  public SecurityFilter buildSecurityFilter(String collection, String username) throws RESTError {
    return answer(() -> {
      // Data sources are tried in the order the manager lists them; the first non-null filter is
      // returned and the remaining ones are never asked.
      for (DataSource ds : manager.getDataSources(collection)) {
        SecurityFilter filter = manager.buildSecurityFilter(ds, new Subject(username));
        if (filter != null) {
          return filter;
        }
      }
      return null;
    });
  }

  /**
   * The number of data sources of each connector.
   */
  @Override
  public Map<String, Long> getUsageNumbers() throws RESTError {
    List<DataSource> dataSources = answer(manager::getDataSources);
    // Each key is a connector name with the count suffix appended, and a TreeMap keeps the keys
    // sorted. Two data sources of connector "web" give one key, "web" plus the suffix, with the
    // value 2.
    return dataSources.stream().collect(Collectors.groupingBy(
        ds -> ds.getConnector() + ClassicConnectorsConstants.METRICS_CONNECTOR_DS_COUNT_SUFFIX, TreeMap::new,
        Collectors.counting()));
  }

  private Connector connector(String name) throws RESTError {
    // Lookup helpers throw 404 directly instead of going through answer.
    Connector connector = manager.getConnector(name);
    if (connector == null) {
      throw notFound("Connector '" + name + "' not found.");
    }
    return connector;
  }

  private DataSource dataSource(String id) throws RESTError {
    // The lookup runs in answer so that manager errors map to a status, while a null result
    // becomes a 404 here.
    DataSource ds = answer(() -> manager.getDataSource(id));
    if (ds == null) {
      throw notFound("Data source '" + id + "' not found.");
    }
    return ds;
  }

  private ConnectorDb db(String dataSourceId) throws Exception {
    // The data source is checked first, so an unknown id and a data source without a database get
    // different 404 messages.
    dataSource(dataSourceId);
    ConnectorDb db = manager.getConnectorDb(dataSourceId);
    if (db == null) {
      throw notFound("Data source '" + dataSourceId + "' has no crawl database.");
    }
    return db;
  }

  private ConnectorDb db(String dataSourceId, String table) throws Exception {
    ConnectorDb db = db(dataSourceId);
    if (!db.hasTable(table)) {
      throw notFound("Table '" + table + "' not found.");
    }
    return db;
  }

  private File resourceFolder(String connectorType, String collection, String id) throws RESTError {
    connector(connectorType);
    // The folder is named after the connector type under the registry's resource dir; the
    // collection and id folders below it are optional.
    File folder = new File(registry.getConnectorsResourceDir(), connectorType);
    File base = folder;
    // An id folder is used only together with a collection; without a collection, the id is
    // ignored.
    if (collection != null) {
      // Both checks compare against the connector folder, so a collection or id such as ".." that
      // climbs out of it is refused with 400.
      folder = within(base, new File(folder, collection));
      if (id != null) {
        folder = within(base, new File(folder, id));
      }
    }
    return folder;
  }

  private File resource(String connectorType, String resourceName, String collection, String id) throws RESTError {
    File folder = resourceFolder(connectorType, collection, id);
    File file = within(folder, new File(folder, resourceName));
    if (!file.isFile()) {
      throw notFound("Resource '" + resourceName + "' not found.");
    }
    return file;
  }

  private static File within(File base, File file) throws RESTError {
    try {
      // Canonical paths resolve "..", so "/r/web/../x" is not inside "/r/web". The added separator
      // keeps "/r/web2" from passing as inside "/r/web", and the base folder itself does not count
      // as inside.
      if (file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
        return file;
      }
    } catch (IOException e) {
      // A path that cannot be resolved is treated as a bad request.
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e);
    }
    throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
        new IllegalArgumentException("Path '" + file.getName() + "' is outside its folder."));
  }

  private static RESTError notFound(String message) {
    return new RESTError(Response.Status.NOT_FOUND, Errors.General, new NoSuchElementException(message));
  }

  /**
   * The RESTError clause comes first, so the lookup helpers' 404s pass through unchanged. The
   * final clause maps anything not listed, runtime exceptions included, to 500; for example, an
   * IllegalStateException becomes 409 and a FileNotFoundException, being an IOException, becomes
   * 400.
   */
  private static <T> T answer(Call<T> call) throws RESTError {
    try {
      return call.call();
    } catch (RESTError e) {
      throw e;
    } catch (JobStateNotFoundException | NoSuchElementException e) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, e);
    } catch (JobStateException | IllegalStateException e) {
      throw new RESTError(Response.Status.CONFLICT, Errors.General, e);
    } catch (DatasourceValidationException | IOException | IllegalArgumentException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }
}
