/*
 * Pages through every record of one table, batchSize rows per page from offset 0. The request has
 * no query filter and no field list, so each row comes back with the fields the Table API returns
 * by default.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

public class ServiceNowCrawlIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {
  public ServiceNowCrawlIterator(ServiceNowService service, ServiceNowContext context,
      String tableName, Gson objectMapper) {
    super(service, context, tableName, ServiceNowConstants.WRAPPER_RECORDS_TYPE, ServiceNowRecordsWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + tableName + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0,
        objectMapper);
  }
}
