/*
 * Turns one fetched input into a sequence of embedded items by running a parsing component on a
 * background executor and handing each emitted document to the caller one at a time. split()
 * builds a container per input. The container's open() gets the stream with retries and submits
 * the parse task, whose emitter filters documents by extension and size, converts them to
 * EmbeddedContent and hands them over a fair SynchronousQueue. The caller then loops hasNext/next
 * until a DONE marker arrives, and close() cancels the task and closes the stream. One status
 * counter, set by shutdown(), is shared by every container this splitter creates and halts both
 * emitting and consuming.
 */
package com.ixsadex.connectors.anda;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splitter backed by a parsing component; it holds no per-input state beyond the shared status
 * counter.
 */
public class FusionParser implements Splitter {

    private static final Logger logger = LoggerFactory.getLogger(FusionParser.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    private final ParsingComponent parsingComponent;
    private final ExecutorService parsingExecutorService;
    private final ParserConfig parserConfig;
    // 0: RUNNING, 1: STOPPED (normal), 2: ABORTED (non-normal)
    private final AtomicInteger status;
    /**
     * Values compareAndSet into status by shutdown(); containers read them through stopped().
     */
    private static final int STOP = 1;
    private static final int ABORT = 2;

    public FusionParser(ParsingComponent parsingComponent, ParserConfig parserConfig, ExecutorService parsingExecutorService) {
        this.parserConfig = parserConfig;
        this.parsingComponent = parsingComponent;
        this.parsingExecutorService = parsingExecutorService;
        // Starts at 0 (running); only shutdown() changes it.
        this.status = new AtomicInteger(0);
    }

    @Override
    public ParsingComponent getParser() {
        return parsingComponent;
    }

    @Override
    public boolean shouldSplit(String id, String mimeType) {
        if (parsingComponent == null)
            return false;

        DefaultParserContext context = new DefaultParserContext();
        context.setInitialContentType(mimeType == null ? "*/*" : mimeType);
        context.setInitialResourceName(id);
        return parsingComponent.hasMatchingParser(context);
    }
    
    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType, 
                                          Callable<InputStream> isCallable,
                                          CrawlConfig config) throws Exception {
        if (parsingComponent == null) {
            throw new Exception("Parser is null - can't split");
        }
        // The same status object is passed by reference, so a later shutdown() also stops
        // containers already handed out.
        return new FusionEmbeddedContentContainer(idPrefix, mimeType, isCallable, parsingExecutorService, parsingComponent, parserConfig, status, config);
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType,
                                          Callable<InputStream> isCallable,
                                          CrawlConfig config,
                                          Map<String, Object> additionalProperties) throws Exception {

        if (parsingComponent == null) {
            throw new Exception("Parser is null - can't split");
        }

        // The container copies additionalProperties with ImmutableMap.copyOf, which rejects null
        // keys or values.
        return new FusionEmbeddedContentContainer(idPrefix, mimeType, isCallable, parsingExecutorService, parsingComponent, parserConfig, additionalProperties, status, config);
    }

    @Override
    public void shutdown(boolean abort) {
        int val = abort ? ABORT : STOP;
        if (status.compareAndSet(0, val)) {
            logger.debug("Stopping the parsingExecutorService");
            // Status has already changed at this point, so containers stop even when the executor
            // was shut down elsewhere.
            if (parsingExecutorService.isShutdown())
                return;

            if (abort) {
                // shutdownNow interrupts running parse tasks, which makes emitters drop further
                // documents and blocked queue puts throw.
                parsingExecutorService.shutdownNow();
            } else {
                parsingExecutorService.shutdown();
                try {
                    // A normal stop lets running parses finish, but waits at most 5 seconds before
                    // returning.
                    parsingExecutorService.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.warn("Problem shutting down parsing executor", e);
                }
            }
            logger.debug("Parsing executor stopped");
        }
    }

    /**
     * Per-input iterator: a producer thread (the parse task) and the consumer calling hasNext/next
     * meet at the queue q.
     */
    private static class FusionEmbeddedContentContainer extends EmbeddedContentContainer {
        
        /**
         * End-of-stream marker put by the parse task; hasNext detects it through ParseItem.equals,
         * which compares the EmbeddedContent.
         */
        private static final ParseItem DONE = new ParseItem(null, null, new EmbeddedContent("fusion_parser_done"));
        
        private final String idPrefix;
        private final String mimeType;
        /**
         * A SynchronousQueue has no capacity, so each put blocks until the consumer polls; the
         * parser never runs ahead of iteration, and fairness keeps waiting producers in FIFO
         * order.
         */
        private final BlockingQueue<ParseItem> q = new SynchronousQueue<>(true);
        /**
         * Cleared when the container's own name is filtered out, which makes hasNext return false
         * without polling.
         */
        private AtomicBoolean shouldProcess = new AtomicBoolean(true);
        private final Callable<InputStream> isCallable;
        private final ExecutorService parsingExecutorService;
        private final ParsingComponent parsingComponent;
        private ParserConfig parserConfig;
        private final Map<String, Object> additionalProperties;
        private CrawlConfig crawlConfig = null;
        private Set<String> excludeExtensions;
        private Set<String> includeExtensions;
        /**
         * A value of zero or below means no size limit.
         */
        private int maxBytesSize;
        private boolean diagnosticMode;
        
        // diagnostics only:
        final AtomicInteger docCount = new AtomicInteger(0);

        /**
         * One-item lookahead filled by hasNext and cleared by next.
         */
        private ParseItem next;
        private InputStream inputStream = null;
        private Future<?> task;
        private final AtomicInteger status;

        /**
         * Waits between attempts grow exponentially from a 100 multiplier, roughly doubling each
         * time, and are capped at two minutes.
         */
        private final WaitStrategy waitStrategy = WaitStrategies.exponentialWait(100,2, TimeUnit.MINUTES);

        /**
         * Set in the constructor, so it is ready before open() builds the retryer.
         */
        private StopStrategy stopStrategy;

        /**
         * Shared retry policy: retry on any exception except a not-found error, log every attempt,
         * back off with waitStrategy and stop after the configured count.
         */
        final <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
            return builder
                    .retryIfException(
                            (throwable) ->
                            {
                                // a "resource not found" (404) error is not worth retrying
                                boolean doRetry = true;
                                try {
                                    // The throwable is serialized to JSON so the phrase and the
                                    // code are searched across its serialized properties, not only
                                    // the message; if serialization fails, doRetry stays true.
                                    String errorContents = MAPPER.writeValueAsString(throwable);
                                    if (errorContents.contains("Could not find the specified resource") && errorContents.contains("404")) {
                                        doRetry = false;
                                    }
                                } catch (JsonProcessingException e) {
                                }
                                return doRetry;
                            }
                    )
                    .withRetryListener(new RetryListener() {
                                           @Override
                                           public <V> void onRetry(Attempt<V> attempt) {
                                               if (attempt.hasException()) {
                                                   // The listener fires on every attempt, including the
                                                   // first, so the first exception is logged at attempt
                                                   // number 1.
                                                   logger.info("Retryer got exception on retry # {}, wait time so far {} ms: {}",
                                                           attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(), ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                                               } else if (attempt.hasResult() && diagnosticMode){
                                                   logger.info("Retryer got result on retry # {}, wait time so far {} ms: {}",
                                                           attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(), attempt.getResult());
                                               }
                                           }
                                       }
                    )
                    .withWaitStrategy(waitStrategy).withStopStrategy(stopStrategy);
        }

        public FusionEmbeddedContentContainer(String idPrefix,
                String mimeType,
                Callable<InputStream> isCallable,
                ExecutorService parsingExecutorService,
                ParsingComponent parsingComponent, ParserConfig parserConfig,
                AtomicInteger status,
                CrawlConfig crawlConfig) {
            // No additional properties: created items get only parser metadata and document
            // fields.
            this(idPrefix, mimeType, isCallable, parsingExecutorService, parsingComponent, parserConfig, Collections.emptyMap(), status, crawlConfig);
        }

        public FusionEmbeddedContentContainer(String idPrefix,
                String mimeType,
                Callable<InputStream> isCallable,
                ExecutorService parsingExecutorService,
                ParsingComponent parsingComponent,
                ParserConfig parserConfig,
                Map<String, Object> additionalProperties,
                AtomicInteger status,
                CrawlConfig crawlConfig) {
            this.idPrefix = idPrefix;
            this.mimeType = mimeType;
            this.isCallable = isCallable;
            this.parsingExecutorService = parsingExecutorService;
            this.parsingComponent = parsingComponent;
            this.parserConfig = parserConfig;
            this.additionalProperties = ImmutableMap.copyOf(additionalProperties);
            this.status = status;
            this.crawlConfig = crawlConfig;

            // Missing keys give empty arrays, which filterByExtension treats as no filter.
            String[] excludeExtensions = crawlConfig.getGlobalStringArray("excludeExtensions", new String[0]);
            String[] includeExtensions = crawlConfig.getGlobalStringArray("includeExtensions", new String[0]);

            // Default 0 gives stopAfterAttempt(1), a single try; for example, parserRetryCount 2
            // allows up to 3 attempts.
            Integer retryCount = crawlConfig.getGlobalInteger("parserRetryCount", 0);
            // Defaults to true, so per-file info logging is on unless the config turns it off.
            diagnosticMode = crawlConfig.getGlobalBoolean("diagnosticMode", true);

            this.excludeExtensions = new HashSet<>(Arrays.asList(excludeExtensions));
            this.includeExtensions = new HashSet<>(Arrays.asList(includeExtensions));

            // Both sizes default to -1 (no limit); for example, global 1000 and fetcher -1 give
            // 1000, and both -1 give -1, so no filtering.
            int globalMaxBytesSize = crawlConfig.getGlobalInteger("maxSizeBytes", -1);
            int fetchMaxBytesSize = crawlConfig.getInteger(crawlConfig.getFetcherConfigKey(), "maxSizeBytes", -1);

            // use the larger of the global and the fetcher max bytes size
            this.maxBytesSize = (globalMaxBytesSize > fetchMaxBytesSize) ? globalMaxBytesSize : fetchMaxBytesSize;
            this.stopStrategy = StopStrategies.stopAfterAttempt(retryCount+1);
        }

        /**
         * Drops a trailing "^…" embedded-item suffix when it comes after the last dot, so the
         * extension is taken from the container name: "a.zip^b" becomes "a.zip", while
         * "a.zip^b.txt" stays as is, with extension "txt".
         */
        private String normalizeFilenameFormat(String filename) {
            int extensionIndex = filename.lastIndexOf('.');
            int embeddedIndex = filename.lastIndexOf("^");

            // handle the case whether the file contain '^' and '.'
            if (!filename.contains("^")) {
                return filename;
            }

            return (embeddedIndex < extensionIndex) ? filename : filename.substring(0, embeddedIndex);
        }

        /**
         * Returns true when the document is too large and must be skipped. The length comes from
         * Content-Length, given as an Integer or a numeric String, or else from the character
         * length of body. A document with neither is kept; for example, maxBytesSize 1000 and
         * Content-Length "2048" give true.
         */
        private boolean filterByMaxBytesSize(PipelineDocument document) {
            Object contentLengthObj = document.getFirstFieldValue("Content-Length");

            int contentLength;
            if (contentLengthObj != null) {
                if (contentLengthObj instanceof Integer) {
                    contentLength = (int)contentLengthObj;
                } else {
                    // Any other type fails the cast, and a non-numeric string throws
                    // NumberFormatException.
                    contentLength = Integer.valueOf((String)contentLengthObj);
                }
            } else {
                Object bodyObject = document.getFirstFieldValue("body");
                if (bodyObject == null) {
                    return false;
                }

                contentLength = ((String) bodyObject).length();
            }

            return (0 < maxBytesSize && maxBytesSize < contentLength);
        }

        /**
         * Returns true when the name must be skipped. A name without an extension is always kept.
         * Exclusion is checked before inclusion, and matching is exact and case-sensitive; for
         * example, with includeExtensions {pdf}, "x.docx" is skipped and "README" is kept.
         */
        private boolean filterByExtension(String filename) {
            filename = normalizeFilenameFormat(filename);
            String extension = FilenameUtils.getExtension(filename);

            if (StringUtils.isEmpty(extension)) {
                return false;
            }

            if (!excludeExtensions.isEmpty() && excludeExtensions.contains(extension)) {
                return true;
            }

            if (!includeExtensions.isEmpty() && !includeExtensions.contains(extension)) {
                return true;
            }

            return false;
        }

        /**
         * Must run before iteration: either marks the whole input as skipped, or starts the parse
         * task that feeds q.
         */
        @Override
        public void open() throws Exception {

            if (filterByExtension(idPrefix)) {
                if (diagnosticMode) {
                    logger.info("Skipping file: {}", idPrefix);
                }

                shouldProcess.set(false);
                return;
            }

            // The retried callable covers only getting the stream and submitting the task; errors
            // during parsing happen later on the executor and are not retried. After the last
            // attempt the retryer's exception propagates out of open().
            task = newRetryerBuilder(RetryerBuilder.<Future>newBuilder())
            .build().call(() -> {
                    inputStream = isCallable.call();
                    if (inputStream == null)
                        throw new Exception(String.format("Got null input-stream for %s", idPrefix));
                    // Nothing is submitted and task stays null, so close() has no task to cancel.
                    if (parsingExecutorService.isShutdown()) {
                        logger.warn("Executor service shutdown: {}", parsingExecutorService);
                        return null;
                    }
                    // The submitted job runs parse on an executor thread; each emitted document
                    // blocks in q.put until the consumer takes it.
                    return parsingExecutorService.submit(() -> {
                        if (diagnosticMode) {
                            logger.info("FusionParser execute: {}", idPrefix);
                        }
                        try {
                            DocumentEmitter emitter = getDocumentEmitter(q);
                            ParserContext context = ParsingHelper.newContext(idPrefix,
                                    mimeType,
                                    ArchivingHelper.buildRawDocumentId(crawlConfig.getConnectorType(), crawlConfig.getID(), idPrefix),
                                    crawlConfig.getCollectionId(),
                                    crawlConfig.getPipelineId(),
                                    crawlConfig.getParserId());

                            // Errors passed to this handler are only logged here.
                            parsingComponent.parse(inputStream, context, emitter,
                                    (pex, errorContext) -> logger.error("Parse error for input: {}", idPrefix, pex));
                            if (diagnosticMode) {
                                logger.info("parse() done for input: {}", idPrefix);
                            }
                        } catch (Exception e) {
                            logger.error("Parsing error", e);
                        } finally {
                            if (diagnosticMode) {
                                logger.info("parse() finished: {}", idPrefix);
                            }
                            // Put in finally, so the consumer sees an end marker whether parse
                            // succeeded or threw; this put also blocks until hasNext polls it, or
                            // until close() interrupts the thread.
                            try {
                                q.put(DONE);
                            } catch (InterruptedException e) {
                                logger.error("Problem putting DONE marker for {}", idPrefix, e);
                            }
                        }
                    });
            });
        }

        @Override
        public boolean hasNext() throws Exception {
            if (next == null) {
                while (true) {
                    if (Thread.currentThread().isInterrupted() || status.get() != 0 || !shouldProcess.get())
                        break;

                    try {
                        next = q.poll(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        logger.error(String.format("Error when polling item for %s", idPrefix), e);
                        // Restores the interrupt flag before rethrowing, so callers further up
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    if (next != null)
                        break;
                }
            }

            // A null result (stopped or skipped) and the DONE marker both end iteration.
            return next != null && !next.equals(DONE);
        }

        @Override
        public String peekNextID() throws Exception {
            if (hasNext()) {
                return next.getId();
            }
            return null;
        }
        
        @Override
        public EmbeddedContent next() throws Exception {
            EmbeddedContent ec = next.embeddedContent;
            docCount.incrementAndGet();
            next = null;
            return ec;
        }
        
        @Override
        public void close() {
            if (task != null) {
                task.cancel(true);
            }
            if (inputStream == null) {
                return;
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error(String.format("Problem closing input-stream for %s", idPrefix), e);
            }
        }
        
        @Override
        public boolean stopped() {
            return status.get() == STOP || status.get() == ABORT;
        }

        /**
         * Runs on the parse thread for every document the parser emits. Once interrupted or
         * stopped it silently drops documents; otherwise it skips filtered ones and queues the
         * rest.
         */
        private DocumentEmitter getDocumentEmitter(BlockingQueue<ParseItem> q){
            return (doc, ctx) -> {
                
                if (!Thread.currentThread().isInterrupted() && status.get() == 0) {

                    // Filters the embedded resource by its own name, separately from the container
                    // check done in open().
                    if (filterByExtension(ctx.getResourceName())) {
                        if (diagnosticMode) {
                            logger.info("Skipping embedded file: {} from container: {}", ctx.getResourceName(), idPrefix);
                        }
                        return;
                    }

                    if (filterByMaxBytesSize(doc)) {
                        if (diagnosticMode) {
                            logger.info("Skipping embedded file: {} from container: {}, too large", ctx.getResourceName(), idPrefix);
                        }
                        return;
                    }

                    try {
                        // A copy of ctx is queued with the item, and the EmbeddedContent is built
                        // from that copy.
                        ParserContext c = DefaultParserContext.copyOf(ctx);
                        q.put(new ParseItem(doc, c, createEmbeddedContent(doc, c)));
                        if (diagnosticMode) {
                            logger.info("Queue put successful");
                        }

                    } catch (InterruptedException e) {
                        // Restores the flag and throws unchecked so the interrupt ends this emit
                        // call and propagates into parse().
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted", e);
                    }
                }
            };

        }
        
        /**
         * Builds the item ID and fields. With a configured id field whose value equals the
         * document ID, the ID is absoluteName^docId. With a record number it is absoluteName,
         * marked as an integer ID. Otherwise "^docId" is appended unless already present. For
         * example, "a.zip#b.csv" with docId "42" equal to the id field gives "a.zip#b.csv^42", and
         * then every '#' becomes SEP_CHAR.
         */
        private EmbeddedContent createEmbeddedContent(PipelineDocument pipelineDocument, ParserContext parserContext) {
            String docId = pipelineDocument.getId();

            boolean hasSourceId = false;
            String idField = parserConfig.getIdField();
            // try to get the id from doc fields, from parser config
            String idFieldValue = (String) pipelineDocument.getFirstFieldValue(idField);

            // hasSourceId needs all three values non-empty and the document ID equal to the id
            // field's value.
            if (!Strings.isNullOrEmpty(idField) && !Strings.isNullOrEmpty(idFieldValue) && !Strings.isNullOrEmpty(docId)) {
                hasSourceId = docId.equals(idFieldValue);
            }

            Integer rowNum = parserContext.getRecordNumber().orElse(null);
            boolean isRowNumId = false;

            String ecId;
            if (hasSourceId) {
                ecId = parserContext.getAbsoluteResourceName() + "^" + pipelineDocument.getId();
            } else {
                ecId = parserContext.getAbsoluteResourceName();
                if (rowNum != null) {
                    isRowNumId = true;
                } else {
                    if (!Strings.isNullOrEmpty(docId)) {
                        if (!parserContext.getAbsoluteResourceName().contains("^" + docId)) {
                            ecId += "^" + docId;
                        }
                    }
                }
            }

            // replace '#' separators with the EmbeddedContent separator character
            ecId = ecId.replace("#".charAt(0), EmbeddedContent.SEP_CHAR);
            EmbeddedContent ec = new EmbeddedContent(ecId);
            if (isRowNumId)
                ec.markAsIntegerID();

            // The container's mimeType, passed to split(), not one detected for the embedded
            // document.
            ec.setString("mimeType", mimeType);

            AndaParsingHelper.assignParserMetadataFields(parserContext, ec.toContent());

            // Copy content fields from parent content (container) Content.
            if (!additionalProperties.isEmpty()) {
                // Container properties only fill fields not already set by the parser metadata
                // above.
                additionalProperties.entrySet().forEach(e -> {
                    if(!ec.hasField(e.getKey()))
                        ec.set(e.getKey(), e.getValue());
                });
            }
            // Every document field and its hints are copied after the container properties.
            for (String name : pipelineDocument.getFieldNames()) {
                ec.set(name, pipelineDocument.getFieldValues(name));
                //Copy field hints
                ec.toContent().addFieldHints(name, pipelineDocument.getHints(name));
            }

            // When given, the container's signature is set both as the content signature and as a
            // field.
            if (additionalProperties.containsKey("contentSignature")) {
                ec.toContent().setSignature((String) additionalProperties.get("contentSignature"));
                ec.toContent().set("contentSignature", (String) additionalProperties.get("contentSignature"));
            }

            // Written last so the "id" field holds the plain document ID, while the
            // EmbeddedContent ID carries the prefixed form.
            if (hasSourceId) {
                // keep the original ID in the content's "id" field
                ec.setString("id", pipelineDocument.getId());
            }

            return ec;
        }

        /**
         * Queue element; the consumer reads only embeddedContent, through next() and getId().
         */
        private static class ParseItem {
            final PipelineDocument pipelineDocument;
            final ParserContext parserContext;
            final EmbeddedContent embeddedContent;
            ParseItem(PipelineDocument pipelineDocument, ParserContext parserContext, EmbeddedContent ec) {
                this.pipelineDocument = pipelineDocument;
                this.parserContext = parserContext;
                this.embeddedContent = ec;
            }
            public String getId() { return embeddedContent.getID(); }

            @Override
            public boolean equals(Object obj) {
                if (obj == null)
                    return false;
                ParseItem toCompare = (ParseItem)obj;

                return embeddedContent != null &&
                        toCompare.embeddedContent != null &&
                        embeddedContent.equals(toCompare.embeddedContent);
            }
        }
    }
}
