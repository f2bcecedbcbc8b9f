/*
 * Holds the helpers and context that every JiveProducerWorker needs and builds workers from them.
 * The producer therefore supplies only the item type, the URL, itself and the task counter.
 */
package com.ixsadex.connectors.jive.producer;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.concurrent.atomic.AtomicInteger;

public class JiveProducerFactory
{
    private JiveProducerHelper producerHelper;
    private JiveClientHelper clientHelper;
    private JiveContext context;

    public JiveProducerFactory(final JiveProducerHelper producerHelper,
                               final JiveClientHelper clientHelper,
                               final JiveContext context)
    {
        this.producerHelper = producerHelper;
        this.clientHelper = clientHelper;
        this.context = context;
    }

    /**
     * Package-private and reached through JiveProducer.buildWorker; each call returns a new
     * worker, and the counter is not touched until the worker is submitted.
     */
    JiveProducerWorker buildWorker(final String itemType,
                                   final String itemURL,
                                   final JiveProducer producer,
                                   final AtomicInteger incompleteTasksCounter)
    {
        return new JiveProducerWorker(itemType,
                                      itemURL,
                                      this.producerHelper,
                                      this.clientHelper,
                                      producer,
                                      this.context,
                                      incompleteTasksCounter);
    }

    /**
     * Lets JiveProducer stack an item directly when its executor is already shut down.
     */
    public JiveProducerHelper getProducerHelper()
    {
        return this.producerHelper;
    }
}
