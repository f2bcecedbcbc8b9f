/*
 * Defines the Solr data source type, which checks and normalizes a connector configuration before
 * documents are pulled from a standalone Solr server or a SolrCloud cluster. validate first sets
 * empty string properties to null and trims the connection strings, then applies its rules. If
 * those pass and access checking is enabled, it calls reachabilityCheck, which builds a client
 * through SolrUtil and sends a zero-row query. The nested HttpSolrClient subclass is the client
 * SolrUtil creates for URL-based connections; it accepts text/xml replies where the parser expects
 * application/xml.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.solr.supplier.FieldMappingsSolrDefaultSupplier;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrType extends DataSourceType {

  private static final Pattern ZOOKEEPER_PATTERN = Pattern.compile("(.*?):(\\d+)(/\\w+)?");
  private static String SOLR_SUFFIX = "/solr";

  private static transient Logger LOG = LoggerFactory.getLogger(SolrType.class);

  /**
   * Builds clients and queries for reachabilityCheck; the second constructor lets a caller supply
   * its own instance.
   */
  private SolrUtil solrUtil;

  public SolrType() {
    this(new SolrUtil());
  }

  public SolrType(SolrUtil solrUtil) {
    super("Repository", "A connector that pulls selected documents from an external Solr instance or cluster.", "Solr Index");
    this.solrUtil = solrUtil;
  }

  protected void addConnectorSpecificSchema() {

  }

  /**
   * Adds to the list returned by the superclass and changes the data source in place by nulling
   * empty properties and storing trimmed values. The reachability check runs only when the list is
   * still empty, so a superclass error also skips it.
   */
  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    // All params are strings. The string may be empty. This confuses things like isRequired, getRequired, etc.
    // so empty ones are set to null first
    removeEmptyProperties(ds);

    // Just 1 of solr_base_url or zk_host_string can exist
    if ((ds.getProperty("solr_base_url") == null && ds.getProperty("zk_host_string") ==null) ||
        (ds.getProperty("solr_base_url") != null && ds.getProperty("zk_host_string") != null)) {
      errors.add(new ValidationError("properties.solr_base_url", null, "value.not.allowed", new Exception("Exactly one of solr_base_url and zk_host_string must be specified")));
    }
    // A collection that is blank after trimming counts as missing; standalone URLs don't require
    // one here.
    if (ds.getProperty("zk_host_string") != null && (ds.getProperty("source_collection") == null || ds.getString("source_collection").trim().length()==0)) {
      errors.add(new ValidationError("properties.source_collection", null, "value.required", new Exception("source_collection is required for SolrCloud")));
    }

    if (ds.getProperty("zk_host_string") != null) {
      String zkString = ds.getString("zk_host_string").trim();
      // The trimmed value is written back so the client later built from the data source uses it.
      ds.setProperty("zk_host_string", zkString);
    }

    if (ds.getProperty("solr_base_url") != null) {
      String solrUrl = ds.getString("solr_base_url").trim();
      try {
        // Only URI syntax is checked; a failure returns at once, skipping the reachability check
        // and leaving the untrimmed value stored.
        new URI(solrUrl);
      } catch (URISyntaxException e) {
        errors.add(new ValidationError("properties.solr_base_url", solrUrl, "Invalid Solr server base URL: " + solrUrl, e));
        return errors;
      }
      ds.setProperty("solr_base_url", solrUrl);
    }

    // An absent verify_access means access is checked.
    if (ds.getProperty("verify_access") == null || StringUtils.getBoolean(ds.getProperty("verify_access"))) {
      if (errors.isEmpty()) {
        reachabilityCheck(ds, errors);
      }
    }

    return errors;
  }

  /**
   * Any Throwable from building or querying the client becomes one error on whichever property
   * defined the connection. The client is closed in all cases, and a failure to close is only
   * logged.
   */
  protected void reachabilityCheck(DataSource ds, List<ValidationError> errors) {
    String zkHost = ds.getString("zk_host_string");
    String baseURL = ds.getString("solr_base_url");
    boolean standalone = baseURL != null;

    SolrClient solrServer = null;
    try {
      // Passing true appends source_collection to a standalone base URL.
      solrServer = solrUtil.newSolrServer(ds, true);
      try {
        // Zero rows overrides solr_page_size, so the server is asked to run the query but return
        // no documents.
        SolrQuery q = solrUtil.createInitialQuery(ds).setRows(0);
        QueryRequest req = solrUtil.createQueryRequest(q);
        // Matches the wt=xml that createInitialQuery sets.
        req.setResponseParser(new XMLResponseParser());
        req.process(solrServer);
      } catch (Exception e) {
        LOG.error(e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e), e);

        if (null != e.getCause()) {
          // Rethrowing the cause records the underlying failure, such as the ConnectException that
          // executeMethod wraps in a SolrServerException.
          throw e.getCause();
        } else {
          throw e;
        }
      }
    } catch(Throwable t) {
      if (standalone) {
        errors.add(new ValidationError("properties.solr_base_url", baseURL, "value.not.allowed", t));
      } else {
        errors.add(new ValidationError("properties.zk_host_string", zkHost, "value.not.allowed", t));
      }
    } finally {
      if (solrServer != null) {
        try { solrServer.close(); } catch (IOException e) { LOG.info("Error while closing Solr server", e); }
      }
    }
  }

  public FieldMappingConfig getInitialFieldMapping() {
    return new FieldMappingsSolrDefaultSupplier().getInitialFieldMapping();
  }

  // HttpSolrServer extentension that does not choke if the content-type is text/xml.
  static class HttpSolrServerAcceptingContentTypeTextXml extends HttpSolrClient {

    HttpSolrServerAcceptingContentTypeTextXml(Builder builder) {
      super(builder);
    }

    /**
     * Same as Solr's request execution, with the exception of accepting both 'application/xml' and 'text/xml' mime types.
     */
    protected NamedList<Object> executeMethod(HttpRequestBase method, ResponseParser processor) throws SolrServerException {
      method.addHeader("User-Agent", HttpSolrClient.AGENT);
      InputStream respBody = null;
      boolean shouldClose = true;
      boolean success = false;
      try {
        HttpResponse response = getHttpClient().execute(method);
        int httpStatus = response.getStatusLine().getStatusCode();

        InputStream is = response.getEntity().getContent();
        respBody = is;

        NamedList<Object> rsp = null;
        String procCt = null;
        String contentType = null;

        Header ctHeader = response.getLastHeader("content-type");
        if (ctHeader != null) {
          contentType = ctHeader.getValue();
        } else {
          contentType = "";
        }

        // Solr puts error details in the body of 400 and 409 replies, so those are parsed like
        // 200. Redirects always fail, and other statuses fail here only when there is no parser;
        // otherwise their body is parsed and reported below.
        switch (httpStatus) {
          case 200:
          case 400:
          case 409:
            break;

          case 301:
          case 302:
            throw new SolrServerException("Server at " + getBaseURL() + " sent back a redirect (" + httpStatus + ").");

          default:
            if (processor == null) {
              throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus,
                      "non ok status: " + httpStatus
                      + ", message:" + response.getStatusLine().getReasonPhrase(),
                      null);
            }
            break;
        }

        // With no parser the raw stream is returned, and shouldClose stays false so the finally
        // block leaves it open for the caller.
        if (processor == null) {
          rsp = new NamedList<Object>();
          rsp.add("stream", is);
          shouldClose = false;
          success = true;
          return rsp;
        }

        procCt = processor.getContentType();
        if (procCt != null) {
          // Only the mime types are compared, lowercased and without parameters, so
          // "application/xml; charset=UTF-8" and "TEXT/XML" become "application/xml" and
          // "text/xml", which the next check accepts.
          String procMimeType = ContentType.parse(procCt).getMimeType().trim()
              .toLowerCase(Locale.ROOT);
          String mimeType = ContentType.parse(contentType).getMimeType().trim()
              .toLowerCase(Locale.ROOT);
          if (!procMimeType.equals(mimeType)) {
            // unexpected mime type
            if (!(procMimeType.equals("application/xml") && mimeType.equals("text/xml"))) {
              String msg = "Expected mime type " + procMimeType + " but got "
                  + mimeType + ".";
              // The body is added to the error message, decoded with the entity's content-encoding
              // or UTF-8 if none is given.
              Header encodingHeader = response.getEntity().getContentEncoding();
              String encoding;
              if (encodingHeader != null) {
                encoding = encodingHeader.getValue();
              }
              else {
                encoding = "UTF-8"; // try UTF-8
              }
              try {
                msg = msg + " " + IOUtils.toString(is, encoding);
              } catch (IOException e) {
                throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus,
                    "Could not parse response with encoding " + encoding, e);
              }
              HttpSolrClient.RemoteSolrException rss = new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, msg, null);
              throw rss;
            }
          }
        }


        // The charset from the response entity is handed to the parser together with the body.
        String charset = EntityUtils.getContentCharSet(response.getEntity());
        try {
          rsp = processor.processResponse(respBody, charset);
        }
        catch (Exception e) {
          throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, e.getMessage(), e);
        }

        // For 400, 409 or other parsed statuses, the reason comes from error.msg, or error.trace
        // if there is no msg, and any error metadata is attached to the exception.
        if (httpStatus != 200) {
          NamedList<String> metadata = null;
          String reason = null;
          try {
            NamedList err = (NamedList) rsp.get("error");
            if (err != null) {
              reason = (String) err.get("msg");
              if (reason == null) {
                reason = (String) err.get("trace");
              }
              metadata = (NamedList<String>) err.get("metadata");
            }
          } catch (Exception ex) {}
          if (reason == null) {
            StringBuilder msg = new StringBuilder();
            msg.append(response.getStatusLine().getReasonPhrase());
            msg.append("\n\n");
            msg.append("request: " + method.getURI());
            // The generic message is the HTTP reason phrase followed by the request URI,
            // URL-decoded as UTF-8.
            reason = URLDecoder.decode(msg.toString(), SolrConfig.UTF_8);
          }
          HttpSolrClient.RemoteSolrException rss = new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, reason, null);
          if (metadata != null)
            rss.setMetadata(metadata);
          throw rss;
        }
        // success is set only here and in the raw-stream branch. On any other exit, the finally
        // block closes the opened body and then aborts the request.
        success = true;
        return rsp;
      } catch (ConnectException e) {
        throw new SolrServerException("Server refused connection at: "
            + getBaseURL(), e);
      } catch (SocketTimeoutException e) {
        throw new SolrServerException(
            "Timeout occured while waiting response from server at: "
                + getBaseURL(), e);
      } catch (IOException e) {
        throw new SolrServerException(
            "IOException occured when talking to server at: " + getBaseURL(), e);
      } finally {
        if (respBody != null && shouldClose) {
          try {
            respBody.close();
          } catch (IOException e) {
            LOG.error("", e);
          }finally {
            if (!success) {
              method.abort();
            }
          }
        }
      }
    }
  }

  /**
   * Only these five keys are handled, and only exact empty strings are nulled; a value such as "
   * " is kept.
   */
  private void removeEmptyProperties(DataSource datasource){
    if (datasource.getProperty("solr_base_url") != null && datasource.getString("solr_base_url").isEmpty()) {
      datasource.setProperty("solr_base_url", null);
    }
    if (datasource.getProperty("zk_host_string") != null && datasource.getString("zk_host_string").isEmpty()) {
      datasource.setProperty("zk_host_string", null);
    }
    if (datasource.getProperty("source_collection") != null && datasource.getString("source_collection").isEmpty()) {
      datasource.setProperty("source_collection", null);
    }
    if (datasource.getProperty("solr_filter_queries") != null && datasource.getString("solr_filter_queries").isEmpty()) {
      datasource.setProperty("solr_filter_queries", null);
    }
    if (datasource.getProperty("solr_query_parser") != null && datasource.getString("solr_query_parser").isEmpty()) {
      datasource.setProperty("solr_query_parser", null);
    }
  }

  public ObjectType getSchema() {
    // The schema is generated by reflecting over the SolrConfig class.
    return SchemaGenerator.processObject(SolrConfig.class);
  }

  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SOLR.test(input);
  }

  /**
   * Nothing is validated here: input ending with "/solr" becomes the base URL, and anything else,
   * such as "zk1:2181/solr-root", is stored as the ZooKeeper host string.
   */
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    DataSource dataSource = new DataSource(dataSourceType, "lucid.solr", getSchema());
    if (input.endsWith(SOLR_SUFFIX)) {
      // Input is the solr base URL
      dataSource.setProperty("solr_base_url", input);
    } else {
      // Input is the Zookeeper host string
      dataSource.setProperty("zk_host_string", input);
    }
    return dataSource;
  }
}
