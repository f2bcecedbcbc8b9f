/*
 * Lists the names of the instance's tables by paging through sys_db_object with only the name
 * field requested, batchSize rows per page from offset 0.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

public class ServiceNowTablesIterator extends ServiceNowAbstractIterator<ServiceNowTablesWrapper> {

  public ServiceNowTablesIterator(ServiceNowService service, ServiceNowContext context,
      Gson objectMapper) {
    // Takes no table argument; sys_db_object is fixed as the base's tableName and as the queried
    // table.
    super(service, context,"sys_db_object",
        ServiceNowConstants.WRAPPER_TABLES_TYPE, ServiceNowTablesWrapper.class,
        context.instanceURL + "/api/now/v1"
        + "/table/" + "sys_db_object" + "?"
        + "sysparm_limit=" + context.batchSize + "&"
        + "sysparm_offset=" + 0 + "&"
        + "sysparm_fields=" + "name",
        objectMapper);
  }
}
