/*
 * Feeds documents into a connector job, optionally splitting each one through a parser first. The
 * constructor resolves a parsing component once, from the data source's parser id. send then
 * either indexes the document as it is, or parses its byte content, copies the source document's
 * remaining fields and hints onto every parsed child and indexes each child. All indexing goes
 * through indexPipelineDocument, which keeps the job status counters, while deleteByQuery hands
 * delete documents straight to the job without counting them.
 */
package com.ixsadex.connectors.pipeline;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.utils.ParsingHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class ConnectorIndexerHelper {

  private final ConnectorJob connectorJob;
  private final ParsingComponent parsingComponent;
  private final Logger logger;

  public ConnectorIndexerHelper(Parsers parsers, ConnectorJob connectorJob, Logger logger) {
    this.connectorJob = connectorJob;
    this.logger = logger;

    // Stays null when the data source names no parser, which makes send skip parsing for every
    // document.
    ParsingComponent parsingComponent = null;
    final String parserId = connectorJob.getDataSource().getParserId();
    if (!Strings.isNullOrEmpty(parserId)) {
      parsingComponent = parsers.getParsingComponent(parserId);
    }
    this.parsingComponent = parsingComponent;
  }

  public void send(PipelineDocument document) throws Exception {
    // Documents with no content bypass parsing even when a parser is configured.
    if (parsingComponent != null && document.getContent() != null) {
      final ParserContext context = new DefaultParserContext();
      context.setInitialResourceName(document.getId());
      if (document.hasField("charset")) {
        context.setCharset(document.getFirstFieldValue("charset").toString());
      }

      final AtomicLong count = new AtomicLong(0);
      InputStream contentStream = null;
      try {
        contentStream = new ByteArrayInputStream(document.getContent());
        // Clear up the content so that it isn't indexed
        document.removeFields("_raw_content_");
        parsingComponent.parse(
            contentStream,
            context,
            (doc, ctx) -> {
              // Children that the parser leaves without an id take the absolute resource name from
              // the parser context.
              if (Strings.isNullOrEmpty(doc.getId())) {
                doc.setId(ctx.getAbsoluteResourceName());
              }
              ParsingHelper.assignParserMetadataFields(doc, ctx);
              // Fields are copied at callback time, after the raw content field was removed, and
              // are added to whatever values the child already holds.
              for (String name : document.getAllFieldNames()) {
                doc.addFields(name, document.getFieldValues(name));
                if (document.getHints(name) != null) {
                  doc.addHints(name, document.getHints(name));
                }
              }
              // A failure for one child is logged here so parsing moves on to the next item; the
              // failed counter is still bumped inside indexPipelineDocument.
              try {
                indexPipelineDocument(doc);
              } catch (Exception e1) {
                logger.error("Error while sending document to processor", e1);
              }
            },
            (ex, ctx) -> logger
                .warn(String.format("Problem parsing item [%s] for [%s]", count.get(), ctx.getAbsoluteResourceName()), ex),
            false
        );
      } catch (IOException e) {
        logger.warn(String.format("Problem parsing [%s]", context.getAbsoluteResourceName()), e);
        // Read errors from the parser are logged and propagated to the caller, with the finally
        // block closing the stream first.
        throw e;
      } finally {
        if (contentStream != null) {
          try {
            contentStream.close();
          } catch (IOException e) {
            logger.warn(String.format("Problem closing parser input-stream content for document [%s]", document), e);
          }
        }
      }
    } else {
      indexPipelineDocument(document);
    }
  }

  /**
   * Queries are processed in order, and an exception from one stops the rest; calling with no
   * arguments does nothing.
   */
  public void deleteByQuery(PipelineDocument... deleteQueries) throws Exception {
    for (PipelineDocument deleteQuery : deleteQueries) {
      connectorJob.process(deleteQuery);
    }
  }

  /**
   * Passes the document to the connector job and updates the job status counters.
   */
  private void indexPipelineDocument(PipelineDocument document) throws Exception {
    // input is counted before processing, so it records attempts; for example, three documents
    // with one failing leave input 3, new 2, output 2 and failed 1.
    try {
      connectorJob.getJobStatus().incrementCounter("input");

      connectorJob.process(document);

      connectorJob.getJobStatus().incrementCounter("new");
      connectorJob.getJobStatus().incrementCounter("output");

      logger.info("Finished processing {}", document.getId());
    } catch (Throwable t) {
      // Any Throwable, including errors, is counted as failed and rethrown unchanged.
      connectorJob.getJobStatus().incrementCounter("failed");
      throw t;
    }
  }
}
