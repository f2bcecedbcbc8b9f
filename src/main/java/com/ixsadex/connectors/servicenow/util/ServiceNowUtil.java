/*
 * Builds a ServiceNowContext from a data source's configured properties and provides a helper that
 * joins strings with commas. loadProperties copies connection, OAuth, proxy and crawl settings,
 * normalising the instance URL and table names and grouping field exclusions by field name.
 */
package com.ixsadex.connectors.servicenow.util;

import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.servicenow.ServiceNowContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceNowUtil {

    public static ServiceNowContext loadProperties(DataSource dataSource) {
        ServiceNowContext context = new ServiceNowContext();

        //Properties
        context.instanceURL = dataSource.getString("servicenow_instance_url");
        if(context.instanceURL.endsWith(ServiceNowConstants.SLASH)) {
            context.instanceURL = context.instanceURL.substring(0, context.instanceURL.length() - 1);
        }
        context.username = dataSource.getString("servicenow_username");
        context.password = dataSource.getString("servicenow_password");

        context.oauthApplicationClientId = dataSource.getString("oauth_application_client_id");
        context.oauthApplicationClientSecret = dataSource.getString("oauth_application_client_secret");
        context.diagnosticMode = dataSource.getBoolean("diagnostic_mode");
        context.enableSecurityTrimming = dataSource.getBoolean("enable_security_trimming");
        // Defaults apply when a property is absent: 100 for the batch size here and -1 for the
        // proxy port below.
        context.batchSize = dataSource.getInt("batch_size", Integer.valueOf("100"));

        context.proxyType = dataSource.getString("proxyType");
        context.proxyHost = dataSource.getString("proxyHost");
        context.proxyPort = dataSource.getInt("proxyPort", -1);

        List<String> tablesToCrawl = (List<String>) dataSource.getProperty("tables_to_crawl", Collections.<String>emptyList());
        context.tablesToCrawl = new ArrayList<>();
        for(String currentTable: tablesToCrawl) {
            // Trimmed so that a name entered with spaces, such as ' incident ', matches the table
            // name exactly.
            context.tablesToCrawl.add(currentTable.trim());
        }

        List<String> excludedList = (List<String>) dataSource.getProperty("exclude_field_name_value", Collections.<String>emptyList());
        context.excludedFieldValuesByFieldNames = new HashMap<>();
        // Each entry is expected as name=value; for example state=7 and state=8 give state -> {7,
        // 8}, and a repeated pair is stored once because the values form a set.
        for(String currentExclude: excludedList) {
            String[] split = currentExclude.split("=");
            String fieldName = split[0];
            String fieldValue = split[1];
            Set<String> valuesList = context.excludedFieldValuesByFieldNames.get(fieldName);
            if(valuesList == null) {
                context.excludedFieldValuesByFieldNames.put(fieldName, valuesList = new HashSet<>());
            }
            valuesList.add(fieldValue);
        }

        return context;
    }

    /**
     * Example: (a, b, c) gives a,b,c; a single element is returned without a comma, and null or no
     * elements give an empty string.
     */
    public static String generateCommaSeparatedString(String... elements) {
        if(elements == null || elements.length == 0) return "";

        StringBuilder builder = new StringBuilder();
        int size = elements.length;
        for(int count = 0; count < size - 1; count++) {
            builder.append(elements[count]).append(",");
        }
        builder.append(elements[size - 1]);
        return builder.toString();
    }

}
