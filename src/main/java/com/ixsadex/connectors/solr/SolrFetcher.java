/*
 * Pulls documents out of an external Solr instance or cluster and hands each one to the connector
 * job. start opens a client and the base query, then crawl asks getSolrVersion for the server
 * version to choose the response format and the paging mode. From Solr 4.7 on it streams pages by
 * cursorMark; for older or unknown versions it pages by start offset. Each document goes through
 * process, which flattens it into a PipelineDocument and updates the job counters. The shared
 * stopped flag, set by stop, is checked between pages, per document and when start picks the end
 * state.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.util.Version;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrFetcher extends Fetcher {

  // Pattern used for extracting the version number
  // - "5.5.1" -> 5.5.1
  // - "6.0.0 b12345 ..." -> 6.0.0
  private static final Pattern SPEC_VERSION_PATTERN =
    Pattern.compile("(\\d{1,2}(?:\\.\\d{1,2}){1,2})"); // major.minor{.patch} - patch optional

  private static transient Logger LOG = LoggerFactory.getLogger(SolrFetcher.class);

  /**
   * An AtomicBoolean so that a set made by the thread calling stop() is seen by the crawling
   * thread.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  private final SolrUtil solrUtil = new SolrUtil();
  /**
   * Created in start and closed, then nulled, in its finally block, so it only exists during one
   * start call.
   */
  private SolrClient solrServer;
  /**
   * Built once per start; crawl then changes it in place (wt, cursor mark or start offset) before
   * each request.
   */
  private SolrQuery query;

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    job.getJobStatus().starting();
    DataSource ds = job.getDataSource();
    try {
      solrServer = solrUtil.newSolrServer(ds, true);
      query = solrUtil.createInitialQuery(ds);
      job.getJobStatus().running();
      crawl();
    } catch (Throwable t) {
      job.getJobStatus().failed(t);
      return;
    } finally {
      // Runs on every exit, including after the catch returns, so end() also follows failed(); a
      // set stopped flag selects STOPPED over FINISHED.
      if (stopped.get()) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }

      // close the Solr client connection
      if (solrServer != null) {
        try {
          solrServer.close();
        } catch (IOException e) {
          LOG.error("Error while closing Solr server", e);
        }
      }
      solrServer = null;
    }
  }

  private void crawl() throws Exception {
    String cursorMark = CursorMarkParams.CURSOR_MARK_START;
    LOG.info("Started crawling");

    // Null when the version could not be read or parsed; that case takes the XML format and offset
    // paging below.
    Version externalSolrVersion = getSolrVersion();

    QueryRequest request = new QueryRequest(query);
    Version version_4_0_0 = Version.parse("4.0.0");
    if (null != externalSolrVersion && externalSolrVersion.onOrAfter(version_4_0_0)) {
      // use javabin format for the response
      query.set("wt", new String[] {"javabin"});
    } else {
      // use xml format for the response
      query.set("wt", new String[] {"xml"});
      // Only the offset branch sends through request, so only it uses this parser; the cursor
      // branch runs only for 4.7+, where wt is javabin.
      request.setResponseParser(new XMLResponseParser());
    }

    int start = 0;

    while (!stopped.get()) {

      Version version_4_7 = Version.parse("4.7");
      if (null != externalSolrVersion && externalSolrVersion.onOrAfter(version_4_7)) {
        // Documents reach process as they stream in, not from a collected list.
        query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);

        QueryResponse response = solrServer.queryAndStreamResponse(query, new StreamingResponseCallback() {
          public void streamSolrDocument(SolrDocument doc) {
            process(doc);
          }
          public void streamDocListInfo(long numFound, long start, Float maxScore) {
          }
        });

        String nextCursorMark = response.getNextCursorMark();
        // Solr returns the same mark once no documents remain: sending mark M and getting M back
        // ends the loop.
        if(cursorMark.equals(nextCursorMark)) {
          break;
        } else {
          cursorMark = nextCursorMark;
        }
      }  else {
        query.setStart(start);
        QueryResponse response = (QueryResponse) request.process(solrServer);
        SolrDocumentList sdl = response.getResults();
        for (SolrDocument solrDoc : sdl) {
          process(solrDoc);
        }
        // Example: numFound 250 with 100 rows per page gives starts 0, 100 and 200; the last page
        // returns 50 rows, 250 >= 250 ends the loop. An empty result ends at 0 >= 0.
        int nextPageStart = start + sdl.size();
        if (nextPageStart >= sdl.getNumFound()) {
          break;
        } else {
          start = nextPageStart;
        }
      }
    }
    LOG.info("Finished crawling");
  }

  private void process(SolrDocument solrDoc) {
    // Every document must carry an "id" field; its string form becomes the pipeline document id
    // and is not copied as a regular field.
    PipelineDocument doc = PipelineDocument.newDocument(solrDoc.get("id").toString());
    for (String fieldName : solrDoc.getFieldNames()) {
      if (!fieldName.equals("id")) {
        Object value = solrDoc.get(fieldName);
        // Multi-valued fields are flattened: a value ["a","b"] becomes two addField calls under
        // the same name.
        if (value instanceof Iterable) {
          Iterable list = (Iterable)value;
          for (Object obj : list) {
            doc.addField(fieldName, obj);
          }
        } else {
          doc.addField(fieldName, value);
        }
      }
    }

    try {
      // After stop, documents still streaming from the current page are converted but neither
      // counted nor sent.
      if (stopped.get()) return;
      job.getJobStatus().incrementCounter("input");
      // "input" is counted before processing, "new" and "output" only on success. A failure counts
      // as "failed" and is swallowed, so the crawl goes on.
      job.process(doc);

      job.getJobStatus().incrementCounter("new");
      job.getJobStatus().incrementCounter("output");

    } catch (Exception ex) {
      job.getJobStatus().incrementCounter("failed");
    }
  }

  private Version getSolrVersion() throws Exception {
    // Uses a separate client, closed before returning, so the version probe does not touch
    // solrServer.
    SolrClient client = solrUtil.newSolrServer(job.getDataSource(), false);
    SolrQuery q = new SolrQuery();
    QueryResponse response = null;

    q.set("wt", new String[] { "xml" });
    q.set("qt", new String[] { "/admin/info/system" });

    boolean tryOldPath = false;
    QueryRequest req = new QueryRequest(q);
    req.setResponseParser(new XMLResponseParser());
    try {
      response = req.process(client);
    } catch (Exception e) {
      // if it fails, try again the older request handler
      tryOldPath = true;
    }

    // A thrown exception, no response, or a 404 falls back to the older handler path; an exception
    // on that second try propagates to start, which marks the job failed.
    if (tryOldPath || null == response || 404 == response.getStatus()) {
      // older request handler
      q.set("qt", new String[] { "/admin/system" });
      response = req.process(client);
    }

    // close client
    try {
      client.close();
    }
    catch(IOException e) {
      LOG.error("Error while closing Solr server", e);
    }

    Version version = null;
    // Status 0 means success; the version is read from the "lucene" section of the system info
    // response.
    if (null != response && 0 == response.getStatus()) {
      String specVersion =
        ((NamedList)response.getResponse().get("lucene")).get("solr-spec-version").toString();
      LOG.info("External Solr spec version: {}", specVersion);
      try {
        Matcher matcher = SPEC_VERSION_PATTERN.matcher(specVersion);
        // find takes the first match: "6.0.0 b12345" yields "6.0.0". With no match, the whole
        // string goes to parse.
        if (matcher.find()) {
          specVersion = matcher.group(1);
        }
        // A ParseException is logged and leaves version null, which sends crawl down the XML and
        // offset-paging path.
        version = Version.parse(specVersion);
      }
      catch (ParseException e) {
        LOG.error("Exception parsing external Solr spec version '" + specVersion + "'", e);
      }
    } else {
      LOG.warn("Could not retrieve Solr spec version - response: " + response);
    }
    return version;
  }

  @Override
  public void stop() throws ConnectorException {
    // The flag is set before the state changes, so the crawl loop and process see the stop as
    // early as possible.
    stopped.set(true);
    job.getJobStatus().setState(JobStatus.State.STOPPING);
    super.stop();
  }
}
