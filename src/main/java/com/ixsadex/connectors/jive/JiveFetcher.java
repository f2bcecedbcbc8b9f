package com.ixsadex.connectors.jive;

import com.codahale.metrics.Slf4jReporter;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.jive.consumer.JiveConsumer;
import com.ixsadex.connectors.jive.descriptor.JiveApiDescriptor;
import com.ixsadex.connectors.jive.producer.JiveProducer;
import com.ixsadex.connectors.jive.producer.JiveProducerWorker;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ConnectorIndexerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher that seeds Jive crawl requests into a producer, lets consumer workers index the results,
 * and records the final job state. The shared running flag is created in init and handed to the
 * crawl DB, factory and consumer, so init must run before start or stop.
 */
public class JiveFetcher extends Fetcher {

    private final Logger logger = LoggerFactory.getLogger(JiveFetcher.class);

    @Inject
    private Parsers parsers;

    private ConnectorIndexerHelper indexer;

    /**
     * Set by stop; start's finally block reads it to end the job as STOPPED instead of FINISHED.
     * Also checked between place filters in getSpecificPlaces.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set by abort; it takes precedence over stopped when the final job state is chosen.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    private JiveService jiveService;
    private final JiveClient jiveClient;

    private JiveCrawlDB crawlDB;

    private JiveContext context;

    private boolean indexPlaceHierarchy;

    private JiveApiDescriptor apiDescriptor;

    private JiveFactory factory;

    private AtomicBoolean running;

    private JiveProducer producer;
    private JiveConsumer consumer;

    private Slf4jReporter reporter; //this is used to log metrics into the console

    @Inject
    public JiveFetcher(final JiveClient jiveClient) {
        this.jiveClient = jiveClient;
    }

    @Override
    public void init(ConnectorJob job) throws ConnectorException {

        //Hook Pattern in place to allow for customizations
        super.init(job);

        //Initialize atomic boolean to control the running state of the job
        running = new AtomicBoolean(false);

        //This will be used to index the documents in the index
        indexer = new ConnectorIndexerHelper(parsers, job, logger);

        //This will be used to keep track of configuration parameters
        context = JiveUtil.createContext(job.getDataSource());

        //initialize jive client, enable https security, proxy, etc
        jiveClient.start(context);

        //This object will be used to make requests to the JIVE API
        jiveService = new JiveService(jiveClient, context, context.diagnosticMode);

        //This object will be used to keep track of already processed objects in Jive
        crawlDB = new JiveCrawlDB(job.getDataSource().getId(), context.diagnosticMode, running, context.queueCapacity);

        //Check if specific places need to be indexed
        this.indexPlaceHierarchy = context.placesFilters.size() > 0;

        // The factory receives the same running flag, context, client, crawl DB and indexer, so
        // every worker it builds shares one crawl state.
        factory = new JiveFactory(running, context, jiveClient, crawlDB, indexer, job, jiveService);

        // A single counter is shared by the producer and the consumer so both track the same set
        // of outstanding tasks.
        AtomicInteger incompleteTasksCounter = new AtomicInteger(0);

        //This is used to produce align pages for the indexer
        producer = new JiveProducer(factory.getProducerExecutorService(), context, factory.getProducerFactory(),
                incompleteTasksCounter);

        //This is used to consume align pages and index them
        consumer = new JiveConsumer(factory.getConsumerExecutorService(), context, factory.getConsumerFactory(producer),
                incompleteTasksCounter, running);

        //Add reporter to measure metrics
        reporter = Slf4jReporter.forRegistry(factory.getMetrics())
                .prefixedWith("jive.report")
                .outputTo(logger)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();

        //Report metrics periodically
        reporter.start(5, 30, TimeUnit.SECONDS);

    }

    /**
     * Runs the whole crawl on the calling thread and returns only after the consumer reports
     * completion or an error is thrown. The finally block always shuts everything down and sets
     * the end state, even after the failure path has already ended the job with EXCEPTION.
     */
    @Override
    public void start(Checkpoint lastCheckpoint) throws ConnectorException {

        //Hook Pattern in place to allow for customizations
        super.start(lastCheckpoint);

        //Set JobStatus as running
        running.set(true);

        job.getJobStatus().starting();
        job.getJobStatus().running();

        try {

            //Request access token if OAuth is used
            if (context.useOAuth) {
                // The token must be obtained before the API version request below, because every
                // later call goes through this service.
                jiveService.getAccessToken();
                logger.info("OAuth authentication will be used");
            } else {
                logger.info("Basic authentication will be used");
            }

            // The API version reported by the server picks the descriptor, so this request is the
            // first real contact with the instance.
            apiDescriptor = JiveApiDescriptor.getApiDescriptor(jiveService.getJiveApiVersion());
            logger.info("Jive API descriptor: [{}]", apiDescriptor.getApiVersion());

            //Init Queues and Indices
            //If there are items, the crawler will continue processing them from a previous run
            int pendingItems = crawlDB.initCollections(job.getDataSource().getId(), context.contentsToCrawl, producer);
            logger.info("Pending items from previous crawl: [{}]", pendingItems);

            //If the items are 0, the crawler will create the initial seed
            if (pendingItems == 0) {
                // A non-zero count means queued work survived a previous run, so seeding again
                // would duplicate it; a resumed crawl reuses the old queues.
                addInitialItems();
            }

            //A starting point is needed to re-crawl modified items in the next batch
            String startTime = JiveUtil.getCurrentTime();
            // The start time is taken before any work is consumed, and it overwrites the previous
            // value. The next run uses it as the "since" bound for deleted and updated queries, so
            // changes made during this crawl are picked up again rather than missed.
            crawlDB.setStartTime("hierarchical_crawl_start_time", startTime);

            // Persists the seeds and the new start time before the workers begin, so a crash after
            // this point can resume from the stored queues.
            crawlDB.commit();

            //Add align documents to the queue and start consuming them
            consumer.startWorkers();

            //Main thread idle loop, main thread should wait until the job has been completed
            consumer.waitUntilDone();

            //Seed is not running anymore
            running.set(false);

            //Helper function to print crawl db contents in case of debugging is needed
            crawlDB.printData(null);

        } catch (Throwable t) {
            // Any Throwable, including Errors, is wrapped into a ConnectorException after the job
            // is marked EXCEPTION.
            logger.error(t.getMessage(), t);
            job.getJobStatus().end(JobStatus.State.EXCEPTION);
            job.getJobStatus().setMessage(t.getMessage());

            //Helper function to print crawl db contents in case of debugging is needed
            crawlDB.printData(null);

            throw new ConnectorException("Job failed, error: " + t.getMessage(), t);

        } finally {

            // Metrics reporting stops first so no report is written while the services below are
            // being closed.
            reporter.stop();

            //Controlled shutdown of the running services
            producer.stop();
            consumer.stop();
            jiveService.stop();
            crawlDB.stop();
            // Closing the crawl DB last lets the producer, consumer and service finish using it
            // first.
            crawlDB.close(); //Make sure MapDb is closed

            //Update job status with the proper seed state
            if (aborted.get()) {
                job.getJobStatus().end(JobStatus.State.ABORTED);
            } else if (stopped.get()) {
                job.getJobStatus().end(JobStatus.State.STOPPED);
            } else {
                job.getJobStatus().end(JobStatus.State.FINISHED);
            }
        }
    }

    /**
     * Seeds a fresh crawl. A stored hierarchical start time means an earlier crawl finished
     * seeding, so deleted-object queries are added as well. The start time is read here, before
     * start() overwrites it.
     */
    private void addInitialItems() throws Exception {

        //needed to see if we need to do a recrawl or not
        boolean isRecrawl = crawlDB.getStartTime("hierarchical_crawl_start_time") != null;

        // Keyed by query URL and valued by action, so a delete query requested by several
        // branches, for example for "project" or "blog", is submitted only once.
        Map<String, String> deleteQueries = new HashMap<>();

        // Configured place filters replace the space and group crawl completely.
        if (indexPlaceHierarchy) {

            //Get all the places to crawl
            List<Map<String, Object>> specificPlaces = getSpecificPlaces();

            //Add all the places to crawl into the queue
            addSpecificPlacesSeed(specificPlaces);

            if (isRecrawl) {
                addSpecificDeleteQuery(deleteQueries, specificPlaces);
            }

        } else {

            boolean indexSpaces = context.placesToCrawl.contains("space");
            boolean indexGroups = context.placesToCrawl.contains("group");

            //If spaces need to be indexed
            if (indexSpaces) {
                addSpacesSeed();

                if (isRecrawl) {
                    addPlaceDeleteQuery(deleteQueries, "space");
                    addPlaceDeleteQuery(deleteQueries, "project");
                    addPlaceDeleteQuery(deleteQueries, "blog");
                    addDeleteContentsQuery(deleteQueries);
                }
            }

            //If groups need to be indexed
            if (indexGroups) {

                addGroupsSeed();

                if (isRecrawl) {
                    addPlaceDeleteQuery(deleteQueries, "group");
                    addPlaceDeleteQuery(deleteQueries, "project");
                    addPlaceDeleteQuery(deleteQueries, "blog");
                    addDeleteContentsQuery(deleteQueries);
                }
            }
        }

        //If announcements needs to be indexed
        if (context.fetchAnnouncements) {
            addAnnouncementsSeed();
        }

        //If persons need to be indexed
        if (context.fetchUsers) {
            addPersonsSeed(isRecrawl);

            if (isRecrawl) {
                addDeletePeopleQuery(deleteQueries);
            }
        }

        //If personalBlogs need to be indexed
        if (context.fetchPersonalBlogs) {

            addPersonalBlogSeed();

            if (isRecrawl) {
                addPlaceDeleteQuery(deleteQueries, "blog");
                addDeleteContentQuery(deleteQueries, "post");
            }
        }

        if (isRecrawl) {
            // The map stores URL to action while buildWorker takes the action first, so the
            // arguments are swapped here.
            deleteQueries.forEach((k, v) -> {
                JiveProducerWorker worker = producer.buildWorker(v, k);
                producer.submitProducer(worker);
            });
        }

        // Earlier failed requests are always retried, whether the crawl is new or a recrawl.
        addFailedItems();
    }

    /**
     * Content deletions are always queried. Each place type also covers the place types that can
     * sit beneath it: a space adds project and blog, and a project adds blog. Entries with no type
     * are skipped.
     */
    private void addSpecificDeleteQuery(Map<String, String> deleteQueries, List<Map<String, Object>> specificPlaces) throws UnsupportedEncodingException {
        addDeleteContentsQuery(deleteQueries);

        for (Map<String, Object> place : specificPlaces) {

            String placeType = (String) place.get("type");

            if (!Strings.isNullOrEmpty(placeType)) {

                switch (placeType) {
                    case "space":
                        addPlaceDeleteQuery(deleteQueries, "space");
                        addPlaceDeleteQuery(deleteQueries, "project");
                        addPlaceDeleteQuery(deleteQueries, "blog");
                        break;
                    case "group":
                        addPlaceDeleteQuery(deleteQueries, "group");
                        addPlaceDeleteQuery(deleteQueries, "project");
                        addPlaceDeleteQuery(deleteQueries, "blog");
                        break;
                    case "project":
                        addPlaceDeleteQuery(deleteQueries, "project");
                        addPlaceDeleteQuery(deleteQueries, "blog");
                        break;
                    case "blog":
                        addPlaceDeleteQuery(deleteQueries, "blog");
                        break;
                    default:
                        logger.warn("Invalid place type: [{}]", placeType);
                }
            }
        }
    }

    private void addDeleteContentsQuery(Map<String, String> deleteQueries) throws UnsupportedEncodingException {
        for (String contentType : context.contentsToCrawl) {
            addDeleteContentQuery(deleteQueries, contentType);
        }
    }

    private void addPlaceDeleteQuery(Map<String, String> deleteQueries, String placeType) throws UnsupportedEncodingException {

        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/deletedObjects");
        builder.withPath("/places");

        // Only objects deleted since the previous crawl's start time are listed. The value comes
        // back already URL-encoded.
        builder.withSince(getCrawlStartTime());
        builder.withTypeFilter(placeType);
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);

        // putIfAbsent keeps the first action for a URL, so a repeated request leaves the existing
        // entry unchanged.
        deleteQueries.putIfAbsent(builder.build(), "produce_delete_places");
    }

    private void addDeleteContentQuery(Map<String, String> deleteQueries, String contentType) throws UnsupportedEncodingException {

        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/deletedObjects");
        builder.withPath("/contents");
        builder.withSince(getCrawlStartTime());
        builder.withTypeFilter(contentType);
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);
        builder.withSortEventDateAsc();

        deleteQueries.putIfAbsent(builder.build(), "produce_delete_contents");
    }

    private void addDeletePeopleQuery(Map<String, String> deleteQueries) throws UnsupportedEncodingException {

        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/deletedObjects");
        builder.withPath("/people");
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);
        builder.withSince(getCrawlStartTime());
        builder.withSortEventDateAsc();

        deleteQueries.putIfAbsent(builder.build(), "produce_delete_people");
    }

    /**
     * Reads the stored start time and URL-encodes it so it can be placed into a query parameter.
     */
    private String getCrawlStartTime() throws UnsupportedEncodingException {
        String lastHierarchicalCrawlStartTime = crawlDB.getStartTime("hierarchical_crawl_start_time");
        return URLEncoder.encode(lastHierarchicalCrawlStartTime, "UTF-8");
    }

    private void addAnnouncementsSeed() {

        JiveQueryBuilder systemAnnouncementQueryBuilder = new JiveQueryBuilder(context.jiveInstanceURL);

        systemAnnouncementQueryBuilder.withPath("/api/core/v3");
        systemAnnouncementQueryBuilder.withPath("/announcements");
        systemAnnouncementQueryBuilder.withStartIndex("0");
        systemAnnouncementQueryBuilder.withCount(context.batchSize);
        systemAnnouncementQueryBuilder.withActiveOnly(false);

        JiveProducerWorker sysAnnouncementsProducerWorker =
                producer.buildWorker("produce_announcement_batch", systemAnnouncementQueryBuilder.build());

        producer.submitProducer(sysAnnouncementsProducerWorker);

        // Place announcements are reached by first listing only the place IDs, sorted by creation
        // date so the paging stays in a stable order.
        JiveQueryBuilder placeIdsQueryBuilder = new JiveQueryBuilder(context.jiveInstanceURL);
        placeIdsQueryBuilder.withPath("/api/core/v3");
        placeIdsQueryBuilder.withPath("/places");
        placeIdsQueryBuilder.withStartIndex("0");
        placeIdsQueryBuilder.withCount(context.batchSize);
        placeIdsQueryBuilder.withFields("placeID");
        placeIdsQueryBuilder.withSortCreatedDateAsc();

        JiveProducerWorker placeAnnouncementsProducerWorker =
                producer.buildWorker("produce_place_announcement_batch", placeIdsQueryBuilder.build());

        producer.submitProducer(placeAnnouncementsProducerWorker);

    }

    /**
     * On a recrawl, only people updated since the last start time are requested.
     */
    private void addPersonsSeed(boolean isRecrawl) throws Exception {

        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/people");
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);
        builder.withParameter("fields",
                "addresses,directReportCount,displayName,emails,followerCount,followingCount,id,initialLogin,jive,location,mentionName,name,phoneNumbers,photos,published,resources,status,tags,thumbnailId,thumbnailUrl,type,updated,followed");

        if(isRecrawl) {
            builder.withUpdated(getCrawlStartTime());
        }

        if (context.fetchDeactivatedUsers) {
            builder.withDeactivatedUser(true);
        }

        builder.withDateJoinedAsc();

        JiveProducerWorker producerWorker = producer.buildWorker("produce_people_batch", builder.build());

        producer.submitProducer(producerWorker);
    }

    private void addPersonalBlogSeed() {

        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/people");
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);
        builder.withDateJoinedAsc();

        if (context.fetchDeactivatedUsers) {
            builder.withDeactivatedUser(true);
        }

        JiveProducerWorker producerWorker = producer.buildWorker("produce_personal_blog_batch", builder.build());

        producer.submitProducer(producerWorker);
    }

    /**
     * Clears running and stops the workers, then sets stopped so start's finally block records
     * STOPPED. The order in which the components are stopped differs from the order in start's
     * finally block.
     */
    @Override
    public void stop() throws ConnectorException {
        logger.info("Calling Stop");
        super.stop();

        running.set(false);

        consumer.stop();
        producer.stop();
        reporter.stop();

        stopped.set(true);
    }

    @Override
    public void abort() throws ConnectorException {
        logger.info("Calling Abort");
        // Only the flag is set here; shutting the services down is left to start's finally block.
        super.abort();
        aborted.set(true);
    }

    protected JiveContext getJiveContext() {
        return context;
    }

    /**
     * Get specific places from Jive
     *
     * @return a list of places
     */
    private List<Map<String, Object>> getSpecificPlaces() {
        List<Map<String, Object>> response = new ArrayList<>();
        try {
            logger.info("Getting specific places");
            for (Map.Entry<String, Set<String>> currentFilter : context.placesFilters.entrySet()) {
                if (stopped.get() || aborted.get()) {
                    return response;
                }

                String objectTypeId = currentFilter.getKey();

                for (String currentObjectId : currentFilter.getValue()) {
                    Map<String, Object> placeData = jiveService.getPlaceByEntityDescriptor(objectTypeId, currentObjectId);

                    if (placeData.isEmpty()) {
                        job.getJobStatus().incrementCounter("failed");
                        logger.warn("Can not retrieve data from place: [{}]", currentObjectId);
                        continue;
                    }

                    response.add(placeData);
                }
            }
        } catch (Throwable t) {
            logger.error("Error while getting specific places", t);
        }

        return response;
    }

    /**
     * Add specific places into the Queue
     *
     * @param specificPlaces places to crawl
     */
    private void addSpecificPlacesSeed(List<Map<String, Object>> specificPlaces) {

        for (Map<String, Object> currentPlace : specificPlaces) {

            String restURL = jiveService.getResourcesSelfRef(currentPlace);

            //if the place is not in the hierarchyMap from crawl db, it has not been crawled before
            if (!crawlDB.getHierarchyMap().containsKey(restURL)) {

                //Place will be added to the hierarchy Map and content will be indexed
                JiveProducerWorker producerWorker =
                        producer.buildWorker("produce_place", restURL);

                producer.submitProducer(producerWorker);

            } else {

                //Place will not be added to the hierarchy Map but only the content modified/deleted will be indexed
                JiveProducerWorker producerWorker =
                        producer.buildWorker("produce_recrawl_place", restURL);

                producer.submitProducer(producerWorker);
            }
        }
    }

    /**
     * Utility method to build a HttpHost object from a string i.e. http://127.0.0.1:8080
     *
     * @param proxyAddress a server running at 127.0.0.1 at port 8080 using http
     * @return HttpHost object
     */
    public static HttpHost buildProxyHost(String proxyAddress) throws ConnectorException {
        if (proxyAddress == null) {
            throw new ConnectorException("No proxy address set");
        }

        proxyAddress = proxyAddress.trim();

        if (!proxyAddress.startsWith("http")) {
            throw new ConnectorException("Invalid URL scheme, must be either http or https");
        }

        URI proxyURI = null;
        try {
            proxyURI = new URI(proxyAddress);
        } catch (URISyntaxException e) {
            throw new ConnectorException(e);
        }

        if (proxyURI != null && proxyURI.getPort() == -1) {
            throw new ConnectorException("Invalid proxy host, specify proxy in <scheme>://<host>:<port> format " +
                    "with a valid scheme and port number");
        }

        return new HttpHost(proxyURI.getHost(), proxyURI.getPort(), proxyURI.getScheme());
    }

    private void addSpacesSeed() throws Exception {

        String rootSpace = null;

        //Check if it's a full crawl
        if (crawlDB.getHierarchyMap().isEmpty()) {

            //Find the root space
            rootSpace = jiveService.findRootSpace();

            //This is a recrawl
        } else {

            //get root space
            rootSpace = (String) crawlDB.getHierarchyMap().get("root_space");

            try {

                Map<String, Object> rootSpaceData = jiveService.doSingleRequest(rootSpace);

                // A root with no parent is still the top of the tree. Once it gains a parent, the
                // root is searched for again.
                if (rootSpaceData.get("parent") == null) {
                    //the stored root space still has no parent
                    logger.info("Root space hasn't changed: [{}]", rootSpace);

                } else {
                    //new root space found
                    rootSpace = jiveService.findRootSpace();
                    logger.info("New root space found: [{}]", rootSpace);
                }
            } catch (Exception e) {
                logger.error("root space can not be validated", e);
                throw e;
            }
        }

        logger.info("Root space: [{}]", rootSpace);

        //Root place will be added into the Hierarchy map and it will be crawled for contents
        crawlDB.addHierarchyMapElement("root_space", rootSpace);

        // A root already in the map goes onto the hierarchy stack for a recrawl instead of a full
        // place crawl.
        if (crawlDB.getHierarchyMap().containsKey(rootSpace)) {

            //Place will not be added to the hierarchy Map but all the content modified/deleted will be indexed
            crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_place", rootSpace));

        } else {

            //Place will be added to the hierarchy Map and content will be indexed
            JiveProducerWorker producerWorker =
                    producer.buildWorker("produce_place", rootSpace);

            producer.submitProducer(producerWorker);

        }
    }

    private void addGroupsSeed() {
        String groupsQuery = jiveService.generateGroupBatchQuery();

        //Group batches will be added to the Queue
        JiveProducerWorker producerWorker =
                producer.buildWorker("produce_group_batch", groupsQuery);

        producer.submitProducer(producerWorker);
    }

    /**
     * Re-submits requests recorded as failed, keyed by query and valued by action. Unknown actions
     * are logged and dropped.
     */
    private void addFailedItems() {

        //Check if there are any failed request
        if (crawlDB.getHierarchyFailedRequests().isEmpty()) {
            logger.info("No failed items to add");
            return;
        }

        //Hold a list of failed contents, content ids can not be used to differentiate between requests
        //so they are added after the other failed requests
        List<Map.Entry<String, String>> failedContents = new ArrayList<>();

        for (Map.Entry<String, String> currentFailedEntry : crawlDB.getHierarchyFailedRequests().entrySet()) {

            String failedQuery = currentFailedEntry.getKey();

            String indexAction;

            switch (currentFailedEntry.getValue()) {

                case "produce_place_places":
                case "produce_group_batch":
                case "produce_place_announcement_batch":
                case "produce_personal_blog_batch":
                case "crawl_place":
                case "CRAWL_PLACE_CONTENTS":
                case "re_crawl_modifed_contents":
                case "announcement_batch":
                case "users_batch":
                case "attachment":
                case "re_crawl_place":
                case "re_crawl_deleted_contents":
                case "re_crawl_deleted_places":
                case "re_crawl_deleted_people":
                case "crawl_personal_blog":
                case "re_crawl_personal_blog":

                    //Some requests can be added as they are because they are processed by one single method
                    indexAction = currentFailedEntry.getValue();
                    break;

                case "content":
                case "retry_object":

                    //The underling type will depend on content type
                    if (failedQuery.matches(".*/contents/\\d+$")) {
                        failedContents.add(currentFailedEntry);

                        continue; //the loop must jump here, this is tracking contents with Ids
                    }

                    indexAction = currentFailedEntry.getValue();
                    break;

                default:
                    logger.warn("invalid type: [{}]", currentFailedEntry.getValue());
                    continue;

            }

            logger.info("Adding failed request: [{},{}]", currentFailedEntry.getKey(), currentFailedEntry.getValue());

            //Process the request
            JiveProducerWorker worker = producer.buildWorker(indexAction, failedQuery);
            producer.submitProducer(worker);
        }

        //Failed contents are processed independently from the other components
        failedContents.forEach(failedContent -> {

            logger.info("Adding failed request: [{},{}]", failedContent.getKey(), failedContent.getValue());

            //Process the request
            JiveProducerWorker worker2 = producer.buildWorker(failedContent.getValue(), failedContent.getKey());
            producer.submitProducer(worker2);
        });
    }

}
