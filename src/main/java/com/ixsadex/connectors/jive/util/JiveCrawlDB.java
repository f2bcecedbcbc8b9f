/*
 * Keeps the Jive connector's crawl state in a MapDB file with transactions enabled, under the
 * datasource's own storage folder, so that state survives a restart. Most collections are MapDB
 * tree maps opened by name in the constructor. They hold start times, announcement dates and
 * permissions, place URLs, hierarchy permissions and parents, and failed hierarchy requests.
 * Pending hierarchy items move between an in-memory bounded queue, used while the job runs, and a
 * persisted list, used when it is stopped. initCollections feeds that list back to a producer on
 * the next run. Writes become durable only through commit(), which stop() and initCollections
 * call.
 */
package com.ixsadex.connectors.jive.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.jive.producer.JiveProducer;
import com.ixsadex.connectors.jive.producer.JiveProducerWorker;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.IndexTreeList;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one MapDB file per datasource, which it opens in the constructor and closes in close() or
 * removeDatabase(). Methods that touch the closed database are not guarded, except stop() and
 * commit().
 */
public class JiveCrawlDB implements AutoCloseable {

    private final Logger logger = LoggerFactory.getLogger(JiveCrawlDB.class);

    // Map DB
    private DB database;
    /**
     * Read and written by content name, and listed by printData.
     */
    private Map<String, String> startTimesMap; // contains the start time for each root object
    /**
     * Opened with Java serialization for the inner maps; in this class it is only read, by
     * printData.
     */
    private Map<String,Map<String, String>> placeUpdatedDateByPlaceType;
    /**
     * Plain in-memory index from content name to a persisted MapDB map. It starts empty on every
     * run, so initAttachmentCollections must run before any attachment lookup or store for a
     * content.
     */
    private Map<String, Map<String, List<String>>> collectionAttachmentsMapByContent;
    
    private Map<String, String> failedCrawlURLByContentType;
    private Map<String, String> failedRecrawlURLByContentType;
    private Map<String, Map<String, String>> failedCrawlURLItemByContentType;
    private Map<String, Map<String, String>> requestURLsByContentType;
    
    // contains the timestamps for the updated date of each announcement
    private Map<String, String> updatedDateByAnnouncementURL; 
    /**
     * Announcement dates held apart from the main announcement map; addAnnouncementUpdatedDate
     * removes an entry here once the main map has a date for that URL.
     */
    private Map<String, String> temporalUpdatedDateByAnnouncementURL;
    
    /**
     * Persisted flag, set to true only when the database file is first created; this class only
     * reads it afterwards.
     */
    private Atomic.Boolean isLastJobCompleted;
    
    private Map<String, String> placeURLbyPlaceName;
    
    /**
     * Persisted list of pending hierarchy items as (item type, item URL) pairs. Every read and
     * write here synchronizes on the list itself, because the queue drain, the fallback adds and
     * the polling can happen on different threads.
     */
    private IndexTreeList<AbstractMap.Entry<String, String>> hierarchyPsuedoStack;
    /**
     * Maps a place's REST URL to its HTML URL; a key's presence marks the place as processed.
     */
    private Map<String, String> hierarchyMap;
    /**
     * Maps a place or content URL to permission lists keyed by "self" or by a content type.
     */
    private Map<String, Map<String, List<String>>> hierarchyPermissions;
    /**
     * Maps a URL to a small info map with a "type" key and, for projects and blogs, a "parent"
     * key.
     */
    private Map<String, Map<String, String>> hierarchyParents;
    private Map<String, String> hierarchyFailedRequests;
    private Map<String, List<String>> announcementPermissions;
    /**
     * In-memory queue with a fixed capacity, filled by addHierarchyStackElement and read by
     * getNextItem. Its items are lost on exit unless stop() moves them to the persisted list.
     */
    private BlockingQueue<AbstractMap.Entry<String, String>> hierarchyQueue;

    private Map<String, String> placeUpdatedDates;
    
    private final static String DATABASE_FILE = "database";
    private final static String DEFAULTPASSWORD = "PLACEHOLDER_PASSWORD";
    private final static String START_TIMES_COLLECTION = "start_times_collection";
    private final static String FAILED_CRAWL_URLS_QUERIES_COLLECTION = "failed_crawl_url_queries_collection";
    private final static String FAILED_RECRAWL_URLS_QUERIES_COLLECTION = "failed_recrawl_urls_queries_collection";
    private final static String FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION = "failed_crawl_url_item_queries_collection";
    private final static String REQUEST_URLS_COLLECTION = "request_urls_collection";
    private final static String ATTACHMENTS_COLLECTION = "attachment_collection";
    private final static String PLACES_COLLECTION = "places_collection";
    private final static String ANNOUNCEMENTS_COLLECTION = "announcements_collection";
    private final static String TEMPORAL_ANNOUNCEMENTS_COLLECTION = "temporal_announcements_collection";
    private final static String IS_LAST_JOB_COMPLETED = "is_last_job_completed";
    private final static String PLACE_URLS_COLLECTION = "place_urls_collection";
    private final static String SPECIFIC_PLACES_STACK_COLLECTION = "specific_places_stack";
    private final static String SPECIFIC_PLACES_MAP_COLLECTION = "specific_places_map";
    private final static String HIERARCHY_PERMISSIONS_COLLECTION = "hierarchy_permissions";
    private final static String HIERARCHY_PARENTS_COLLECTION = "hierarchy_parents";    
    private final static String HIERARCHY_FAILED_REQUESTS = "hierarchy_failed_requests";
    private final static String ANNOUNCEMENT_PERMISSIONS = "announcements_permissions";
    private final static String PLACE_UPDATED_DATES = "place_updates_dates";
    
    private boolean diagnosticMode;
    private String datasourceId;
    private Gson objectMapper;
    /**
     * Shared job flag owned by the caller; addHierarchyStackElement reads it to choose between the
     * queue and the persisted list.
     */
    private AtomicBoolean running;
        
    /**
     * Every failure while opening, including a non-positive queueCapacity rejected by
     * LinkedBlockingQueue, comes out as a ConnectorException. The hierarchy-related maps get names
     * prefixed with the datasource id and "_"; the other collections use fixed names within this
     * datasource's file.
     */
    public JiveCrawlDB(String datasourceID, boolean diagnosticMode, AtomicBoolean running, int queueCapacity) throws ConnectorException {
        this.diagnosticMode = diagnosticMode;
        this.datasourceId = datasourceID;
        this.running = running;
        GsonBuilder builder = new GsonBuilder();
        objectMapper = builder.create();

        try {
            // This path must match the one rebuilt in removeDatabase, or deletion would miss the
            // file.
            File parentFile = new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator
                 + "lucid.jive" + File.separator + datasourceID +  File.separator + "storage");
            
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            
            File storageFile = new File(parentFile + File.separator + DATABASE_FILE);
            logger.info("JiveCrawlDB storage file: {}", storageFile.getAbsolutePath());
            // With transactions enabled, the put and remove calls on these maps only become
            // durable after commit(). closeOnJvmShutdown closes the file if the JVM exits without
            // close().
            this.database = DBMaker.fileDB(storageFile)
                                   .closeOnJvmShutdown()
                                   .transactionEnable()
                                   .make();

            this.startTimesMap = this.database.treeMap(START_TIMES_COLLECTION)
                                              .keySerializer(Serializer.STRING)
                                              .valueSerializer(Serializer.STRING)
                                              .createOrOpen();
       
            // The attachment maps are opened later, per content, by initAttachmentCollections.
            this.collectionAttachmentsMapByContent = new HashMap<>();
                            
            this.failedCrawlURLByContentType = this.database.treeMap(FAILED_CRAWL_URLS_QUERIES_COLLECTION)
                                                             .keySerializer(Serializer.STRING)
                                                             .valueSerializer(Serializer.STRING)
                                                             .createOrOpen();
            
            this.failedRecrawlURLByContentType = this.database.treeMap(FAILED_RECRAWL_URLS_QUERIES_COLLECTION)
                                                              .keySerializer(Serializer.STRING)
                                                              .valueSerializer(Serializer.STRING)
                                                              .createOrOpen();
            
            this.failedCrawlURLItemByContentType = this.database.treeMap(FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION)
                                                                .keySerializer(Serializer.STRING)
                                                                .valueSerializer(Serializer.JAVA)
                                                                .createOrOpen();
            
            this.requestURLsByContentType = this.database.treeMap(REQUEST_URLS_COLLECTION).keySerializer(Serializer.STRING)
                                                                .valueSerializer(Serializer.JAVA)
                                                                .createOrOpen();

            
            this.placeUpdatedDateByPlaceType = this.database.treeMap(PLACES_COLLECTION)
                                                                .keySerializer(Serializer.STRING)
                                                                .valueSerializer(Serializer.JAVA)
                                                                .createOrOpen();
            
            this.updatedDateByAnnouncementURL = this.database.treeMap(ANNOUNCEMENTS_COLLECTION)
                                                            .keySerializer(Serializer.STRING)
                                                            .valueSerializer(Serializer.STRING)
                                                            .createOrOpen();
                       
            this.temporalUpdatedDateByAnnouncementURL = this.database.treeMap(TEMPORAL_ANNOUNCEMENTS_COLLECTION)
                                                                    .keySerializer(Serializer.STRING)
                                                                    .valueSerializer(Serializer.STRING)
                                                                    .createOrOpen();
            
            // The existence check means the default of true is written and committed only when the
            // file is new; a reopened file keeps the value it already holds.
            if (!this.database.exists(IS_LAST_JOB_COMPLETED)) {
                isLastJobCompleted = this.database.atomicBoolean(IS_LAST_JOB_COMPLETED).createOrOpen();
                isLastJobCompleted.set(true);    
                this.commit();   
            } else {
                isLastJobCompleted = this.database.atomicBoolean(IS_LAST_JOB_COMPLETED).createOrOpen();
            }


            this.placeURLbyPlaceName = this.database.treeMap(PLACE_URLS_COLLECTION)
                                                             .keySerializer(Serializer.STRING)
                                                             .valueSerializer(Serializer.STRING)
                                                             .createOrOpen();
            
            this.hierarchyPsuedoStack = (IndexTreeList<Map.Entry<String, String>>) this.database.indexTreeList(datasourceID + "_" + SPECIFIC_PLACES_STACK_COLLECTION, Serializer.JAVA).createOrOpen();
            
            this.hierarchyMap = this.database.treeMap(datasourceID + "_" + SPECIFIC_PLACES_MAP_COLLECTION)
                                                 .keySerializer(Serializer.STRING)
                                                 .valueSerializer(Serializer.STRING)
                                                 .createOrOpen();
            
            this.hierarchyPermissions = this.database.treeMap(datasourceID + "_" + HIERARCHY_PERMISSIONS_COLLECTION)
                                                     .keySerializer(Serializer.STRING)
                                                     .valueSerializer(Serializer.JAVA)
                                                     .createOrOpen();
            
            this.hierarchyParents = this.database.treeMap(datasourceID + "_" + HIERARCHY_PARENTS_COLLECTION)
                                                 .keySerializer(Serializer.STRING)
                                                 .valueSerializer(Serializer.JAVA)
                                                 .createOrOpen();
            
            this.hierarchyFailedRequests = this.database.treeMap(datasourceID + "_" + HIERARCHY_FAILED_REQUESTS)
                                                        .keySerializer(Serializer.STRING)
                                                        .valueSerializer(Serializer.STRING)
                                                        .createOrOpen();
            
            this.announcementPermissions = this.database.treeMap(datasourceID + "_" + ANNOUNCEMENT_PERMISSIONS)
                                                        .keySerializer(Serializer.STRING)
                                                        .valueSerializer(Serializer.JAVA)
                                                        .createOrOpen();
            
            // The queue is not persisted; only its drained contents are.
            hierarchyQueue = new LinkedBlockingQueue<>(queueCapacity);
            
            this.placeUpdatedDates = this.database.treeMap(datasourceID + "_" + PLACE_UPDATED_DATES)      
                                                  .keySerializer(Serializer.STRING)
                                                  .valueSerializer(Serializer.STRING)
                                                  .createOrOpen();
            
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }
    
    @Override
    public void close() {
        // Guarded so that calling close() twice, or after removeDatabase(), does not act on a
        // closed store.
        if (this.database != null && !this.database.isClosed()) {
            this.database.close();
        }
        logger.info("Database closed");
    }
    
    /**
     * Store remaining items in queue into hierarchy stack
     */
    public void stop() {
        if (database.isClosed()) {
            return;
        }
        
        int drainItems;
        // drainTo appends the queued items to the end of the persisted list. The lock keeps
        // pollHierarchyStack and the fallback adds in addHierarchyStackElement from touching the
        // list mid-drain. The commit afterwards makes the moved items survive a restart.
        synchronized (hierarchyPsuedoStack) {
            drainItems = hierarchyQueue.drainTo(hierarchyPsuedoStack);
        }
        commit();
        logger.info("Storing [{}] items from the queue", drainItems);
    }
    
    public String getStartTime(String contentName) {
        return this.startTimesMap.get(contentName);
    }
    
    public void setStartTime(String contentName, String startTime) {
        this.startTimesMap.put(contentName, startTime);
    }
    
    /**
     * Requires initAttachmentCollections to have run for this exact content string. Otherwise, or
     * when the URL or list is null, it throws and nothing is stored; a second store for the same
     * URL replaces the earlier list.
     */
    public void addCrawledAttachedId(String content, String crawledURL, List<String> crawledAttachedURLs) throws Exception {
        if (crawledURL != null && crawledAttachedURLs != null) {
            Map<String, List<String>> mapAttachment = this.collectionAttachmentsMapByContent.get(content);
            if (mapAttachment != null) {
                mapAttachment.put(crawledURL, crawledAttachedURLs);
            } else {
                throw new ConnectorException("Crawled URL[" + crawledURL + 
                            "] can not be stored because content " + content + " is invalid");
            }
        } else {
            throw new ConnectorException("data stored in crawlDB can not be null[" + crawledURL + "," + crawledAttachedURLs +"]");
        }
    }
    
    
    /**
     * Synchronized so concurrent callers commit one at a time; it is a no-op after close.
     */
    public synchronized void commit() {
        if(database.isClosed()) {
            return;
        }
        database.commit();
        logger.info("Finished commit in JiveCrawlDB");
    }
    
    /**
     * Opens the attachment map for each content and commits after each one. It then empties the
     * persisted list into the producer, one worker per item. Removal is from index 0, so items
     * come out in the order they were added. The removals are only made durable by a later
     * commit(). The return value is the number of workers submitted, for example 3 if stop() left
     * three items in the list.
     */
    public int initCollections(String datasourceId, Set<String> contents, JiveProducer producer) {
        for (String currentContent : contents) {
            this.initAttachmentCollections(currentContent);
            database.commit();
        }
        AbstractMap.Entry<String, String> entry;
        int pendingItemsCounter = 0;
        while((entry = pollHierarchyStack()) != null) {
            String itemType = entry.getKey();
            String itemURL = entry.getValue();
            logger.info("Creating new producer task for item not processing in previous crawl: [{},{}]", itemType, itemURL);
            JiveProducerWorker worker = producer.buildWorker(itemType, itemURL); 
            producer.submitProducer(worker);
            pendingItemsCounter++;
        }
        
        return pendingItemsCounter;
    }
    
    /**
     * Returns null when the list is empty, which ends the loop in initCollections.
     */
    private AbstractMap.Entry<String,String> pollHierarchyStack() {
        synchronized(hierarchyPsuedoStack) {      
            if(hierarchyPsuedoStack.isEmpty()) {
                return null;
            }

            AbstractMap.Entry<String,String> hierarchyElement = hierarchyPsuedoStack.removeAt(0);
            logger.debug("Removing entry from hierarchy stack: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
            
            return hierarchyElement;
        }
    }
    
    /**
     * Only "document", "discussion" and "post", in any letter case, get a map; other content names
     * are ignored, and later lookups for them throw. The collection name joins id, content and
     * "attachments" with no separator, and the index key is the content string as passed. For
     * example, id "ds1" and content "post" give "ds1postattachments", while "Post" would open a
     * separate "ds1Postattachments".
     */
    public void initAttachmentCollections(String content) {
        if (content.equalsIgnoreCase("document") || content.equalsIgnoreCase("discussion") ||
            content.equalsIgnoreCase("post")) {
            
            // Mapdb object names 
            String collectionNameAttachments = this.datasourceId + content + "attachments";  
            Map<String, List<String>> newCollectionAttachments = this.database.treeMap(collectionNameAttachments)
                                                                            .keySerializer(Serializer.STRING)
                                                                            .valueSerializer(Serializer.JAVA)
                                                                            .createOrOpen();
            this.collectionAttachmentsMapByContent.put(content, newCollectionAttachments);
        }
    }
    
    /**
     * Builds the whole dump in one string and logs it once at info level, only in diagnostic mode.
     * The failed crawl URL maps, request URLs, place URLs, announcement permissions and place
     * updated dates are not included.
     */
    public void printData(String header) {
        if(!diagnosticMode) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        
        if(header != null) 
            stringBuilder.append("\n\n").append(header).append("\n\n");
        
        stringBuilder.append("Start times:\n\t");
        for (Map.Entry<String,String> currentStartTime : startTimesMap.entrySet()) {
            stringBuilder.append("<").append(currentStartTime.getKey()).append(" - ").append(currentStartTime.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nPlace Updated Dates: ");
        for (Map.Entry<String, Map<String, String>> currentPlaceType : placeUpdatedDateByPlaceType.entrySet()) {
            stringBuilder.append("\n\t").append(currentPlaceType.getKey()).append(" (").append(currentPlaceType.getValue().size()).append(")\t:");
            for (Map.Entry<String, String> item : currentPlaceType.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(item.getKey()).append(" - ").append(item.getValue()).append(">");
            }
        }
        stringBuilder.append("\n\nAnnouncements updated dates:\n\t");
        for (Map.Entry<String, String> currentAnnouncement : updatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nTemporal announcements updated dates:\n\t");
        for (Map.Entry<String, String> currentAnnouncement : temporalUpdatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nIs last job complete:\t").append(isLastJobCompleted.get()).append("\n\n");
        
        stringBuilder.append("\n\nHierarchy Map:\n\t");
        for (Map.Entry<String,String> currentPlaceEntry : hierarchyMap.entrySet()) {
            stringBuilder.append("<").append(currentPlaceEntry.getKey()).append(" - ").append(currentPlaceEntry.getValue()).append(">\n\t");
        }
        
        stringBuilder.append("\n\nHierarchy Permissions:\n\t");
        for (Map.Entry<String,Map<String, List<String>>> currentPlaceEntry : hierarchyPermissions.entrySet()) {
            stringBuilder.append("\n\t").append(currentPlaceEntry.getKey());
            for (Map.Entry<String, List<String>> currentPermissionEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentPermissionEntry.getKey()).append(" - ").
                                                append(currentPermissionEntry.getValue()).append(">");
            }
        }
        
        stringBuilder.append("\n\nHierarchy Parents:\n\t");
        for (Map.Entry<String,Map<String, String>> currentPlaceEntry : hierarchyParents.entrySet()) {
            stringBuilder.append("\n\t").append(currentPlaceEntry.getKey());
            for(Map.Entry<String, String> currentParentEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentParentEntry.getKey()).append(" - ").append(currentParentEntry.getValue()).append(">");
            }
        }
        
        stringBuilder.append("\n\nHierarchy failed requests:\n\t");
        for(Map.Entry<String,String> currentFailedRequest : hierarchyFailedRequests.entrySet()) {
            stringBuilder.append("<").append(currentFailedRequest.getKey()).append(" - ").append(currentFailedRequest.getValue()).append(">\n\t");
        }
        
        
        logger.info("Jive CrawlDb data:\n\n{}", stringBuilder.toString());        
    }
    
    /**
     * Closes the database first so its file is no longer in use, then deletes the whole storage
     * folder for this datasource.
     */
    public void removeDatabase() {
        close();
        
        File storageFolder = new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator
                                            + "lucid.jive" + File.separator + datasourceId + File.separator + "storage");
        if (!storageFolder.exists()) {
            logger.info("Folder {} does not exist, nothing to remove", storageFolder.getAbsolutePath());
        } else {
            try {
                FileUtils.deleteDirectory(storageFolder);
            } catch (Throwable t) {
                // On failure it tries a quiet delete and returns, so the success message is logged
                // only when deleteDirectory completed.
                logger.info("Error while removing folder {}, trying to remove it again", 
                            storageFolder.getAbsolutePath(), t);
                FileUtils.deleteQuietly(storageFolder);
                return;
            }
            logger.info("successfully removed mapDB files for datasource {}", datasourceId);
        }
    }
    
   

    /**
     * Get crawled attachment ids stored for the given content type and REST URL
     */
    public List<String> getCrawledAttachmentIds(String content, String restURL) throws ConnectorException {
        Map<String, List<String>> mapAttachments = this.collectionAttachmentsMapByContent.get(content);
        if (mapAttachments != null) {
            return mapAttachments.get(restURL);
        } else {
            throw new ConnectorException("Object " + content + " is invalid");
        }
    }
    
    /**
     * A null URL throws; an unknown URL returns null.
     */
    public String getAnnouncementUpdatedDate(String announcementURL) throws ConnectorException {
        if (announcementURL == null) {
            throw new ConnectorException("Announcement URL can not be null");
        }
        return updatedDateByAnnouncementURL.get(announcementURL);
    }               
        
    /**
     * Once the date is stored, any entry for the same URL in the temporal map is removed. Null
     * arguments throw before anything is written.
     */
    public void addAnnouncementUpdatedDate(String announcementURL, String updatedDate) throws ConnectorException {
        if (announcementURL != null && updatedDate != null) {
            updatedDateByAnnouncementURL.put(announcementURL, updatedDate);
            removeAnnouncementFromTemporalMap(announcementURL);
            logger.debug("Stored announcement URL: [{}], updated date: [{}].", announcementURL, updatedDate);
        } else {
            throw new ConnectorException("Data stored in crawlDB can not be null[" + announcementURL + "," + updatedDate + "]"); 
        }
    }
    
    /**
     * Returns the removed temporal date, or null if the URL had none.
     */
    public String removeAnnouncementFromTemporalMap(String announcementURL) {
        return temporalUpdatedDateByAnnouncementURL.remove(announcementURL);
    }
    
    public boolean isLastJobCompleted() {
        return this.isLastJobCompleted.get();
    }
    
    /**
     * The debug log is written only in diagnostic mode; null arguments throw.
     */
    public void addPlaceURL(String placeName, String placeURL) throws ConnectorException {
        if(placeName != null && placeURL != null) {
            placeURLbyPlaceName.put(placeName, placeURL);
            if(diagnosticMode)
                logger.debug("Added place: [{}], with URL: [{}]", placeName, placeURL);
        } else 
            throw new ConnectorException("Data stored in crawlDB can not be null[" + placeName + "," + placeURL + "]"); 
    }
    
    /**
     * Waits at most 100 ms for an item. Null means the queue stayed empty for that time or the
     * wait was interrupted, so callers must treat null as "nothing now" rather than "done".
     */
    public AbstractMap.Entry<String,String> getNextItem() {
        try {
            return hierarchyQueue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.warn(String.format("Interrupted exception: %s", e.getCause()));
        }
        return null;
    }
    
    /**
     * While the job runs, the element goes to the bounded queue. When the job is not running, it
     * goes straight to the persisted list for the next run's initCollections.
     */
    public void addHierarchyStackElement(AbstractMap.Entry<String,String> hierarchyElement) {
        if(running.get()) {
            logger.debug("Adding entry to hierarchy queue: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
            boolean inserted = false;
            try {
                // Offers in 100 ms slices so a full queue does not block forever. Each slice
                // checks the running flag again, letting a stop break the wait.
                while(running.get() && !inserted) {
                    inserted = hierarchyQueue.offer(hierarchyElement, 100, TimeUnit.MILLISECONDS);
                }
                
                //in case that job was stopped and item was not inserted
                if(!inserted && !running.get()) { 
                    logger.info("Job was stopped while offering element, inserting item to stack [{}, {}]", hierarchyElement.getKey(), hierarchyElement.getValue());
                    synchronized(hierarchyPsuedoStack) {
                        hierarchyPsuedoStack.add(hierarchyElement);
                    }
                }
                
                logger.debug("queue size: [{}]", hierarchyQueue.size());
            } catch(InterruptedException e) {
                 logger.error("Thread interrupted while adding item to the queue: [{}]", hierarchyElement);
            }
            
        } else {
            logger.debug("Adding entry to hierarchy stack: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
            synchronized(hierarchyPsuedoStack) {
                hierarchyPsuedoStack.add(hierarchyElement);
            }
        }
    }
    
    /**
     * A null argument skips the write with a warning instead of throwing.
     */
    public void addHierarchyMapElement(String placeRestURL, String placeHtmlURL) {
        logger.debug("Adding place URL to hierarchy map: [{}]", placeRestURL);
        if(placeRestURL != null && placeHtmlURL != null)
            hierarchyMap.put(placeRestURL, placeHtmlURL);
        else
            logger.warn("Entry can not be added: [{},{}]", placeRestURL, placeHtmlURL);
    }
    
    public boolean isProcessedPlace(String placeURL) {
        return hierarchyMap.containsKey(placeURL);
    }
    
    /**
     * Returns the live MapDB map, so changes a caller makes through it go to the database.
     */
    public Map<String,String> getHierarchyMap() {
        return this.hierarchyMap;
    }
    
    /**
     * Read-modify-write of the place's permission map under the key "self", keeping entries stored
     * earlier for specific content types. The map is put back so the change is stored.
     */
    private void addPlacePermission(String placeType, String placeURL, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}]: {}", placeURL, placeType, permissions);
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if (placePermissionsMap == null) {
            placePermissionsMap = new HashMap<>();
        }
        placePermissionsMap.put("self", permissions);
        hierarchyPermissions.put(placeURL, placePermissionsMap);
    }
    
    /**
     * Same read-modify-write, keyed by content type. A second call for the same place and content
     * type replaces its list.
     */
    private void addPlacePermission(String placeType, String placeURL, String contentType, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}], content type: [{}]: {}", 
                    placeURL, placeType, contentType, permissions);
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if(placePermissionsMap == null)
            placePermissionsMap = new HashMap<>();
        placePermissionsMap.put(contentType, permissions);
        hierarchyPermissions.put(placeURL, placePermissionsMap);
    }
    
    /**
     * Replaces any existing parent entry with a map holding only type "group", so a "parent" key
     * stored earlier for this URL is dropped.
     */
    public void addGroupPermission(String placeURL, List<String> permissions) {
        addPlacePermission("group", placeURL, permissions);
        Map<String,String> groupInfo = new HashMap<>();
        groupInfo.put("type", "group");
        hierarchyParents.put(placeURL, groupInfo);
    }
    
    public void addGroupContentTypePermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("group", placeURL, contentType, permissions);
        Map<String,String> groupInfo = new HashMap<>();
        groupInfo.put("type", "group");
        hierarchyParents.put(placeURL, groupInfo);
    }
    
    /**
     * Like the group case, this overwrites the whole parent entry with type "space".
     */
    public void addSpacePermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("space", placeURL, contentType, permissions);
        Map<String,String> spaceInfo = new HashMap<>();
        spaceInfo.put("type", "space");      
        hierarchyParents.put(placeURL, spaceInfo);
    }
    
    /**
     * Unlike group and space, this keeps the existing parent entry and only sets its type. A
     * parent stored earlier by addProjectParent survives, so {type=project, parent=P} stays as it
     * is.
     */
    public void addProjectPermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("project", placeURL, contentType, permissions);
        Map<String,String> projectInfo = hierarchyParents.get(placeURL);
        if(projectInfo == null) {
            projectInfo = new HashMap<>();
        }
        projectInfo.put("type", "project");
        hierarchyParents.put(placeURL, projectInfo);
    }
    
    /**
     * Keeps an existing parent entry, as for projects, so a parent stored by addBlogParent is not
     * lost.
     */
    public void addBlogPermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("blog", placeURL, contentType, permissions);
        Map<String,String> blogInfo = hierarchyParents.get(placeURL);
        if(blogInfo == null) {
            blogInfo = new HashMap<>();
        }
        blogInfo.put("type", "blog");
        hierarchyParents.put(placeURL, blogInfo);
    }
    
    /**
     * Returns null for a URL with no permissions stored.
     */
    public Map<String, List<String>> getAllPermissions(String placeRestURL) {
        return hierarchyPermissions.get(placeRestURL);
    }
    
    /**
     * Stores the list under "self" for the content URL and overwrites its parent entry with type
     * "content".
     */
    public void addContentPermission(String contentURL, List<String> permissions) {
        addPlacePermission("content", contentURL, permissions);
        Map<String,String> contentInfo = new HashMap<>();
        contentInfo.put("type", "content");
        hierarchyParents.put(contentURL, contentInfo);
    }
    
    /**
     * Stores the same list twice, under "self" and under "post", so lookups for the person and for
     * its posts both find it. The parent entry is overwritten with type "person".
     */
    public void addPersonalBlogPermission(String personURL, List<String> permissions) {
        addPlacePermission("person", personURL, permissions);
        addPlacePermission("person", personURL, "post", permissions);
        Map<String,String> personalBlogInfo = new HashMap<>();
        personalBlogInfo.put("type", "person");
        hierarchyParents.put(personURL, personalBlogInfo);
    }
    
    /**
     * Replaces the whole entry, so calling this after addProjectPermission keeps the type and sets
     * the parent. For example, the entry becomes {type=project, parent=parentURL}.
     */
    public void addProjectParent(String placeURL, String parentURL) {
        logger.debug("Storing project parent, project: [{}], parent: [{}]", placeURL, parentURL);
        Map<String, String> placeInfo = new HashMap<>();
        placeInfo.put("type", "project");
        placeInfo.put("parent", parentURL);
        hierarchyParents.put(placeURL, placeInfo);
    }
    
    /**
     * Replaces the whole entry with type "blog" and the given parent.
     */
    public void addBlogParent(String placeURL, String parentURL) {
        logger.debug("Storing blog parent, blog: [{}], parent: [{}]", placeURL, parentURL);
        Map<String, String> placeInfo = new HashMap<>();
        placeInfo.put("type", "blog");
        placeInfo.put("parent", parentURL);
        hierarchyParents.put(placeURL, placeInfo);
    }
    
    
    /**
     * A null content type selects the "self" list. Null is returned when the place has no
     * permissions or none for that key.
     */
    public List<String> getPlacePermissions(String placeURL, String contentType) {
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if(placePermissionsMap == null) {
            return null;
        }
        
        if(contentType == null)
            return placePermissionsMap.get("self");
        else
            return placePermissionsMap.get(contentType);
    }
    
    /**
     * Reads the "type" key of the parent entry, or returns null if the URL has no entry.
     */
    public String getParentType(String placeURL) {
        Map<String,String> parentInfo = hierarchyParents.get(placeURL);
        if(parentInfo ==null)
            return null;
        else
            return parentInfo.get("type");
    }
    
    /**
     * Returns null both when the URL has no entry and when its entry has no "parent" key, as for
     * groups and spaces.
     */
    public String getParentURL(String placeURL) {
        Map<String,String> parentInfo = hierarchyParents.get(placeURL);
        if(parentInfo == null) 
            return null;
        else
            return parentInfo.get("parent");
    }
    
    /**
     * The request URL is the key, so a second failure for the same URL replaces its metadata.
     */
    public void addHierarchyFailedRequest(String requestURL, String metadata) {
        logger.info("Adding failed request: [{},{}]", requestURL, metadata);
        hierarchyFailedRequests.put(requestURL, metadata);
    }
    
    public void removeHierarchyFailedRequest(String requestURL) {
        hierarchyFailedRequests.remove(requestURL);
    }
    
    /**
     * Returns the live MapDB map, not a snapshot.
     */
    public Map<String,String> getHierarchyFailedRequests() {
        return hierarchyFailedRequests;
    }
    
    /**
     * The stored list replaces any earlier one for the URL; nothing is merged.
     */
    public void addAnnouncementPermissions(String announcementURL, List<String> permissions) {
        announcementPermissions.put(announcementURL, permissions);
    }
    
    public List<String> getAnnouncementPermission(String announcementURL) {
        return announcementPermissions.get(announcementURL);
    }
    
    /**
     * Stored in a datasource-prefixed collection separate from the per-type map read by printData.
     */
    public void addPlaceUpdatedDate(String placeRestURL, String updatedDate) {
        this.placeUpdatedDates.put(placeRestURL, updatedDate);
    }
    
    public String getPlaceUpdatedDate(String placeRestURL) {
        return this.placeUpdatedDates.get(placeRestURL);
    }
    
    @VisibleForTesting
    DB getDatabase(){
        return database;
    }
}
