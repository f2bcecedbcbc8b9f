/*
 * Builds a sorted file listing every Solr document of one datasource in a collection. Each line
 * holds the document id and its _lw_original_url_s value, separated by a tab. The method pages
 * through the results with a Solr cursor and writes them to a temporary ".unsorted" file.
 * ExternalSort then sorts that file into sortedOutfile, and the temporary file is deleted. On a
 * Solr or I/O failure, the temporary file is removed and an IOException naming the datasource is
 * thrown.
 */
package com.ixsadex.connectors.smb2.util;

import com.google.code.externalsorting.ExternalSort;
import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrContentCollectionUtil {
  private static final Logger logger = LoggerFactory.getLogger(SolrContentCollectionUtil.class);

  public void createSolrContentIdList(File sortedOutfile, SearchClusterComponent searchClusterComponent,
                                      String datasourceId, String collectionId) throws IOException {
    // The temporary file sits next to the target, at the same path with ".unsorted" appended.
    File outfileUnsorted = new File(sortedOutfile.getAbsolutePath() + ".unsorted");
    Stopwatch sw = Stopwatch.createStarted();
    SolrClient solrClient = searchClusterComponent.getSolrServer(collectionId);
    SolrQuery allIdsQuery = new SolrQuery();
    // Fetches only the two fields written to each output line.
    allIdsQuery.set("fl", "id,_lw_original_url_s");

    // A non-null id is escaped so query syntax characters match literally. A null id is formatted
    // by %s as the text "null".
    String query = String.format("_lw_data_source_s:%s",
        datasourceId == null ? null : ClientUtils.escapeQueryChars(datasourceId));
    allIdsQuery.set("q", query);
    // Page size is 10000 documents per request.
    allIdsQuery.setRows(10000);
    // Solr cursor paging needs a sort that includes the unique key, so the results are ordered by
    // id.
    allIdsQuery.setSort(SolrQuery.SortClause.asc("id"));

    // "*" is Solr's starting cursor mark.
    String cursorMark = "*";
    int ct = 0;
    boolean done = false;

    try {
      try (FileWriter fw = new FileWriter(outfileUnsorted); BufferedWriter bw = new BufferedWriter(fw)) {
        while (!done) {
          allIdsQuery.set("cursorMark", cursorMark);
          QueryResponse rsp = solrClient.query(allIdsQuery);
          // ct is logged before the current page is counted, so the number lags one page behind.
          logger.info("Loading content IDs for datasourceId={}. So far fetched {} already fetched IDs...",
                      datasourceId, ct);
          String nextCursorMark = rsp.getNextCursorMark();
          for (SolrDocument sd : rsp.getResults()) {
            ++ct;
            bw.write(String.format("%s\t%s\n", sd.getFieldValue("id"), sd.getFieldValue("_lw_original_url_s")));
          }
          // Solr returns the same cursor mark it was given once no results remain, which ends the
          // loop.
          if (cursorMark.equals(nextCursorMark)) {
            done = true;
          }
          cursorMark = nextCursorMark;
        }
      }
    }
    catch (SolrServerException | IOException ex) {
      logger.error("Solr error trying to get all login names from ldap group solr collection.", ex);
      // Removes the partial file so a failed run leaves no half-written list behind.
      FileUtils.deleteQuietly(outfileUnsorted);
      throw new IOException("Failed to load content IDs for datasourceId=" + datasourceId, ex);
    }

    // External merge sort spills to disk, so list size is not bounded by memory.
    ExternalSort.sort(outfileUnsorted, sortedOutfile);
    FileUtils.deleteQuietly(outfileUnsorted);
    logger.info("Created solr content ID list in {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
  }
}
