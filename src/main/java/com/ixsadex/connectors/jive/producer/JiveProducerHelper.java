/*
 * Turns producer decisions into entries on the crawl database's hierarchy stack and schedules
 * follow-up work. addQueueItem pushes a (type, URL) pair and marks the producer meter.
 * setupNextPlacePlaces submits a worker for the next page of a listing. processSubPlace sends each
 * direct sub-place to a first crawl or a recrawl, depending on whether it was already processed.
 * buildPlaceAnnouncementQuery forms the announcement URL for one place. crawlDB, context and
 * isProcessedPlace come from JiveBaseWorkerHelper.
 */
package com.ixsadex.connectors.jive.producer;

import com.codahale.metrics.Meter;
import com.google.common.base.Strings;
import com.ixsadex.connectors.jive.JiveQueryBuilder;
import com.ixsadex.connectors.jive.helper.JiveBaseWorkerHelper;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.AbstractMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveProducerHelper extends JiveBaseWorkerHelper
{
    private final Logger logger = LoggerFactory.getLogger(JiveProducerHelper.class);
    private Meter producerMeter;


    public JiveProducerHelper(final JiveContext context,
                              final JiveCrawlDB crawlDB,
                              final Meter producerMeter)
    {
        super(context, crawlDB);
        this.producerMeter = producerMeter;
    }

    public void addQueueItem(final String itemType,
                             final String itemURL)
    {
        // The entry's key is the action type and its value is the URL it applies to.
        this.crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>(itemType,
                                                                            itemURL));
        // Marked once per stacked item, so the meter counts queued items rather than worker runs.
        this.producerMeter.mark();
    }

    public Meter getProducerMeter()
    {
        return this.producerMeter;
    }

    public void setupNextPlacePlaces(final Map<String, Object> links,
                                     final JiveProducer producer,
                                     final String producerAction)
    {
        final String nextPageURL = JiveUtil.getNextBatchURL(links);

        // A null or empty next URL means the last page was reached, so nothing is submitted and
        // the chain of page workers ends.
        if (!Strings.isNullOrEmpty(nextPageURL))
        {
            // The caller's action is reused, so the next page is handled by the same kind of
            // worker that handled this one.
            final JiveProducerWorker producerWorker = producer.buildWorker(producerAction,
                                                                           nextPageURL);
            producer.submitProducer(producerWorker);
        }
    }

    public void processSubPlace(final String itemURL,
                                final Map<String, Object> subPlaceData,
                                final JiveProducer producer)
    {
        final String subPlaceRestUrl = JiveUtil.getResourcesSelfRef(subPlaceData);
        // A missing parent yields null and the place is skipped below.
        final String currentSubPlaceParent = (String) subPlaceData.get("parent");

        if (Strings.isNullOrEmpty(currentSubPlaceParent))
        {
            // Place without parent
            this.logger.warn("Place without parent, skipping it, place places URL: [{}], sub-place: [{}]",
                             itemURL,
                             subPlaceRestUrl);
            return;
        }
        // The parent must appear inside the listing URL being processed: for a listing
        // X/places/7/places and a parent X/places/7 the sub-place is direct; any other parent
        // marks an indirect child.
        if (itemURL.contains(currentSubPlaceParent))
        {
            // Retrieving the direct sub-places of the place that we are inspecting
            String produceAction;
            // A place not yet processed gets a first crawl; one seen before is recrawled.
            if (!isProcessedPlace(subPlaceRestUrl))
            {
                produceAction = "produce_place";
            }
            else
            {
                produceAction = "produce_recrawl_place";
            }
            final JiveProducerWorker subPlaceProducerWorker = producer.buildWorker(produceAction,
                                                                                   subPlaceRestUrl);
            producer.submitProducer(subPlaceProducerWorker);
        }
        else
        {
            // we are retrieving the indirect children,
            // skipping it
            this.logger.debug("Retrieved indirect children, skipping it, place places URL: [{}], sub-place: [{}]",
                              itemURL,
                              currentSubPlaceParent);
        }
    }

    /**
     * Builds /api/core/v3/places/{placeID}/announcements with startIndex 0, count set to the batch
     * size and activeOnly false. This matches the parameters of the system announcements query,
     * but for one place.
     */
    public String buildPlaceAnnouncementQuery(final String placeID)
    {
        final JiveQueryBuilder builder = new JiveQueryBuilder(this.context.jiveInstanceURL);

        builder.withPath("/api/core/v3");
        builder.withPath("/places");
        builder.withPath(placeID);
        builder.withPath("/announcements");
        builder.withStartIndex("0");
        builder.withCount(this.context.batchSize);
        builder.withActiveOnly(false);
        return builder.build();
    }
}
