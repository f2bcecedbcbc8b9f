/*
 * Describes the Salesforce data source type and checks a configured data source before it is used.
 * validate first runs the base checks, then builds a short-lived SalesforceService from the stored
 * credentials and flags. With no SOQL query it checks each requested object name against the
 * objects the service reports as available; with a query it runs that query and checks the first
 * returned record and the first child relationship that has records. The service is shut down in a
 * finally block on either path, and getUserConcepts turns objects_to_crawl into a set while
 * requiring that objects or a query be configured.
 */
package com.ixsadex.connectors.salesforce;

import com.google.inject.Provider;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectMap;
import com.ixsadex.connectors.salesforce.exception.SalesforceInvalidSOQLException;
import com.ixsadex.connectors.salesforce.util.SalesforceMetadataUtil;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceType extends DataSourceType {
    private static Logger logger = LoggerFactory.getLogger(SalesforceType.class);

    /**
     * A client is requested from this provider on each validate call and handed to the service
     * built there.
     */
    private final Provider<SalesforceClient> clientProvider;

    @Inject
    protected SalesforceType(Provider<SalesforceClient> clientProvider) {
        super("Repository", "Connects to a Salesforce web service. This connector requires that you have a Developer Edition organization and have enabled the Salesforce REST API.", "Salesforce");
        this.clientProvider = clientProvider;
    }

    /**
     * Left empty, so this type adds no connector-specific schema entries here.
     */
    protected void addConnectorSpecificSchema() {

    }

    /**
     * The matching rule for Salesforce input is kept in the shared Suggester check, not in this
     * class.
     */
    public boolean canHandleInput(String input) {
        return Suggester.DataSourceSuggestionChecker.SALESFORCE.test(input);
    }

    /**
     * Always returns null, so no configuration is suggested from input for this type.
     */
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        return null;
    }

    @Override
    public List<ValidationError> validate(DataSource dataSource) {
        // Base validation errors are returned as they are, so no client or service is built and no
        // network call is made for a data source that already fails the basic checks.
        List<ValidationError> errors = super.validate(dataSource);
        if(!errors.isEmpty()) {
            return errors;
        }
        logger.info("Validating Salesforce datasource");
        SalesforceClient salesforceClient = clientProvider.get();
        // Diagnostic mode is set on the client before the client is handed to the service, and
        // defaults to false when the property is missing.
        salesforceClient.setDiagnosticMode(dataSource.getBoolean("diagnostic_mode", false));

        //Service object is only used here to validate inputs
        SalesforceService salesforceService = new SalesforceService(
                salesforceClient,
                dataSource.getString("salesforce_username"),
                dataSource.getString("salesforce_password"),
                dataSource.getString("connected_app_client_id"),
                dataSource.getString("connected_app_client_secret"),
                dataSource.getBoolean("diagnostic_mode"),
                dataSource.getBoolean("is_production_environment"),
                Collections.EMPTY_SET,
                null);
        // A missing or empty soql_query selects the object-list check; any other value is
        // validated as a query, and objects_to_crawl is then not checked at all.
        String soqlQuery = dataSource.getString("soql_query");
        try {
            if(soqlQuery == null || soqlQuery.isEmpty()) {
                return validateConceptsList(dataSource, salesforceService);
            } else {
                return validateSOQLQuery(soqlQuery, salesforceService);
            }
        } finally {
            // Shutdown runs on both paths, including early returns and thrown errors.
            salesforceService.shutdown();
        }
    }

    /**
     * Collects errors instead of stopping at the first bad name, so each unknown object gets its
     * own ValidationError. Failing to fetch the available objects, or to read the user's list,
     * ends validation with a single error. For example, objects_to_crawl [Case, Foo] with only
     * Case available yields one error for Foo.
     */
    private List<ValidationError> validateConceptsList(DataSource dataSource, SalesforceService salesforceService) {
        logger.info("Validating concepts list");
        List<ValidationError> errors = new ArrayList<ValidationError>();

        SalesforceSObjectMap availableConcepts = null;
        Set<String> userConcepts = null;
        try {
            // start must run before getAvailableSObjects; any throwable from either call, such as
            // one caused by bad credentials, is reported as one generic error.
            salesforceService.start();
            availableConcepts = salesforceService.getAvailableSObjects();
        } catch (Throwable t) {
            logger.info("Error retrieving sobjects", t);
            errors.add(new ValidationError("","", "Problem retrieving objects, check credentials", t));
            return errors;
        }

        // On this path the query is empty, so a missing or empty objects list makes
        // getUserConcepts throw, and that message becomes the only error.
        try {
            userConcepts = getUserConcepts(dataSource);
        } catch (ConnectorException e) {
            errors.add(new ValidationError("","", e.getMessage(), e));
            return errors;
        }

        try {
            for (String currentConcept : userConcepts) {
                // The lookup uses the exact key, so a name must match the available object name
                // including case.
                if (!availableConcepts.containsKey(currentConcept)) {
                    logger.info("Invalid concept: {}", currentConcept);
                    errors.add(new ValidationError("Object", currentConcept, "Invalid object"));
                }
            }
        } catch (Throwable t) {
            errors.add(new ValidationError("","", t.getMessage(), t));
        }


        return errors;
    }

    /**
     * Validates a query by running it and inspecting what comes back. A query over 15000
     * characters is rejected before any call is made. An empty result, or a first record with no
     * type, passes with no errors. Otherwise the first record, and the first child relationship
     * holding records, are passed to validateConceptData. Any other throwable becomes one error
     * carrying its message.
     */
    private List<ValidationError> validateSOQLQuery(String soqlQuery, SalesforceService salesforceService) {
        logger.info("Validating SOQL query");
        List<ValidationError> errors = new ArrayList<>();

        try {
            // The limit applies to the raw query before encoding; for example, a 15001-character
            // query fails here without the service being started.
            if (soqlQuery.length() > 15000) {
                errors.add(new ValidationError("Custom SOQL query", soqlQuery, "SOQL query size limit exceeded"));
                return errors;
            }

            // The query is encoded before the service is started, and the encoded form is the one
            // executed and the one shown in later error messages.
            soqlQuery = salesforceService.encodeSOQLQuery(soqlQuery);

            salesforceService.start();

            SalesforceQueryPageDTO queryPageDTO = new SalesforceQueryPageDTO();
            try {
                queryPageDTO = salesforceService.executeSOQL(soqlQuery, null);
            } catch (NullPointerException e) {
                errors.add(new ValidationError("Custom SOQL query", soqlQuery, "The SOQL query should have the Id field on the SELECT statement of the main and sub-queries"));
                logger.error("Error parsing response", e);
                return errors;
            }
            Set<Map.Entry<String, Object>> recordsSet = queryPageDTO.getRecords().entrySet();
            // With no records the query cannot be checked, so it passes with no errors.
            if (recordsSet.size() == 0) {
                logger.info("Unable to validate SOQL query, no records found");
                return errors;
            }

            Map.Entry<String, Object> firstContentData = recordsSet.iterator().next();

            // Only the first record's type attribute decides which object's metadata is used
            // below.
            String contentType = SalesforceMetadataUtil.getTypeAttribute((Map<String, Object>) firstContentData.getValue());
            // A null type also lets the query pass without further checks.
            if (contentType == null) {
                logger.info("Unable to validate SOQL query, no concept type found");
                return errors;
            }

            // The describe data for that type supplies the child relationship names used below to
            // recognise sub-query results in a record.
            SalesforceSObjectDescribeDTO describeData = salesforceService.getSObjectMetadata(contentType);
            SalesforceFieldsWrapper fieldsHolder = salesforceService.getFields(describeData);

            try {
                logger.info("validating main query");
                // Only the first record of the main query is validated; an invalid-SOQL exception
                // ends validation with its message.
                salesforceService.validateConceptData((Map<String, Object>) recordsSet.iterator().next().getValue(), contentType);
            } catch (SalesforceInvalidSOQLException e) {
                errors.add(new ValidationError("", "", e.getMessage()));
                return errors;
            }


            // Scans each record for keys that are child relationships of the main type, skipping
            // null values and empty records lists. The first child relationship that has records
            // is validated and then ends the method, so later relationships and records are not
            // visited.
            for (Map.Entry<String, Object> currentContent : recordsSet) {
                Map<String, Object> contentData = (Map<String, Object>) currentContent.getValue();
                for (Map.Entry<String, Object> currentContentEntry : contentData.entrySet()) {
                    if (!fieldsHolder.childRelationships.contains(currentContentEntry.getKey())) {
                        continue;
                    }
                    logger.info("Child relationship found: {}", currentContentEntry.getKey());
                    if (currentContentEntry.getValue() == null) {
                        continue;
                    }
                    Map<String, Object> childData = (Map<String, Object>) currentContentEntry.getValue();
                    // A sub-query result is read as a map whose records entry holds the child
                    // rows; only the first row is validated.
                    List<Map<String, Object>> childRecords = (List<Map<String, Object>>) childData.get("records");
                    if (childRecords.size() == 0) {
                        logger.info("No child data to validate");
                        continue;
                    }
                    String childContentType = SalesforceMetadataUtil.getTypeAttribute(childRecords.get(0));
                    if (childContentType == null) {
                        // A child record without a type attribute is validated under the name
                        // unknown.
                        childContentType = "unknown";
                    }
                    try {
                        logger.info("validating sub-query");
                        salesforceService.validateConceptData(childRecords.get(0), childContentType);
                    } catch (SalesforceInvalidSOQLException e) {
                        errors.add(new ValidationError("", "", e.getMessage()));
                        return errors;
                    }
                    return errors;
                }
            }
            return errors;
        } catch (Throwable t) {
            errors.add(new ValidationError("", "", t.getMessage(), t));
            logger.info("Error validation SOQL query: " + t.getMessage(), t);
            return errors;
        }
    }

    /**
     * Returns the objects_to_crawl values as a set, so duplicates collapse; for example, [Case,
     * Case, Account] gives {Case, Account}. An empty or missing list is allowed only when a SOQL
     * query is set, and then the result is an empty set; with neither set, it throws.
     */
    public static Set<String> getUserConcepts(DataSource ds) throws ConnectorException {
        Set<String> response = new HashSet<>();
        List<String> conceptsString = (List<String>) ds.getProperty("objects_to_crawl");
        String soqlQuery = ds.getString("soql_query");

        logger.info("Objects set by user: {}", conceptsString);
        if (conceptsString == null || conceptsString.isEmpty()) {
            if (soqlQuery == null || soqlQuery.isEmpty()) {
                throw new ConnectorException("A list of concepts or a SOQL query should be set");
            }
            return Collections.emptySet();
        }
        response.addAll(conceptsString);
        logger.info("Objects loaded: {}", response.toString());

        return response;
    }

    private List<String> setDefaultObjetsToCrawl() {
        // Returns a fixed list of ten object names; Arrays.asList gives a fixed-size list, so
        // callers cannot add to it or remove from it.
        return Arrays.asList(
                "Case",
                "CaseComment",
                "CaseHistory",
                "CaseFeed",
                "FeedComment",
                "Asset",
                "Account",
                "Contact",
                "Opportunity",
                "Product2"
        );
    }

    public ObjectType getSchema() {
        // The configuration schema is generated from the SalesforceConfig class by
        // SchemaGenerator.
        return SchemaGenerator.processObject(SalesforceConfig.class);
    }
}
