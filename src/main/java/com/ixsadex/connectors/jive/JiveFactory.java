/*
 * Wires the shared objects of one crawl into producer and consumer factories. The constructor
 * stores the crawl state, builds one metric registry, creates two fixed thread pools sized by
 * context.producerThreads and context.fetchThreads, and makes one JiveClientHelper. That helper is
 * shared by every producer factory and every consumer helper handed out. Each factory getter
 * builds fresh helpers, while meters come from the same registry, so counts from all of them add
 * up. The pools are exposed through getters; JiveFactory itself never shuts them down.
 */
package com.ixsadex.connectors.jive;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.connectors.jive.consumer.JiveConsumerFactory;
import com.ixsadex.connectors.jive.consumer.JiveConsumerHelper;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.helper.JiveDocumentHelper;
import com.ixsadex.connectors.jive.helper.JiveSecurityHelper;
import com.ixsadex.connectors.jive.producer.JiveProducer;
import com.ixsadex.connectors.jive.producer.JiveProducerFactory;
import com.ixsadex.connectors.jive.producer.JiveProducerHelper;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.pipeline.ConnectorIndexerHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JiveFactory {

    private JiveContext context;

    private JiveClient jiveClient;

    private JiveCrawlDB crawlDB;

    private ConnectorIndexerHelper indexer;

    private AtomicBoolean running;

    private ConnectorJob connectorJob;

    private ExecutorService producerExecutorService;

    private ExecutorService consumerExecutorService;

    private MetricRegistry metrics;

    private JiveClientHelper clientHelper;

    private JiveService service;

    public JiveFactory(AtomicBoolean running,
                       JiveContext context,
                       JiveClient jiveClient,
                       JiveCrawlDB crawlDB,
                       ConnectorIndexerHelper indexer,
                       ConnectorJob connectorJob, JiveService service){
        this.running = running;
        this.context = context;
        this.jiveClient = jiveClient;
        this.crawlDB = crawlDB;
        this.indexer = indexer;
        this.connectorJob = connectorJob;
        this.service = service;
        // Each factory instance has its own registry, so meter counts are not shared across
        // factories.
        this.metrics = new MetricRegistry();

        // newFixedThreadPool rejects a thread count below one, so producerThreads must be
        // positive; threads are named jive-producer-worker-0, -1 and so on.
        this.producerExecutorService = Executors.newFixedThreadPool(context.producerThreads, new ThreadFactory() {
            // The counter belongs to this factory's thread factory, so numbering starts at 0 for
            // each JiveFactory.
            private AtomicInteger threadIDCounter = new AtomicInteger(0);
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("jive-producer-worker-" + threadIDCounter.getAndIncrement());
                return thread;
            }
        });

        // Sized by fetchThreads, which is separate from the producer count.
        this.consumerExecutorService = Executors.newFixedThreadPool(context.fetchThreads, new ThreadFactory() {
            private AtomicInteger threadIDCounter = new AtomicInteger(0);
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("jive-consumer-worker-" + threadIDCounter.getAndIncrement());
                return thread;
            }
        });

        // Built once with the crawl DB and job, unlike the helper in JiveConnector that has
        // neither.
        this.clientHelper = new JiveClientHelper(jiveClient, crawlDB, context, connectorJob, service);
    }

    public ExecutorService getProducerExecutorService() {
        return producerExecutorService;
    }

    public ExecutorService getConsumerExecutorService() {
        return consumerExecutorService;
    }

    public JiveProducerHelper buildProducerHelper(){
        return new JiveProducerHelper(
                context,
                crawlDB,
                getProducerMeter());
    }

    private JiveConsumerHelper buildConsumerHelper(JiveProducer producer){
        // Security and document helpers are created anew for each consumer helper, but both wrap
        // the shared client helper.
        JiveSecurityHelper securityHelper = new JiveSecurityHelper(crawlDB, clientHelper, context);

        JiveDocumentHelper documentGenerator = new JiveDocumentHelper(clientHelper);

        return new JiveConsumerHelper(
                context,
                crawlDB,
                this.indexer,
                securityHelper, documentGenerator, this.connectorJob, getConsumerMeter(), producer);
    }

    public Meter getProducerMeter(){
        // MetricRegistry.meter returns the already registered meter for a name, so every producer
        // helper records into one "producer_meter".
        return metrics.meter("producer_meter");
    }

    public Meter getConsumerMeter(){
        return metrics.meter("consumer_meter");
    }

    public MetricRegistry getMetrics(){
        return metrics;
    }

    public JiveProducerFactory getProducerFactory(){
        // Each call yields a new producer helper but reuses the shared client helper and context.
        return new JiveProducerFactory(
                this.buildProducerHelper(),
                this.clientHelper,
                this.context);
    }

    public JiveConsumerFactory getConsumerFactory(JiveProducer producer){
        // The given producer is handed to the new consumer helper, tying each consumer factory to
        // one producer.
        return new JiveConsumerFactory(this.buildConsumerHelper(producer), this.clientHelper);
    }
}
