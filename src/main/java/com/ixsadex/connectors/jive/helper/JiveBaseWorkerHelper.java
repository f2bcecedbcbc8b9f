/*
 * Base for worker helpers that share one crawl context and crawl database. It builds first-page
 * REST queries for a place's contents and its child places, and answers processed-place and
 * failed-request questions through the database.
 */
package com.ixsadex.connectors.jive.helper;

import com.ixsadex.connectors.jive.JiveQueryBuilder;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

public abstract class JiveBaseWorkerHelper {

  protected JiveContext context;
  protected JiveCrawlDB crawlDB;

  public JiveBaseWorkerHelper(JiveContext context, JiveCrawlDB crawlDB) {
    this.context = context;
    this.crawlDB = crawlDB;
  }

  /**
   * Builds the first batch query: start index 0, page size from context.batchSize, oldest created
   * first, limited to one content type.
   */
  public String generatePlaceContentsQuery(String placeRestURL, String contenType) {
    return new JiveQueryBuilder(placeRestURL)
                    .withPath("/contents")
                    .withTypeFilter(contenType)
                    .withStartIndex("0")
                    .withCount(context.batchSize)
                    .withSortCreatedDateAsc()
                    .build();
  }

  /**
   * Same first-batch query as the contents one, but for the child places of a place, with no type
   * filter.
   */
  public String generatePlacePlacesQuery(String placeRestURL) {
    return new JiveQueryBuilder(placeRestURL)
            .withPath("/places")
            .withStartIndex("0")
            .withCount(context.batchSize)
            .withSortCreatedDateAsc()
            .build();
  }

  /**
   * Undoes the addHierarchyFailedRequest calls that JiveClientHelper makes when a fetch fails.
   */
  public void removeFailedItem(String objectRestURL) {
    crawlDB.removeHierarchyFailedRequest(objectRestURL);
  }

  public boolean isProcessedPlace(String placeURL) {
    return crawlDB.isProcessedPlace(placeURL);
  }

}
