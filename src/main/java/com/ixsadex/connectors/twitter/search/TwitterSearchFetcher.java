/*
 * Runs a single pass of Twitter searches and sends each returned tweet into the indexing pipeline.
 * init must run before start: it builds the indexer helper and a TwitterFactory configured from
 * the data source with SSL enabled, then reads the queries and language. start runs each query
 * once, converts each tweet to a PipelineDocument, records the conversion time and sends the
 * document. stop sets a flag that start reads only in its finally block, where it chooses STOPPED
 * or FINISHED as the final state.
 */
package com.ixsadex.connectors.twitter.search;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ConnectorIndexerHelper;
import com.ixsadex.connectors.twitter.TwitterHelper;
import com.ixsadex.connectors.utils.StringUtils;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterSearchFetcher extends Fetcher {

  private static transient Logger log = LoggerFactory.getLogger(TwitterSearchFetcher.class);
  private final Parsers parsers;
  private boolean stopped = false;
  /**
   * Set in init; empty rather than null when no queries are configured, so start then sends
   * nothing.
   */
  private List<String> queries;
  private TwitterFactory twitterFactory;
  private String lang;
  private ConnectorIndexerHelper indexer;

  @Inject
  public TwitterSearchFetcher(Parsers parsers) {
    this.parsers = parsers;
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.indexer = new ConnectorIndexerHelper(parsers, job, log);
    ConfigurationBuilder cb = TwitterHelper.createConfigBuilder(job.getDataSource());
    cb.setUseSSL(true);

    twitterFactory = new TwitterFactory(cb.build());
    queries = getQueries();
    lang = getLang();
  }

  /**
   * Takes the property as a list or a string: a blank string gives an empty list, another string
   * is split by StringUtils.getList, and any other type is cast to a list unchecked.
   */
  private List<String> getQueries() {
    List<String> res = null;
    Object o = job.getDataSource().getProperty(TwitterSeachConfig.QUERIES);
    if (o == null) {
      return Collections.emptyList();
    } else if (o instanceof String) {
      if (((String) o).trim().isEmpty()) {
        res = Collections.emptyList();
      } else {
        res = StringUtils.getList(String.class, o);
      }
      // store the parsed list back so later reads see a list
      job.getDataSource().getProperties().put(TwitterSeachConfig.QUERIES, res);
    } else {
      res = (List<String>) o;
    }
    return res;
  }

  /**
   * Yields null when no language is stored; a non-string value makes init throw
   * ClassCastException.
   */
  private String getLang() {
    String lang = (String) job.getDataSource().getProperty(TwitterSeachConfig.LANGUAGE);
    return lang;
  }

  @Override
  public void start(Checkpoint lastCheckpoint) {
    try {
      Twitter twitter = twitterFactory.getInstance();
      for (String q : queries) {
        Query query = new Query(q);
        // Each query makes a single search call with count 100, and no further result pages are
        // requested.
        query.setCount(100);
        query.setLang(lang);
        QueryResult result = twitter.search(query);
        for (Status tweet : result.getTweets()) {
          // Only processStatus is timed, in nanoseconds; a 2 ms conversion passes 2,000,000 to
          // addFetchTimeField.
          long startTime = System.nanoTime();
          PipelineDocument content = TwitterHelper.processStatus(tweet);
          long endTime = System.nanoTime();
          addFetchTimeField(content, endTime - startTime);
          indexer.send(content);
        }
      }
    } catch (Throwable t) {
      // Any failure, even in one query, skips all remaining queries and marks the job failed.
      log.warn("Exception in random crawl", t);
      job.getJobStatus().failed(t);
    } finally {
      // Runs even after a failure, so end is called after failed has already been recorded.
      if (stopped) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }
  }

  /**
   * Only sets the flag and delegates; the flag affects the final state once start finishes.
   */
  @Override
  public synchronized void stop() throws ConnectorException {
    stopped = true;
    super.stop();
  }
}
