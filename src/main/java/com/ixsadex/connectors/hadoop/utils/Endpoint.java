/*
 * Turns base URLs into index endpoint URLs. A private constructor keeps only the scheme, authority
 * and path of the base, and three chained with-setters record collection, pipeline and parser id.
 * toString then appends the api path, pipeline, collection and "index", plus an optional parserId
 * query. createEndpoints is the only public entry point: it runs this chain once per base URL and
 * joins the results with commas.
 */
package com.ixsadex.connectors.hadoop.utils;

import com.google.common.base.Strings;
import com.ixsadex.connectors.exception.ConnectorException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint
 * https://fusion.example:8765/api/apollo/index-pipelines/{indexPipeline}/collections/{collection}/index?parserId={parserId}
 */
public class Endpoint {

  private final static Logger LOG = LoggerFactory.getLogger(Endpoint.class);

  private static final char PATH_SEPARATOR = '/';
  private static final String API = "api/apollo/index-pipelines/";
  private static final String COLLECTIONS = "collections/";
  private static final String INDEX = "index";
  private static final String QUERY = "?";
  private static final String EQUALS = "=";

  private URI baseUrl;
  private String collection;
  private String indexPipeline;
  private String parserId;

  private Endpoint(String base) throws ConnectorException {
    setBase(base);
  }

  private void setBase(String baseUrl) throws ConnectorException {
    URI base;
    try {
      base = new URI(baseUrl);
    } catch (URISyntaxException e) {
      // Report Malformed URI
      throw new ConnectorException("Malformed URL: " + baseUrl);
    }

    StringBuilder newUrl = new StringBuilder();
    // Compose URL
    if (base.isOpaque()) {
      // Reject opaque URI
      throw new ConnectorException("Unsupported opaque URI: " + base.toString());
    } else {
      // Absolute URI
      if (base.getScheme() != null) {
        // Only an absolute URI keeps its scheme and authority; for a relative one such as "//h/x",
        // the authority is lost and only "/x" remains.
        newUrl.append(base.getScheme());
        newUrl.append("://");
        newUrl.append(base.getAuthority());
      }
      // Hierarchical URI
      newUrl.append(base.getPath());
    }
    try {
      this.baseUrl = new URI(newUrl.toString());
    } catch (URISyntaxException e) {
      //  Report Malformed URI
      throw new ConnectorException("Malformed URL: " + newUrl.toString());
    }
  }

  private Endpoint withCollection(String collection) {
    this.collection = collection;
    return this;
  }

  private Endpoint withIndexPipeline(String indexPipeline) {
    this.indexPipeline = indexPipeline;
    return this;
  }

  private Endpoint withParserId(String parserId) {
    this.parserId = parserId;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder uri = new StringBuilder(baseUrl.toString());

    if (uri.length() != 0 && uri.charAt(uri.length() - 1) != PATH_SEPARATOR)
      uri.append(PATH_SEPARATOR);

    // Add api/apollo/index-pipelines/
    uri.append(API);
    // Add {index pipeline} to the URL
    uri.append(indexPipeline).append(PATH_SEPARATOR);
    // Add collections/
    uri.append(COLLECTIONS);
    // Add collection
    uri.append(collection).append(PATH_SEPARATOR);
    // Add index
    uri.append(INDEX);
    // Add query ?parserId={parserId}
    if (!Strings.isNullOrEmpty(parserId)) {
      // A null or empty parserId leaves the URL ending in "index", with no query.
      uri.append(QUERY).append("parserId").append(EQUALS).append(parserId);
    }

    return uri.toString();
  }

  public URI toURI() throws URISyntaxException {
    return new URI(this.toString());
  }

  /**
   * The datasource argument becomes the index pipeline segment. Each base URL is parsed
   * separately, so one malformed entry aborts the whole call with a ConnectorException.
   */
  public static String createEndpoints(List<String> endpoints, String collection, String datasource, String parserId) throws ConnectorException {
    String fusionEndpoints = "";
    for (String endpoint : endpoints) {
      fusionEndpoints += new Endpoint(endpoint)
              .withCollection(collection)
              .withIndexPipeline(datasource)
              .withParserId(parserId)
              .toString();

      fusionEndpoints = fusionEndpoints + ",";
    }

    // Strips the trailing comma. With an empty list the string is still empty, substring(0, -1)
    // throws StringIndexOutOfBoundsException, and so at least one endpoint is required.
    fusionEndpoints = fusionEndpoints.substring(0, fusionEndpoints.length() - 1);
    LOG.info("Fusion's client Endpoints: " + fusionEndpoints);

    return fusionEndpoints;
  }
}
