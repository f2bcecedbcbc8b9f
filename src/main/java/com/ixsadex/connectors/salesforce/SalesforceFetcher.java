/*
 * Crawls Salesforce objects for a connector job, turning each record into a pipeline document
 * passed to the job, and keeps a per-datasource crawl DB of record Ids, modification times and
 * per-concept start times. init must run before start, because it reads the datasource settings
 * and builds the crawl DB, the service and the date formatter. start then runs one of two modes: a
 * user-given SOQL query whose records and child records are sent, or a walk over the configured
 * concepts. The concept walk does a full crawl when the crawl DB is empty, and otherwise a recrawl
 * that first removes deleted records and then sends records changed since the stored start time.
 * stop and abort set flags that every page loop checks, and start's finally block shuts the
 * service down, closes the crawl DB and records the final job state.
 */
package com.ixsadex.connectors.salesforce;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.exception.SalesforceApiLimitExceededException;
import com.ixsadex.connectors.salesforce.exception.SalesforceInvalidSOQLException;
import com.ixsadex.connectors.salesforce.util.SalesforceCrawlDB;
import com.ixsadex.connectors.salesforce.util.SalesforceMetadataUtil;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job field used throughout is inherited from Fetcher rather than declared here.
 */
public class SalesforceFetcher extends Fetcher {

  private final Logger logger = LoggerFactory.getLogger(SalesforceFetcher.class);

  /**
   * AtomicBoolean makes a set from stop or abort visible to the page loops, which test both flags
   * before each page; nothing resets them to false, so a stopped instance stays stopped.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  private AtomicBoolean aborted = new AtomicBoolean(false);

  private final SalesforceClient salesforceClient;
  private SalesforceService salesforceService;
  private SalesforceCrawlDB crawlDB;

  /**
   * Concept names read from the datasource in init; handleConcepts iterates them in set order and
   * clears the set when done.
   */
  private Set<String> concepts;

  /**
   * Reset before each concept and set by the catch blocks of handleCrawl and
   * findNewAndModifiedEntries; when true, handleConcepts does not save that concept's start time.
   */
  private boolean conceptFailed;

  private boolean diagnosticMode;
  private boolean enableSecurityTrimming;
  /**
   * A non-empty value switches start to SOQL mode; it is held in the form returned by
   * encodeSOQLQuery, not as typed.
   */
  private String soqlQuery = null;

  /**
   * Shared by getCurrentGTMDate and toSalesforceDate and created only in init, so both methods
   * need init to have run.
   */
  private SimpleDateFormat dateFormatter;

  /**
   * Only the client is injected; every other dependency is built in init from the job's
   * datasource.
   */
  @Inject
  public SalesforceFetcher(SalesforceClient salesforceClient) {
    this.salesforceClient = salesforceClient;
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    // super.init runs first so the inherited job state is in place before the datasource is read.
    super.init(job);

    concepts = SalesforceType.getUserConcepts(job.getDataSource());

    diagnosticMode = job.getDataSource().getBoolean("diagnostic_mode");
    enableSecurityTrimming = job.getDataSource().getBoolean("enable_security_trimming");

    salesforceClient.setDiagnosticMode(job.getDataSource().getBoolean("diagnostic_mode", false));

    DataSource dataSource = job.getDataSource();

    // Keyed by the datasource id so a later run sees what earlier runs stored; whether it is empty
    // later decides crawl versus recrawl.
    crawlDB = new SalesforceCrawlDB(job.getDataSource().getId(), diagnosticMode);
    // The service receives the same concepts set and crawl DB instance that this class uses, so
    // both work on shared state.
    salesforceService = new SalesforceService(salesforceClient, dataSource.getString("salesforce_username"),
        dataSource.getString("salesforce_password"), dataSource.getString("connected_app_client_id"),
        dataSource.getString("connected_app_client_secret"), diagnosticMode,
        dataSource.getBoolean("is_production_environment"), concepts, crawlDB);

    soqlQuery = job.getDataSource().getString("soql_query");

    // A null or empty query leaves soqlQuery as it is, and start then takes the concept path.
    if (soqlQuery != null && !soqlQuery.isEmpty()) {
      soqlQuery = salesforceService.encodeSOQLQuery(soqlQuery);
    }

    // The pattern gives year-month-day, a literal T, hours, minutes, seconds and a literal Z, the
    // form used in the date where clauses.
    dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // The formatted dates carry a 'Z' suffix, so they must be rendered in GMT
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Order matters: the service starts, permission data is loaded if trimming is on, then exactly
   * one mode runs.
   */
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {

    // The status moves through starting to running before any remote call, so a failure is always
    // reported from the running state.
    job.getJobStatus().starting();
    job.getJobStatus().running();
    // Tracks a real failure so the finally block does not overwrite the failed state with
    // FINISHED.
    boolean failed = false;

    try {
      salesforceService.start();

      // Users, administrators, permission set assignments and object permissions are loaded before
      // any record is handled, so getAuthorizedUsersByConcept has data to answer from during the
      // crawl.
      if (enableSecurityTrimming) {
        salesforceService.loadUsers();
        salesforceService.loadAdministratorUsers();
        salesforceService.loadPermissionSetAssignment();
        salesforceService.loadObjectPermissions();
      }

      // If there's a query, only handle SOQL query, Soql query excludes the use of concept list
      if (soqlQuery != null && !soqlQuery.isEmpty()) handleSOQL();
        // If there's no query handle the concept list
      else handleConcepts();

    } catch (Throwable t) {
      // An error raised while stopped or aborted is taken as a side effect of the shutdown: it is
      // logged and swallowed, and failed stays false.
      if (stopped.get() || aborted.get()) {
        logger.warn("Salesforce Datasource crawling stopped");
      } else {
        failed = true;
        job.getJobStatus().failed(t);
        // Only a real failure propagates, wrapped with the original as its cause, after the status
        // has been marked failed.
        throw new ConnectorException(t.getMessage(), t);
      }
    } finally {
      // Runs on success, stop, abort and failure alike, releasing the service and the crawl DB
      // before the final state is set.
      salesforceService.shutdown();
      crawlDB.close();
      // Stop takes precedence over abort; on failure no end state is set here, so the one set by
      // failed(t) remains.
      if (stopped.get()) job.getJobStatus().end(JobStatus.State.STOPPED);
      else if (aborted.get()) job.getJobStatus().end(JobStatus.State.ABORTED);
      else if (!failed) job.getJobStatus().end(JobStatus.State.FINISHED);
    }
  }

  @Override
  public void stop() throws ConnectorException {
    // The flag is set before shutdown so that errors the shutdown causes inside start are classed
    // as a stop, not a failure.
    stopped.set(true);

    // STOPPING is temporary; start's finally block sets STOPPED once its loops have exited.
    job.getJobStatus().setState(JobStatus.State.STOPPING);
    salesforceService.shutdown();
    super.stop();
  }

  public void abort() throws ConnectorException {
    // Same sequence as stop, but start's finally block ends the job as ABORTED instead of STOPPED.
    aborted.set(true);

    job.getJobStatus().setState(JobStatus.State.STOPPING);
    salesforceService.shutdown();
    super.stop();
  }

  private void handleConcepts() throws Exception {

    // Prepares crawl DB storage for every concept before checking emptiness.
    crawlDB.initCollections(job.getDataSource().getId(), concepts);

    // Decided once before the loop, so all concepts in a run share one mode; a concept newly added
    // while the DB is non-empty goes through recrawl with no stored start time, which falls back
    // to time zero and fetches all its records.
    boolean isCrawlProcess = crawlDB.isEmpty();

    logger.info("Processing concepts list");

    for (String currentConcept : concepts) {

      // Taken before querying, so a record changed while this concept is being processed has a
      // later modification time than the saved value and is picked up by the next recrawl.
      String startTime = getCurrentGTMDate();

      SalesforceSObjectDescribeDTO describeData = salesforceService.getSObjectMetadata(currentConcept);
      SalesforceFieldsWrapper fieldsHolder = salesforceService.getFields(describeData);

      // Cleared per concept so one failure does not block saving the start time of later concepts.
      conceptFailed = false;
      if (isCrawlProcess) {
        logger.info("Performing crawl process");
        handleCrawl(currentConcept, fieldsHolder);
      } else {
        logger.info("Performing re-crawl process");
        handleRecrawl(currentConcept, fieldsHolder);
      }

      // The start time is saved only for a run that was neither stopped, aborted nor failed, so an
      // interrupted or failed concept is re-crawled from its previous start time.
      if (!stopped.get() && !aborted.get() && !conceptFailed) {
        crawlDB.setStartTime(currentConcept, startTime);
        crawlDB.commit();
      }
    }

    crawlDB.printData(null);
    // Clearing the set means a second start on this instance in concept mode has nothing to
    // iterate.
    concepts.clear();
  }

  /**
   * Full crawl of one concept: lists every record with every described field and no where clause,
   * sends each record and records its Id. Errors are logged and mark the concept failed; only an
   * API limit error is rethrown, ending the whole run through start.
   */
  private void handleCrawl(String currentConcept, SalesforceFieldsWrapper fieldsHolder) {
    try {
      Set<String> fields = fieldsHolder.fieldTypeByFieldName.keySet();
      // getConceptEntries receives this set and may add pages to it; those pages are handled after
      // the paging loop.
      Set<SalesforceQueryPageDTO> remainingInstances = new HashSet<SalesforceQueryPageDTO>();

      SalesforceQueryPageDTO queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, null, false, null, remainingInstances);

      // Fetched once per concept and attached to every document of that concept.
      Set<String> authorizedUserIds = salesforceService.getAuthorizedUsersByConcept(currentConcept);

      // Iterate through all object instances
      while (queryPageDTO.getRecords().size() > 0 && !stopped.get() && !aborted.get()) {

        // Send every concept instance (main object) to solar
        for (String key : queryPageDTO.getRecords().keySet()) {
          Map<String, Object> conceptData = (Map<String, Object>) queryPageDTO.getRecords().get(key);
          // The concept name is written into the record map before processMetadata reads it.
          conceptData.put("object", currentConcept);
          // Do not add deleted User instances
          if (currentConcept.equals("User") && !((Boolean) conceptData.get("IsActive"))) {
            continue;
          }
          SalesforceDocumentChildWrapper documentChildWrapper = salesforceService.processMetadata(conceptData, fieldsHolder, authorizedUserIds);
          sendDocument(documentChildWrapper.document, job);

          // Recorded even when sending failed, because sendDocument catches its own errors and
          // returns normally.
          addInstanceToCrawlDB(currentConcept, conceptData);
        }

        // Committing once per page keeps the progress of completed pages if a later page fails or
        // the run stops.
        crawlDB.commit();

        // If no nextRecordUrl
        List<String> nextRecordsURLsList = queryPageDTO.getNextRecordsURLsList();

        if (nextRecordsURLsList.size() == 0) {
          logger.info("No pending nextRecordsUrl");
          break;
        }

        // The next page is requested from the list of next-record URLs the previous page returned.
        queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, null, false, nextRecordsURLsList, remainingInstances);
      }

      // Runs after the loop however it ended, including by stop or abort.
      processRemainingInstances(remainingInstances, fieldsHolder, currentConcept);

    } catch (Throwable t) {
      // Marking failure keeps the stored start time unchanged, so the next recrawl covers this
      // concept's records again.
      conceptFailed = true;
      logger.info("Error handling concept {}", currentConcept, t);
      if (t instanceof SalesforceApiLimitExceededException) {
        throw new RuntimeException(t.getMessage());
      }
    }
  }

  /**
   * Pages collected in remainingInstances by the paging calls are processed for metadata, sent
   * as documents and recorded in the crawl DB.
   */
  private void processRemainingInstances(Set<SalesforceQueryPageDTO> remainingInstances, SalesforceFieldsWrapper fieldsHolder, String currentConcept) throws Exception {
    // Unlike the main crawl loop, these records skip the inactive User check, and the crawl DB
    // gets LastModifiedDate directly with no CreatedDate fallback.
    Set<String> authorizedUserIds = salesforceService.getAuthorizedUsersByConcept(currentConcept);

    for (SalesforceQueryPageDTO currentPage : remainingInstances) {
      for (String key : currentPage.getRecords().keySet()) {
        logger.info("Remaining instance {}", key);
        Map<String, Object> instanceData = (Map<String, Object>) currentPage.getRecords().get(key);
        instanceData.put("object", currentConcept);
        SalesforceDocumentChildWrapper documentChildWrapper = salesforceService.processMetadata(instanceData, fieldsHolder, authorizedUserIds);
        sendDocument(documentChildWrapper.document, job);

        crawlDB.addCrawledId(currentConcept, (String) instanceData.get("Id"), (String) instanceData.get("LastModifiedDate"));

      }
    }

  }

  /**
   * Recrawl of one concept: removals run first, then new and modified records.
   * deleteRemovedEntries catches its own errors and does not touch conceptFailed, so only
   * findNewAndModifiedEntries decides whether the start time is saved.
   */
  private void handleRecrawl(String currentConcept, SalesforceFieldsWrapper fieldsHolder) {

    try {

      deleteRemovedEntries(currentConcept, fieldsHolder);

      if (diagnosticMode) crawlDB.printData("\n\tCrawlDB after delete removed concepts");

      findNewAndModifiedEntries(currentConcept, fieldsHolder);

    } catch (Throwable t) {
      logger.info("Error handling recrawl for concept {}", currentConcept, t);
      if (t instanceof SalesforceApiLimitExceededException) {
        throw new RuntimeException(t.getMessage());
      }
    }

  }

  /**
   * Queries records whose date field is later than the concept's stored start time and sends those
   * whose stored modification time differs from the record's current one.
   */
  public void findNewAndModifiedEntries(String currentConcept, SalesforceFieldsWrapper fieldsHolder) throws Exception {
    try {

      Set<String> fields = fieldsHolder.fieldTypeByFieldName.keySet();

      List<String> whereClauses = new ArrayList<String>();
      String startTime = crawlDB.getStartTime(currentConcept);

      // With no stored start time the clause uses time zero, so every record of the concept
      // matches.
      if (startTime == null || startTime.isEmpty()) {
        startTime = toSalesforceDate(new Date(0));

        logger.info("Invalid start crawl time for {}. Setting start crawl time to {}", currentConcept, startTime);
      }

      StringBuilder dateField = new StringBuilder();

      // Some custom objects don't have a LastModifiedDate field
      if (fields.contains("LastModifiedDate")) {
        dateField.append("LastModifiedDate");
      } else {
        if (diagnosticMode) logger.info("Concept {} doesn't have the field LastModifiedDate", currentConcept);
        dateField.append("CreatedDate");
      }

      // URLEncoder turns > into %3E, so the clause is already URL-encoded, for example
      // LastModifiedDate%3E followed by the formatted start time.
      dateField.append(URLEncoder.encode(">", "UTF-8")).append(startTime);

      whereClauses.add(dateField.toString());

      // Get the map of users Ids associated to this concept in order to add their Ids to every instance
      Set<String> authorizedUserIds = salesforceService.getAuthorizedUsersByConcept(currentConcept);

      Set<SalesforceQueryPageDTO> remainingList = new HashSet<SalesforceQueryPageDTO>();

      // Get query page data
      SalesforceQueryPageDTO queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, whereClauses, false, null, remainingList);

      // Iterate through all object instances

      while (queryPageDTO.getTotalSize() > 0 && !stopped.get() && !aborted.get()) {
        // Send every concept instance (main object) to solar
        for (String key : queryPageDTO.getRecords().keySet()) {

          Map<String, Object> conceptData = (Map<String, Object>) queryPageDTO.getRecords().get(key);
          String conceptId = (String) conceptData.get("Id");

          // Null when the crawl DB has no entry for this Id, meaning the record has not been
          // crawled before.
          String previousLastModified = crawlDB.getLastModified(currentConcept, conceptId);
          String lastModified = (String) conceptData.get("LastModifiedDate");

          if (currentConcept.equals("User") && !((Boolean) conceptData.get("IsActive"))) {
            continue;
          }

          // True for a record missing from the DB or whose stored time differs; for objects
          // without LastModifiedDate, lastModified is null while the stored value came from
          // CreatedDate, so such matching records are always sent.
          if (previousLastModified == null || (previousLastModified != null && (previousLastModified == null || !previousLastModified.equals(lastModified)))) {

            if (diagnosticMode) logger.info("New or Modified: {}", conceptData.get("Id"));

            conceptData.put("object", currentConcept);

            SalesforceDocumentChildWrapper documentChildWrapper = salesforceService.processMetadata(conceptData, fieldsHolder, authorizedUserIds);
            sendDocument(documentChildWrapper.document, job);
            addInstanceToCrawlDB(currentConcept, conceptData);
          }


        }

        crawlDB.commit();

        List<String> nextPagePathsList = queryPageDTO.getNextRecordsURLsList();

        // If no nextRecordUrl
        if (nextPagePathsList.size() == 0) {
          logger.info("No nextRecordsUrl for any part");
          break;
        }

        queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, whereClauses, false, nextPagePathsList, remainingList);
      }

    } catch (Throwable t) {
      conceptFailed = true;
      logger.info("Error finding new and modified concepts for {}", currentConcept, t);
      if (t instanceof SalesforceApiLimitExceededException) {
        throw new RuntimeException(t.getMessage());
      }
    }
  }

  /**
   * Finds removed records in one of two ways: by querying a deletion marker (inactive for User,
   * IsDeleted=true otherwise), or, when neither exists, by listing every Id and comparing the
   * listing with the crawl DB.
   */
  private void deleteRemovedEntries(String currentConcept, SalesforceFieldsWrapper fieldsHolder) throws Exception {

    try {
      Set<String> fields = new HashSet<String>();
      List<String> whereClauses = new ArrayList<String>();
      boolean hasIsDeletedField = false;

      // Deactivated Users count as deleted, matching the crawl loops that never send inactive
      // Users.
      if (currentConcept.equals("User")) { // For user object, deactivated field indicates if it was deleted

        fields.add("IsActive");
        whereClauses.add("IsActive=false");
        hasIsDeletedField = true;

      } else if (fieldsHolder.fieldTypeByFieldName.keySet().contains("IsDeleted")) {
        fields.add("IsDeleted");              // Add isDelete field
        whereClauses.add("IsDeleted=true");   // Add where clause to retrieve only those objects that have been deleted
        hasIsDeletedField = true;
      } else {
        // A null where clause with an empty field set lists the whole concept, and its Ids are
        // gathered into currentIds.
        whereClauses = null;
      }

      if (!hasIsDeletedField) {
        logger.info("Object {} has not field IsDeleted", currentConcept);
      }

      Set<SalesforceQueryPageDTO> remainingList = new HashSet<SalesforceQueryPageDTO>();

      // Get query page data
      SalesforceQueryPageDTO queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, whereClauses, true, null, remainingList);

      Set<String> currentIds = new HashSet<String>();

      // Iterate through all object instances
      while (queryPageDTO.getRecords().size() > 0 && !stopped.get() && !aborted.get()) {

        // Built per page; in the listing path it stays empty, so the per-page deleteFromSolr call
        // receives an empty set.
        Set<String> toDelete = new HashSet<String>();
        for (String key : queryPageDTO.getRecords().keySet()) {
          Map<String, Object> instanceData = (Map<String, Object>) queryPageDTO.getRecords().get(key);
          String deletedId = (String) instanceData.get("Id");

          // Just send the ids of the deleted docs to solar
          if (hasIsDeletedField) {
            if (diagnosticMode) logger.info("Deleted concept id: {}", deletedId);
            toDelete.add(deletedId);
            // The Id leaves the crawl DB in the same page pass, so a later recrawl treats it as
            // new if it reappears.
            crawlDB.removeCrawledId(currentConcept, deletedId);
          } else {
            currentIds.add(deletedId);
          }
        }

        // The crawl DB is committed before deleteFromSolr is asked to delete that page's Ids.
        crawlDB.commit();
        salesforceService.deleteFromSolr(toDelete, job);

        List<String> nextPagePathsList = queryPageDTO.getNextRecordsURLsList();

        // If no nextRecordUrl
        if (nextPagePathsList.size() == 0) {
          logger.info("No nextRecordsUrl for any part");
          break;
        }

        queryPageDTO = salesforceService.getConceptEntries(currentConcept, fields, whereClauses, true, nextPagePathsList, remainingList);
      }

      // If the concept doesn't have the field isDeleted
      if (!hasIsDeletedField && !stopped.get() && !aborted.get()) {

        // Without an IsDeleted field, every Id the DB holds that was not seen in this full listing
        // counts as removed. A listing cut short by stop or abort leaves currentIds partial, so
        // the comparison is skipped in that case.
        Set<String> idsToRemove = Sets.difference(crawlDB.getCrawledIds(currentConcept), currentIds);
        // Example: the DB holds a, b and c and the listing returned a and c, so idsToRemove is b
        // alone.
        logger.info("Found {} ids to remove", idsToRemove.size());
        salesforceService.deleteFromSolr(idsToRemove, job);
        // The Ids leave the crawl DB after they are passed to deleteFromSolr, then the change is
        // committed.
        crawlDB.removeIds(currentConcept, idsToRemove);
        crawlDB.commit();
      }
    } catch (Throwable t) {
      // Other errors are only logged; an API limit error is rethrown and ends the run through
      // start.
      logger.info("Error finding removed instances of {}", currentConcept, t);
      if (t instanceof SalesforceApiLimitExceededException) {
        throw new RuntimeException(t.getMessage());
      }
    }


  }

  /**
   * Calendar.getTime returns an instant with no zone, so the GMT output comes from the formatter's
   * time zone set in init.
   */
  public String getCurrentGTMDate() {
    Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    Date today = currentCal.getTime();

    return dateFormatter.format(today);
  }

  public String toSalesforceDate(Date date) {
    return dateFormatter.format(date);
  }

  /**
   * SOQL mode: runs the query, takes the object type from the first record for every page, sends
   * each record and then its child records under the child type's fields and permissions. Only API
   * limit and invalid SOQL errors are rethrown; other errors end the query quietly.
   */
  private void handleSOQL() {

    logger.info("handling SOQL query: {}", soqlQuery);

    try {
      // Query the SOQL passed by the user
      SalesforceQueryPageDTO queryPageDTO = salesforceService.executeSOQL(soqlQuery, null);

      // If there are no records, log it and return
      if (queryPageDTO.getRecords() == null || queryPageDTO.getRecords().size() == 0) {
        logger.info("No records were retrieved");
        return;
      }

      // Get the concept type (ie. Account) from the first record
      Map.Entry<String, Object> firstRecordEntry = (Map.Entry) queryPageDTO.getRecords().entrySet().iterator().next();
      String contentType = SalesforceMetadataUtil.getTypeAttribute((Map) firstRecordEntry.getValue());

      if (contentType == null) {
        logger.info("Unable to get the concept type in: {}", firstRecordEntry.getValue());
        return;
      }

      if (enableSecurityTrimming) logger.info("Getting authorized users for concept: {}", contentType);

      // Get the list of users that can access the documents from this concept
      Set<String> authorizedUserIds = salesforceService.getAuthorizedUsersByConcept(contentType);

      // With trimming on and no users found, the type is registered with addConcept, permissions
      // are reloaded and the lookup is retried once; with trimming off, the first result is used
      // as returned.
      if (enableSecurityTrimming) {
        if (authorizedUserIds == null || authorizedUserIds.isEmpty()) {
          logger.info("Requesting permissions for concept: {}", contentType);
          salesforceService.addConcept(contentType);
          salesforceService.loadObjectPermissions();
          // Try getting the authorized users again
          authorizedUserIds = salesforceService.getAuthorizedUsersByConcept(contentType);
        }
        logger.info("Authorized users for {} : {}", contentType, authorizedUserIds.toString());
      }

      // Get the metadata for the parent concept type (e.g. Account)
      SalesforceSObjectDescribeDTO describeData = salesforceService.getSObjectMetadata(contentType);
      // Get the fields metadata for the parent concept
      SalesforceFieldsWrapper fieldsHolder = salesforceService.getFields(describeData);

      // While the SOQL query has more records, process them
      while (queryPageDTO.getRecords().size() > 0 && !stopped.get() && !aborted.get()) {

        // Iterate through the records

        for (String key : (queryPageDTO.getRecords().keySet())) {
          Map<String, Object> conceptData = (Map<String, Object>) queryPageDTO.getRecords().get(key);

          // Validation runs after processMetadata but before sendDocument, so a record that fails
          // it is never sent and its exception leaves the whole loop through the outer catch.
          SalesforceDocumentChildWrapper documentChildWrapper = salesforceService.processMetadata(conceptData, fieldsHolder, authorizedUserIds);

          // Make sure the required ID fields have been fetched. If not, throw an invalid SOQL exception
          salesforceService.validateConceptData(conceptData, contentType);

          sendDocument(documentChildWrapper.document, job);

          // Process the child instances
          if (documentChildWrapper.childRecordsData.size() == 0) {
            if (diagnosticMode) logger.info("No children data to process");
            continue;
          }

          logger.info("Processing child instances");

          // Get the child concept content type

          String childContentType = SalesforceMetadataUtil.getTypeAttribute(documentChildWrapper.childRecordsData.get(0));

          if (childContentType == null) {
            logger.info("Unable to get the concept type in: {}", documentChildWrapper.childRecordsData.get(0));
            continue;
          }

          if (enableSecurityTrimming) logger.info("Getting authorized users for child concept: {}", childContentType);

          // Get childs Permissions
          Set<String> childAuthorizedUserIds = salesforceService.getAuthorizedUsersByConcept(childContentType);

          if (enableSecurityTrimming) {

            if (childAuthorizedUserIds == null || childAuthorizedUserIds.isEmpty()) {
              logger.info("Requesting permissions for child concept: {}", childContentType);
              salesforceService.addConcept(childContentType);
              salesforceService.loadObjectPermissions();
              childAuthorizedUserIds = salesforceService.getAuthorizedUsersByConcept(childContentType);
            }

            logger.info("Authorized users for child concept {} : {}", childContentType, childAuthorizedUserIds.toString());
          }

          // describeData is reused for the child; a failed child describe skips only this record's
          // children, and the parent is already sent.
          describeData = null;
          try {
            // Get metadata for the child concept
            describeData = salesforceService.getSObjectMetadata(childContentType);
          } catch (Exception e) {
            // If the API fails to get child concept metadata continue with the process
            logger.info("Error while retrieve child fields");
            continue;
          }

          // Get the fields from the child concept
          SalesforceFieldsWrapper childFieldHolder = salesforceService.getFields(describeData);

          // Process each child data individually
          for (Map<String, Object> currentChildData : documentChildWrapper.childRecordsData) {

            // The childRecordsData of each child wrapper is not used, so only one level of
            // children is sent.
            SalesforceDocumentChildWrapper childWrapper = salesforceService.processMetadata(currentChildData, childFieldHolder, childAuthorizedUserIds);

            // Make sure the required ID fields have been fetched. If not, throw an invalid SOQL exception
            salesforceService.validateConceptData(currentChildData, childContentType);

            sendDocument(childWrapper.document, job);
          }
        }

        // Commits once per page although this method adds no Ids to the crawl DB.
        crawlDB.commit();
        // SOQL paging follows a single next URL, unlike the URL lists used in concept mode.
        String nextRecordsURL = queryPageDTO.getNextRecordsUrl();

        // If no nextRecordUrl
        if (nextRecordsURL == null) {
          logger.info("No pending nextRecordsUrl");
          break;
        }

        queryPageDTO = salesforceService.executeSOQL(null, nextRecordsURL);
      }
    } catch (Throwable t) {
      logger.info("Error handling SOQL query {}", soqlQuery, t);
      if (t instanceof SalesforceApiLimitExceededException || t instanceof SalesforceInvalidSOQLException) {
        throw new RuntimeException(t.getMessage());
      }
    }
  }

  /**
   * Never throws: the input counter rises before processing, new and output only after success,
   * failed on any error. Example: three documents with one failing give input 3, new 2, output 2,
   * failed 1.
   */
  private void sendDocument(PipelineDocument document, ConnectorJob job) {
    if (diagnosticMode) logger.info("Sending document: {}", document.toString());

    try {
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
   * Falls back to CreatedDate when LastModifiedDate is absent, the same choice
   * findNewAndModifiedEntries makes for its date filter.
   */
  private void addInstanceToCrawlDB(String currentConcept, Map<String, Object> conceptData) throws Exception {
    crawlDB.addCrawledId(currentConcept, (String) conceptData.get("Id"),
        conceptData.get("LastModifiedDate") != null ? (String) conceptData.get("LastModifiedDate") : (String) conceptData.get("CreatedDate"));

  }

}
