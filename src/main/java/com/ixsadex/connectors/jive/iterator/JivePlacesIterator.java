/*
 * Pages through every place on the Jive instance, asking the server only for the placeID field of
 * each.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Get all places iterator.
 */
public class JivePlacesIterator extends JiveAbstractIterator {

  /**
   * buildFirstQuery() needs only jiveContext, which the super constructor assigns before calling
   * it, so a null startQueryURL already yields a complete first URL.
   */
  public JivePlacesIterator(JiveClientHelper clientHelper, JiveContext jiveContext, String startQueryURL) {
    // The client helper passed up is the one next() uses to fetch.
    super("place", clientHelper, jiveContext, startQueryURL);
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));
    // Restricting the fields keeps each page small, because only the place ids are needed from
    // this listing.
    parameters.add("fields=placeID");

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("/api/core/v3").append("/places");
    return buildQuery(urlBuilder.toString(), parameters);
  }

}
