package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.dih.driver.DriverContext;
import com.ixsadex.connectors.dih.driver.JDBCDriverSource;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.handler.dataimport.Context;
import org.apache.solr.handler.dataimport.ContextImpl;
import org.apache.solr.handler.dataimport.EventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a data source's imports through Solr's data import handler, in an embedded Solr of its own
 * under the data source's folder (see {@link DIHConfigurationManager}). The import's documents go to
 * the job registered for the batch id in {@link #JOBS}, through {@link DIHUpdateRequestProcessorFactory}.
 */
public class DIHImporter {

  private static final Logger LOG = LoggerFactory.getLogger(DIHImporter.class);

  /**
   * The named class is built through its no-argument constructor, and that constructor must be
   * reachable by reflection.
   */
  public static final String DATA_CONFIG_XML_PROVIDER_CLASS = "dih_data_config_xml_provider_class";

  /**
   * The running jobs, by batch id.
   */
  static final Map<String, ConnectorJob> JOBS = new ConcurrentHashMap<>();
  /**
   * The exception that ended the last import of each data source, by data source id.
   */
  private static final Map<String, String> ERRORS = new ConcurrentHashMap<>();

  private final File dir;
  private final String dsId;
  private final String batchId;
  private final DIHConfigurationManager configs;
  private CoreContainer container;
  private EmbeddedSolrServer solr;

  /**
   * @param dsDir the data source's folder, named by its id
   * @param batchId the batch of the job that takes the documents; null to drop them
   */
  public DIHImporter(String dsDir, String batchId) {
    this.dir = new File(dsDir);
    // The folder name serves as the core name, the handler suffix (/dataimport_<id>) and the
    // ERRORS key, so all three must agree.
    this.dsId = dir.getName();
    this.batchId = batchId;
    this.configs = new DIHConfigurationManager(dir);
  }

  public void init() throws IOException {
    configs.writeSolrConfigs(dsId);
  }

  /**
   * Copies the drivers into the embedded Solr's lib folder, where they are not there yet with the
   * same length.
   */
  public void copyJdbcJars(JDBCDriverSource driverSource, String collection) throws IOException {
    for (DriverContext driver : driverSource.getAll(collection)) {
      // Only the file name of the driver is kept, so "drivers/x.jar" is stored as lib/x.jar.
      File jar = new File(configs.getLibDir(), new File(driver.getName()).getName());
      // A missing jar has length 0, so it is copied unless the driver is empty as well. A jar of
      // equal length is kept even if its content differs.
      if (jar.length() != driver.getLength()) {
        try (InputStream in = driver.getInputStream()) {
          Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Writes the import's data-config.xml: the one of the provider class that the data source names,
   * or else a JDBC import of its statements.
   */
  public void generateDihConfigs(DataSource ds) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    String provider = ds.getString(DATA_CONFIG_XML_PROVIDER_CLASS, null);
    doc.appendChild(provider == null ? jdbcDataConfig(doc, ds)
        : ((DIHDataConfigXmlProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
            .getDataConfigElement(doc, ds));
    ((Element) doc.getElementsByTagName("document").item(0)).setAttribute("onError", ErrorListener.class.getName());
    TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(doc), new StreamResult(new File(configs.getConfDir(), DIHConfigurationManager.DATA_CONFIG)));
  }

  /**
   * The JDBC data source and a root entity of the select statement, with the delta queries and the
   * nested queries as child entities. A "$" in the delta query stands for the time of the last
   * import, in the delta import query and the nested queries for the row's primary key.
   */
  @SuppressWarnings("unchecked")
  private static Element jdbcDataConfig(Document doc, DataSource ds) {
    Element config = doc.createElement("dataConfig");
    Element source = append(config, "dataSource");
    source.setAttribute("type", "JdbcDataSource");
    // DRIVER takes precedence, and MANUALLY_UPLOADED_DRIVER is used only when DRIVER is empty.
    // With neither set, no driver attribute is written.
    setIfPresent(source, "driver", StringUtils.defaultIfEmpty(ds.getString(JdbcConfig.DRIVER, null),
        ds.getString(JdbcConfig.MANUALLY_UPLOADED_DRIVER, null)));
    source.setAttribute("url", ds.getString("url"));
    setIfPresent(source, "user", ds.getString("username", null));
    setIfPresent(source, "password", ds.getString("password", null));
    source.setAttribute("convertType", String.valueOf(ds.getBoolean(JdbcConfig.CONVERT_TYPE, true)));
    // A fetch size of 0 or less leaves batchSize unset.
    if (ds.getInt(JdbcConfig.FETCH_SIZE, 0) > 0) {
      source.setAttribute("batchSize", String.valueOf(ds.getInt(JdbcConfig.FETCH_SIZE)));
    }
    Element root = append(append(config, "document"), "entity");
    root.setAttribute("name", "root");
    root.setAttribute("query", ds.getString(JdbcConfig.SQL_SELECT_STATEMENT));
    String pk = ds.getString(JdbcConfig.PRIMARY_KEY, null);
    setIfPresent(root, "pk", pk);
    String delta = ds.getString(JdbcConfig.DELTA_SQL_QUERY, null);
    if (!StringUtils.isBlank(delta)) {
      // Every "$" is replaced, so "updated > $" becomes "updated >
      // '${dataimporter.last_index_time}'".
      root.setAttribute("deltaQuery", delta.replace("$", "'${dataimporter.last_index_time}'"));
    }
    String deltaImport = ds.getString(JdbcConfig.DELTA_IMPORT_QUERY, null);
    if (!StringUtils.isBlank(deltaImport)) {
      // With primary key "id", "WHERE id = $" becomes "WHERE id = '${dih.delta.id}'".
      root.setAttribute("deltaImportQuery", deltaImport.replace("$", "'${dih.delta." + pk + "}'"));
    }
    // Child entities are named nested_0, nested_1 and so on, in list order.
    List<String> nested = (List<String>) ds.getProperty(JdbcConfig.NESTED_QUERIES, List.of());
    for (int i = 0; i < nested.size(); i++) {
      Element entity = append(root, "entity");
      entity.setAttribute("name", "nested_" + i);
      entity.setAttribute("query", nested.get(i).replace("$", "'${root." + pk + "}'"));
    }
    return config;
  }

  private static Element append(Element parent, String name) {
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
  }

  private static void setIfPresent(Element element, String name, String value) {
    if (!StringUtils.isEmpty(value)) {
      element.setAttribute(name, value);
    }
  }

  public void startEmbeddedSolrServer() {
    container = CoreContainer.createAndLoad(dir.toPath().toAbsolutePath());
    // The container is shut down before throwing so the failed Solr does not stay loaded. Only the
    // first core failure is reported as the cause.
    if (!container.getCoreInitFailures().isEmpty()) {
      container.shutdown();
      throw new IllegalStateException("The import of data source " + dsId + " could not start",
          container.getCoreInitFailures().values().iterator().next().exception);
    }
    solr = new EmbeddedSolrServer(container, dsId);
  }

  /**
   * Runs an import to its end: a delta import when the data source has a delta query and an
   * earlier import recorded its time, else a full import, which first deletes the data source's
   * documents when clean_in_full_import_mode says so.
   *
   * @param rows the most documents to import; null for the data source's max_docs
   */
  public DIHStatus runImport(DataSource ds, Integer rows) throws Exception {
    boolean delta = !StringUtils.isBlank(ds.getString(JdbcConfig.DELTA_SQL_QUERY, null))
        && configs.isDihPropFileExists(dsId);
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("command", delta ? "delta-import" : "full-import");
    // synchronous makes the request return only when the import ends. No commit is asked of the
    // embedded core, since documents leave through the update chain.
    params.set("synchronous", true);
    params.set("commit", false);
    params.set("clean", !delta && ds.getBoolean(JdbcConfig.CLEAN_IN_FULL_IMPORT_MODE, true));
    // The default of -1 sends no rows limit. The validator passes 1.
    int maxDocs = rows != null ? rows : ds.getInt("max_docs", -1);
    if (maxDocs >= 0) {
      params.set("rows", maxDocs);
    }
    if (batchId != null) {
      params.set(PipelineUtils.BATCH_ID, batchId);
    }
    // This clears an error left over from an earlier import; the second remove after the run reads
    // the new error and clears it too.
    ERRORS.remove(dsId);
    Object messages = request(params).get("statusMessages");
    // The status messages can arrive as either a NamedList or a plain Map.
    return new DIHStatus(messages instanceof NamedList ? ((NamedList<Object>) messages).asShallowMap()
        : (Map<String, Object>) messages, ERRORS.remove(dsId));
  }

  public void stopImport(DataSource ds) throws Exception {
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("command", "abort");
    request(params);
  }

  private NamedList<Object> request(ModifiableSolrParams params) throws Exception {
    QueryRequest request = new QueryRequest(params);
    request.setPath("/dataimport_" + dsId);
    return solr.request(request);
  }

  public void shutdown() {
    // A null batch id was never registered in JOBS.
    if (batchId != null) {
      JOBS.remove(batchId);
    }
    if (container != null) {
      container.shutdown();
    }
  }

  /**
   * Records the exception that ended an import, for the import's status.
   */
  public static class ErrorListener implements EventListener {
    @Override
    public void onEvent(Context ctx) {
      Exception e = ((ContextImpl) ctx).getLastException();
      if (e != null) {
        // The core name equals dsId, matching the key that runImport removes.
        ERRORS.put(ctx.getSolrCore().getName(), ExceptionUtils.getRootCauseMessage(e));
      }
    }
  }
}
