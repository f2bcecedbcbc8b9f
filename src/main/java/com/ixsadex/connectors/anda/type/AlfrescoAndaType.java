/*
 * Plugs the Alfresco connector into the crawl framework by naming AlfrescoCrawlController and
 * AlfrescoFetcher as its controller and fetcher, building its schema from AlfrescoConfig, and
 * listing which config properties belong to each UI group. Suggestion turns a user-entered CMIS
 * address into a new DataSource with only the connection URL set. Validation trims and
 * syntax-checks that URL, writes the trimmed value back, and only then runs the inherited CMIS
 * checks.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.AlfrescoCrawlController;
import com.ixsadex.connectors.anda.cmis.impl.alfresco.AlfrescoFetcher;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Create the connector to Alfresco.
 *
 *  At minimum, the cmis url is CMISBaseProps.CMIS_CONNECTION_URL
 **/
public class AlfrescoAndaType extends CMISAndaType {


  public AlfrescoAndaType() {
    super(AlfrescoConfig.DESCRIPTION, AlfrescoConfig.TITLE);
  }

  @Override
  public String getCrawlControllerClassName() {
    return AlfrescoCrawlController.class.getName();
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return AlfrescoFetcher.class;
  }

  @Override
  protected String[] getLinkDiscoveryProps() {
    return new String[]{"restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath", "restrictToTreeIgnoredHostPrefixes"};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[]{"maxSizeBytes", "depth", "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"};
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{"cmis_session_cache_size", "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads", "failFastOnStartLinkFailure", "retryEmit", "parserRetryCount"};
  }

  /**
   * Always true, so this type reports security trimming as enabled.
   */
  protected boolean enableSecurityTrimming() {
    return true;
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(AlfrescoConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.CMIS.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    DataSource dataSource = new DataSource(dataSourceType, "lucid.cmis", getSchema());
    if (!input.startsWith("https://") && !input.startsWith("http://")) {
      input = "http://" + input;
    }
    dataSource.setProperty("f."+CMISBaseProps.CMIS_CONNECTION_URL, input);
    return dataSource;
  }

  /**
   * Start links are returned unchanged, and no errors are added to the list.
   */
  @Override
  protected String validateStartLink(String startLink, List<ValidationError> errors) {
    //TODO: this may actually need to be very specific
    return startLink;
  }

  @Override
  public List<ValidationError> validate(DataSource datasource) {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    // A missing value becomes the empty string, and java.net.URI accepts an empty string, so an
    // absent URL passes this parse and is left to the inherited checks.
    String connectionUrl = datasource.getString("f." + CMISBaseProps.CMIS_CONNECTION_URL, "").trim();
    try {
      new URI(connectionUrl);
    } catch (URISyntaxException e) {
      errors.add(new ValidationError("f."+ CMISBaseProps.CMIS_CONNECTION_URL, connectionUrl, "Invalid URL: " + connectionUrl, e));
      // Returns early with just this one error, so the inherited validation never runs on a
      // malformed URL.
      return errors;
    }
    // Writing the trimmed value back means later validation and crawling read the URL without
    // surrounding whitespace.
    datasource.setProperty("f."+ CMISBaseProps.CMIS_CONNECTION_URL, connectionUrl);
    //Do a check on CMIS, CMISFetcher can take care of this
    errors = super.validate(datasource);
    return errors;
  }

}
