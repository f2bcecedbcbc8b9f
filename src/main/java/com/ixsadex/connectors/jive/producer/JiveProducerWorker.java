/*
 * Handles one (itemType, URL) pair taken by the producer executor. Most types map straight onto a
 * crawl-stack entry, some renamed, such as produce_place to crawl_place. The sub-place, group,
 * place-announcement and personal-blog batch types instead fetch a page through the client helper.
 * They queue or submit work for each entry and then submit a follow-up worker for the next page.
 * The shared counter is lowered in a finally block, so each run lowers it once whatever happens.
 */
package com.ixsadex.connectors.jive.producer;

import com.google.common.base.Strings;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveProducerWorker implements Runnable
{
    private Logger logger = LoggerFactory.getLogger(JiveProducerWorker.class);
    /**
     * Type and URL are fixed at construction; JiveProducer reads them through the getters when it
     * stacks the item instead of running it.
     */
    private String itemType;
    private String itemURL;
    private JiveProducerHelper producerHelper;
    private JiveClientHelper clientHelper;
    private JiveProducer producer;
    private JiveContext context;
    private AtomicInteger incompleteTasksCounter;

    public JiveProducerWorker(final String itemType,
                              final String itemURL,
                              final JiveProducerHelper producerHelper,
                              final JiveClientHelper clientHelper,
                              final JiveProducer producer,
                              final JiveContext context,
                              final AtomicInteger incompleteTasksCounter)
    {
        this.itemType = itemType;
        this.itemURL = itemURL;
        this.producerHelper = producerHelper;
        this.clientHelper = clientHelper;
        this.producer = producer;
        this.context = context;
        this.incompleteTasksCounter = incompleteTasksCounter;
    }

    @Override
    public void run()
    {
        this.logger.info("processing item: [{},{}]",
                         this.itemType,
                         this.itemURL);
        try
        {
            // A null itemType makes this switch throw NullPointerException; the finally block
            // still lowers the counter.
            switch (this.itemType)
            {
                case "produce_place":
                // Both place types go to handleGeneratePlace, which picks the matching stack type.
                case "produce_recrawl_place":
                {
                    handleGeneratePlace();
                    break;
                }
                case "produce_place_contents":
                {
                    this.producerHelper.addQueueItem("CRAWL_PLACE_CONTENTS",
                                                     this.itemURL);
                    break;
                }
                // Stacked under re_crawl_modifed_contents, the same key listed among the
                // pass-through types below.
                case "produce_recrawl_place_contents":
                {
                    this.producerHelper.addQueueItem("re_crawl_modifed_contents",
                                                     this.itemURL);
                    break;
                }
                case "produce_delete_places":
                {
                    this.producerHelper.addQueueItem("re_crawl_deleted_places",
                                                     this.itemURL);
                    break;
                }
                case "produce_delete_contents":
                {
                    this.producerHelper.addQueueItem("re_crawl_deleted_contents",
                                                     this.itemURL);
                    break;
                }
                case "produce_attachment":
                {
                    this.producerHelper.addQueueItem("attachment", this.itemURL);
                    break;
                }
                case "produce_place_places":
                {
                    handleGeneratePlacePlaces();
                    break;
                }
                case "produce_group_batch":
                {
                    handleGroupBatch();
                    break;
                }
                // No page is fetched here; the URL is stacked as a whole announcement batch.
                case "produce_announcement_batch":
                {
                    handleAnnouncementBatch();
                    break;
                }
                case "produce_place_announcement_batch":
                {
                    handlePlaceAnnouncementBatch();
                    break;
                }
                case "produce_people_batch":
                {
                    handlePeopleBatch();
                    break;
                }
                case "produce_delete_people":
                {
                    this.producerHelper.addQueueItem("re_crawl_deleted_people",
                                                     this.itemURL);
                    break;
                }
                case "produce_personal_blog_batch":
                {
                    handlePersonalBlogBatch();
                    break;
                }
                // Types that already name a crawl action are stacked unchanged.
                case "crawl_place":
                case "CRAWL_PLACE_CONTENTS":
                case "attachment":
                case "content":
                case "retry_object":
                case "re_crawl_place":
                case "re_crawl_modifed_contents":
                case "re_crawl_deleted_contents":
                case "re_crawl_deleted_places":
                case "announcement_batch":
                case "users_batch":
                case "re_crawl_deleted_people":
                case "crawl_personal_blog":
                case "re_crawl_personal_blog":
                {
                    this.producerHelper.addQueueItem(this.itemType,
                                                     this.itemURL);
                    break;
                }
                // Unknown types are only logged; nothing is queued, and the counter is still
                // lowered.
                default:
                {
                    this.logger.warn("invalid item type for producer: [{},{}]",
                                     this.itemType,
                                     this.itemURL);
                    break;
                }
            }
        }
        finally
        {
            // Matches the increment in JiveProducer.submitProducer and runs even if a handler
            // throws, so the count returns to zero once all submitted tasks end.
            this.incompleteTasksCounter.decrementAndGet();
        }
    }

    public String getItemType()
    {
        return this.itemType;
    }

    public String getItemURL()
    {
        return this.itemURL;
    }

    /**
     * Reached from run only for produce_place and produce_recrawl_place, so the default branch
     * logs only if it is called for another type.
     */
    private void handleGeneratePlace()
    {
        // Process a single place
        switch (this.itemType)
        {
            case "produce_place":
            {
                this.producerHelper.addQueueItem("crawl_place", this.itemURL);
                break;
            }
            case "produce_recrawl_place":
            {
                this.producerHelper.addQueueItem("re_crawl_place",
                                                 this.itemURL);
                break;
            }
            default:
            {
                this.logger.warn("Invalid producer place action: [{}], URL: [{}]",
                                 this.itemType,
                                 this.itemURL);
                break;
            }
        }
    }

    private void handleGeneratePlacePlaces()
    {
        // Retrieve the sub-places of a place
        final JivePageWrapper pageWrapper = this.clientHelper.getPage(this.itemURL,
                                                                          "produce_place_places");

        // Null means no page was obtained; returning here skips removeFailedItem and schedules no
        // next page, so this listing stops here.
        if (pageWrapper == null)
        {
            return;
        }
        // Cleared only after a successful fetch.
        this.producerHelper.removeFailedItem(this.itemURL);
        this.logger.info("retrieved {} sub-places from page: [{}]",
                         pageWrapper.list.size(),
                         this.itemURL);
        // Each entry goes to processSubPlace, which drops indirect children and places without a
        // parent.
        for (final Map<String, Object> currentSubPlaceData : pageWrapper.list)
        {
            this.producerHelper.processSubPlace(this.itemURL,
                                                currentSubPlaceData,
                                                this.producer);
        }

        // Retrieve the next page
        if (pageWrapper.links != null)
        {
            // Without links no next page is scheduled; setupNextPlacePlaces also does nothing when
            // the links hold no next URL.
            this.producerHelper.setupNextPlacePlaces(pageWrapper.links,
                                                     this.producer,
                                                     "produce_place_places");
        }
    }

    /**
     * Groups are treated as places. Each group's self URL is submitted as produce_place or
     * produce_recrawl_place, goes through the executor again, and ends up on the stack as
     * crawl_place or re_crawl_place.
     */
    private void handleGroupBatch()
    {
        // Retrieving a group batch
        final JivePageWrapper pageWrapper = this.clientHelper.getPage(this.itemURL,
                                                                          "produce_group_batch");

        if (pageWrapper == null)
        {
            return;
        }
        this.producerHelper.removeFailedItem(this.itemURL);
        this.logger.info("retrieved {} groups from page: [{}]",
                         pageWrapper.list.size(),
                         this.itemURL);
        // Submit a producer for each group of the batch
        for (final Map<String, Object> currentGroupData : pageWrapper.list)
        {
            final String groupRestURL = JiveUtil.getResourcesSelfRef(currentGroupData);

            JiveProducerWorker producerWorker;
            if (this.producerHelper.isProcessedPlace(groupRestURL) == false)
            {
                producerWorker = this.producer.buildWorker("produce_place",
                                                           groupRestURL);
            }
            else
            {
                producerWorker = this.producer.buildWorker("produce_recrawl_place",
                                                           groupRestURL);
            }
            // Submitted through the producer rather than stacked directly, so each group costs one
            // more counted task.
            this.producer.submitProducer(producerWorker);
        }
        // Retrieve the next page
        if (pageWrapper.links != null)
        {
            this.producerHelper.setupNextPlacePlaces(pageWrapper.links,
                                                     this.producer,
                                                     "produce_group_batch");
        }
    }

    private void handleAnnouncementBatch()
    {
        // Stacked as is; the announcement page is read by whatever consumes the stack.
        this.producerHelper.addQueueItem("announcement_batch", this.itemURL);
    }

    private void handlePlaceAnnouncementBatch()
    {
        // Retrieving a batch of places
        final JivePageWrapper pageWrapper = this.clientHelper.getPage(this.itemURL,
                                                                          "produce_place_announcement_batch");

        if (pageWrapper == null)
        {
            return;
        }
        this.producerHelper.removeFailedItem(this.itemURL);
        this.logger.info("retrieved {} places from page: [{}]",
                         pageWrapper.list.size(),
                         this.itemURL);
        // Generate the place announcement query
        for (final Map<String, Object> currentPlace : pageWrapper.list)
        {
            // A non-String placeID would throw ClassCastException here, ending the loop and the
            // next-page step for this batch.
            final String placeId = (String) currentPlace.get("placeID");

            if (Strings.isNullOrEmpty(placeId))
            {
                continue;
            }
            // Produce the announcement
            this.producerHelper.addQueueItem("announcement_batch",
                                             this.producerHelper.buildPlaceAnnouncementQuery(placeId));
        }

        // Retrieve the next page
        if (pageWrapper.links != null)
        {
            this.producerHelper.setupNextPlacePlaces(pageWrapper.links,
                                                     this.producer,
                                                     "produce_place_announcement_batch");
        }
    }

    private void handlePeopleBatch()
    {
        // Crawl user batch
        this.producerHelper.addQueueItem("users_batch", this.itemURL);
    }

    private void handlePersonalBlogBatch()
    {
        // Retrieve a batch of users
        final JivePageWrapper pageWrapper = this.clientHelper.getPage(this.itemURL,
                                                                          "produce_personal_blog_batch");

        if (pageWrapper == null)
        {
            return;
        }
        this.producerHelper.removeFailedItem(this.itemURL);
        this.logger.info("retrieved {} user Ids from page: [{}]",
                         pageWrapper.list.size(),
                         this.itemURL);
        // Enqueue the personal blog of each user
        for (final Map<String, Object> currentUserData : pageWrapper.list)
        {
            // Users without a blog reference are logged with their REST and HTML URLs and skipped.
            final String personalBlogURL = JiveUtil.getResourcesBlogRef(currentUserData);
            if (Strings.isNullOrEmpty(personalBlogURL))
            {
                final String userRestURL = JiveUtil.getResourcesSelfRef(currentUserData);
                final String userHtmlURL = JiveUtil.getResourcesHTMLRef(currentUserData);
                this.logger.info("User: [{},{}], does not have personal blog",
                                 userRestURL,
                                 userHtmlURL);
                continue;
            }
            // Blogs are tracked like places: an unseen blog gets a first crawl, a known one a
            // recrawl, and both are stacked directly instead of being submitted as workers.
            if (this.producerHelper.isProcessedPlace(personalBlogURL) == false)
            {
                this.producerHelper.addQueueItem("crawl_personal_blog",
                                                 personalBlogURL);
            }
            else
            {
                this.producerHelper.addQueueItem("re_crawl_personal_blog",
                                                 personalBlogURL);
            }
        }

        // Retrieve the next page
        if (pageWrapper.links != null)
        {
            this.producerHelper.setupNextPlacePlaces(pageWrapper.links,
                                                     this.producer,
                                                     "produce_personal_blog_batch");
        }
    }
}
