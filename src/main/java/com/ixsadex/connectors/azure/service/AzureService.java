/*
 * Shared base for Azure crawls, which opens the storage account connection and runs items through
 * a fixed pool of workers that build pipeline documents and send them to the indexer. Discovery
 * and workers coordinate through itemsCounter, which each BaseTask raises when created and lowers
 * when its run ends, plus a lock and condition: checkBatchSize lets discovery wait while too many
 * tasks are unfinished, and each finished task signals it. An optional connector database keeps
 * each document's last-modified value so unchanged items are skipped. stop and finish set the
 * job's end state.
 */
package com.ixsadex.connectors.azure.service;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.azure.AzureConfig;
import com.ixsadex.connectors.azure.AzureFilterDeniedException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ConnectorIndexerHelper;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.utils.RandomId;
import com.microsoft.azure.storage.CloudStorageAccount;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AzureService {
    private static final Logger LOG = LoggerFactory.getLogger(AzureService.class);

    private final ConnectorIndexerHelper indexer;

    /**
     * Volatile because stop sets it on one thread while discovery and worker threads read it to
     * cut their work short.
     */
    protected volatile boolean stopped = false;
    protected DataSource dataSource;
    protected PipelineProcessor pipeline;
    protected Context pipelineContext;
    protected ConnectorJob connectorJob;
    /**
     * finishCrawl interrupts this thread, so it must be assigned before finishCrawl runs,
     * including through stop.
     */
    protected Thread discoveryThread;

    // Thread pool
    protected ThreadPoolExecutor pool;
    /**
     * Completion service over pool; completed futures collect in its unbounded LinkedBlockingQueue
     * until they are taken.
     */
    protected CompletionService<Void> executor;

    //itemBatch sync between blob discovery and processing
    protected Lock itemBatchLock;
    protected Condition itemBatchCondition;
    /**
     * azureBatch is the cap on unfinished tasks, itemsCounter is the current count, and
     * finishCrawl clears continueFetching to signal that fetching should end.
     */
    protected long azureBatch;
    protected AtomicLong itemsCounter;
    protected AtomicBoolean continueFetching;
    protected ConnectorDb connectorDb;
    /**
     * One random batch id per service instance, shared by beginUpdates and commitUpdates so both
     * address the same batch.
     */
    protected String dbBatchId;

    public AzureService(final DataSource dataSource, final ConnectorJob connectorJob, final Parsers parsers) {
        this.dataSource = dataSource;
        this.connectorJob = connectorJob;

        this.itemsCounter = new AtomicLong(0L);
        this.continueFetching = new AtomicBoolean(true);

        // max_threads is read as a long and narrowed to int; with no value set, the default "5"
        // gives a fixed pool of five threads.
        Integer numThreads = Long.valueOf(dataSource.getLong(AzureConfig.AZURE_MAX_THREADS, Long.valueOf(AzureConfig.AZURE_MAX_THREADS_DEFAULT))).intValue();

        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
        executor = new ExecutorCompletionService<Void>(pool, new LinkedBlockingQueue<Future<Void>>());

        // Sync objects
        itemBatchLock = new ReentrantLock();
        itemBatchCondition = itemBatchLock.newCondition();

        connectorDb = this.connectorJob.getDb();
        this.dbBatchId = RandomId.create();
        // With no max_connections value set, this is 5000.
        azureBatch = dataSource.getLong(AzureConfig.AZURE_MAX_CONNECTIONS, Long.valueOf(AzureConfig.AZURE_MAX_CONNECTIONS_DEFAULT));
        LOG.info("Azure service with batchSize: {}", azureBatch);

        indexer = new ConnectorIndexerHelper(parsers, connectorJob, LOG);
    }

    /**
     * Generic method to get a connection to Azure Storage
     *
     * @return Connection to Azure Storage
     * @throws InvalidKeyException
     * @throws URISyntaxException
     */
    protected CloudStorageAccount getAzureConnection() throws InvalidKeyException, URISyntaxException {
        return getAzureConnection(dataSource);
    }

    /**
     * Builds an https connection string from the account name and key, with the endpoints of the
     * setting {@value ConfigurationComponent#AZURE_ENDPOINTS} (such as "BlobEndpoint=...;TableEndpoint=...")
     * when it names other ones than Azure's; parse fails with InvalidKeyException or
     * URISyntaxException when they are malformed.
     */
    public static CloudStorageAccount getAzureConnection(DataSource dataSource) throws InvalidKeyException, URISyntaxException {
        String azureStorageAccount = dataSource.getString(AzureConfig.AZURE_STORAGE_ACCOUNT);
        String tokenSecret = dataSource.getString("token_secret");


        // Define the connection-string with your values
        String endpoints = System.getProperty(ConfigurationComponent.AZURE_ENDPOINTS);
        // For account "acct" and key "k" with no endpoints property, this yields
        // "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=k"; a set property is
        // appended after one more semicolon.
        final String storageConnectionString =
                "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageAccount + ";"
                        + "AccountKey=" + tokenSecret + (null == endpoints ? "" : ";" + endpoints);

        // Retrieve storage account from connection-string
        CloudStorageAccount storageAccount =
                CloudStorageAccount.parse(storageConnectionString);

        return storageAccount;
    }

    public abstract void init();

    public abstract void start();

    protected abstract void discoveryMethod();

    /**
     * Blocks the caller while more than azureBatch tasks are unfinished, waking on a task's signal
     * or after at most one minute to recheck, and returns at once when stopped is set. The lock is
     * held because Condition.await needs it, and await releases it while waiting so tasks can
     * signal. An interrupt is only logged and the loop goes on.
     */
    public void checkBatchSize() {

        itemBatchLock.lock();
        try {
            while (itemsCounter.get() > azureBatch) {
                if (stopped) return;
                try {
                    itemBatchCondition.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    LOG.error("Error on Condition.await", e);
                }
            }
        } finally {
            itemBatchLock.unlock();
        }
    }

    public void finishCrawl() {

        // Discovery is interrupted and told to end first. The pool then takes no new tasks and
        // gets up to one minute to finish, after which shutdownNow interrupts running tasks and
        // drops queued ones.
        discoveryThread.interrupt();
        continueFetching.set(false);

        try {
            pool.shutdown();
            pool.awaitTermination(1, TimeUnit.MINUTES);
            pool.shutdownNow();
        } catch (Throwable t) {
            LOG.error("Error", t);
        }
    }

    /**
     * Wakes every thread waiting in checkBatchSize; the lock is taken because signalAll requires
     * the caller to hold it.
     */
    public void releaseCondition() {
        itemBatchLock.lock();
        try {
            itemBatchCondition.signalAll();
        } catch (Exception e) {
            LOG.error("Error on Condition.signalAll", e);
        } finally {
            itemBatchLock.unlock();
        }
    }

    /**
     * stopped is set first so that checkBatchSize, once woken by releaseCondition, returns instead
     * of waiting again, and tasks that have not started yet skip their work.
     */
    public synchronized void stop() {
        stopped = true;
        releaseCondition();
        finishCrawl();
        if (connectorDb != null) {
            connectorDb.setClosing(true);
        }
    }

    /**
     * Chooses the job's end state from stopped alone: STOPPED after stop, FINISHED otherwise.
     */
    public void finish() {
        if (stopped) {
            connectorJob.getJobStatus().end(JobStatus.State.STOPPED);
        } else {
            connectorJob.getJobStatus().end(JobStatus.State.FINISHED);
        }
    }

    /**
     * Records a processed document with its last-modified time as the version string. The byte
     * size is set only for a positive length, and nothing is recorded when there is no connector
     * database.
     */
    protected void addToConnectorDB(String documentId, long lastModified, long length) throws Exception {
        if (connectorDb == null) {
            return;
        }
        FetchItem fetchItem = new FetchItem(String.valueOf(lastModified), 1);
        fetchItem.setFetched(true);
        if (length > 0) {
            fetchItem.setByteSize(length);
        }
        fetchItem.setFetchTime(System.currentTimeMillis());
        connectorDb.finishProcessing(documentId, fetchItem);
    }

    /**
     * beginUpdates and commitUpdates bracket database writes under dbBatchId and do nothing
     * without a database.
     */
    protected void beginUpdates() throws Exception {
        if (connectorDb != null) {
            connectorDb.beginUpdates(dbBatchId);
        }
    }

    protected void commitUpdates() throws Exception {
        if (connectorDb != null) {
            connectorDb.commitUpdates(dbBatchId);
        }
    }

    /**
     * The number of removed entries is added to the job's deleted counter.
     */
    protected void removeDeletedItems() throws Exception {
        if (connectorDb != null) {
            int removedItems = connectorDb.removeDeletedItems(connectorJob, "id");
            connectorJob.getJobStatus().incrementCounter("deleted", removedItems);
        }
    }

    /**
     * Without a database every item is processed. A lookup error is logged and also leads to
     * processing, so a failed lookup does not cause a skip. Skipped items still count as input and
     * as unmodified.
     */
    protected boolean shouldProcess(String documentId, long lastModified) {
        if (connectorDb == null) {
            return true;
        }
        boolean shouldProcess = true;
        FetchItem fetchItem = new FetchItem(String.valueOf(lastModified), 1);
        try {
            shouldProcess = connectorDb.shouldProcess(documentId, fetchItem);
        } catch (Exception e) {
            LOG.info("Error when resolving shouldProcess", e);
        }
        LOG.info("Process status: {} for Object ID: {}", shouldProcess, documentId);
        if (!shouldProcess) {
            connectorJob.getJobStatus().incrementCounter("input");
            connectorJob.getJobStatus().incrementCounter("unmodified");
        }
        return shouldProcess;
    }

    /**
     * An inner class, so each task can reach the enclosing service's counters, indexer and
     * database. Creating a task raises itemsCounter, so the count includes tasks that are queued
     * but not yet run; run lowers it once in its finally block.
     */
    public abstract class BaseTask implements Runnable {
        public BaseTask() {
            itemsCounter.incrementAndGet();
        }

        public abstract String getDocumentId();

        public abstract long getLastModified();

        public abstract long getLength();

        protected abstract PipelineDocument buildPipelineDocument() throws AzureFilterDeniedException;

        /**
         * If indexer.send throws, the database entry is not written and the error is only logged,
         * not counted.
         */
        protected void processPipelineDocument(PipelineDocument document) {
            try {
                indexer.send(document);
                addToConnectorDB(getDocumentId(), getLastModified(), getLength());
            } catch (Exception e) {
                LOG.error(String.format("Problem processing document: %s", getDocumentId()), e);
            }
        }

        /**
         * Checks run in order: stopped, then shouldProcess, then the build. A filter denial skips
         * the item without touching any counter, while a null document counts as failed.
         */
        protected void processObject() {
            if (stopped) return;
            LOG.info("Object ID => {}", getDocumentId());
            if (!shouldProcess(getDocumentId(), getLastModified())) {
                return;
            }

            PipelineDocument document = null;
            try {
                document = buildPipelineDocument();
            } catch (AzureFilterDeniedException e) {
                LOG.warn("Skipping processObject for filter exception");
                return;
            }

            if (document == null) {
                connectorJob.getJobStatus().incrementCounter("failed");
                LOG.info("Problems to build PipelineDocument: " + getDocumentId());
                return;
            }

            processPipelineDocument(document);
        }

        @Override
        public void run() {
            try {
                processObject();
            } catch (Throwable t) {
                LOG.error("Error on BaseTask.run", t);
            } finally {
                //Unlock the discovery thread
                itemsCounter.decrementAndGet();
                releaseCondition();
            }
        }
    }
}
