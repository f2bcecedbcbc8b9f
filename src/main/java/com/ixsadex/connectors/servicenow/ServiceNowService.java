/*
 * Wraps a ServiceNow client for one crawl or validation. It obtains OAuth tokens and fetches
 * pages, turning any non-200 response into an exception. It also merges table field definitions
 * and ACL role ids from their paging iterators, and turns record batches into pipeline documents
 * or delete-by-query requests sent through the job. The client is started in the constructor and
 * stopped by shutdown(), so callers create the service, use it, then call shutdown() once. Tokens
 * are written onto the context object rather than returned, and the same Gson instance is handed
 * to every iterator it creates.
 */
package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.exception.ServiceNowException;
import com.ixsadex.connectors.servicenow.exception.ServiceNowRESTException;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowACLIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowFieldsIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowMetadataUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowOAuthResponseWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowService {
    private Logger logger = LoggerFactory.getLogger(ServiceNowService.class);

    private ServiceNowClient client;

    private ServiceNowContext context;

    private Gson objectMapper;

    private ServiceNowMetadataUtil metadataUtil;

    public ServiceNowService(ServiceNowClient serviceNowClient, ServiceNowContext context, Gson objectMapper) {
        this.client = serviceNowClient;
        this.context = context;
        GsonBuilder builder = new GsonBuilder();
        this.objectMapper = objectMapper;
        // Creating the service starts the client; shutdown() is its counterpart, and both the
        // fetcher and the data source type call it in a finally block.
        this.client.start();

        this.metadataUtil = new ServiceNowMetadataUtil(context);
    }

    /**
     * The flag only chooses the kind of token request the client makes and the log message. Either
     * way, both tokens in the reply must be non-empty or a ServiceNowException carrying the raw
     * body is thrown. On success the context's access and refresh tokens are replaced.
     */
    public void getAccessToken(boolean isRefreshTokenRequest) throws Exception {
        ServiceNowResponseWrapper responseWrapper = client.requestAccessToken(isRefreshTokenRequest);

        validateReponse(responseWrapper);

        ServiceNowOAuthResponseWrapper serviceNowOAuthResponseWrapper = objectMapper.fromJson(new String(responseWrapper.body, "UTF-8"), ServiceNowOAuthResponseWrapper.class);

        if (serviceNowOAuthResponseWrapper.access_token == null || serviceNowOAuthResponseWrapper.access_token.isEmpty() ||
            serviceNowOAuthResponseWrapper.refresh_token == null || serviceNowOAuthResponseWrapper.refresh_token.isEmpty()) {

            throw new ServiceNowException("Access token could not be retrieved: " + new String(responseWrapper.body, "UTF-8"));
        }

        context.accessToken = serviceNowOAuthResponseWrapper.access_token;
        context.refreshToken = serviceNowOAuthResponseWrapper.refresh_token;

        if (!isRefreshTokenRequest) {
            logger.info("Access token retrieved successfully");
        } else {
            logger.info("Access token was refreshed successfully");
        }
    }

    public void shutdown() {
        client.shutdown();
    }

    private void validateReponse(ServiceNowResponseWrapper responseWrapper) throws ServiceNowRESTException, UnsupportedEncodingException {
        // Only an exact 200 passes; any other status, including other 2xx codes, throws with the
        // body decoded as UTF-8 and the status code.
        if (responseWrapper.httpStatus != 200) {
            throw new ServiceNowRESTException(new String(responseWrapper.body, "UTF-8"), responseWrapper.httpStatus);
        }
    }


    public ServiceNowResponseWrapper getBatch(String queryURL) throws Exception {
        ServiceNowResponseWrapper responseWrapper = client.get(queryURL);
        validateReponse(responseWrapper);

        return responseWrapper;
    }

    /**
     * Pages from the fields iterator are merged into one map, and a field name seen on a later
     * page overwrites the earlier entry. If the iterator reports a failure, everything gathered is
     * dropped and an exception is thrown, which the fetcher's crawl methods catch and treat as a
     * failed table.
     */
    public ServiceNowFieldsWrapper getFields(String tablename) throws Exception {

        logger.info("retrieving fields of table: {}", tablename);

        ServiceNowFieldsIterator fieldsIterator = new ServiceNowFieldsIterator(this, context, tablename, objectMapper);

        ServiceNowFieldsWrapper fieldsMap= new ServiceNowFieldsWrapper();

        while (fieldsIterator.hasNext()) {
            ServiceNowFieldsWrapper fieldsWrapper = fieldsIterator.next();
            fieldsMap.putAll(fieldsWrapper);
        }
        if (fieldsIterator.hasFailed()) {
            throw new ServiceNowException("The fields of table " + tablename + " could not be read");
        }

        if (context.diagnosticMode) {
            logger.info("Fields retrieved({}) for table: {}\n{}", fieldsMap.size(), tablename,  objectMapper.toJson(fieldsMap));
        }

        return fieldsMap;
    }

    private void generateAndSend(String tableName, Map<String, Object> recordData, ServiceNowFieldsWrapper fieldsList, ConnectorJob job, List<String> aclsList) {
        PipelineDocument document = null;

        try {

            // Exclusion is checked before any document is built, so an excluded record changes no
            // counter.
            if (excludeRecord(recordData)) {
                logger.info("Excluding record: {}", recordData.get("sys_id"));
                return;
            }

            // Build the pipeline document from the record and the table fields
            document = metadataUtil.process(tableName, recordData, fieldsList);

            // Add security field with the sys_ids of the roles that can access this doc
            if (context.enableSecurityTrimming) {
                // The same role list, fetched once per table by the fetcher, is attached to every
                // document of that table.
                PipelineField aclField = new PipelineField("acl_ss", aclsList);
                document.addField(aclField);
            }
        } catch (Exception e) {
            // A record that cannot be converted counts only as failed, never as input.
            logger.error(e.getMessage(), e);
            job.getJobStatus().incrementCounter("failed");
            return;
        }

        try {
            // Input is counted before job.process, so a record that fails there counts as both
            // input and failed; new and output are reached only when processing returns normally.
            job.getJobStatus().incrementCounter("input");
            job.process(document);
            job.getJobStatus().incrementCounter("new");
            job.getJobStatus().incrementCounter("output");
        } catch (Throwable t) {
            job.getJobStatus().incrementCounter("failed");
            logger.info("Error for document {} ", document.getId(), t);
        }
    }

    /**
     * Processes a batch of documents retrieved from ServiceNow
     *
     * @param tableName
     * @param recordsList
     * @param fieldsWrapper
     */
    public void processBatch(String tableName, ServiceNowRecordsWrapper recordsList, ServiceNowFieldsWrapper fieldsWrapper, ConnectorJob job, List<String> aclsList) {
        logger.info("retrieved {} records", recordsList.getResult().size());

        // Each record's errors are contained in generateAndSend, so one bad record does not stop
        // the rest of the batch.
        for (Map<String, Object> currentRecordData : recordsList.getResult()) {
            generateAndSend(tableName, currentRecordData, fieldsWrapper, job, aclsList);
        }
    }

    /**
     * Deletes a batch of documents retrieved from ServiceNow
     *
     * @param tablename
     * @param recordsList
     */
    public void deleteBatch(String tablename, ServiceNowRecordsWrapper recordsList, ConnectorJob job) {
        logger.info("retrieved {} records", recordsList.getResult().size());

        Iterator<Map<String, Object>> recordsIterator = recordsList.getResult().iterator();
        StringBuilder deleteBatchQuery = new StringBuilder();

        int deleteCounter = 0;
        while (recordsIterator.hasNext()) {
            Map<String, Object> currentRecord = recordsIterator.next();

            // Records without a document key are skipped and do not count toward the group of ten.
            String documentId = (String) currentRecord.get("documentkey");
            
            if (documentId == null || documentId.isEmpty()) {
                continue;
            }

            String escapedID = ClientUtils.escapeQueryChars(documentId);
            // Each key yields two clauses: an exact match on sys_id_s, and a prefix match on the
            // key followed by '#'. The second also removes documents whose sys_id_s starts with
            // the key plus '#'.
            deleteBatchQuery.append(String.format("_query_:{!field f='sys_id_s' v='%s'} OR _query_:{!prefix f='sys_id_s' v='%s#'}", escapedID, escapedID));

            // Group up to 10 records in a single delete query
            if (deleteCounter < 9 && recordsIterator.hasNext()) {
                // Example: deleteCounter rises from 0 to 9 over the first nine keyed records, so
                // the tenth sees 9, gets no OR, and the ten-clause query is sent. With three keyed
                // records, the third has no next record and a three-clause query is sent.
                deleteBatchQuery.append(" OR ");
                deleteCounter++;
                continue;
            }

            if (context.diagnosticMode) {
                logger.info("Deleting query batch: {}", deleteBatchQuery.toString());
            }

            PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false);
            try {
                // A failed delete is only logged; the remaining groups are still sent.
                job.process(delete);
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }

            // Reset so the next group starts empty with its own count of ten.
            deleteCounter = 0;
            deleteBatchQuery = new StringBuilder();
        }

        // Send what remains when the last entries had no document key; drop the trailing " OR ".
        if (deleteBatchQuery.length() > 0) {
            deleteBatchQuery.setLength(deleteBatchQuery.length() - " OR ".length());
            try {
                job.process(PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false));
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }
    }

    /**
     * A record is excluded when, for any configured field name, its value is in that name's set of
     * excluded values, by exact string equality. A missing or null field never excludes. A
     * non-string value fails the cast, and generateAndSend counts that record as failed.
     */
    private boolean excludeRecord(Map<String, Object> recordData) {
        for (Map.Entry<String, Set<String>> currentExcludeEntry : context.excludedFieldValuesByFieldNames.entrySet()) {
            Object recordFieldValue = recordData.get(currentExcludeEntry.getKey());
            if (recordFieldValue != null) {
                if (currentExcludeEntry.getValue().contains(((String) recordFieldValue))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Role sys_ids from every ACL page are gathered and returned as a new list. An empty result is
     * only warned about, and each record of the table then gets an empty acl_ss field.
     */
    public List<String> getACLByTablename(String tablename) {
        ServiceNowACLWrapper aclWrapper = new ServiceNowACLWrapper();

        ServiceNowACLIterator aclIterator = new ServiceNowACLIterator(this, context, tablename, objectMapper);

        while (aclIterator.hasNext()) {
            aclWrapper.addAll(aclIterator.next());
        }

        if (aclWrapper.isEmpty()) {
            logger.warn("Table {} has no ACL defined, records from this table can not be accessed", tablename);
        }

        return new ArrayList<>(aclWrapper);
    }
}
