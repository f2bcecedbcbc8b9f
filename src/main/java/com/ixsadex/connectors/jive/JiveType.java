/*
 * Defines the Jive data source type: the constructor passes a category, description and name to
 * the base type, and `validate` checks a configuration in a fixed order. That order is base
 * checks, URL syntax, proxy, batch size and places settings, then a live connection and a lookup
 * of each place filter. Static helpers turn comma-separated content and place lists and raw place
 * filter maps into sets. `getSchema` and `suggestDSConfig` build the schema and a default
 * configuration.
 */
package com.ixsadex.connectors.jive;

import com.google.common.base.Strings;
import com.google.inject.Provider;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source type for a Jive instance.
 */
public class JiveType extends DataSourceType {
  private final static Logger logger = LoggerFactory.getLogger(JiveType.class);
  /**
   * Each `validate` call takes a new client from this provider, so no client is shared between
   * validations.
   */
  private final Provider<JiveClient> clientProvider;

  @Inject
  public JiveType(Provider<JiveClient> clientProvider) {
    super("Social", "Connector for a Jive instance, using Jive's REST API.", "Jive");
    this.clientProvider = clientProvider;
  }

  @Override
  protected void addConnectorSpecificSchema() {
    // no-op
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<ValidationError> validate(DataSource dataSource) {
    // Errors from the base checks are returned at once, so a configuration that already fails
    // never triggers network calls below; later errors are appended to the same list.
    final List<ValidationError> errors = super.validate(dataSource);
    if (!errors.isEmpty())
      return errors;

    // Only URI syntax is checked here; a missing property becomes the empty string before
    // trimming.
    String instanceUrl = dataSource.getString("jive_instance_url", "").trim();
    try {
      new URI(instanceUrl);
    } catch (URISyntaxException e) {
      errors.add(new ValidationError("properties.jive_instance_url", instanceUrl, "Invalid Jive Instance URL: " + instanceUrl, e));
      return errors;
    }

    // Writes the trimmed URL back so the stored configuration keeps the trimmed form.
    dataSource.setProperty("jive_instance_url", instanceUrl);

    String proxy = (String)dataSource.getProperty("proxy_address");
    // The proxy is checked only when set; a failure from `buildProxyHost` becomes an error, but
    // validation carries on.
    if (!Strings.isNullOrEmpty(proxy)) {
      try {
        JiveFetcher.buildProxyHost(proxy);
      } catch (ConnectorException e) {
        errors.add(new ValidationError("proxy_address", proxy, e.getMessage()));
      }
    }

    int batchSize = dataSource.getInt("batch_size");
    // 100 passes and 101 fails; no lower bound is enforced here.
    if (batchSize > 100) {
      errors.add(new ValidationError("batch_size", batchSize, "Maximum value for batch size is 100"));
    }

    String placesToCrawl = (String)dataSource.getProperty("places_to_crawl", "");
    // The cast is unchecked, which is why the method suppresses that warning; a missing property
    // gives an empty list.
    List<Map<String, Object>> placeFilters = (List<Map<String,Object>>)dataSource.getProperty("places_filter", Collections.emptyList());

    logger.info("places to crawl: [{}]", placesToCrawl);
    logger.info("places filters: {}", placeFilters);
    // place_to_crawl and place_filters are incompatible properties, so just one should be set
    if (placesToCrawl.length() > 0 && !placeFilters.isEmpty()) {
      errors.add(new ValidationError("Places", "Invalid places configuration",
              "Just one property should be set: Places to crawl or Place filters"));
    } else {
      // Kept outside the `try` so the `finally` block can stop the service, and only when it was
      // built.
      JiveService jiveService = null;
      // Adding validation for group names and instance connection
      try {
        JiveContext context = JiveUtil.createContext(dataSource);
        JiveClient jiveClient = this.clientProvider.get();
        jiveClient.start(context);

        jiveService = new JiveService(jiveClient, context, context.diagnosticMode);
        jiveService.getJiveApiVersion(); // Any call wil trigger an exception if the user or password is not valid

        // This early return still runs the `finally` block, so the service is stopped.
        if (placesToCrawl.length() > 0) {
          // If user has specified places to crawl then there is no need to validate place_filters configuration
          return errors;
        }

        // Filters come from the built context, not from the raw list above. Each object id costs
        // one lookup, and a null or empty result adds one error per id. For example, type "700"
        // with ids {"a","b"} makes two lookups and can add two errors.
        for (Map.Entry<String, Set<String>> currentFilter : context.placesFilters.entrySet()) {
          String objectTypeId = currentFilter.getKey();
          for (String currentObjectId : currentFilter.getValue()) {
            Map<String, Object> placeData = jiveService.getPlaceByEntityDescriptor(objectTypeId, currentObjectId);
            if (placeData == null || placeData.isEmpty()) {
              errors.add(new ValidationError("places_filter", currentObjectId, "Can not find place with " +
                      "Object type id: [" + objectTypeId + "] and Object id : [" + currentObjectId + "]"));
            }
          }
        }
      } catch (JiveUnauthorizedException e) {
        String exceptionMessage = e.getMessage();
        logger.error(exceptionMessage, e);
        errors.add(new ValidationError("", "", e.getMessage()));
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        errors.add(new ValidationError("", "", "Problem while validating authentication or group names: " + e.getMessage()));
      } finally {
        if (jiveService != null) {
          jiveService.stop();
        }
      }
    }

    return errors;
  }

  /**
   * Get contents
   *
   * @param contentsString String representing the contents
   * @return A set representing the contents
   */
  public static Set<String> getContents(String contentsString) throws ConnectorException {
    Set<String> response = null;
    // Only the exact, case-sensitive value "All" selects the constant set; anything else is parsed
    // as a list.
    if (contentsString.equals("All")) {
      response = JiveConstants.ALL_CONTENT_TYPES;
    } else {
      response = toSet(contentsString, "contents_to_crawl");
    }
    logger.info("Contents loaded: {}", response.toString());
    return response;
  }

  /**
   * Get places
   *
   * @param contentsString String representing the places
   * @return A set representing the places
   */
  public static Set<String> getPlaces(String contentsString) throws ConnectorException {
    Set<String> response = null;
    if (contentsString.equals("All")) {
      response = JiveConstants.ALL_PLACE_TYPES;
    } else {
      response = toSet(contentsString, "places_to_crawl");
    }
    logger.info("Places loaded: {}", response.toString());
    return response;
  }

  /**
   * Splits on commas and trims each part, so "discussion, document" gives
   * {"discussion","document"} and duplicates collapse. The empty string gives an empty set, and a
   * null string throws.
   */
  private static Set<String> toSet(String contentsString, String property) throws ConnectorException {
    if (contentsString == null)
      throw new ConnectorException("Invalid list of contents");

    if (contentsString.isEmpty())
      return Collections.emptySet();

    Set<String> response = new HashSet<>();

    // With `split`, "a,,b" keeps an empty middle entry, which is added as "", but the trailing
    // comma in "a,b," is dropped.
    String[] splitted = contentsString.split(",");
    for (String currentContent : splitted) {
      response.add(currentContent.trim());
    }

    return response;
  }

  public ObjectType getSchema() {
    // Builds the schema from the annotations on `JiveConfig`.
    return SchemaGenerator.processObject(JiveConfig.class);
  }

  /**
   * Groups object ids by object type id and lowercases each id. An entry with a null `object_id`
   * still creates an empty set for its type, and a non-string value throws `ClassCastException`.
   * For example, [{700,"Abc"},{700,"abc"},{14,null}] gives {"700":{"abc"},"14":{}}.
   */
  public static Map<String, Set<String>> parsePlaceFilters(List<Map<String, Object>> placesFilters) {
    Map<String, Set<String>> response = new HashMap<>();

    for (Map<String, Object> currentPlaceFilter : placesFilters) {
      String objectTypeId = (String)currentPlaceFilter.get("object_type_id");
      String objectId = (String)currentPlaceFilter.get("object_id");

      Set<String> objectIdsList = response.get(objectTypeId);
      if (objectIdsList == null) {
        objectIdsList = new HashSet<>();
        response.put(objectTypeId, objectIdsList);
      }

      if (objectId != null) {
        objectIdsList.add(objectId.toLowerCase());
      }

    }

    return response;
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.JIVE.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // The default suggestion crawls discussions under places and does not fetch announcements.
    DataSource dataSource = new DataSource("jive", "lucid.jive", this.getSchema());
    dataSource.setProperty("jive_instance_url", input);
    dataSource.setProperty("contents_to_crawl", "discussion");
    dataSource.setProperty("places_to_crawl", "place");
    dataSource.setProperty("fetch_announcements", false);
    return dataSource;
  }
}
