/*
 * Runs producer workers on a shared executor and keeps a shared count of submitted tasks that have
 * not finished. buildWorker delegates to the factory and passes this producer along, so a running
 * worker can submit follow-up workers through it. submitProducer hands each worker to the
 * executor. Once stop has shut the executor down, it pushes the worker's item straight onto the
 * crawl database's hierarchy stack instead.
 */
package com.ixsadex.connectors.jive.producer;

import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveProducer
{
    private Logger logger = LoggerFactory.getLogger(JiveProducer.class);
    private ExecutorService producerExecutorService;
    private JiveContext context;
    /**
     * Shared with every worker: raised here on each successful submit and lowered in the worker's
     * finally block.
     */
    private AtomicInteger incompleteTasksCounter;
    private JiveProducerFactory factory;

    public JiveProducer(final ExecutorService producerExecutorService,
                        final JiveContext context,
                        final JiveProducerFactory factory,
                        final AtomicInteger incompleteTasksCounter)
    {
        this.producerExecutorService = producerExecutorService;
        this.context = context;
        this.factory = factory;
        this.incompleteTasksCounter = incompleteTasksCounter;
    }

    public JiveProducerWorker buildWorker(final String itemType,
                                          final String itemURL)
    {
        return this.factory.buildWorker(itemType, itemURL, this, this.incompleteTasksCounter);
    }

    public void submitProducer(final JiveProducerWorker producerWorker)
    {
        try
        {
            // After stop() has run, new work is stacked for later instead of being handed to the
            // executor.
            if (this.producerExecutorService.isShutdown() == false)
            {
                this.producerExecutorService.submit(() -> {
                    producerWorker.run();
                });
                // Raised only after submit returns, so a submission that throws leaves the count
                // unchanged.
                this.incompleteTasksCounter.incrementAndGet();
                this.logger.debug("Incomplete producer tasks: [{}]", this.incompleteTasksCounter.get());
            }
            else
            {
                this.logger.info("ExecutorService was already shutted down, inserting item to stack [{}, {}]",
                                 producerWorker.getItemType(),
                                 producerWorker.getItemURL());
                this.factory.getProducerHelper()
                        .addQueueItem(producerWorker.getItemType(),
                                      producerWorker.getItemURL());
            }
        }
        catch (final Throwable t)
        {
            // Any Throwable, a rejected submission included, is logged and not rethrown, so
            // callers looping over many items carry on.
            this.logger.error("Problem while submit producer task", t);
        }
    }

    public void stop()
    {
        this.logger.info("Stopping producer");
        // shutdown lets queued and running tasks finish but refuses new ones, which sends later
        // submitProducer calls down the stacking branch.
        this.producerExecutorService.shutdown();
    }
}
