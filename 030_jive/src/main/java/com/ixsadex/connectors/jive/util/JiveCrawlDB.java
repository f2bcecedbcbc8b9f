/*
 * Keeps a Jive crawl's state in a MapDB file database, one per datasource, so a later run can
 * resume where an earlier one stopped. The state covers start times, attachment lists per content,
 * announcement and place updated dates, place permissions and parent info, failed hierarchy
 * requests, and pending hierarchy items. The constructor opens or creates the file and binds each
 * collection by name; changes are persisted when commit() runs. While running is true, pending
 * hierarchy items pass through a bounded in-memory queue. stop() drains that queue into a
 * persisted stack and commits, and initCollections on the next start pops the stack and resubmits
 * each entry to the producer.
 */
package com.ixsadex.connectors.jive.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.jive.producer.JiveProducer;
import com.ixsadex.connectors.jive.producer.JiveProducerWorker;

import java.io.File;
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
import org.mapdb.Queues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveCrawlDB {

    private final Logger logger = LoggerFactory.getLogger(JiveCrawlDB.class);

    /**
     * Handle to the MapDB store; every collection field below except hierarchyQueue is backed by
     * it.
     */
    private DB database;
    private Map<String, String> startTimesMap;
    /**
     * Place type to (item key to updated date); within this class it is only read, by printData.
     */
    private Map<String, Map<String, String>> placeUpdatedDateByPlaceType;
    /**
     * Content name to (crawled URL to attached URLs). An inner map exists only after
     * initAttachmentCollections registered that content; otherwise addCrawledAttachedId and
     * getCrawledAttachmentIds throw.
     */
    private Map<String, Map<String, List<String>>> collectionAttachmentsMapByContent;
    private Map<String, String> failedCrawlURLByContentType;
    private Map<String, String> failedRecrawlURLByContentType;
    private Map<String, Map<String, String>> failedCrawlURLItemByContentType;
    private Map<String, Map<String, String>> requestURLsByContentType;
    private Map<String, String> updatedDateByAnnouncementURL;
    /**
     * Entries here are removed by addAnnouncementUpdatedDate once the final date for the same URL
     * is stored.
     */
    private Map<String, String> temporalUpdatedDateByAnnouncementURL;
    /**
     * Persisted flag, created as true the first time the database file is made.
     */
    private Atomic.Boolean isLastJobCompleted;
    private Map<String,String> placeURLbyPlaceName;
    /**
     * Persisted LIFO of (item type, item URL) pairs still to process. initCollections consumes it
     * at start-up; it is filled when the job is not running or when stop() drains the queue.
     */
    private Queues.Stack<Map.Entry<String, String>> hierarchyStack;
    private Map<String,String> hierarchyMap;
    /**
     * Place or content URL to (content type, or "self" for the place itself, to permission list).
     */
    private Map<String,Map<String,List<String>>> hierarchyPermissions;
    /**
     * Place URL to a small map holding "type" and, for projects and blogs, possibly "parent".
     */
    private Map<String,Map<String,String>> hierarchyParents;
    private Map<String,String> hierarchyFailedRequests;
    private Map<String,List<String>> announcementPermissions;
    /**
     * In-memory only and bounded by queueCapacity; entries not drained by stop() do not survive
     * the process.
     */
    private BlockingQueue<Map.Entry<String, String>> hierarchyQueue;
    private Map<String, String> placeUpdatedDates;

    private static final String DATABASE_FILE = "database";
    private static final String DEFAULTPASSWORD = "PLACEHOLDER_PASSWORD";
    private static final String START_TIMES_COLLECTION = "start_times_collection";
    private static final String FAILED_CRAWL_URLS_QUERIES_COLLECTION = "failed_crawl_url_queries_collection";
    private static final String FAILED_RECRAWL_URLS_QUERIES_COLLECTION = "failed_recrawl_urls_queries_collection";
    private static final String FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION = "failed_crawl_url_item_queries_collection";
    private static final String REQUEST_URLS_COLLECTION = "request_urls_collection";
    private static final String ATTACHMENTS_COLLECTION = "attachment_collection";
    private static final String PLACES_COLLECTION = "places_collection";
    private static final String ANNOUNCEMENTS_COLLECTION = "announcements_collection";
    private static final String TEMPORAL_ANNOUNCEMENTS_COLLECTION = "temporal_announcements_collection";
    private static final String IS_LAST_JOB_COMPLETED = "is_last_job_completed";
    private static final String PLACE_URLS_COLLECTION = "place_urls_collection";
    private static final String SPECIFIC_PLACES_STACK_COLLECTION = "specific_places_stack";
    private static final String SPECIFIC_PLACES_MAP_COLLECTION = "specific_places_map";
    private static final String HIERARCHY_PERMISSIONS_COLLECTION = "hierarchy_permissions";
    private static final String HIERARCHY_PARENTS_COLLECTION = "hierarchy_parents";
    private static final String HIERARCHY_FAILED_REQUESTS = "hierarchy_failed_requests";
    private static final String ANNOUNCEMENT_PERMISSIONS = "announcements_permissions";
    private static final String PLACE_UPDATED_DATES = "place_updates_dates";

    /**
     * Gates printData and the debug log in addPlaceURL.
     */
    private boolean diagnosticMode;

    private String datasourceId;

    private Gson objectMapper;

    /**
     * Shared with the caller; addHierarchyStackElement uses it to pick between the queue and the
     * persisted stack.
     */
    private AtomicBoolean running;


    /**
     * Opens the store at CONNECTORS_CRAWLDB_DIR/lucid.jive/<datasourceID>/storage/database,
     * creating folders as needed. Any failure, including from MapDB, is rethrown as a
     * ConnectorException carrying the original message and cause.
     */
    public JiveCrawlDB(String datasourceID, boolean diagnosticMode,AtomicBoolean running, int queueCapacity) throws ConnectorException {
        this.diagnosticMode = diagnosticMode;
        this.datasourceId = datasourceID;
        this.running = running;
        final GsonBuilder builder = new GsonBuilder();
        objectMapper = builder.create();
        try {
            final File storageFolder = new File( ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + datasourceID + File.separator + "storage");
            if ( !storageFolder.exists() ){
                storageFolder.mkdirs();
            }

            final File storageFile = new File( storageFolder + File.separator + DATABASE_FILE );
            logger.info("JiveCrawlDB storage file: {}", storageFile.getAbsolutePath());

            database = DBMaker.newFileDB( storageFile ).encryptionEnable(DEFAULTPASSWORD).make();

            startTimesMap = database.getTreeMap(START_TIMES_COLLECTION);
            collectionAttachmentsMapByContent = database.getTreeMap(ATTACHMENTS_COLLECTION);
            failedCrawlURLByContentType = database.getTreeMap(FAILED_CRAWL_URLS_QUERIES_COLLECTION);
            failedRecrawlURLByContentType = database.getTreeMap(FAILED_RECRAWL_URLS_QUERIES_COLLECTION);
            failedCrawlURLItemByContentType = database.getTreeMap(FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION);
            requestURLsByContentType = database.getTreeMap(REQUEST_URLS_COLLECTION);
            placeUpdatedDateByPlaceType = database.getTreeMap(PLACES_COLLECTION);
            updatedDateByAnnouncementURL = database.getTreeMap(ANNOUNCEMENTS_COLLECTION);
            temporalUpdatedDateByAnnouncementURL = database.getTreeMap(TEMPORAL_ANNOUNCEMENTS_COLLECTION);
            // The flag is initialised to true and committed only when absent, so a fresh database
            // reads as if the last job completed. An existing value is kept across restarts.
            if(!database.exists(IS_LAST_JOB_COMPLETED)) {
                isLastJobCompleted = database.getAtomicBoolean(IS_LAST_JOB_COMPLETED);
                isLastJobCompleted.set(true);
                commit();
            } else {
                isLastJobCompleted = database.getAtomicBoolean(IS_LAST_JOB_COMPLETED);
            }
            placeURLbyPlaceName = database.getTreeMap(PLACE_URLS_COLLECTION);
            // The hierarchy collections get the datasource id as a name prefix, e.g.
            // "ds1_specific_places_stack" for datasource "ds1".
            this.hierarchyStack = (Queues.Stack<Map.Entry<String, String>>) database.<Map.Entry<String, String>>getStack(datasourceID + "_" + SPECIFIC_PLACES_STACK_COLLECTION);
            this.hierarchyMap= database.getTreeMap(datasourceID + "_" + SPECIFIC_PLACES_MAP_COLLECTION);
            this.hierarchyPermissions = database.getTreeMap(datasourceID + "_" + HIERARCHY_PERMISSIONS_COLLECTION);
            this.hierarchyParents= database.getTreeMap(datasourceID + "_" + HIERARCHY_PARENTS_COLLECTION);
            this.hierarchyFailedRequests = database.getTreeMap(datasourceID + "_" + HIERARCHY_FAILED_REQUESTS);
            this.announcementPermissions = database.getTreeMap(datasourceID + "_" + ANNOUNCEMENT_PERMISSIONS);
            // Created anew on each construction, so the queue always starts empty whatever the
            // stack holds.
            this.hierarchyQueue = new LinkedBlockingQueue<Map.Entry<String, String>>(queueCapacity);
            this.placeUpdatedDates = database.getTreeMap(datasourceID + "_" + PLACE_UPDATED_DATES);
        } catch(Exception e){
            throw new ConnectorException(e.getMessage(),e);
        }
    }

    /**
     * Closes the database if it is open
     */ 
    public void close(){
        // The isClosed check makes a second call only log.
        if(database!=null&&!database.isClosed()){
            database.close();
        }
        logger.info("Database closed");
    }

    /**
     * Moves all pending items in the queue to the hierarchy stack and commits
     */
    public void stop() {
        // Returns early on a closed store, since draining would write into it.
        if (this.database.isClosed()) {
            return;
        }
        // drainTo pushes the queued entries onto the stack in queue order. Because the stack pops
        // the last pushed entry first, initCollections later resubmits them in reverse order:
        // queue [a, b, c] comes back as c, b, a.
        int drainItems = this.hierarchyQueue.drainTo(this.hierarchyStack);
        // Committed at once so the drained entries survive a shutdown.
        this.commit();
        logger.info("Storing [{}] items from the queue", drainItems);
    }

    public String getStartTime(String contentName){
        return startTimesMap.get(contentName);
    }

    /**
     * Not committed here; the value is persisted by the next commit().
     */
    public void setStartTime(String contentName, String startTime){
        startTimesMap.put(contentName, startTime);
    }

    /**
     * Both arguments must be non-null, and content must name a collection registered by
     * initAttachmentCollections. For example, "blog" is never registered and always throws. A
     * repeated crawledURL replaces its earlier list.
     */
    public void addCrawledAttachedId(String content, String crawledURL, List<String> crawledAttachedURLs) 
            throws Exception {
        if(crawledURL==null||crawledAttachedURLs==null){
            throw new ConnectorException("data stored in crawlDB can not be null["+crawledURL+","+crawledAttachedURLs+"]");
        }
        final Map<String,List<String>> mapAttachment = collectionAttachmentsMapByContent.get(content);

        if(mapAttachment==null){
            throw new ConnectorException("Crawled URL["+crawledURL+"] can not be stored because content "+content+" is invalid");
        }
        mapAttachment.put(crawledURL, crawledAttachedURLs);
    }

    /**
     * Synchronized so commits from several threads run one at a time. It returns silently on a
     * closed store, so callers running after close() do not fail.
     */
    public synchronized void commit() {
        if(database.isClosed()){
            return;
        }
        database.commit();
        logger.info("Finished commit in JiveCrawlDB");
    }

    /**
     * Call this before crawling starts. Each content gets its attachment collection, committed one
     * by one. Then every entry left on the persisted stack is turned into a producer worker and
     * submitted. A stack holding three entries yields three workers, returns 3 and leaves the
     * stack empty. The datasourceId parameter is not read; the field set in the constructor is
     * used.
     */
    public int initCollections(String datasourceId, Set<String> contents, final JiveProducer producer) {
        for(String currentContent : contents) {
            initAttachmentCollections(currentContent);
            database.commit();
        }
        Map.Entry<String,String> entry;
        int pendingItemsCounter = 0;
        while ((entry = hierarchyStack.poll()) != null) {
            String itemType = entry.getKey();
            String itemURL = entry.getValue();
            logger.info("Creating new producer task for item not processing in previous crawl: [{},{}]", itemType, itemURL);
            JiveProducerWorker worker = producer.buildWorker(itemType,itemURL);
            producer.submitProducer(worker);
            pendingItemsCounter++;
        }
        return pendingItemsCounter;
    }

    public boolean isQueueEmpty() {
        return this.hierarchyQueue.isEmpty();
    }

    /**
     * Only document, discussion and post, matched case-insensitively, get a collection. Its name
     * joins datasource id, content and "attachments" with no separator, e.g.
     * "ds1documentattachments". The registry key keeps the caller's casing, so "Document" and
     * "document" give two separate collections and are looked up separately.
     */
    public void initAttachmentCollections(String content){
        if(content.equalsIgnoreCase("document")||content.equalsIgnoreCase("discussion")||content.equalsIgnoreCase("post")){
            final String collectionNameAttachments = datasourceId + content + "attachments";
            final Map<String,List<String>> newCollectionAttachments = database.getTreeMap( collectionNameAttachments );
            collectionAttachmentsMapByContent.put(content, newCollectionAttachments);
        }
    }

    /**
     * Does nothing unless diagnosticMode is set. Otherwise it walks every listed map in full and
     * logs one info message, so its cost grows with the stored data. Attachments, failed crawl URL
     * maps, place URLs, permissions for announcements, place updated dates and the stack are not
     * included.
     */
    public void printData(String header){
        if(!diagnosticMode){
            return;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        if(header!=null){
            stringBuilder.append("\n\n").append(header).append("\n\n");
        }
        stringBuilder.append("Start times:\n\t");
        for(Map.Entry<String, String> currentStartTime : startTimesMap.entrySet()) {
            stringBuilder.append("<").append(currentStartTime.getKey()).append(" - ").append(currentStartTime.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nPlace Updated Dates: ");
        for(Map.Entry<String, Map<String, String>> currentPlaceType : placeUpdatedDateByPlaceType.entrySet()) {
            stringBuilder.append("\n\t").append(currentPlaceType.getKey()).append(" (").append(currentPlaceType.getValue().size()).append(")\t:");
            for(Map.Entry<String, String> item : currentPlaceType.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(item.getKey()).append(" - ").append(item.getValue()).append(">");
            }
        }
        stringBuilder.append("\n\nAnnouncements updated dates:\n\t");
        for(Map.Entry<String, String> currentAnnouncement : updatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nTemporal announcements updated dates:\n\t");
        for(Map.Entry<String, String> currentAnnouncement : temporalUpdatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        // Reads the persisted flag, which stays set from construction; nothing in this class
        // changes it afterwards.
        stringBuilder.append("\n\nIs last job complete:\t").append(isLastJobCompleted.get()).append("\n\n");
        stringBuilder.append("\n\nHierarchy Map:\n\t");
        for(Map.Entry<String,String> currentPlaceEntry : hierarchyMap.entrySet()) {
            stringBuilder.append("<").append(currentPlaceEntry.getKey()).append(" - ").append(currentPlaceEntry.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nHierarchy Permissions:\n\t");
        for(Map.Entry<String, Map<String,List<String>>> currentPlaceEntry : hierarchyPermissions.entrySet()){
            stringBuilder.append("\n\t").append(currentPlaceEntry.getKey());
            for (Map.Entry<String, List<String>> currentPermissionEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentPermissionEntry.getKey()).append(" - ").append(currentPermissionEntry.getValue()).append(">");
            }
        }
        stringBuilder.append("\n\nHierarchy Parents:\n\t");
        for(Map.Entry<String, Map<String,String>> currentPlaceEntry : hierarchyParents.entrySet()){
            stringBuilder.append("\n\t").append(currentPlaceEntry.getKey());
            for (Map.Entry<String, String> currentParentEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentParentEntry.getKey()).append(" - ").append(currentParentEntry.getValue()).append(">");
            }
        }
        stringBuilder.append("\n\nHierarchy failed requests:\n\t");
        for(Map.Entry<String,String> currentFailedRequest : hierarchyFailedRequests.entrySet()){
            stringBuilder.append("<").append(currentFailedRequest.getKey()).append(" - ").append(currentFailedRequest.getValue()).append(">\n\t");
        }

        logger.info("Jive CrawlDb data:\n\n{}", stringBuilder.toString());
    }

    /**
     * Closes the store first so its files are not held open while deleting. The instance cannot be
     * used afterwards.
     */
    public void removeDatabase() {
        close();
        // This path must match the one built in the constructor, or the wrong folder is removed.
        File storageFolder = new File( ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + datasourceId + File.separator + "storage");
        if(!storageFolder.exists()){
            logger.info("Folder {} does not exist, nothing to remove", storageFolder.getAbsolutePath());
            return;
        }
        try{
            // If deleteDirectory throws, one deleteQuietly attempt follows and the success message
            // is skipped.
            FileUtils.deleteDirectory(storageFolder);
        }catch (Throwable t){
            logger.info("Error while removing folder {}, trying to remove it again",storageFolder.getAbsolutePath(),t );
            FileUtils.deleteQuietly(storageFolder);
            return;
        }
        logger.info("successfully removed mapDB files for datasource {}", datasourceId);
    }

    /**
     * Throws when content was never registered. Returns null when the content is known but restURL
     * has no stored list.
     */
    public List<String> getCrawledAttachmentIds(String content, String restURL) throws ConnectorException {
        final Map<String,List<String>> mapAttachments = collectionAttachmentsMapByContent.get(content);
        if(mapAttachments==null){
            throw new ConnectorException("Object "+content+" is invalid");
        }else{
            return mapAttachments.get(restURL);
        }
    }

    public String getAnnouncementUpdatedDate(String announcementURL) throws ConnectorException {
        if(announcementURL==null){
            throw new ConnectorException("Announcement URL can not be null");
        }
        return updatedDateByAnnouncementURL.get(announcementURL);
    }

    /**
     * Stores the final date and then removes any temporal entry for the same URL, so the URL ends
     * up only in the main map.
     */
    public void addAnnouncementUpdatedDate(String announcementURL, String updatedDate) 
            throws ConnectorException {
        if(announcementURL==null||updatedDate==null){
            throw new ConnectorException("Data stored in crawlDB can not be null["+announcementURL+","+updatedDate+"]");
        }
        updatedDateByAnnouncementURL.put(announcementURL,updatedDate);
        removeAnnouncementFromTemporalMap(announcementURL);
        logger.debug("Stored announcement URL: [{}], updated date: [{}].",announcementURL,updatedDate);
    }

    /**
     * Returns the removed date, or null when the URL had no temporal entry.
     */
    public String removeAnnouncementFromTemporalMap(final String announcementURL) {
        return temporalUpdatedDateByAnnouncementURL.remove(announcementURL);
    }

    public boolean isLastJobCompleted() {
        return isLastJobCompleted.get();
    }

    public void addPlaceURL(final String placeName, final String placeURL) throws ConnectorException {
        if(placeName==null||placeURL==null){
            throw new ConnectorException("Data stored in crawlDB can not be null["+placeName+","+placeURL+"]");
        }
        placeURLbyPlaceName.put(placeName, placeURL);
        if(diagnosticMode){
            logger.debug("Added place: [{}], with URL: [{}]", placeName, placeURL);
        }
    }

    /**
     * Waits at most 100 ms. It returns null both on timeout and on interrupt, so callers treat
     * either as "nothing available now" and poll again.
     */
    public Map.Entry<String, String> getNextItem() {
        try {
            return this.hierarchyQueue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.warn(String.format("Interrupted exception: %s", e.getCause()));
            return null;
        }
    }

    /**
     * While running, it retries offer in 100 ms slices until the bounded queue has room or running
     * turns false. When the job is not running the entry goes straight to the persisted stack,
     * where the next initCollections picks it up.
     */
    public void addHierarchyStackElement(Map.Entry<String, String> hierarchyElement) {
        if(this.running.get()) {
            logger.debug("Adding entry to hierarchy queue: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
            boolean inserted = false;
            try {
                // Example: with a full queue, a stop that clears running after 300 ms ends the
                // loop after about three failed offers with inserted still false.
                while (this.running.get() && !inserted)
                    inserted = this.hierarchyQueue.offer(hierarchyElement, 100, TimeUnit.MILLISECONDS);
                // The loop can only end with inserted false after running turned false, so this
                // branch catches every entry that was not queued and saves it on the stack.
                if (!inserted && !this.running.get()) {
                    logger.info("Job was stopped while offering element, inserting item to stack [{}, {}]", hierarchyElement.getKey(), hierarchyElement.getValue());
                    this.hierarchyStack.add(hierarchyElement);
                }
                logger.debug("queue size: [{}]", this.hierarchyQueue.size());
            } catch (InterruptedException e) {
                logger.error("Thread interrupted while adding item to the queue: [{}]", hierarchyElement);
            }
        } else {
            logger.debug("Adding entry to hierarchy stack: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
            this.hierarchyStack.add(hierarchyElement);
        }
    }

    /**
     * Null values are only logged and skipped. Keys are rest URLs, and isProcessedPlace checks
     * exactly those keys.
     */
    public void addHierarchyMapElement(String placeRestURL, String placeHtmlURL) {
        logger.debug("Adding place URL to hierarchy map: [{}]", placeRestURL);
        if(placeRestURL == null || placeHtmlURL == null) {
            logger.warn("Entry can not be added: [{},{}]", placeRestURL, placeHtmlURL);
        } else {
            this.hierarchyMap.put(placeRestURL, placeHtmlURL);
        }
    }

    public boolean isProcessedPlace(String placeURL) {
        return this.hierarchyMap.containsKey(placeURL);
    }

    /**
     * Returns the store-backed map itself, so changes made by the caller reach the database on the
     * next commit.
     */
    public Map<String,String> getHierarchyMap() {
        return this.hierarchyMap;
    }

    /**
     * Sets the "self" entry of the place's inner map and keeps its other content-type entries.
     * placeType is used only in the log. The inner map is put back after the change so the updated
     * value is written to the store.
     */
    private void addPlacePermission(String placeType, String placeURL, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}]: {}", placeURL, placeType, permissions);
        Map<String, List<String>> placePermissionsMap = this.hierarchyPermissions.get(placeURL);
        if(placePermissionsMap == null) {
            placePermissionsMap = new HashMap<String, List<String>>();
        }
        placePermissionsMap.put("self", permissions);
        this.hierarchyPermissions.put(placeURL, placePermissionsMap);
    }

    /**
     * Works like the three-argument form but keys by contentType. Calls with "document" and then
     * "discussion" for one URL leave both entries in the inner map.
     */
    private void addPlacePermission(String placeType, String placeURL, String contentType, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}], content type: [{}]: {}", placeURL, placeType, contentType, permissions);
        Map<String, List<String>> placePermissionsMap = this.hierarchyPermissions.get(placeURL);
        if(placePermissionsMap == null) {
            placePermissionsMap = new HashMap<String, List<String>>();
        }
        placePermissionsMap.put(contentType, permissions);
        this.hierarchyPermissions.put(placeURL, placePermissionsMap);
    }

    /**
     * Replaces the parent info with a fresh {"type":"group"}, dropping any "parent" stored
     * earlier. The space, content and person variants do the same.
     */
    public void addGroupPermission(String placeURL, List<String> permissions) {
        addPlacePermission("group", placeURL, permissions);
        Map<String, String> groupInfo = new HashMap<String, String>();
        groupInfo.put("type", "group");
        this.hierarchyParents.put(placeURL, groupInfo);
    }

    public void addGroupContentTypePermission(String placeURL,String contentType, List<String> permissions) {
        addPlacePermission("group", placeURL, contentType, permissions);
        Map<String, String> groupInfo = new HashMap<String, String>();
        groupInfo.put("type", "group");
        this.hierarchyParents.put(placeURL, groupInfo);
    }

    public void addSpacePermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("space",placeURL,contentType,permissions);
        Map<String, String> spaceInfo = new HashMap<String, String>();
        spaceInfo.put("type", "space");
        this.hierarchyParents.put(placeURL, spaceInfo);
    }

    /**
     * Unlike groups and spaces, this updates the existing parent info, so a parent set earlier
     * survives. After addProjectParent("/p/2", "/s/1"), this call leaves
     * {"type":"project","parent":"/s/1"}.
     */
    public void addProjectPermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("project",placeURL,contentType,permissions);
        Map<String,String> projectInfo = this.hierarchyParents.get(placeURL);
        if(projectInfo == null) {
            projectInfo = new HashMap<String, String>();
        }
        projectInfo.put("type","project");
        this.hierarchyParents.put(placeURL,projectInfo);
    }

    /**
     * Merges into the existing parent info, like addProjectPermission, so a parent stored by
     * addBlogParent is kept.
     */
    public void addBlogPermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("blog", placeURL, contentType, permissions);
        Map<String, String> blogInfo = this.hierarchyParents.get(placeURL);
        if(blogInfo == null) {
            blogInfo = new HashMap<String, String>();
        }
        blogInfo.put("type","blog");
        this.hierarchyParents.put(placeURL,blogInfo);
    }

    /**
     * Null when nothing is stored for the URL. Otherwise the keys are "self" and content types.
     */
    public Map<String,List<String>> getAllPermissions(String placeRestURL) {
        return this.hierarchyPermissions.get(placeRestURL);
    }

    public void addContentPermission(String contentURL, List<String> permissions) {
        addPlacePermission("content", contentURL, permissions);
        Map<String, String> contentInfo = new HashMap<String, String>();
        contentInfo.put("type", "content");
        this.hierarchyParents.put(contentURL, contentInfo);
    }


    /**
     * Stores the same list twice, under "self" and "post". Both getPlacePermissions(url, null) and
     * getPlacePermissions(url, "post") then return it.
     */
    public void addPersonalBlogPermission(String personURL, List<String> permissions) {
        addPlacePermission("person", personURL, permissions);
        addPlacePermission("person", personURL, "post", permissions);
        Map<String, String> personalBlogInfo = new HashMap<String, String>();
        personalBlogInfo.put("type", "person");
        this.hierarchyParents.put(personURL, personalBlogInfo);
    }

    /**
     * Replaces the whole parent info. Permissions live in hierarchyPermissions and are unaffected.
     */
    public void addProjectParent(String placeURL, String parentURL) {
        logger.debug("Storing project parent, project: [{}], parent: [{}]", placeURL, parentURL);
        Map<String,String> placeInfo = new HashMap<String, String>();
        placeInfo.put("type","project");
        placeInfo.put("parent",parentURL);
        this.hierarchyParents.put(placeURL,placeInfo);
    }

    /**
     * Replaces the whole parent info, as addProjectParent does.
     */
    public void addBlogParent(String placeURL, String parentURL) {
        logger.debug("Storing blog parent, blog: [{}], parent: [{}]", placeURL, parentURL);
        Map<String,String> placeInfo = new HashMap<String, String>();
        placeInfo.put("type","blog");
        placeInfo.put("parent",parentURL);
        this.hierarchyParents.put(placeURL,placeInfo);
    }

    /**
     * A null contentType selects the "self" entry. A content type that has no entry returns null,
     * with no fallback to "self".
     */
    public List<String> getPlacePermissions(String placeURL, String contentType) {
        Map<String,List<String>> placePermissionsMap = this.hierarchyPermissions.get(placeURL);
        if(placePermissionsMap == null) {
            return null;
        } else if(contentType == null) {
            return placePermissionsMap.get("self");
        } else {
            return placePermissionsMap.get(contentType);
        }
    }

    public String getParentType(String placeURL) {
        Map<String,String> parentInfo = this.hierarchyParents.get(placeURL);
        if(parentInfo==null) {
            return null;
        } else {
            return parentInfo.get("type");
        }
    }

    /**
     * Only addProjectParent and addBlogParent store "parent", so for groups, spaces, content and
     * people this returns null.
     */
    public String getParentURL(String placeURL) {
        Map<String,String> parentInfo = this.hierarchyParents.get(placeURL);
        if(parentInfo==null) {
            return null;
        } else {
            return parentInfo.get("parent");
        }
    }

    /**
     * Keyed by URL, so recording the same URL again overwrites its metadata.
     */
    public void addHierarchyFailedRequest(String requestURL,String metadata) {
        logger.info("Adding failed request: [{},{}]",requestURL,metadata);
        this.hierarchyFailedRequests.put(requestURL,metadata);
    }

    public void removeHierarchyFailedRequest(String requestURL) {
        this.hierarchyFailedRequests.remove(requestURL);
    }

    /**
     * Returns the store-backed map itself rather than a snapshot.
     */
    public Map<String,String> getHierarchyFailedRequests() {
        return this.hierarchyFailedRequests;
    }

    /**
     * Overwrites any list stored earlier for the same announcement.
     */
    public void addAnnouncementPermissions(String announcementURL, List<String> permissions) {
        this.announcementPermissions.put(announcementURL,permissions);
    }

    public List<String> getAnnouncementPermission(String announcementURL) {
        return this.announcementPermissions.get(announcementURL);
    }

    /**
     * Overwrites the previous date for the place, and the change is persisted on the next
     * commit().
     */
    public void addPlaceUpdatedDate(String placeRestURL, String updatedDate) {
        this.placeUpdatedDates.put(placeRestURL,updatedDate);
    }

    public String getPlaceUpdatedDate(String placeRestURL) {
        return this.placeUpdatedDates.get(placeRestURL);
    }
}
