/*
 * Pages through places that match a URL-encoded search term, filtered by an object type, starting
 * at index 0 with the configured batch size.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search places iterator.
 */
public class JiveSearchPlaceIterator extends JiveAbstractIterator {

  private Logger logger = LoggerFactory.getLogger(JiveSearchPlaceIterator.class);

  private String searchTerms;

  private String objectType;

  public JiveSearchPlaceIterator(JiveClientHelper clientHelper, JiveContext jiveContext, String objectType, String searchTerms) {
    // Passing "" rather than null stops the super constructor from building a query before
    // searchTerms and objectType are set.
    super("place", clientHelper, jiveContext, "");
    this.objectType = objectType;
    try {
      // URLEncoder turns spaces into "+", so "team news" becomes "team+news" inside
      // filter=search(...).
      this.searchTerms = URLEncoder.encode(searchTerms, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("Error encoding search terms: " + e.getMessage(), e);
    }
    // The real first query is built only after both fields are set.
    setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add("filter=search(__SEARCH_PARAM__)".replace("__SEARCH_PARAM__", searchTerms));
    // quoteReplacement keeps characters such as "$" in objectType literal when replaceAll
    // substitutes them.
    parameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)").replaceAll(Matcher.quoteReplacement(objectType)));
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));

    return buildQuery("/api/core/v3/places", parameters);
  }

}
