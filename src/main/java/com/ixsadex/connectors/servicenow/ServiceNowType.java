/*
 * Describes the ServiceNow data source type: its schema, a suggested configuration built from a
 * pasted instance URL, and validation of a data source before use. Validation first checks the raw
 * properties locally (URL syntax, the table list and the exclusion clauses), returning on the
 * first problem. Only then does it contact ServiceNow: it requests a token, reads each table's
 * fields to confirm the table exists, and confirms each excluded field name appears in at least
 * one table. The Gson instance comes from the fetcher's factory, so field pages deserialize the
 * same way as during a crawl.
 */
package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowFieldsIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.suggester.Suggester;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowType extends DataSourceType {

    private Logger logger = LoggerFactory.getLogger(ServiceNowType.class);

    /**
     * Optional client from the second constructor. validate() builds a REST client when this is
     * null and sets it back to null when done, so a supplied client serves one validation only.
     */
    private ServiceNowClient client;

    private Gson objectMapper;

    public ServiceNowType() {
        super(
                "Repository",
                "Connects to a ServiceNow web service. This requires that OAuth has been enabled for the ServiceNow instance.",
                "ServiceNow");

        objectMapper = ServiceNowFetcher.createServiceNowGson();
    }

    public ServiceNowType(ServiceNowClient client) {
        this();
        this.client = client;
    }

    protected void addConnectorSpecificSchema() {}

    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // Only the instance URL is filled in from the input; no other property is set here.
        DataSource dataSource = new DataSource(dataSourceType, "lucid.servicenow", getSchema());

        dataSource.setProperty("servicenow_instance_url", input);

        return dataSource;
    }

    @Override
    public List<ValidationError> validate(DataSource dataSource) {
        logger.info("Validating ServiceNow datasource properties");

        List<ValidationError> errors = super.validate(dataSource);
        ServiceNowContext context = null;

        // A missing URL becomes an empty string, which new URI parses without error, so this step
        // does not reject emptiness.
        String instanceUrl = dataSource.getString("servicenow_instance_url", "").trim();

        // Validate URI format
        try {
            new URI(instanceUrl);
        } catch (URISyntaxException e) {
            errors.add(new ValidationError("properties.servicenow_instance_url", instanceUrl, "Invalid ServiceNow Instance URL: " + instanceUrl, e));
            return errors;
        }

        // The trimmed URL is written back, so the saved value and the context loaded below both
        // lack surrounding spaces.
        dataSource.setProperty("servicenow_instance_url", instanceUrl);

        // Validate tables is not empty and not blank values
        List<String> tablesToCrawl = (List) dataSource.getProperty("tables_to_crawl", Collections.emptyList());
        if (tablesToCrawl.isEmpty()) {
            errors.add(new ValidationError("Tables to crawl", "value.not.allowed", "At least one table name should be entered"));
            return errors;
        }

        for (String currentTable : tablesToCrawl) {
            if (currentTable.isEmpty()) {
                errors.add(new ValidationError("Tables to crawl", "value.not.allowed", "Table name can not be empty"));
                return errors;
            }
        }

        // Validate exclude field name not blank
        List<String> excludedList = (List) dataSource.getProperty("exclude_field_name_value", Collections.emptyList());

        for (String currentExclude : excludedList) {
            // Example: "state=7" splits into two non-empty parts and passes. "a=b=c" gives three
            // parts and fails here. "state=" gives one part, because split drops trailing empty
            // strings, and fails here. "=7" gives two parts but fails the emptiness check below.
            String[] split = currentExclude.split("=");
            if (split == null || split.length != 2) {
                errors.add(new ValidationError("Exclude by field name and field value", "value.not.allowed", "Invalid exclude clause: " + currentExclude + ". Format should be fieldName=fieldValue"));
                return errors;
            }

            String fieldName = split[0];
            String fieldValue = split[1];
            if (fieldName == null || fieldName.isEmpty() || fieldValue == null || fieldValue.isEmpty()) {
                errors.add(new ValidationError("Exclude by field name and field value", "value.not.allowed", "Field name and field value can not be empty in the exclude clause. Field name: [" + fieldName + "],  Field value: [" + fieldValue + "]"));
                return errors;
            }
        }

        // Network checks begin only after every local check has passed, since each local failure
        // returns at once.
        context = ServiceNowUtil.loadProperties(dataSource);

        if (context.diagnosticMode) {
            logger.info(context.toString());
        }

        if (client == null) {
            client = new ServiceNowRESTClient(context);
        }

        // Create service
        ServiceNowService service = new ServiceNowService(client, context, objectMapper);

        // Any failure from here on, whether from the token, the network or parsing, is reported as
        // a single "Invalid credentials" error.
        try {
            // Request an access token
            service.getAccessToken(false);

            // Validate field names to exclude
            // If a field name is not present in the fields of any table, there will be no excluded record because of the field name filtering
            Map<String, Set<String>> remainingExcludedFields = new HashMap<>();
            // Copy of the excluded names; a name is removed once any table's field page contains
            // it. Whatever remains at the end matches no field of any table.
            remainingExcludedFields.putAll(context.excludedFieldValuesByFieldNames);

            // Get fields on each table to validate (and check if table exists)
            for (String currentTable : context.tablesToCrawl) {
                logger.info("Retrieving fields of table: {}", currentTable);

                ServiceNowFieldsIterator fieldsIterator = new ServiceNowFieldsIterator(service, context, currentTable, objectMapper);
                Map<String, String> pageFieldsWrapper = new HashMap<>();
                boolean validatedTable = false;

                // The checks below run only if the iterator yields at least one page.
                while (fieldsIterator.hasNext()) {
                    pageFieldsWrapper = (Map) fieldsIterator.next();

                    // Only the first page is used to check the table exists
                    if (!validatedTable) {
                        validatedTable = true;

                        // An empty first page is taken to mean the table does not exist.
                        if (pageFieldsWrapper.size() == 0) {
                            // Invalid table
                            logger.error("Invalid table name: {}", currentTable);
                            errors.add(new ValidationError("Table to Crawl", "value.not.allowed", "Invalid table name: " + currentTable));
                            return errors;
                        }

                        logger.info("Valid table: {}", currentTable);
                    }

                    // With no exclusions configured only the first page is needed, so paging stops
                    // there.
                    if (context.excludedFieldValuesByFieldNames.size() == 0) {
                        break;
                    }

                    Iterator<Map.Entry<String, Set<String>>> remainingFieldsIterator = remainingExcludedFields.entrySet().iterator();
                    while (remainingFieldsIterator.hasNext()) {
                        Map.Entry<String, Set<String>> entry = remainingFieldsIterator.next();

                        if (pageFieldsWrapper.containsKey(entry.getKey())) {
                            logger.info("Valid field: {}", entry.getKey());
                            remainingFieldsIterator.remove();
                        }
                    }
                }
            }

            if (remainingExcludedFields.size() != 0) {
                logger.error("Invalid field name(s): {}", remainingExcludedFields.keySet().toArray());
                errors.add(new ValidationError("Table to Crawl", "value.not.allowed", "Invalid field name(s): " + remainingExcludedFields.toString()));
                return errors;
            }
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            errors.add(new ValidationError("Invalid credentials", "value.not.allowed", "Invalid credentials"));
        } finally {
            // Runs even after the early returns inside the try, so the client started by the
            // service is always stopped.
            service.shutdown();
            client = null;
        }

        // The accepted range is 1 to 10000 inclusive. This check still runs after a credential
        // error, but not after any earlier return.
        if (context.batchSize < 1 || context.batchSize > 10000) {
            errors.add(new ValidationError("batch size", "value.not.allowed", "Batch size value should be more than 1 and less than 10000"));
        }

        return errors;
    }

    public ObjectType getSchema() {
        // Generated from the ServiceNowConfig class on every call.
        return SchemaGenerator.processObject(ServiceNowConfig.class);
    }

    public boolean canHandleInput(String input) {
        // Delegates to the shared ServiceNow suggestion check.
        return Suggester.DataSourceSuggestionChecker.SERVICENOW.test(input);
    }
}
