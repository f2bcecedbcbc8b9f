/*
 * Pages through the places a given user belongs to, starting at index 0 with the configured batch
 * size.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Social group iterator
 */
public class JiveSocialGroupIterator extends JiveAbstractIterator {

  private String userid;

  public JiveSocialGroupIterator(JiveClientHelper clientHelper, JiveContext jiveContext, String userId) {
    // A non-null userId passed as the start URL stops the super constructor from building a query
    // before userid is set. The query is then always rebuilt on the next line.
    super("place", clientHelper, jiveContext, userId);
    this.userid = userId;
    this.setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));
    // For userId 42 the path is "/api/core/v3/members/people/42".
    return buildQuery("/api/core/v3/members/people/" + userid, parameters);
  }
}
