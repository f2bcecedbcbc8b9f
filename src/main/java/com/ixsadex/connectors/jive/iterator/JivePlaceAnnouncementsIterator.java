/*
 * Pages through the announcements of one place, asking for startIndex 0, the configured batch size
 * and activeOnly=false.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Place announcements iterator
 */
public class JivePlaceAnnouncementsIterator extends JiveAbstractIterator {

  private String placeId;

  public JivePlaceAnnouncementsIterator(String placeId, JiveClientHelper clientHelper, JiveContext jiveContext, String startQueryURL) {
    // The client helper is passed up so next() can fetch with this iterator.
    super("place_announcement", clientHelper, jiveContext, startQueryURL);
    this.placeId = placeId;
    // When no start URL is given, the super constructor has already built a query before placeId
    // was set, so the query is rebuilt here with the real id.
    if (startQueryURL == null) {
      this.setNextQueryURL(buildFirstQuery());
    }
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    // quoteReplacement makes the inserted value literal, so "$" or "\" in it are not read as group
    // references by replaceAll.
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));
    parameters.add("activeOnly=false");

    StringBuilder urlBuilder = new StringBuilder();
    // For placeId 1234 the path is "/api/core/v3/places/1234/announcements".
    urlBuilder.append("/api/core/v3").append("/places").append("/").append(placeId).append("/announcements");
    return buildQuery(urlBuilder.toString(), parameters);
  }

}
