/*
 * Crawls a single uploaded file for a connector job. start runs the base start, then
 * processBatches queries the blob store's Solr collection for the manifest whose id is the
 * configured fileId. Each blob found is given to a processor that opens its stream and parses it
 * with the configured parser. Each parsed document gets file and blob metadata added and is sent
 * through the job pipeline. The job status is shared state: the batch loop and the parser callback
 * stop doing work once the job leaves RUNNING, and start always ends the status as FINISHED or
 * STOPPED.
 */
package com.ixsadex.connectors.fileupload;

import com.ixsadex.apollo.blob.BlobConfiguration;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandler;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.DocumentHelper;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.inject.Inject;

import jline.internal.Log;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadFetcher extends Fetcher {

    private static final Logger logger = LoggerFactory.getLogger(FileUploadFetcher.class);

    private final SolrClientFactory solrClientFactory;
    /**
     * Supplies the name of the Solr collection that holds the blob manifests queried in
     * processBatches.
     */
    private final BlobConfiguration blobConfiguration;
    private final BlobStore blobStore;
    private final Parsers parsers;

    @Inject
    public FileUploadFetcher(SolrClientFactory solrClientFactory, BlobConfiguration blobConfiguration, BlobStore blobStore, Parsers parsers) {
        this.solrClientFactory = solrClientFactory;
        this.blobConfiguration = blobConfiguration;
        this.blobStore = blobStore;
        this.parsers = parsers;
    }

    @Override
    public void start(Checkpoint checkpoint) throws ConnectorException {
        // The finally block ends the job status even when the base start or batch processing
        // throws.
        try {
            super.start(checkpoint);
            processBatches(getBlobProcessor());
        } finally {
            // a job still running at this point has finished normally, otherwise it was stopped
            if (this.job.getJobStatus().isRunning()) {
                this.job.getJobStatus().end(JobStatus.State.FINISHED);
            } else {
                this.job.getJobStatus().end(JobStatus.State.STOPPED);
            }
        }
    }

    /**
     * Checked before each page query and on every parsed document, so a stop request halts both
     * fetching and indexing.
     */
    private boolean jobIsRunning() {
        return this.job.getJobStatus().getState().equals(JobStatus.State.RUNNING);
    }

    @NotNull
    private BiConsumer<SolrDocument, Blob> getBlobProcessor() {
        return (manifest, blob) -> {
            // The raw document id is built from the data source type, data source id and blob id.
            // The media type is resolved by getMediaType.
            ParserContext localParserContext = ParsingHelper.newContext(
                blob.getId(),
                getMediaType(this.job.getDataSource(), blob),
                ArchivingHelper.buildRawDocumentId(this.job.getDataSource().getType(),
                    this.job.getDataSource().getId(),
                    blob.getId()),
                this.job.getDataSource().getCollection(),
                this.job.getDataSource().getPipeline(),
                this.job.getDataSource().getParserId()
            );

            logger.info("Opening InputStream for blob: {}", blob.getId());
            InputStream is = blob.open();

            // The stream can be closed from the emitter when the job stops and again in the
            // finally below; compareAndSet lets only the first call close it. An IOException on
            // close is rethrown unchecked out of the processor.
            AtomicBoolean closed = new AtomicBoolean(false);
            Runnable closeHandler = () -> {
                try {
                    if (closed.compareAndSet(false, true)) {
                        logger.info("Closing InputStream for blob: {}", blob.getId());
                        is.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };

            DocumentEmitter successHandler = (pd, pc) -> {

                // Once the job is no longer running, the stream is closed instead of indexing.
                // Parse errors reported after that are not logged, because the error handler
                // checks the same closed flag.
                if (!jobIsRunning()) {
                    closeHandler.run();
                    return;
                }

                logger.debug("Parser callback PipelineDocument: {}", pd);
                try {
                    // Indexing failures are logged and swallowed so that one bad document does not
                    // end the parse of the rest of the file.
                    indexParsedDocument(blob, pd, pc);
                } catch (Exception e) {
                    logger.error("Could not process document to the pipeline", e);
                }
            };

            ErrorHandler errorHandler = (parsingException, context) -> {
                if (!closed.get())
                    logger.warn("Parse error when parsing '{}'", context.getAbsoluteResourceName(), parsingException);
            };

            // An IOException during parsing counts the blob as "failed" rather than aborting the
            // crawl; the stream is closed in every case.
            try {
                ParsingComponent parsingComponent = this.parsers.getParsingComponent(job.getDataSource().getParserId());
                parsingComponent.parse(is, localParserContext, successHandler, errorHandler);
            } catch (IOException e) {
                Log.error(String.format("Error while parsing document %s", blob.getId()), e);
                this.job.getJobStatus().incrementCounter("failed");
            } finally {
                closeHandler.run();
            }
        };
    }

    /**
     * A mediaType set on the data source wins, and the blob's own content type is used only when
     * that key is absent. For example, with no mediaType property and a blob content type of
     * text/csv, the result is "text/csv".
     */
    private static String getMediaType(DataSource uploadDataSource, Blob blob) {
        final Object mediaPropObj = uploadDataSource.getProperties().getOrDefault(FileUploadConnectorConfig.MEDIA_TYPE_PROP, blob.getContentType());
        return mediaPropObj.toString();
    }

    private void indexParsedDocument(Blob blob, PipelineDocument pd, ParserContext pc) throws Exception {

        // Works on a new document built from the parser's output. The parser context's absolute
        // resource name becomes the id when the parser gave none.
        PipelineDocument doc = new PipelineDocument(pd);
        if (doc.getId() == null) {
            doc.setId(pc.getAbsoluteResourceName());
        }

        // The file name field holds the blob id rather than a separate file name.
        DocumentHelper.setFieldWithHints(
            doc,
            PipelineDocument.metadataKey("file", "name"),
            blob.getId(),
            "type_string"
        );
        // The content type field is written only when the parser context reports one.
        Optional<String> ct = pc.getContentType();
        ct.ifPresent(s -> DocumentHelper.setFieldWithHints(doc,
            PipelineDocument.metadataKey("file", "content_type", "s"),
            s,
            "type_string", "name_finalized"));

        DocumentHelper.setFieldWithHints(doc,
            PipelineDocument.metadataKey("file", "md5"),
            blob.getMD5(),
            "type_string", "name_finalized");

        DocumentHelper.setFieldWithHints(doc,
            PipelineDocument.metadataKey("file", "modified"),
            blob.getModifiedTime(),
            "type_date", "name_finalized");

        DocumentHelper.setFieldWithHints(doc,
            PipelineDocument.metadataKey("file", "size"),
            blob.getSize(),
            "type_double", "name_finalized");

        // add metadata from the blob itself to the document
        for (String metadataKey : blob.getMetadata().keySet()) {
            DocumentHelper.setFieldWithHints(doc,
                PipelineDocument.metadataKey("metadata", metadataKey),
                blob.getMetadata().get(metadataKey),
                "type_string", "name_finalized");
        }

        ParsingHelper.assignParserMetadataFields(doc, pc);

        // "input" is counted before the pipeline call and "output"/"new" only after it returns. A
        // document whose processing throws therefore counts as input only, and the emitter logs
        // the exception.
        this.job.getJobStatus().incrementCounter("input");
        this.job.process(doc);
        this.job.getJobStatus().incrementCounter("output");
        this.job.getJobStatus().incrementCounter("new");
    }

    private void processBatches(BiConsumer<SolrDocument, Blob> consumer) throws ConnectorException {
        DataSource ds = this.job.getDataSource();

        SolrClient solrClient = this.solrClientFactory.getSolrServer(this.blobConfiguration.solrCollection);
        // Pages hold one row, and currentBatch is the Solr start offset, advanced by the page size
        // after each non-empty page.
        int batchSize = 1;
        int currentBatch = 0;
        // For example, a fileId of report.pdf gives the query id:"report.pdf".
        String q = String.format("id:\"%s\"", ds.getProperties().get("fileId"));
        // The loop ends on thread interrupt, on a stopped job, or when a page comes back empty.
        // With one matching manifest, start=0 returns it and start=1 returns nothing, so the loop
        // ends.
        while (!Thread.currentThread().isInterrupted() && jobIsRunning()) {
            if (processBatch(solrClient, q, currentBatch, batchSize, consumer)) {
                currentBatch += batchSize;
            } else {
                break;
            }
        }
    }

    /**
     * Returns false only when the page is empty. A non-empty page returns true even if every blob
     * in it was skipped, so paging continues.
     */
    private boolean processBatch(SolrClient solrClient, String q, int currentBatch, int batchSize, BiConsumer<SolrDocument, Blob> consumer) throws ConnectorException {
        QueryResponse resp;

        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", q);
        // The filter query limits results to manifest documents.
        query.add("fq", "type_s:manifest");
        query.set("rows", batchSize);
        query.set("start", currentBatch);

        try {
            logger.info("Executing Blob select query: {}", query);
            resp = solrClient.query(query);

        } catch (IOException | SolrServerException e) {
            throw new ConnectorException(String.format("Problem fetching blobs with query: %s", query), e);
        }

        SolrDocumentList results = resp.getResults();
        if (results.size() == 0) {
            logger.debug("0 blobs found for current batch {} - done", currentBatch);
            return false;
        }

        // A blob that cannot be read or is absent from the store is logged and skipped, and the
        // remaining manifests are still processed.
        for (SolrDocument manifest : results) {
            String id = manifest.getFieldValue("id").toString();
            logger.debug("Fetching blob with ID: {}", id);

            com.google.common.base.Optional<Blob> oBlob;
            try {
                oBlob = blobStore.getBlob(id);
                logger.debug("Got Blob container: {}", oBlob);
            } catch (IOException e) {
                logger.warn("Blob not found: " + id, e);
                continue;
            }

            if (!oBlob.isPresent()) {
                logger.warn("Blob InputStream not available for {}", oBlob);
                continue;
            }

            Blob blob = oBlob.get();
            logger.debug("Resolved Blob: {} -> {}", blob.getId(), blob.getMetadata());

            consumer.accept(manifest, blob);
        }

        return true; // finished the current batch
    }
}
