/*
 * Consumer-side helper that polls queued items from the crawl database, turns fetched object maps
 * into pipeline documents and sends them to the indexer or the connector job, recording failures
 * for a later retry. It also schedules follow-up work by building producer tasks for attachments,
 * place contents, next result pages and recrawl searches, all submitted through the shared
 * producer. Per-place and per-announcement state (start times, updated dates, permissions) is kept
 * in crawlDB and compared on later runs to decide what must be fetched again. The context and
 * crawlDB passed to the constructor are handed to the base class and used throughout.
 */
package com.ixsadex.connectors.jive.consumer;

import com.codahale.metrics.Meter;
import com.google.common.base.Strings;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.jive.JiveQueryBuilder;
import com.ixsadex.connectors.jive.helper.JiveBaseWorkerHelper;
import com.ixsadex.connectors.jive.helper.JiveDocumentHelper;
import com.ixsadex.connectors.jive.helper.JiveSecurityHelper;
import com.ixsadex.connectors.jive.producer.JiveProducer;
import com.ixsadex.connectors.jive.producer.JiveProducerWorker;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveDocumentWrapper;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.pipeline.ConnectorIndexerHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConsumerHelper extends JiveBaseWorkerHelper {
    private Logger logger = LoggerFactory.getLogger(JiveConsumerHelper.class);

    private ConnectorIndexerHelper indexer;
    private JiveSecurityHelper securityHelper;
    private JiveDocumentHelper documentGenerator;
    private ConnectorJob connectorJob;
    /**
     * Marked once for each non-null entry taken from the crawl queue, so it counts consumed items
     * and not polls.
     */
    private Meter consumerMeter;
    private JiveProducer producer;

    public JiveConsumerHelper(JiveContext context, JiveCrawlDB crawlDB, ConnectorIndexerHelper indexer, JiveSecurityHelper securityHelper, JiveDocumentHelper documentGenerator, ConnectorJob connectorJob, Meter consumerMeter, JiveProducer producer) {
        super(context, crawlDB);
        this.indexer = indexer;
        this.securityHelper = securityHelper;
        this.documentGenerator = documentGenerator;
        this.connectorJob = connectorJob;
        this.consumerMeter = consumerMeter;
        this.producer = producer;
    }

    // Consumer METHODS
    public Map.Entry<String, String> getItem() {
        // Any Throwable from the crawl DB is logged and turned into null, so a caller sees the
        // same result for an empty queue and a failed poll.
        try {
            Map.Entry<String, String> entry = crawlDB.getNextItem();
            if (entry!=null) {
                consumerMeter.mark();
            }
            return entry;
        } catch (Throwable t) {
            logger.warn("problem while polling item from the queue", t);
        }
        return null;
    }

    @Override
    public boolean isProcessedPlace(String placeURL) {
        return crawlDB.isProcessedPlace(placeURL);
    }

    /**
     * Uses the same "retry_object" action that generateAndSend records directly when document
     * generation fails.
     */
    public void addFailedObjectRequest(String requestURL) {
        addFailedRequest(requestURL, "retry_object");
    }

    @Override
    public void removeFailedItem(String objectRestURL) {
        crawlDB.removeHierarchyFailedRequest(objectRestURL);
    }

    public void addFailedRequest(String objectURL, String indexAction) {
        crawlDB.addHierarchyFailedRequest(objectURL, indexAction);
    }

    // needs processing --> will create a task and add to the producer queue
    public void addAttachment(String attachmentRestURL) {
        createProducerTask("produce_attachment", attachmentRestURL);
    }

    public void addHierarchyPlace(String placeRestURL, String placeHtmlURL) {
        crawlDB.addHierarchyMapElement(placeRestURL, placeHtmlURL);
    }

    // indexer helper
    public void sendDocument(PipelineDocument document) {
        sendDocument(document, true);
    }
    /**
     * With security trimming on, a document with no "acl_ss" value and no commands is held back
     * and queued for retry instead; command documents such as delete-by-query skip this check.
     * Parseable documents go to the indexer, others to connectorJob.process.
     */
    public void sendDocument(PipelineDocument document, boolean isParseable) {
        if (context.enableSecurityTrimming) {
            // check if document is missing permissions
            Object permissions = document.getFirstFieldValue("acl_ss");
            if (permissions==null && document.getCommands().isEmpty()) {
                String restURL = (String)document.getFirstFieldValue("resources.self.ref_s");
                String htmlURL = (String)document.getFirstFieldValue("resources.html.ref_s");
                logger.warn("Document without permissions, it will not be indexed: [{}, {}]", restURL, htmlURL);
                addFailedObjectRequest(restURL);
                return;
            }
        }
        try {
            if (isParseable) {
                indexer.send(document);
                logger.info("Document successfully sent : [{}]", document.getFirstFieldValue("resources.self.ref_s"));
            } else {
                connectorJob.process(document);
            }
        } catch (Exception e) {
            String restURL = (String)document.getFirstFieldValue("resources.self.ref_s");
            logger.error("Problem while sending document: [{}]", restURL, e);
            // Delete-by-query documents carry no self ref, so their send failures are only logged
            // and nothing is queued for retry.
            if (restURL != null) {
                addFailedObjectRequest(restURL);
            }
        }
    }

    public void generateAndSend(Map<String, Object> objectData) {
            // Missing type defaults to "", so the equals checks below never run on null and simply
            // match no branch.
            String objectType = (String)objectData.getOrDefault("type", "");
            String objectRestURL = JiveUtil.getResourcesSelfRef(objectData);

            JiveDocumentWrapper documentWrapper;
            try {
                // On a generation failure the job's "failed" counter is incremented, the error is
                // reported, the URL is queued for retry and nothing is sent.
                documentWrapper = documentGenerator.generateDocument(objectData);
            } catch (Exception e) {
                connectorJob.getJobStatus().incrementCounter("failed");
                JiveUtil.reportError(connectorJob, objectRestURL, e);
                crawlDB.addHierarchyFailedRequest(objectRestURL, "retry_object");
                return;
            }
            // allow mapping for announcements, add new field placeID_s (that is place id),
            // that allows for querying all announcements that are related to a specific place
            if ("announcement".equals(objectType)) {
                // Announcements are keyed by their self REST URL, and the parent place id goes
                // into placeID_s for per-place queries.
                documentWrapper.document.setId(objectRestURL);
                String placeURL = (String) objectData.get("parent");
                documentWrapper.document.setField("placeID_s", JiveUtil.getPlaceId(placeURL));
            }
            // ACLs are appended before sendDocument runs, because with trimming on that method
            // drops documents that have no "acl_ss" value.
            securityHelper.appendAcls(objectData, documentWrapper);
            // The old failure record is cleared before sending; if the send fails, sendDocument
            // records it again, so no stale entry is left behind.
            removeFailedItem(objectRestURL);
            if (objectType.equals("person"))
                // after the person is populated with user details, thus enrich the person document, the self REST URL is used as document ID
                documentWrapper.document.setId(objectRestURL);

            // send document for processing
            sendDocument(documentWrapper.document);

            if ("space".equals(objectType) || "blog".equals(objectType)) {
                String htmlURL = JiveUtil.getResourcesHTMLRef(objectData);
                // Removes documents sharing this place's self ref but with an id other than its
                // current HTML URL, e.g. self ref X and HTML URL Y give resources.self.ref_s:"X"
                // AND !id:"Y", keeping only the copy with id Y.
                String deleteMovedPlaceQuery = String.format("resources.self.ref_s:\"%s\" AND !id:\"%s\"", objectRestURL, htmlURL);
                logger.debug("Delete moved place query: {}", deleteMovedPlaceQuery);
                PipelineDocument deleteMovedPlaceDocument = PipelineDocument.newDeleteByQuery(deleteMovedPlaceQuery, true);
                sendDocument(deleteMovedPlaceDocument, false);
            }
            // handle attachments
            if (objectType.equals("discussion") || objectType.equals("document") || objectType.equals("post")) {
                // A fresh tag is drawn on each call. The delete below removes this parent's
                // attachments whose tag differs, and each attachment is then queued as "url,tag"
                // so the producer task receives the new tag.
                String attachmentsTag = UUID.randomUUID().toString();
                String deleteQuery = String.format("parent.resources.self.ref_s:\"%s\" AND !_lw_attachments_tag_s:\"%s\"",
                        objectRestURL,
                        attachmentsTag);
                PipelineDocument resetAttachments = PipelineDocument.newDeleteByQuery(deleteQuery, true);
                logger.debug("Delete attachments by tag query: [{}]", deleteQuery);
                sendDocument(resetAttachments, false);
                // process attachments
                documentWrapper.attachments.forEach(
                                attachmentURL -> addAttachment(attachmentURL + "," +attachmentsTag)
                );
                // Commits crawlDB once after all attachment tasks for this object have been
                // queued.
                crawlDB.commit();
            }
    }

    public void sendDeleteContents(Set<String> toDelete) {
        // Each id fills all four placeholders: exact and "id#" prefix matches on the object's own
        // self ref and on the attachments' parent self ref.
        deleteFromSolr(toDelete, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}");
    }
    public void sendDeletePlaces(Set<String> toDelete) {
        // Each id fills both placeholders, deleting the place itself and documents whose parent_s
        // is that place.
        deleteFromSolr(toDelete, "_query_:{!field f='parent_s' v='%s'} OR _query_:{!field f='resources.self.ref_s' v='%s'}");
    }

    /**
     * Joins per-id clauses with " OR " and sends one delete-by-query per batch of up to ten ids.
     * deleteCounter runs 0..9, and the clause added when it is 9 (the tenth id) or for the last id
     * flushes the batch. So 23 ids give batches of 10, 10 and 3, and an empty set sends nothing.
     */
    private void deleteFromSolr(Set<String> toDelete, String query) {
        Iterator<String> idsIterator = toDelete.iterator();
        StringBuilder deleteBatchQuery = new StringBuilder();
        int deleteCounter = 0;
        while (idsIterator.hasNext()) {
            // Escapes Solr query characters such as ':' and '/' that appear in REST URLs, so each
            // id stays a single value inside v='...'.
            String escapedID = ClientUtils.escapeQueryChars(idsIterator.next());
            // The template is chosen by string comparison against the known query texts, which
            // fixes how many times the escaped id is passed to String.format.
            if (query.equalsIgnoreCase("_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}")) {
                deleteBatchQuery.append(String.format(query, escapedID, escapedID, escapedID, escapedID));
            } else if (query.equalsIgnoreCase("_query_:{!field f='attachments.url_s' v='%s'} OR _query_:{!prefix f='attachments.url_s' v='%s#'}")) {
                deleteBatchQuery.append(String.format(query, escapedID, escapedID));
            } else if (query.equalsIgnoreCase("_query_:{!field f='parent_s' v='%s'} OR _query_:{!field f='resources.self.ref_s' v='%s'}")) {
                deleteBatchQuery.append(String.format(query, escapedID, escapedID));
            }
            if (!(deleteCounter < 9) || !idsIterator.hasNext()) {
                if (context.diagnosticMode) {
                    logger.info("Deleting query batch: {}", deleteBatchQuery.toString());
                }
                PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false);
                sendDocument(delete, false);
                deleteCounter = 0;
                // The builder is reset after each flush, so no trailing " OR " is carried into the
                // next batch.
                deleteBatchQuery = new StringBuilder();
            } else {
                deleteBatchQuery.append(" OR ");
                deleteCounter++;
            }
        }
    }

    // security
    public boolean hasNewPermissions(Map<String, Object> placeData, String placeRestURL) {
        boolean newPermissions = false;
        if (context.enableSecurityTrimming) {
            newPermissions = securityHelper.hasNewPermissions(placeData, placeRestURL);
        }
        return newPermissions;
    }

    /**
     * A place with no stored start time falls back to the epoch (1970-01-01 UTC), so the "after"
     * filter then matches all content. The value is URL-encoded because it is put straight into a
     * query string.
     */
    public String getPlaceStartTime(String placeURL) throws Exception {
        String startTime = crawlDB.getStartTime(placeURL);
        if (Strings.isNullOrEmpty(startTime)) {
            ZonedDateTime date = Instant.ofEpochMilli(0).atZone(ZoneOffset.UTC);
            startTime = JiveUtil.DATE_TIME_FORMATTER.format(date);
        }
        // encode it since it will be used in query
        return URLEncoder.encode(startTime, StandardCharsets.UTF_8.name());
    }

    /**
     * A place needs updating when no date is stored or the current "updated" date is strictly
     * later; equal timestamps count as unchanged. Diagnostic mode only adds logging and does not
     * change the result.
     */
    public boolean isPlaceUpdated(Map<String, Object> placeData) throws Exception {
        String placeRestURL = JiveUtil.getResourcesSelfRef(placeData);
        ZonedDateTime currentUpdatedDate = JiveUtil.toDate((String) placeData.get("updated"));
        String storesUpdatedDate = crawlDB.getPlaceUpdatedDate(placeRestURL);
        ZonedDateTime previousUpdatedDate = storesUpdatedDate != null ? JiveUtil.toDate(storesUpdatedDate) : null;
        boolean needUpdateData = previousUpdatedDate == null || currentUpdatedDate.isAfter(previousUpdatedDate);
        if (!context.diagnosticMode)
            return needUpdateData;
        else {
            String placeHtmlURL = JiveUtil.getResourcesHTMLRef(placeData);
            if (needUpdateData)
                logger.debug("Place[{}, {}] was updated", placeRestURL, placeHtmlURL);
            else
                logger.debug("Place[{}, {}] was NOT updated", placeRestURL, placeHtmlURL);
            return needUpdateData;
        }
    }

    /**
     * The date is re-formatted through DATE_TIME_FORMATTER so later isPlaceUpdated comparisons
     * parse one format. If "updated" is absent, the current time is stored instead.
     */
    public void storePlaceUpdatedDate(String placeRestURL, Map<String, Object> placeData) {
        String updatedDate = (String) placeData.get("updated");
        if (updatedDate != null)
            crawlDB.addPlaceUpdatedDate(placeRestURL, JiveUtil.DATE_TIME_FORMATTER.format(JiveUtil.toDate(updatedDate)));
        else
            crawlDB.addPlaceUpdatedDate(placeRestURL, JiveUtil.getCurrentTime());
    }

    public void setPlaceStartTime(String placeURL, String startTime) {
        crawlDB.setStartTime(placeURL, startTime);
    }

    /**
     * Same rule as isPlaceUpdated: no stored date, or a strictly later "updated" value, means the
     * announcement must be processed again.
     */
    public boolean isAnnouncementUpdated(Map<String, Object> announcementData) throws Exception {
        String contentRestURL = JiveUtil.getResourcesSelfRef(announcementData);
        ZonedDateTime currentUpdatedDateTime = JiveUtil.toDate((String) announcementData.get("updated"));
        ZonedDateTime previousUpdatedDateTime = crawlDB.getAnnouncementUpdatedDate(contentRestURL) != null ? JiveUtil.toDate(crawlDB.getAnnouncementUpdatedDate(contentRestURL)) : null;
        boolean needUpdateData = previousUpdatedDateTime == null || currentUpdatedDateTime.isAfter(previousUpdatedDateTime);
        String htmlURL = JiveUtil.getResourcesHTMLRef(announcementData);
        if (needUpdateData) {
            logger.debug("Announcement [{}, {}], Updated date:[{}], Previous Updated date:[{}]", contentRestURL, htmlURL, announcementData.get("updated"), crawlDB.getAnnouncementUpdatedDate(contentRestURL));
        } else if (context.diagnosticMode) {
            logger.debug("Announcement [{}] was not modified", contentRestURL);
        }
        return needUpdateData;
    }

    /**
     * Compares the parent place's current permissions with those stored for the announcement,
     * treating null as empty. Different sizes always count as changed; with equal sizes, any
     * stored entry missing from the parent's list counts as changed, e.g. stored [a, b] against
     * parent [a, c] returns true.
     */
    public boolean announcementPermissionsUpdated(Map<String, Object> announcementData) {
        if (!context.enableSecurityTrimming)
            return false;
        String announcementRestURL = JiveUtil.getResourcesSelfRef(announcementData);
        String announcementParent = (String) announcementData.get("parent");
        List<String> parentPermissions = crawlDB.getPlacePermissions(announcementParent, null) == null ? Collections.emptyList() : crawlDB.getPlacePermissions(announcementParent, null);
        List<String> previousPermissions = crawlDB.getAnnouncementPermission(announcementRestURL) == null ? Collections.emptyList() : crawlDB.getAnnouncementPermission(announcementRestURL);
        if (previousPermissions.size() == parentPermissions.size())
            return !previousPermissions.stream().allMatch(previousPermission -> parentPermissions.contains(previousPermission));
        else
            return true;
    }

    /**
     * Falls back to the "published" date when "updated" is absent, so a date is still stored for
     * later comparison.
     */
    public void storeAnnouncementUpdatedDate(Map<String, Object> announcementData) throws Exception {
        String updatedDate = (String) announcementData.get("updated");
        String announcementRestURL = JiveUtil.getResourcesSelfRef(announcementData);
        if (updatedDate != null)
            crawlDB.addAnnouncementUpdatedDate(announcementRestURL, JiveUtil.DATE_TIME_FORMATTER.format(JiveUtil.toDate(updatedDate)));
        else {
            String publishedDate = (String) announcementData.get("published");
            crawlDB.addAnnouncementUpdatedDate(announcementRestURL, JiveUtil.DATE_TIME_FORMATTER.format(JiveUtil.toDate(publishedDate)));
        }
    }

    /**
     * Stores the parent's current permissions as the announcement's baseline, which
     * announcementPermissionsUpdated compares against on the next run.
     */
    public void storeAnnouncementPermission(Map<String, Object> announcementData) {
        String announcementParent = (String) announcementData.get("parent");
        String announcementRestURL = JiveUtil.getResourcesSelfRef(announcementData);
        List<String> parentPermissions = crawlDB.getPlacePermissions(announcementParent, null);
        crawlDB.addAnnouncementPermissions(announcementRestURL, parentPermissions);
    }

    public boolean isSecurityEnabled() {
        return context.enableSecurityTrimming;
    }

    /**
     * Records the blog's HTML mapping and stores the current time as the next recrawl start, then
     * commits before queueing any content work. The contents ref only decides whether a task is
     * created; the page URL itself is built from personalBlogURL plus "/contents", sorted by
     * creation date ascending from index 0.
     */
    public void setupPersonalBlogCrawl(String personalBlogURL, Map<String, Object> placeData) {
        crawlDB.addHierarchyMapElement(personalBlogURL, JiveUtil.getResourcesHTMLRef(placeData));
        // store the start time for the next recrawl
        crawlDB.setStartTime(personalBlogURL, JiveUtil.getCurrentTime());
        crawlDB.commit();
        String blogContentsURL = JiveUtil.getResourcesContentsRef(placeData);
        if (!Strings.isNullOrEmpty(blogContentsURL)) {
            // this builds the url for the first of contents pages
            JiveQueryBuilder builder = new JiveQueryBuilder(personalBlogURL);
            builder.withPath("/contents");
            builder.withStartIndex("0");
            builder.withCount(context.batchSize);
            builder.withSortCreatedDateAsc();
            // create a producer task
            createProducerTask("produce_place_contents", builder.build());
        }
    }

    /**
     * Reads the previous start time and overwrites it with the current time before searching. If
     * none is stored, the current time is used, so the search only finds posts updated after this
     * call.
     */
    public void setupPersonalBlogRecrawl(String personalBlogURL) throws Exception {
        String startTime = crawlDB.getStartTime(personalBlogURL);
        if (Strings.isNullOrEmpty(startTime)) {
            startTime = JiveUtil.getCurrentTime();
        }
        startTime = URLEncoder.encode(startTime, StandardCharsets.UTF_8.name());
        // store the start time for the next recrawl
        crawlDB.setStartTime(personalBlogURL, JiveUtil.getCurrentTime());
        crawlDB.commit();

        // Searches posts under this blog updated after the start time, sorted by update time
        // ascending so paging follows change order.
        JiveQueryBuilder builder = new JiveQueryBuilder(context.jiveInstanceURL);
        builder.withPath("/api/core/v3");
        builder.withPath("/search");
        builder.withPath("/contents");
        builder.withAfterFilter(startTime);
        builder.withSearchAllFilter();
        builder.withTypeFilter("post");
        builder.withParentPlaceFilter(personalBlogURL);
        builder.withStartIndex("0");
        builder.withCount(context.batchSize);
        builder.withSortUpdatedAsc();
        // create a producer task
        createProducerTask("produce_recrawl_place_contents", builder.build());
    }

    /**
     * Queues one first-page task per configured content type, filtering the place's contents ref
     * by that type; nothing is queued when the place has no contents ref.
     */
    public void produceContentTask(Map<String, Object> placeData) {
        String placeContentsURL = JiveUtil.getResourcesContentsRef(placeData);
        if (!Strings.isNullOrEmpty(placeContentsURL)) {
            for (String currentContentType : context.contentsToCrawl) {
                String placeContentsPageURL = new JiveQueryBuilder(placeContentsURL)
                        .withTypeFilter(currentContentType)
                        .withStartIndex("0")
                        .withCount(context.batchSize)
                        .withSortCreatedDateAsc()
                        .build();
                // create a producer task
                createProducerTask("produce_place_contents", placeContentsPageURL);
            }
        }
    }

    /**
     * placeStartTime goes into the URL as given, so it is expected to be encoded already, as
     * getPlaceStartTime returns it. Each remaining content type gets its own search task for
     * changes inside this place.
     */
    public void produceModifiedContentTask(Map<String, Object> placeData, String placeStartTime) {
        String placeRestURL = JiveUtil.getResourcesSelfRef(placeData);
        String placeType = (String) placeData.getOrDefault("type", "");
        for (String contentType : context.contentsToCrawl) {
            // Posts are only searched for in blog places, and "favorite" is skipped in any letter
            // case.
            if (contentType.equals("post") && !placeType.equals("blog"))
                continue;
            if ("favorite".equalsIgnoreCase(contentType))
                continue;
            String modifiedContentsPageURL = new JiveQueryBuilder(context.jiveInstanceURL)
                    .withPath("/api/core/v3")
                    .withPath("/search")
                    .withPath("/contents")
                    .withAfterFilter(placeStartTime)
                    .withSearchAllFilter()
                    .withTypeFilter(contentType)
                    .withParentPlaceFilter(placeRestURL)
                    .withStartIndex("0")
                    .withCount(context.batchSize)
                    .withSortUpdatedAsc()
                    .build();
            // create a producer task
            createProducerTask("produce_recrawl_place_contents", modifiedContentsPageURL);
        }
    }

    /**
     * Each task is built and submitted right away; this method keeps no reference to the worker.
     */
    public void createProducerTask(String producerAction, String url) {
        JiveProducerWorker producerWorker = producer.buildWorker(producerAction, url);
        producer.submitProducer(producerWorker);
    }

    /**
     * Continues paging by turning the next-batch link into a task whose producer action matches
     * the current index action; no next link ends the paging. Unknown actions are logged and
     * dropped.
     */
    public void setupNextProducer(String indexAction, Map<String, Object> links) {
        String nextPageURL = JiveUtil.getNextBatchURL(links);
        if (Strings.isNullOrEmpty(nextPageURL)) {
            return;
        }
        switch (indexAction) {
            case "CRAWL_PLACE_CONTENTS": {
                createProducerTask("produce_place_contents", nextPageURL);
                break;
            }
            case "users_batch": {
                createProducerTask("produce_people_batch", nextPageURL);
                break;
            }
            case "announcement_batch": {
                createProducerTask("produce_announcement_batch", nextPageURL);
                break;
            }
            case "re_crawl_deleted_contents":
                createProducerTask("produce_delete_contents", nextPageURL);
                break;
            case "re_crawl_deleted_places":
                createProducerTask("produce_delete_places", nextPageURL);
                break;
            case "re_crawl_deleted_people":
                createProducerTask("produce_delete_people", nextPageURL);
                break;
            default:
                logger.warn("Unexpected index action, can not create new producer task: [{}]", indexAction);
                break;
        }
    }

    /**
     * Queues one task that fetches the child places of this place, using the query
     * generatePlacePlacesQuery builds from its self REST URL.
     */
    public void producePlacesTask(Map<String, Object> placeData) {
        String placeRestURL = JiveUtil.getResourcesSelfRef(placeData);
        JiveProducerWorker producerWorker = producer.buildWorker("produce_place_places", generatePlacePlacesQuery(placeRestURL));
        producer.submitProducer(producerWorker);
    }
}
