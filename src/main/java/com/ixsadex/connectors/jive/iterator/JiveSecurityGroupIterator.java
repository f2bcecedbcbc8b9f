package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security group iterator
 */
public class JiveSecurityGroupIterator extends JiveAbstractIterator {

  /**
   * Pages through the security groups of one user.
   */
  private String userid;

  private Logger logger = LoggerFactory.getLogger(JiveSecurityGroupIterator.class);

  public JiveSecurityGroupIterator(JiveClientHelper clientHelper, JiveContext jiveContext, String userId) {
    // userId is passed up as the start URL, so the base class takes it as the first URL; the line
    // after the next overwrites it with the real query.
    super("place", clientHelper, jiveContext, userId);
    this.userid = userId;
    this.setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));
    return buildQuery("/api/core/v3/people/" + userid + "/securityGroups", parameters);
  }

  /**
   * Security group API uses hasMore and links.next = null when no more pages.
   * We need to override this method since in some cases list.size() will be bigger than batch size, so if we only check for that and link in the response, paging would never end.
   * @param pageWrapper
   * @throws JiveException
   */
  @Override
  protected void checkPagination(JivePageWrapper pageWrapper) throws JiveException {

    int contentsSize = pageWrapper.list.size();
    // A present links map with no "next" entry leaves linksNext null, which ends paging below.
    String linksNext = "";
    if (pageWrapper.links != null) {
      linksNext = (String) pageWrapper.links.get("next");
    }
    if (pageWrapper.links == null || contentsSize < jiveContext.batchSize) {
      hasNext = false;
      nextQueryURL = null;
    } else {
      if (linksNext == null) {
        hasNext = false;
        nextQueryURL = null;
      } else if (linksNext.equals(nextQueryURL)) {
        hasNext = false;
        nextQueryURL = null;
        logger.warn("Next page URL is the same as the current request: {}", linksNext);
      } else {
        updateRequestURL(pageWrapper.links);
        hasNext = true;
      }
    }
  }
}
