/*
 * Adapts the fetcher lifecycle to an AzureService. init reads the service type from the job's data
 * source, builds the blob or table service and initialises it. start runs the crawl and always
 * ends the job through finish, and stop hands off to the service. init must run before start or
 * stop, since both use the service it creates.
 */
package com.ixsadex.connectors.azure;

import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.azure.service.impl.AzureBlobService;
import com.ixsadex.connectors.azure.service.impl.AzureTableService;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFetcher extends Fetcher {
    private static final Logger LOG = LoggerFactory.getLogger(AzureFetcher.class);
    private final Parsers parsers;
    private DataSource dataSource;
    private String type;
    private AzureService service;

    @Inject
    public AzureFetcher(final Parsers parsers) {
        this.parsers = parsers;
    }

    public void init(final ConnectorJob job) throws ConnectorException {
        dataSource = job.getDataSource();

        type = dataSource.getString(AzureConfig.AZURE_SERVICE_TYPE);

        // Matching is exact against the group labels; any other value fails init with a
        // ConnectorException.
        if (type.equals(AzureConfig.AZURE_BLOB_GROUP)) {
            service = new AzureBlobService(dataSource, job, parsers);
        } else if (type.equals(AzureConfig.AZURE_TABLE_GROUP)) {
            service = new AzureTableService(dataSource, job, parsers);
        } else {
            throw new ConnectorException("Invalid AzureService implementation");
        }
        service.init();
    }

    public void start(final Checkpoint initialCheckpoint) {
        // Any Throwable from the crawl marks the job failed instead of propagating; finish then
        // runs whether or not the crawl threw.
        try {
            service.start();
        } catch (Throwable t) {
            LOG.error("Exception in azure blob crawl.", t);
            job.getJobStatus().failed(t);
        } finally {
            service.finish();
        }
    }

    public synchronized void stop() {
        service.stop();
    }
}
