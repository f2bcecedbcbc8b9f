package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.crawldb.ServiceNowCrawlDB;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowFieldsDeserializer;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowListDeserializer;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowTablesDeserializer;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowCrawlIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowDeletedIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowNewAndModifiedIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher for a ServiceNow data source. init() must run before start(); start() walks every
 * configured table once, doing a full crawl when the crawl DB is empty and an incremental recrawl
 * otherwise.
 */
public class ServiceNowFetcher extends Fetcher {
    private Logger logger = LoggerFactory.getLogger(ServiceNowFetcher.class);

    private ServiceNowClient client;

    private ServiceNowContext context;

    private ServiceNowService service;

    private boolean stopped = false;

    private boolean aborted = false;

    private ServiceNowCrawlDB crawlDB;

    /**
     * Shared by getCurrentDate() and the epoch fallback in handleRecrawl, so stored start times
     * and query times always use the same layout.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private Gson objectMapper;

    public ServiceNowFetcher() {
        objectMapper = createServiceNowGson();
    }

    public ServiceNowFetcher(ServiceNowClient serviceNowClient) {
        this();
        client = serviceNowClient;
    }

    /**
     * Builds the Gson used for every response. The ACL, role, group and group-role wrappers share
     * one list deserializer, each keyed to a different sys_id path, so a new wrapper type needs
     * its own registration here.
     */
    public static Gson createServiceNowGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ServiceNowFieldsWrapper.class, new ServiceNowFieldsDeserializer());
        builder.registerTypeAdapter(ServiceNowTablesWrapper.class, new ServiceNowTablesDeserializer());
        builder.registerTypeAdapter(ServiceNowACLWrapper.class, new ServiceNowListDeserializer("sys_user_role.sys_id"));
        builder.registerTypeAdapter(ServiceNowRoleWrapper.class, new ServiceNowListDeserializer("role.sys_id"));
        builder.registerTypeAdapter(ServiceNowGroupsWrapper.class, new ServiceNowListDeserializer("group.sys_id"));
        builder.registerTypeAdapter(ServiceNowGroupRolesWrapper.class, new ServiceNowListDeserializer("role.sys_id"));

        return builder.setPrettyPrinting().create();
    }

    @Override
    public void init(ConnectorJob job) throws ConnectorException {
        super.init(job);

        context = ServiceNowUtil.loadProperties(job.getDataSource());

        // A client given through the constructor is kept; only when none was given is a REST
        // client built from the loaded properties.
        if (client == null) {
            client = new ServiceNowRESTClient(context);
        }

        service = new ServiceNowService(client, context, objectMapper);

        crawlDB = new ServiceNowCrawlDB(job.getDataSource().getId());

        if (context.diagnosticMode) {
            logger.info(context.toString());
        }
    }

    public void start(Checkpoint lastCheckpoint) throws ConnectorException {
        running = true;

        job.getJobStatus().starting();
        job.getJobStatus().running();

        try {
            crawlDB.init();

            service.getAccessToken(false);

            // isEmpty() is true when nothing is stored yet, so despite the name true means a full
            // crawl is needed.
            boolean alreadyCrawled = crawlDB.isEmpty();

            for (String currentTable : context.tablesToCrawl) {
                logger.info("Processing table: {}", currentTable);

                // Taken before the table is read so records changed during the crawl still fall
                // after the stored time and are picked up next run.
                String startTime = getCurrentDate();

                // Stays null when security trimming is off; processBatch only reads it when
                // trimming is on.
                List<String> aclsList = null;
                if (context.enableSecurityTrimming) {
                    aclsList = service.getACLByTablename(currentTable);

                    if (context.diagnosticMode) {
                        logger.info("ACLs for table {}:\n{}", currentTable, aclsList.toString());
                    }
                }

                boolean done;
                if (alreadyCrawled) {
                    // Crawl the whole data since this might be the first time
                    done = handleCrawl(currentTable, aclsList);
                } else {
                    // Look for new documents and documents with an updated "sys_updated_on" field
                    done = handleRecrawl(currentTable, aclsList);
                }

                // Store the start time of this table so the next run only looks for changes since
                // then; a table that failed keeps its previous time, so its next run reads it again
                if (done) {
                    crawlDB.setStartTime(currentTable, startTime);
                }
                // Committed per table, so a failure on a later table keeps the start times of the
                // tables already done.
                crawlDB.commit();
            }

            if (context.diagnosticMode) {
                crawlDB.printData(null);
            }
        }  catch (Throwable t) {
            logger.error(t.getMessage(), t);

            // The exception is rethrown, but the finally block still runs and sets the final
            // state, normally FINISHED unless stop or abort was called.
            job.getJobStatus().failed(t); // this will be immediately overridden by end() but needed in case shutdown fails
            throw new ConnectorException(t.getMessage(), t);
        } finally {
            // shutdown connections
            service.shutdown();
            crawlDB.close();

            // abort also marks the fetcher as stopped, so it is checked first
            if (aborted) {
                job.getJobStatus().end(JobStatus.State.ABORTED);
            } else if (stopped) {
                job.getJobStatus().end(JobStatus.State.STOPPED);
            } else {
                job.getJobStatus().end(JobStatus.State.FINISHED);
            }
        }
    }

    /**
     * Shutting down the client is what interrupts in-flight requests; start()'s finally then
     * reports STOPPED.
     */
    public void stop() throws ConnectorException {
        running = false;
        stopped =  true;

        client.shutdown();
    }

    public void abort() throws ConnectorException {
        aborted = true;
        stop();
    }

    /**
     * Errors are logged and swallowed, so one failing table does not stop the loop over the
     * remaining tables; false (an error, or a request that ended the iterator) tells start() not
     * to store the table's start time.
     */
    private boolean handleCrawl(String currentTable, List<String> aclsList) {
        try {
            // get fields first to process them all (compute them as indexing is performed)
            ServiceNowFieldsWrapper fieldsWrapper = service.getFields(currentTable);

            logger.info("Performing crawl process of table: {}", currentTable);

            ServiceNowCrawlIterator iterator = new ServiceNowCrawlIterator(service, context, currentTable, objectMapper);
            while (iterator.hasNext()) {
                ServiceNowRecordsWrapper recordsList = iterator.next();
                // Generate documents and send it to indexing pipe
                service.processBatch(currentTable, recordsList, fieldsWrapper, job, aclsList);
            }
            return !iterator.hasFailed();
        }  catch (Throwable t) {
            logger.error(t.getMessage(), t);
            return false;
        }
    }

    /**
     * Like handleCrawl, failures are logged and false is returned, so the table's start time is
     * not advanced by start() afterwards.
     */
    private boolean handleRecrawl(String currentTable, List<String> aclsList) {
        try {
            // get fields first to process them all (compute them as indexing is performed)
            ServiceNowFieldsWrapper fieldsWrapper = service.getFields(currentTable);

            logger.info("Performing recrawl process of table: {}", currentTable);

            String previousStartTime = crawlDB.getStartTime(currentTable);
            // With no stored time, the epoch formatted by the shared formatter is used, so every
            // record counts as new or modified.
            if (previousStartTime == null || previousStartTime.isEmpty()) {
                previousStartTime = formatter.print(0L);
                logger.info("Previous start time was not found for table {}, using: {}", currentTable, previousStartTime);
            }

            // Get elements to add or modify
            ServiceNowNewAndModifiedIterator newModifiedIterator = new ServiceNowNewAndModifiedIterator(service, context, currentTable, previousStartTime, objectMapper);
            while (newModifiedIterator.hasNext()) {
                ServiceNowRecordsWrapper recordsList = newModifiedIterator.next();
                // Generate documents and send it to indexing pipe
                service.processBatch(currentTable, recordsList, fieldsWrapper, job, aclsList);
            }

            // Get elements to delete
            ServiceNowDeletedIterator deletedIterator = new ServiceNowDeletedIterator(service, context, currentTable, objectMapper);
            while (deletedIterator.hasNext()) {
                ServiceNowRecordsWrapper recordsList = deletedIterator.next();
                // Remove the deleted records from the index
                service.deleteBatch(currentTable, recordsList, job);
            }
            return !newModifiedIterator.hasFailed() && !deletedIterator.hasFailed();
        }  catch (Throwable t) {
            logger.error(t.getMessage(), t);
            return false;
        }
    }

    /**
     * Local time in "yyyy-MM-dd HH:mm:ss", e.g. 2:05:09 pm on the 3rd of a month prints like
     * "...-03 14:05:09".
     */
    public String getCurrentDate() {
        DateTime currentDateTime = DateTime.now();

        return formatter.print(currentDateTime);
    }
}
